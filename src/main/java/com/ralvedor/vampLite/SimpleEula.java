/*
 * Shows the licence dialog until the user accepts it. show() reads a boolean flag from the default
 * preferences and returns early when it is set; otherwise it opens a dialog that only its two
 * buttons can close. The key and the flag are also copied into data's static fields, so other code
 * sees the outcome after show() runs.
 */
package com.ralvedor.vampLite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Licence agreement shown on first start. Accepting is stored in the default preferences under
 * data.eulaKey (main.onPause writes data.hasBeenShown there again); declining finishes the activity.
 */
public class SimpleEula {
    private static final String EULA_KEY = "eula";
    private final Activity mActivity;

    public SimpleEula(Activity context) {
        mActivity = context;
    }

    public void show() {
        data.eulaKey = EULA_KEY;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
        // A missing key reads as false, so a fresh install or cleared preferences shows the dialog
        // again.
        data.hasBeenShown = prefs.getBoolean(data.eulaKey, false);
        if (data.hasBeenShown) {
            return;
        }
        new AlertDialog.Builder(mActivity)
                .setTitle(mActivity.getString(R.string.app_name))
                .setMessage("By using this application you agree to its licence terms.")
                .setCancelable(false)
                .setPositiveButton("Accept", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        data.hasBeenShown = true;
                        // commit writes synchronously, so the next show() already finds the flag
                        // and returns early.
                        prefs.edit().putBoolean(data.eulaKey, true).commit();
                        dialogInterface.dismiss();
                    }
                })
                .setNegativeButton("Decline", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Nothing is stored on decline, so the dialog comes back on the next
                        // start.
                        mActivity.finish();
                    }
                })
                .create().show();
    }
}
