/*
 * A background service that holds a play queue and plays it through one MediaPlayer. The queue is
 * three parallel lists (file path, artist, title) filled from a MediaStore cursor by setQueue or
 * addToQueue. playNext plays the entry at current and can announce it through text-to-speech. It
 * then advances current, posts an ongoing notification and fades the volume up. The completion
 * listener set in onCreate calls playNext again, so the queue keeps going. A phone state listener
 * registered in onCreate pauses playback for calls and resumes it afterwards, but only once
 * onStart has set running.
 */
package com.ralvedor.vampLite;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

public class mediaQueue extends Service {

	/**
	 * current is the index of the next entry to play, so while a track plays it points one past
	 * that track; size tracks the length of the three lists.
	 */
	public Integer current = 0;
	public Integer size;
	public ArrayList<String> fileName = new ArrayList<String>();
	public ArrayList<String> ArtistName = new ArrayList<String>();
	public ArrayList<String> SongName = new ArrayList<String>();
	public boolean running = false;
    /**
     * Set only when the call listener pauses playback, so the idle state resumes music only if a
     * call stopped it.
     */
    private boolean pausedForCall = false;
	static mediaQueue sInstance = null;
	public MediaPlayer mp = new MediaPlayer();
	public NotificationManager notificationManager = null;
	public mediaQueue() {
		size = 0;
		current = 0;
	}

