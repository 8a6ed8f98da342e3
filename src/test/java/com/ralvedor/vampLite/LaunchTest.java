/*
 * Robolectric tests of start-up, driven through Phone.launch. They check that the speech model
 * files are copied to storage once and restored when one is missing or shortened, and that a
 * missing sdcard shows a dialog. They also check that the licence choice is remembered, that the
 * greeting is spoken, and that settings edited through the Menu key apply when main resumes. The
 * first test empties the model directories with wipeModel so the copy starts from nothing.
 */
package com.ralvedor.vampLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.view.KeyEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Launch and model install, licence agreement, greeting, settings. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    static final File HMM = new File("/sdcard/Android/data/edu.cmu.pocketsphinx/hmm/en_US/hub4wsj_sc_8k");
    static final File DIC = new File("/sdcard/Android/data/edu.cmu.pocketsphinx/lm/en_US/hub4.5000.dic");

    /**
     * Deletes the files directly inside the acoustic model directory and the language model
     * directory, leaving the directories themselves; listFiles returns null for a directory that
     * does not exist, and the loop guard treats that as empty.
     */
    static void wipeModel() throws IOException {
        for (File f : new File[]{HMM, DIC.getParentFile()}) {
            File[] files = f.listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                Files.delete(files[i].toPath());
            }
        }
    }

    /**
     * Overwrites the file with size zero bytes, truncating what was there, so fill(DIC, 10) leaves
     * a 10-byte dictionary.
     */
    static void fill(File f, int size) throws IOException {
        try (FileOutputStream os = new FileOutputStream(f)) {
            os.write(new byte[size]);
        }
    }

    @Test
    public void firstLaunchInstallsModelThenOpensMainAndLaterLaunchesCopyNothing() throws IOException {
        wipeModel();
        // Launching after the wipe makes the app install the model before main appears; the voice
        // button being shown proves main came up.
        ActivityController<main> main = new Phone(true, true).launch();
        assertTrue(main.get().findViewById(R.id.buttCont).isShown());
        for (String name : new String[]{"feat.params", "mdef", "means", "noisedict", "sendump", "transition_matrices", "variances"}) {
            assertTrue(name, new File(HMM, name).length() > 0);
        }
        assertTrue(new File(DIC.getParentFile(), "hub4.5000.DMP").length() > 0);
        long dictionary = DIC.length();
        assertTrue(dictionary > 0);

        File means = new File(HMM, "means");
        // Stamping two files with an old modification time lets the next launch show whether it
        // rewrote them, because an untouched file keeps 1000.
        assertTrue(means.setLastModified(1000));
        assertTrue(DIC.setLastModified(1000));
        new Phone(true, true).launch();
        assertEquals(1000, means.lastModified());
        assertEquals(1000, DIC.lastModified());

        // Shrinking the dictionary to 10 bytes must make the next launch copy it again, back to
        // the length recorded after the first install.
        fill(DIC, 10);
        new Phone(true, true).launch();
        assertEquals(dictionary, DIC.length());
    }

    @Test
    public void missingFeatParamsRecopiesWithoutEmptyingAnIntactDictionary() throws IOException {
        new Phone(true, true).launch();
        long dictionary = DIC.length();
        // Removing one acoustic model file must cause that file to be copied again, while the
        // dictionary keeps its installed length.
        Files.delete(new File(HMM, "feat.params").toPath());
        new Phone(true, true).launch();
        assertEquals(dictionary, DIC.length());
        assertTrue(new File(HMM, "feat.params").length() > 0);
    }

    @Test
    public void withoutStorageTheDialogShowsAndOkCloses() {
        // The Phone is built only to mark storage as removed; splash is built by hand because
        // launch would return null and the test needs the splash activity itself.
        new Phone(false, true);
        ActivityController<splash> launcher = Robolectric.buildActivity(splash.class).setup();
        // Three seconds of looper time lets splash's delayed work run; with no storage it must
        // show its dialog instead of starting main.
        Phone.idle(3000);
        assertNull(shadowOf(launcher.get()).getNextStartedActivity());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No sdcard present", shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle(0);
        assertTrue(launcher.get().isFinishing());
    }

    @Test
    public void acceptedLicenceIsRememberedAndDeclineCloses() {
        // Clearing the preferences removes the accepted flag, so this launch shows the licence
        // dialog.
        Phone.prefs().edit().clear().commit();
        ActivityController<main> main = new Phone(true, true).launch();
        AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(eula.isShowing());
        eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        main.pause().stop().destroy();

        // Forgetting earlier dialogs makes the null check below prove that the second launch
        // showed none.
        ShadowAlertDialog.reset();
        new Phone(true, true).launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        Phone.prefs().edit().clear().commit();
        main = new Phone(true, true).launch();
        // Declining must finish main; idle(0) lets the main looper run anything the click queued.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Phone.idle(0);
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void greetingIsSpokenWhenSpeechIsReady() {
        new Phone(true, true).launch();
        // spoken() joins every utterance, so equality means the greeting was the only thing said.
        assertEquals("Welcome to VAMP", Phone.spoken());

        // The introPhrase preference replaces the default greeting on the next launch.
        Phone.prefs().edit().putString("introPhrase", "Hello there").commit();
        new Phone(true, true).launch();
        assertEquals("Hello there", Phone.spoken());
    }

    @Test
    public void menuKeyOpensSettingsAndChangesTakeEffectOnResume() {
        ActivityController<main> main = new Phone(true, true).launch();
        // Menu must start the Settings activity; main is then paused, as it would be when another
        // screen covers it.
        main.get().onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        Intent opened = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Settings.class.getName(), opened.getComponent().getClassName());
        main.pause();

        // setText on an EditTextPreference persists the value, so main sees both edits when it
        // resumes.
        ActivityController<Settings> settings = Robolectric.buildActivity(Settings.class, opened).setup();
        ((EditTextPreference) settings.get().findPreference("name")).setText("Jarvis");
        ((EditTextPreference) settings.get().findPreference("exitPhrase")).setText("See you");
        settings.pause().stop().destroy();
        main.resume();

        // The name arrives lower-cased in data.phrase, while the exit phrase keeps its case.
        assertEquals("jarvis", data.phrase);
        assertEquals("See you", data.exitPhrase);
        // Listening stays off because the Phone constructor wrote shouldListen as false.
        assertFalse(data.shouldListen);
    }
}
