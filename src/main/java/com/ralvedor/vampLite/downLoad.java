/*
 * Copies the speech model files from the app's assets into the external-storage folders that
 * RecognizerTask's config reads. Each file is skipped when already present, except the dictionary,
 * which is recopied when its size differs from the asset's. The runnable is invoked with t.run(),
 * so the copying happens on the caller's thread and downLoad returns only when it is done.
 * data.shouldLoad is set only if no IOException occurs.
 */
package com.ralvedor.vampLite;

import android.app.Activity;
import android.content.res.Resources;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class downLoad 
{
	Thread t = null;
	/**
	 * It has a void return type, so this is an ordinary method despite sharing the class name, and
	 * must be called explicitly.
	 */
	public void downLoad(final Activity mActivity)
	{
		t = new Thread(new Runnable(){
		public void run()		
		{
			File f = null;
			try
			{
				InputStream is;
				OutputStream os;
				
				File dir = new File("/sdcard/Android/data/edu.cmu.pocketsphinx/hmm/en_US/hub4wsj_sc_8k/");
				File lm = new File("/sdcard/Android/data/edu.cmu.pocketsphinx/lm/en_US/");
				// mkdirs creates any missing parent folders and does nothing when they already
				// exist.
				dir.mkdirs();
				lm.mkdirs();
				Resources resources = mActivity.getResources();
				f = new File(dir +"/feat.params");
				// Only existence is checked, so a file of any size counts as present.
				if(!f.exists())
				{
					is = resources.getAssets().open("feat.params");
					os = new FileOutputStream(f);
					copyFile(is, os);
				}
				f = new File(dir +"/mdef");
				if(!f.exists())
				{
					is = resources.getAssets().open("mdef");
					os = new FileOutputStream(f);
					copyFile(is, os);
				}
				f = new File(dir+"/means");
				if(!f.exists())
				{
					is = resources.getAssets().open("means");
					os = new FileOutputStream(f);
					copyFile(is, os);
				}
				f = new File(dir+"/noisedict");
				if(!f.exists())
				{
					is = resources.getAssets().open("noisedict");
					os = new FileOutputStream(f);
					copyFile(is, os);
				}
				f = new File(dir+"/sendump");
				if(!f.exists())
				{
					is = resources.getAssets().open("sendump");
					os = new FileOutputStream(f);
					copyFile(is, os);
				}
				f = new File(dir+"/transition_matrices");
				if(!f.exists())
				{
					is = resources.getAssets().open("transition_matrices");
					os =new FileOutputStream(f);
					copyFile(is, os);
				}
				f = new File(dir+"/variances");
				if(!f.exists())
				{
					is = resources.getAssets().open("variances");
					os = new FileOutputStream(f);
					copyFile(is, os);
				}

				// Unlike the other files, the dictionary is copied again when its size differs
				// from the asset's.
				f = new File(lm+"/hub4.5000.dic");
				if(!f.exists())
				{
					is = resources.getAssets().open("hub4.5000.dic");
					os = new FileOutputStream(f);
					copyFile(is, os);
				}
				else
				{
					is = resources.getAssets().open("hub4.5000.dic");
					// available() is taken as the asset's size. For example, a 10-byte asset
					// against an 8-byte file triggers a recopy, while equal sizes just close the
					// stream.
					Integer newSize =  is.available();
					Integer oldSize = (int) f.length();
					if(!newSize.equals(oldSize))
					{
						os = new FileOutputStream(f);
						copyFile(is, os);
					}
					else
						is.close();
				}
				f = new File(lm+"/hub4.5000.DMP");
				if(!f.exists())
				{
					is = resources.getAssets().open("hub4.5000.DMP");
					os = new FileOutputStream(f);
					copyFile(is, os);
				}		
				data.shouldLoad = true;
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				// A half-written file would pass the exists() checks on later runs, so it is removed.
				if(f != null)
					f.delete();
			}
			// This runs after both success and failure, clearing t.
			stopThread();

		}
		});
		t.run();
	}
	/**
	 * t is copied to a local before being nulled, so the interrupt still reaches the thread and a
	 * repeated call does nothing.
	 */
	public void stopThread()
	{
		if(t!=null) 
		{
		Thread thread = t;
		t = null;
		thread.interrupt();
		}
	}
	/**
	 * Copies until end of stream, then closes both streams.
	 */
	public void copyFile(InputStream is, OutputStream os) throws IOException 
	{
		int read; 
		byte[] buffer = new byte[1024];
		while((read = is.read(buffer)) != -1) 
		{
			os.write(buffer, 0, read);			
		}
		is.close();
		os.close();
	}
	/**
	 * Writes all of is and then all of is2 into os, concatenating them in 1024-byte chunks. Unlike
	 * copyFile, it closes none of the streams.
	 */
	public void copyFileSpc(InputStream is,InputStream is2, OutputStream os) throws IOException 
	{
		int read; 
		byte[] buffer = new byte[1024];
		while((read = is.read(buffer)) != -1) 
		{
			os.write(buffer, 0, read);			
		}
		while((read = is2.read(buffer)) != -1) 
		{
			os.write(buffer, 0, read);			
		}
	}
}
