/*
 * Robolectric tests of the player screen and the mediaQueue service behind it. They cover what
 * happens without a speech recognizer and how the play, back and next buttons move through the
 * queue while keeping the play icon, the spoken title and the now-playing notification in step.
 * They also check that a track whose file fails to load is skipped and that Back asks before
 * quitting. playing() seeds three tracks and launches with the licence accepted, and the tests
 * inspect the service's MediaPlayer and queue fields directly.
 */
package com.ralvedor.vampLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import java.io.IOException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

/** No recognizer, player buttons, quit. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    static Notification nowPlaying() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted under id 6545, or null when none is showing.
        return shadowOf(nm).getNotification(6545);
    }

    static int image(View button) {
        Drawable d = button.getBackground();
        // The drawable resource the button's background was created from, used to tell the play
        // and pause icons apart.
        return shadowOf(d).getCreatedFromResId();
    }

    static main playing(Phone phone) {
        phone.track("Alpha", "Xeno", "First", 60000);
        phone.track("Beta", "Xeno", "First", 60000);
        phone.track("Gamma", "Xeno", "First", 60000);
        main m = phone.launch().get();
        Phone.acceptLicence();
        return m;
    }

    @Test
    public void withoutRecognizerTheDialogShowsAndOkStopsTheServiceAndCloses() {
        ActivityController<main> main = new Phone(true, false).launch();
        // With no recognizer, main shows this dialog, and OK must finish main and stop the
        // service.
        Phone.click("Recognizer Not Found", DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.get().isFinishing());
        assertEquals(mediaQueue.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());

        new Phone(true, true).launch();
        Phone.acceptLicence();
        // getShownDialogs keeps every dialog shown in this test, so a count of one means the
        // second launch, which has a recognizer, showed none.
        assertEquals(1, ShadowDialog.getShownDialogs().stream()
                .filter(d -> "Recognizer Not Found".equals(shadowOf((AlertDialog) d).getTitle().toString())).count());
    }

    @Test
    public void buttonsPlayPauseResumeRestartGoBackAndNext() {
        Phone phone = new Phone(true, true);
        main m = playing(phone);
        View play = m.findViewById(R.id.button1);
        // Play with an empty queue does nothing.
        play.performClick();
        assertFalse(phone.service.mp.isPlaying());

        Phone.say(m, "queue alpha");
        Phone.say(m, "queue beta");
        Phone.say(m, "queue gamma");
        assertEquals(3, phone.service.fileName.size());
        assertFalse(phone.service.mp.isPlaying());

        // Play starts the first queued track, switches the icon to pause, announces the title and
        // posts a notification that cannot be cleared and reopens main.
        play.performClick();
        assertTrue(phone.service.mp.isPlaying());
        assertEquals(R.drawable.pause, image(play));
        assertTrue(Phone.spoken().endsWith("Now playing Alpha, by Xeno"));
        Notification note = nowPlaying();
        assertEquals("Now playing Alpha", note.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue((note.flags & Notification.FLAG_NO_CLEAR) != 0);
        assertEquals(main.class.getName(), shadowOf(note.contentIntent).getSavedIntent().getComponent().getClassName());

        play.performClick();
        assertFalse(phone.service.mp.isPlaying());
        assertEquals(R.drawable.play, image(play));
        play.performClick();
        assertTrue(phone.service.mp.isPlaying());
        // current counts from 1, so the first track is 1.
        assertEquals(1, (int) phone.service.current);

        m.findViewById(R.id.button3).performClick();
        assertTrue(Phone.spoken().endsWith("Now playing Beta, by Xeno"));
        // Back after 30 seconds restarts the same track from zero instead of going to the previous
        // one, so current stays at 2.
        phone.service.mp.seekTo(30000);
        m.findViewById(R.id.button2).performClick();
        Phone.idle(0);
        assertEquals(0, phone.service.mp.getCurrentPosition());
        assertEquals(2, (int) phone.service.current);
        // Back again, now at position 0, goes to the previous track.
        m.findViewById(R.id.button2).performClick();
        assertTrue(Phone.spoken().endsWith("Now playing Alpha, by Xeno"));

        // From the first track, three nexts pass the second and third and then run off the end,
        // which stops playback and removes the notification.
        m.findViewById(R.id.button3).performClick();
        m.findViewById(R.id.button3).performClick();
        m.findViewById(R.id.button3).performClick();
        assertTrue(Phone.spoken().endsWith("Now playing Gamma, by Xeno | The queue is empty"));
        assertFalse(phone.service.mp.isPlaying());
        assertNull(nowPlaying());
    }

    @Test
    public void backBeforeAnyTrackStartsTheFirstAndTheQueueMovesOnPastAMissingFile() throws Exception {
        Phone phone = new Phone(true, true);
        main m = playing(phone);
        phone.track("Gone", "Xeno", "First", 60000);
        // Setting this track's data source throws an IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/Music/Gone.mp3"), new IOException("No such file"));
        phone.track("Delta", "Xeno", "First", 60000);
        Phone.say(m, "queue alpha");
        // Back with nothing played yet starts the first queued track.
        m.findViewById(R.id.button2).performClick();
        assertTrue(Phone.spoken().endsWith("Now playing Alpha, by Xeno"));

        Phone.say(m, "listen to xeno");
        // listen to xeno replaces the queue with the artist's tracks; a minute of looper time lets
        // the first one finish, so completion moves on to the next.
        Phone.idle(60000);
        assertTrue(Phone.spoken().endsWith("Now playing Beta, by Xeno"));
        // As on a phone, preparing a player whose file could not be set throws.
        shadowOf(phone.service.mp).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // Two nexts reach Gamma and then the failing track, which is passed over without being
        // announced, so Delta plays next.
        m.findViewById(R.id.button3).performClick();
        m.findViewById(R.id.button3).performClick();
        assertTrue(Phone.spoken().endsWith("Now playing Gamma, by Xeno | Now playing Delta, by Xeno"));
        assertTrue(phone.service.mp.isPlaying());
    }

    @Test
    public void backAsksToQuitCancelStaysAndOkStopsEverything() {
        Phone phone = new Phone(true, true);
        main m = playing(phone);
        Phone.say(m, "listen to xeno");
        assertTrue(phone.service.mp.isPlaying());
        // Opening main again from the now-playing notification closes the earlier one.
        main first = m;
        // Opening main from the notification's saved intent must finish the main already open.
        m = Robolectric.buildActivity(main.class, shadowOf(nowPlaying().contentIntent).getSavedIntent()).setup().get();
        assertTrue(first.isFinishing());

        m.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Cancel leaves main open and the music playing.
        Phone.click("Quit?", DialogInterface.BUTTON_NEGATIVE);
        assertFalse(m.isFinishing());
        assertTrue(phone.service.mp.isPlaying());

        m.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // OK stops playback, says goodbye, shuts the speech engine down, stops the service,
        // finishes main and removes the notification.
        Phone.click("Quit?", DialogInterface.BUTTON_POSITIVE);
        assertFalse(phone.service.mp.isPlaying());
        assertTrue(Phone.spoken().endsWith("goodbye"));
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
        assertEquals(mediaQueue.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertTrue(m.isFinishing());
        assertNull(nowPlaying());
    }
}
