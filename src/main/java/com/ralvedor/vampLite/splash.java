/*
 * A portrait start-up screen that opens main after a delay, but only when external storage is
 * mounted. It first checks for a model file on storage. If the file is missing, it starts downLoad
 * and adds 2000 ms to the delay. Otherwise it copies the bundled dictionary asset when the stored
 * copy is missing or differs in size. Without mounted storage it shows a dialog, and closing it
 * finishes the activity.
 */
package com.ralvedor.vampLite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class splash extends Activity {
	private Handler h;
	private Runnable r;
	/**
	 * The delay stays at 0 ms unless the download branch adds 2000.
	 */
	private int SPLASH_DISPLAY_LENGTH = 0;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.splash);
		 if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

			 File file = new File("/sdcard/Android/data/edu.cmu.pocketsphinx/hmm/en_US/hub4wsj_sc_8k/feat.params");
	         downLoad downloader = new downLoad();
	         if(!file.exists()) {
	        	 SPLASH_DISPLAY_LENGTH += 2000;
	        	 downloader.downLoad(splash.this);
	        	 
	         } else {
		        	try {
						File lmDir = new File("/sdcard/Android/data/edu.cmu.pocketsphinx/lm/en_US/");
						File dicFile = new File(lmDir + "/hub4.5000.dic");
						InputStream is;
						Integer oldSize;
						Integer newSize;

						// Copy the dictionary to /sdcard if it is missing or its size differs
						Resources resources = getResources();
						// This dictionary check runs only when the model file already exists.
						if(!(dicFile.exists())) {
							is = getResources().getAssets().open("hub4.5000.dic");
							OutputStream os = new FileOutputStream(dicFile);
							downloader.copyFile(is, os);
							} else {
						is = resources.getAssets().open("hub4.5000.dic");
						// available() serves as the asset's size. The copy is rewritten only when
						// it differs from the stored file's length.
						newSize = is.available();
						oldSize = (int) dicFile.length();
						if(!newSize.equals(oldSize)) {
							OutputStream os = new FileOutputStream(dicFile);
							downloader.copyFile(is, os);
						} else {
							is.close();
						}
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}
		        	
	        	}
	         

	         h = new Handler();
	         r = new Runnable() {
			     @Override
			     public void run() {		           
			         Intent mainIntent = new Intent(splash.this, main.class);
			         splash.this.startActivity(mainIntent);
			         splash.this.finish();
			     	}
				};
			
				// Runs on this activity's thread. The runnable starts main and finishes the
				// splash, so Back does not return to it.
				h.postDelayed(r, SPLASH_DISPLAY_LENGTH);
     } else {
     	AlertDialog.Builder builder = new AlertDialog.Builder(this)
 		.setTitle("No sdcard present")
 		.setMessage("Please insert sdcard and try again")
     .setPositiveButton(android.R.string.ok,
     new DialogInterface.OnClickListener() {
     public void onClick(DialogInterface dialog, int whichButton) {
     			dialog.dismiss();
     			// Finishing here ends the splash without ever starting main.
     			finish();
     }
     });
     builder.show();
     }
	}
}