	/**
	 * Records only the row count; the lists stay empty until setQueue or addToQueue fills them.
	 */
	mediaQueue(Cursor c) {
		size = c.getCount();
		current = 0;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		Log.d("onCreate", "In it");
		// getInstance returns this instance from here until onDestroy sets it back to null.
		sInstance = this;
		if(notificationManager == null) Log.d("Danger!", "Danger");
		TelephonyManager tmgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE); 
		// Unregistered in onDestroy with LISTEN_NONE.
		tmgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE); 
		mp.setScreenOnWhilePlaying(true);
		mp.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				playNext();
			}
		});
	}

	@Override
	public void onStart(Intent intent, int startid) {
		super.onStart(intent, startid);
		// The phone listener acts once the service has been started by main.
		running = true;
		Log.d("Start", "Started");
	}

	public static mediaQueue getInstance() {
		return sInstance;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		((TelephonyManager)getSystemService(TELEPHONY_SERVICE)).listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		mp.release();
		sInstance = null;
	}
	

	/**
	 * Replaces the whole queue and rewinds to the first entry, but does not start playback. An
	 * empty cursor leaves size 0, so the next playNext goes straight to the end-of-queue branch.
	 */
	public void setQueue(Cursor c) {
		size = c.getCount();
		current = 0;
		c.moveToFirst();
		fileName.clear();
		ArtistName.clear();
		SongName.clear();
		while (!(c.isAfterLast())) {
			fileName.add(c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA)));
			ArtistName.add(c.getString(c.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
			SongName.add(c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE)));
			c.moveToNext();
		}
	}

	public void playNext() {
		// Plays only while current is in the range 0 to size-1; current equal to size means the
		// queue is finished.
		if (!current.equals(size) & current >= 0) {
			String file = fileName.get(current);
			// reset keeps the completion listener set in onCreate, so each track plays the next.
			mp.reset();
			try {
				// A failure here is only logged; prepare then throws as well, and its handler
				// skips the entry.
				mp.setDataSource(file);
			} catch (IllegalArgumentException e1) {
				e1.printStackTrace();
			} catch (IllegalStateException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			try {
				mp.prepare();
			} catch (IllegalStateException | IOException e) {
				e.printStackTrace();
				// A missing or unreadable file is skipped.
				current += 1;
				// Recurses once per unreadable entry until a playable one or the end of the queue
				// is reached.
				playNext();
				return;
			}
			// Playback starts quiet so the spoken announcement stays audible over the music.
			mp.setVolume(0.25f, 0.25f);
			mp.start();
			data.playing = true;
			if (data.shouldSpeak) {
				String text =  data.tempMain.getString(R.string.nowPlaying) + " " + SongName.get(current) + ", "
						    + data.tempMain.getString(R.string.by) + " " + ArtistName.get(current);
				data.mTts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
			}
			// Must come before showNotification, which reads SongName at current-1.
			current += 1;
			showNotification();
			// Busy-waits on the calling thread until speech ends. The fade then adds 0.03 twenty
			// times, 100 ms apart: 0.25 + 20 × 0.03 = 0.85 after about two seconds. The final
			// setVolume pins the value exactly.
			while (data.mTts.isSpeaking()) {}
			// Fade the volume in once the announcement is done
			float tempVol = 0.25f;
			for(int i = 0; i < 20; i++) {
				tempVol += 0.03f;
				mp.setVolume(tempVol, tempVol);
				SystemClock.sleep(100);
			}
			mp.setVolume(0.85f, 0.85f);
		} else {
			// At the end, current stays equal to size, so later calls land here again until
			// addToQueue raises size or setQueue resets the queue.
			mp.stop();
			mp.setVolume(0.25f, 0.25f);
			if(data.shouldSpeak && data.mTts != null && data.tempMain != null) data.mTts.speak(data.tempMain.getString(R.string.emptyQueue), TextToSpeech.QUEUE_FLUSH, null);
			while(data.mTts.isSpeaking()) {}
			mp.setVolume(0.85f, 0.85f);
			clearNote();
			
			}
		
		System.gc();
	}
	
	public void showNotification() {
		// Cancels the previous notification with the same id; on the first call it instead fetches
		// the manager through data.tempMain.
		if(notificationManager != null) notificationManager.cancel(6545);
		else notificationManager = (NotificationManager) data.tempMain.getSystemService(NOTIFICATION_SERVICE);
		int icon = android.R.drawable.ic_media_play;
		CharSequence tickerText = "Now playing " + SongName.get(current-1);
		long when = System.currentTimeMillis();
		Context context = data.tempMain;
		CharSequence contentTitle = "Now playing " + SongName.get(current-1);
		CharSequence contentText = "Now Playing";
		@SuppressWarnings("rawtypes")
		Class whichClass = data.tempMain.getClass();
		Intent notificationIntent = new Intent(data.tempMain, whichClass);
		// Tapping the notification opens the activity class of data.tempMain.
		PendingIntent contentIntent = PendingIntent.getActivity(data.tempMain, 0, notificationIntent, 0);
		Notification notification = new Notification.Builder(context).setSmallIcon(icon).setTicker(tickerText).setWhen(when)
				.setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntent).build();
		// Keeps the notification from being cleared by the user; only clearNote removes it.
		notification.flags |= Notification.FLAG_NO_CLEAR;
		notificationManager.notify(6545, notification);
	}
	
	public void clearNote() {
		if(notificationManager != null) notificationManager.cancel(6545);
	}

	/**
	 * Appends without touching current, so the new entries play after the existing ones. Only the
	 * first row's title is announced.
	 */
	public void addToQueue(Cursor c) {

		size += c.getCount();
		c.moveToFirst();

		if (data.shouldSpeak) data.mTts.speak(data.tempMain.getString(R.string.queuedUp) + " " + c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE)), TextToSpeech.QUEUE_FLUSH, null);

		for (int i = 0; i < c.getCount(); i++) {
			fileName.add(c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA)));
			ArtistName.add(c.getString(c.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
			SongName.add(c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE)));
			c.moveToNext();
		}

		// Sets the player volume to data.restoreVol after queueing.
		mp.setVolume(data.restoreVol.floatValue(), data.restoreVol.floatValue());

	}

	public void playPrev() {
		// Subtracts two because current already points past the playing track. For example,
		// playing index 3 means current is 4; it becomes 2, and playNext plays index 2.
		current -= 2;
		if (current >= 0) {
			playNext();
		} else {
			// On the first track (current 1 becomes -1), or before any has played, this goes back to
			// 0 and starts it.
			current = 0;
			playNext();
		}
	}
	 /**
	  * Returns the display name of the first matching contact, or the number unchanged when there
	  * is no match.
	  */
	 private String getContactNameFromNumber(String incomingNumber) {
	        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
	                Uri.encode(incomingNumber));
	        String[] projection = new String[] { ContactsContract.Data.DISPLAY_NAME };
	        Cursor cursor = data.tempMain.getContentResolver()
	                .query(uri, projection, null, null, null);
	        if (cursor.getCount() == 0) {
	        	Log.d("hrm", "hrm");
	        } else {
		        cursor.moveToFirst();
		        incomingNumber = cursor.getString(0);
	        }
	        cursor.close();
	        return incomingNumber;
	    }

	    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
	        @SuppressWarnings("deprecation")
			@Override 
	        public void onCallStateChanged(int state, String incomingNumber) { 
	          // Ignores call events until onStart has set running.
	          if(running) {
	            if (state == TelephonyManager.CALL_STATE_RINGING) {
	            	AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
	           	 	am.getStreamVolume(AudioManager.STREAM_RING);
	           	 	// Pauses, announces the caller and waits for the speech to finish only if
	           	 	// music is playing. If data.shouldListen is set, it also stops
	           	 	// data.tempMain.rec.
	           	 	if (mp.isPlaying()) {
	           		 	mp.pause();
	           		 	if (data.shouldSpeak) {
				 			String text = "Incoming call from: " + getContactNameFromNumber(incomingNumber);
				 			data.mTts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
				 			while(data.mTts.isSpeaking()) {}
				 		}
	           		 	pausedForCall = true;
	           		 	if (data.shouldListen) if(data.tempMain.rec.running) data.tempMain.rec.stop();
	           	 	}
	            } else if(state == TelephonyManager.CALL_STATE_OFFHOOK) { 
	              // Off-hook also pauses playback and cuts off any speech that is under way.
	              if (mp.isPlaying()) {
	             	 pausedForCall = true;
				     mp.pause();
	              }
	              if(data.mTts != null) {
	            	  if(data.mTts.isSpeaking()) {
	            		  data.mTts.stop();
	            	  }
	              }
	              if(data.shouldListen) if(data.tempMain.rec.running) data.tempMain.rec.stop();
	            } else if(state == TelephonyManager.CALL_STATE_IDLE) { 
	              // Resumes only what a call paused and, if listening is enabled, restarts
	              // data.tempMain.rec.
	              if (pausedForCall) {
	             	  pausedForCall = false;
	                  mp.start();
	                  if(data.shouldListen) if(data.tempMain != null) if(data.tempMain.rec != null) data.tempMain.rec.start();
	              }
	            }
	           }
	          }
	    };
}
