/*
 * Runs one launch on a fresh phone with the app's own preference defaults and prints the buttons
 * on screen, any dialog still showing and everything the speech engine said, without asserting
 * anything.
 */
package com.ralvedor.vampLite;

import android.app.AlertDialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Starts the app from its launcher as a phone would, and prints what the screen shows and what is spoken. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        Phone phone = new Phone(true, true);
        // The app's own defaults, listening for the wake phrase on a quiet microphone.
        Phone.prefs().edit().clear().commit();
        ActivityController<main> main = phone.launch();
        System.out.println("SCREEN: " + Phone.screen(main.get()));
        // A dialog is printed only while it is still showing; getLatestDialog is null when none
        // was shown.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            ShadowAlertDialog shown = org.robolectric.Shadows.shadowOf(dialog);
            System.out.println("DIALOG: " + shown.getTitle() + ": " + shown.getMessage());
        }
        System.out.println("SPOKEN: " + Phone.spoken());
    }
}
