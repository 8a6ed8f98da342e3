/*
 * Robolectric tests of hands-free use. Synthesized speech is fed through Phone's fake microphone
 * to the app's pocketsphinx listener until it hears the wake phrase and opens the speech
 * recognizer. Telephony call states are then driven to check that playback and listening pause for
 * a call and resume after it. The helpers turn text into samples, poll for conditions set on other
 * threads, read the listener's logged hypotheses and switch listening on by writing the preference
 * between a pause and a resume.
 */
package com.ralvedor.vampLite;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Wake phrase through pocketsphinx, and incoming calls. */
@RunWith(RobolectricTestRunner.class)
public class ListenTest {
    /** 8 kHz 16-bit speech of the text, made by espeak-ng and sox. */
    static short[] speech(String text) throws IOException {
        // Pipes espeak-ng into sox, which resamples to raw 8 kHz signed 16-bit mono and pads half
        // a second of silence before and one second after; both tools must be on the PATH.
        Process p = new ProcessBuilder("sh", "-c", "espeak-ng -v en-us -s 140 --stdout '" + text
                + "' | sox -t wav - -r 8000 -t raw -e signed -b 16 -c 1 - pad 0.5 1").start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = p.getInputStream()) {
            in.transferTo(out);
        }
        // Two bytes make one little-endian sample; an odd trailing byte would be dropped by the
        // division.
        short[] samples = new short[out.size() / 2];
        ByteBuffer.wrap(out.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        return samples;
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 300 times at 100 ms, about 30 seconds, since the listener works on its own
        // thread; the final assert fails the test on timeout.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Keeps the messages logged under the HYP tag except those starting with Looking for, so only
     * what the listener heard is left.
     */
    static List<String> hypotheses() {
        return ShadowLog.getLogsForTag("HYP").stream().map(l -> l.msg)
                .filter(m -> !m.startsWith("Looking for")).collect(Collectors.toList());
    }

    static main listening(ActivityController<main> controller) {
        // main reads shouldListen on resume, so the preference is written between a pause and a
        // resume to switch listening on.
        controller.pause();
        Phone.prefs().edit().putBoolean("shouldListen", true).commit();
        controller.resume();
        return controller.get();
    }

    @Test
    public void wakePhraseInAHypothesisOpensTheRecognizer() throws Exception {
        short[] andy = speech("andy");
        ActivityController<main> controller = new Phone(true, true).launch();
        Phone.acceptLicence();
        // No listener exists before listening is turned on.
        assertNull(controller.get().rec);

        Phone.microphone(andy);
        main m = listening(controller);
        await(() -> !hypotheses().isEmpty());
        // The 16 kHz model hears 8 kHz speech poorly, and its cepstral mean moves from one utterance
        // to the next: while the wake phrase goes unheard, take it from what the model last made of it.
        for (int pass = 0; pass < 3; pass++) {
            // Waits for the clip to play at real time plus half a second: length/8 is its duration
            // in milliseconds at 8 kHz, so 8000 samples wait 1500 ms.
            Thread.sleep(andy.length / 8 + 500);
            if (Phone.spoken().endsWith("Listening")) {
                break;
            }
            List<String> heard = hypotheses();
            // The listener is stopped before the name changes, so the resume restarts it with the
            // new wake phrase and a rewound microphone.
            controller.pause();
            await(() -> !m.rec.running);
            // The first word of the latest hypothesis becomes the wake phrase.
            String word = heard.get(heard.size() - 1).split(" ")[0];
            Phone.prefs().edit().putString("name", word).commit();
            Phone.microphone(andy);
            controller.resume();
        }
        // Once the phrase is heard, Listening is spoken and the listener stops while the
        // recognizer is open.
        await(() -> Phone.spoken().endsWith("Listening"));
        await(() -> !m.rec.running);
        // The recognizer was opened with request code 1111, and answering it completes that round
        // trip.
        Phone.answer(m, 1111, "play alpha");
        controller.pause();
        // Shutting the stopped recognizer down ends its thread without an error.
        Throwable[] failure = new Throwable[1];
        // An exception on the listener thread is recorded here instead of reaching the default
        // handler.
        m.rec_thread.setUncaughtExceptionHandler((t, e) -> failure[0] = e);
        m.rec.shutdown();
        m.rec_thread.join(5000);
        assertFalse(m.rec_thread.isAlive());
        assertNull(failure[0]);
    }

    @Test
    public void incomingCallPausesAndIdleResumes() throws Exception {
        Phone phone = new Phone(true, true);
        // A playing track and a contact whose number matches the caller let the test check both
        // the pause and the announced name.
        phone.track("Alpha", "Xeno", "Summer", 60000);
        phone.contact("Carol", "+15551234567", 2);
        ActivityController<main> controller = phone.launch();
        Phone.acceptLicence();
        main m = listening(controller);
        // A voice command starts playback, and await then checks that the listener restarted after
        // the recognizer answered.
        Phone.say(m, "play alpha");
        await(() -> m.rec.running);

        TelephonyManager tm = (TelephonyManager) phone.service.getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing must pause playback, announce the caller by contact name and stop the listener.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "+15551234567");
        Phone.idle(0);
        assertFalse(phone.service.mp.isPlaying());
        assertTrue(Phone.spoken().endsWith("Incoming call from: Carol"));
        await(() -> !m.rec.running);

        // Off hook, playback stays paused.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "+15551234567");
        Phone.idle(0);
        assertFalse(phone.service.mp.isPlaying());

        // Going idle again resumes playback and restarts the listener.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        Phone.idle(0);
        assertTrue(phone.service.mp.isPlaying());
        await(() -> m.rec.running);
        controller.pause();
    }
}
