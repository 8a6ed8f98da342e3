/*
 * Handles an incoming SMS broadcast only when the main activity reference is set and text reading
 * is enabled. It fades any playing music to a quarter volume, then joins the message parts into
 * one body and stores the sender in data.currNum. Next it speaks the sender's contact name or
 * number and the body through the shared TTS engine, then asks about replying. Each prompt is
 * waited out before main's loadSpeech(1113, 1) is called.
 */
package com.ralvedor.vampLite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.ContactsContract.PhoneLookup;
import android.speech.tts.TextToSpeech;
import android.telephony.SmsMessage;
import android.util.Log;

public class SMSReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
                Bundle bundle = intent.getExtras();
                // The "pdus" extra is an array of raw PDUs, each cast to byte[] below.
                Object[] messages = (Object[]) bundle.get("pdus");
                if(data.tempMain != null && data.readText)
                {
                if(data.tempMain.daQueue != null)
                {
                // Fade the music down before reading the message
                float tempVol = .85f;
                // Twenty steps of 0.03 from 0.85, each 100 ms apart, reach 0.25 after about 2 s.
                // The explicit set afterwards pins the exact level despite float rounding.
                for(int i = 0; i < 20; i++)
                {
                tempVol -= .03f;
                data.tempMain.daQueue.mp.setVolume(tempVol,tempVol);
                SystemClock.sleep(100);
                }
                data.tempMain.daQueue.mp.setVolume(.25f, .25f);
                }
                SmsMessage[] smsMessage = new SmsMessage[messages.length];
                // A long text comes as several PDUs, whose bodies are read as one.
                String body = "";
                for (int n = 0; n < messages.length; n++) 
                {
                smsMessage[n] = SmsMessage.createFromPdu((byte[])messages[n]);
                body += smsMessage[n].getMessageBody();
                }
                // The first part's originating address serves as the sender for the whole message.
                data.currNum = smsMessage[0].getOriginatingAddress();
                data.mTts.speak("Text from: " + getContactNameFromNumber(smsMessage[0].getOriginatingAddress()) + ". " + body+"..", TextToSpeech.QUEUE_FLUSH, null);
                // The spin waits for speech to finish, because the next QUEUE_FLUSH call would
                // otherwise cut this message off.
                while(data.mTts.isSpeaking()){}
                data.mTts.speak("Would you like to reply?", TextToSpeech.QUEUE_FLUSH, null);
                while(data.mTts.isSpeaking()){}
                data.tempMain.loadSpeech(1113, 1);
                }
        }
        /**
         * Looks the number up in contacts and returns the first match's display name. It returns
         * the number unchanged when no contact matches.
         */
        private String getContactNameFromNumber(String number) 
        {
       	 Uri uri=Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
       	 String[] projection = new String[] {PhoneLookup.DISPLAY_NAME};
       	 Cursor cursor= data.tempMain.getContentResolver().query(uri, projection, null, null, null);
       	    if(cursor.getCount() == 0)
       	    {
       	    	Log.d("hrm", "hrm");
       	    }
       	    else
       	    {
       	    	cursor.moveToFirst();
       	    	number=cursor.getString(0);
       	    }
       	    cursor.close();
       	    return number;
       	}
}
