/*
 * Main screen activity that drives playback in the mediaQueue service from buttons and from voice.
 * Taps and a spoken wake phrase both launch the platform speech recognizer. onActivityResult
 * routes each answer by request code: 1111 for commands, and 1112 to 1114 for choosing a number,
 * dictating a message and confirming it. loadSpeech relaunches the recognizer for follow-up and
 * retry steps. A background RecognizerTask, created by shouldLoad and restarted every ten seconds
 * by Updater, reports hypotheses to onPartialResults. Settings live in shared fields of data, are
 * written in onPause and are read back in onResume.
 */
package com.ralvedor.vampLite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements OnClickListener so onClick can handle the voice button, and RecognitionListener so
 * the RecognizerTask created in shouldLoad can report hypotheses back to this activity.
 */
public class main extends Activity implements OnClickListener, RecognitionListener {
    SharedPreferences settings = null;
    public AudioManager audioManager;
    /**
     * Comes from mediaQueue.getInstance() and can still be null just after startService, so
     * several paths fetch it again before use.
     */
    public mediaQueue daQueue = null;
    public Vibrator m_Vibe;
    public Button play;
    private Button next;
    private Button back;
    /**
     * Records that the back button has just rewound the playing item; while it is set, the next
     * back press goes to the previous item instead of rewinding again.
     */
    private boolean restarted = false;
    boolean listening;
    RecognizerTask rec;
    Thread rec_thread;
    /**
     * Set by shouldLoad once rec and rec_thread exist; onResume, onPause and both exit paths check
     * it before touching rec.
     */
    private boolean isLoaded = false;
    /**
     * Keeps System.loadLibrary to a single call for this activity instance, however often
     * shouldLoad runs.
     */
    private boolean libraryLoaded = false;
    /**
     * The Timer that runs Updater. onResume creates it only when it is null, and onPause cancels
     * and clears it, so each resume cycle has at most one.
     */
    private Timer timing = null;

    public void onStart() {
        super.onStart();
        Log.d("First", "OnStart");
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // startService is asynchronous, so the getInstance check below only finds a service
        // instance left from an earlier run; otherwise daQueue stays null until a click handler or
        // loadSpeech fetches it.
        startService(new Intent(main.this, mediaQueue.class));
        // requestWindowFeature has to run before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.main);

        startService(new Intent(main.this, mediaQueue.class));
        getWindow().getDecorView().findViewById(android.R.id.content).setKeepScreenOn(true);

        Log.d("First", "onCreate");

        m_Vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // maxVol is the denominator for every volume fraction in this class; with a maximum of 15
        // and a stream volume of 9, the fraction is 0.6.
        data.maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        if (mediaQueue.getInstance() != null) {
            daQueue = mediaQueue.getInstance();
            daQueue.running = true;
        }

        // Only one main is kept in data.tempMain, so an older instance is finished before this one
        // takes its place.
        if (data.tempMain != null && data.tempMain != this) {
            data.tempMain.finish();
            data.tempMain = null;
        }

        data.tempMain = this;

        // The engine of an earlier main is released before this one replaces it.
        if (data.mTts != null)
            data.mTts.shutdown();
        // The init callback sets the language from the device locale and then speaks the intro
        // phrase, using a built-in greeting when no phrase is stored. data.intro is raised right
        // before the check and lowered after it, so the intro is spoken on every initialisation.
        data.mTts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            public void onInit(int status) {
                data.mTts.setLanguage(Locale.getDefault());

                data.intro = true;

                if (data.intro) {
                    if (data.introPhrase == null) {
                        data.introPhrase = "Welcome to VAMP";
                    }

                    data.mTts.speak(data.introPhrase, TextToSpeech.QUEUE_FLUSH, null);
                }

                data.intro = false;
            }
        });

        PackageManager pm = getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(
                RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        if (activities.size() == 0) {
            // Without a recognizer the voice commands cannot work; OK stops the service and closes.
            AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                    .setTitle("Recognizer Not Found")
                    .setMessage(
                            "Speech recogniton not available, please check your internet conection")
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {

                                public void onClick(
                                        DialogInterface dialogInterface, int i) {
                                    stopService(new Intent(main.this, mediaQueue.class));
                                    finish();
                                    dialogInterface.dismiss();
                                }
                            });
            dialog.show();
        }

        Button voiceButton = findViewById(R.id.buttCont);
        voiceButton.setOnClickListener(new OnClickListener() {
            // Silences any speech, lowers playback to the speaking volume and opens the recognizer
            // with request code 1111, whose result the command branch of onActivityResult handles.
            public void onClick(View v) {

                if (data.mTts.isSpeaking()) {
                    data.mTts.stop();
                }

                // Spins on the calling thread until the engine reports it has stopped, so the
                // recognizer prompt does not start while speech is still playing.
                while (data.mTts.isSpeaking())
                    ;

                if (daQueue == null)
                    daQueue = mediaQueue.getInstance();

                data.vol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                // Worked example: speakingVol 5 with maxVol 15 ducks playback to about 0.33, while
                // restoreVol keeps the current stream level, say 9/15 = 0.6, for when the command
                // finishes.
                Float tempVol = (float) data.speakingVol / data.maxVol;
                data.restoreVol = (float) data.vol / data.maxVol;

                if (daQueue != null)
                    daQueue.mp.setVolume(tempVol, tempVol);
                else
                    daQueue = mediaQueue.getInstance();

                Intent intent = new Intent(
                        RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                // The free-form model is requested while music plays, and the web-search model
                // otherwise.
                intent.putExtra(
                        RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                        daQueue.mp.isPlaying() ? RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
                                : RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
                intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "");
                startActivityForResult(intent, 1111);

                m_Vibe.vibrate(100);
            }
        });

        play = findViewById(R.id.button1);

        // Checks if music is already playing
        if (daQueue != null && daQueue.mp.isPlaying()) {
            play.setBackgroundResource(R.drawable.pause);
        }

        play.setOnClickListener(new OnClickListener() {
            // Pausing also calls clearNote. When current is 0 and the queue has files, playNext
            // starts from the queue; otherwise playback resumes and showNotification runs. With an
            // empty fileName list, nothing happens.
            public void onClick(View v) {
                if (daQueue != null) {
                    if (daQueue.mp.isPlaying()) {
                        daQueue.mp.pause();
                        daQueue.clearNote();

                        play.setBackgroundResource(R.drawable.play);
                    } else {

                        if (daQueue.current == 0
                                && daQueue.fileName.size() != 0) {
                            daQueue.playNext();
                            play.setBackgroundResource(R.drawable.pause);
                        } else if (daQueue.fileName.size() != 0) {
                            daQueue.mp.start();

                            daQueue.showNotification();
                            play.setBackgroundResource(R.drawable.pause);
                        }
                    }
                }
            }
        });

        // Back Button
        back = findViewById(R.id.button2);
        back.setOnClickListener(new OnClickListener() {
            // The first press during playback seeks to 0 and sets restarted. A press while paused,
            // or a second press, calls playPrev and clears the flag.
            public void onClick(View v) {
                if (daQueue != null) {
                    if (daQueue.mp.isPlaying() && !restarted) {
                        restarted = true;
                        daQueue.mp.seekTo(0);
                    } else {
                        daQueue.playPrev();
                        restarted = false;
                    }
                }
            }
        });

        // Next Button
        next = findViewById(R.id.button3);
        next.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (daQueue != null) {
                    daQueue.playNext();
                }
            }
        });

        // Shows the licence dialog on every create; SimpleEula decides for itself whether it needs
        // to appear.
        new SimpleEula(this).show();

        System.gc();
    }

    /**
     * Returns true when getApplicationInfo finds the package and false when it throws
     * NameNotFoundException.
     */
    public boolean isAppInstalled(Context context, String appid) {
        boolean installed = false;
        try {
            context.getPackageManager().getApplicationInfo(appid, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Routes recognizer results by request code. Cancelled or failed recognitions are ignored.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent cue) {
        Log.d("First", "onActiviyResult");
        Log.d("First", "resultCode = " + resultCode);

        // Command branch. Every recognizer candidate is sorted into the Play, Call or Text bucket,
        // or run at once as a direct command.
        if (requestCode == 1111 && resultCode == RESULT_OK) {

            // The recognizer returns its candidate transcriptions in order, most likely first, so
            // direct commands are checked best guess first.
            ArrayList<String> Results = cue
                    .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

            ArrayList<String> Play = new ArrayList<String>();
            ArrayList<String> Call = new ArrayList<String>();
            ArrayList<String> Text = new ArrayList<String>();

            Boolean found = false;
            // When a candidate matches a direct command, that command runs and i is set to
            // Results.size(), which ends the loop; later candidates are then ignored.
            for (int i = 0; i < Results.size(); i++) {

                String temp = Results.get(i);

                // A candidate that starts with the play or either queue string resource, with
                // "listen to" or with "you" skips every check below and lands in the Play bucket
                // in the final else.
                if (!(temp.startsWith(this.getApplicationContext()
                        .getString(R.string.play)))
                        && !(temp.startsWith("listen to"))
                        && !(temp.startsWith(this.getApplicationContext()
                        .getString(R.string.queue)))
                        && !(temp.startsWith(this.getApplicationContext()
                        .getString(R.string.q))) && !(temp.startsWith("you"))) {
                    // "send text to " and "text " both need the trailing space, so "texting" does
                    // not count as a text request.
                    if ((temp.startsWith("send text to "))
                            || (temp.startsWith("text "))) {
                        Text.add(temp);
                    } else if (temp.startsWith("call")) {
                        Call.add(temp);
                    } else if (temp.equals(this.getApplicationContext()
                            .getString(R.string.volUp))) {
                        // Volume steps by one stream unit and is clamped at maxVol; at 15 of 15 it
                        // stays at 15, and restoreVol becomes 1.0.
                        data.vol += 1;
                        if (data.vol > data.maxVol) {
                            data.vol = data.maxVol;
                        }

                        data.restoreVol = (float) data.vol / data.maxVol;

                        if (data.shouldSpeak) {
                            data.mTts.speak(
                                    this.getApplicationContext().getString(
                                            R.string.volUp), TextToSpeech.QUEUE_FLUSH, null);
                        }

                        // FLAG_SHOW_UI shows the system volume panel. The player level is then set
                        // back to the full restoreVol, since the voice button had ducked it.
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                                data.vol, AudioManager.FLAG_SHOW_UI);
                        daQueue.mp.setVolume(data.restoreVol, data.restoreVol);

                        found = true;
                        i = Results.size();
                    } else if (temp.equals(this.getApplicationContext()
                            .getString(R.string.volDown))) {

                        // Clamped at 0 on the way down; from 0, the volume stays at 0 and
                        // restoreVol becomes 0.0.
                        data.vol -= 1;
                        if (data.vol < 0)
                            data.vol = 0;
                        data.restoreVol = (float) data.vol / data.maxVol;

                        if (data.shouldSpeak) {
                            data.mTts.speak(
                                    data.tempMain
                                            .getString(R.string.volDown), TextToSpeech.QUEUE_FLUSH, null);
                        }

                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                                data.vol, AudioManager.FLAG_SHOW_UI);

                        daQueue.mp.setVolume(data.restoreVol, data.restoreVol);

                        found = true;
                        i = Results.size();
                    } else if (temp.equals(this.getApplicationContext()
                            .getString(R.string.resume))
                            || (temp.equals(this.getApplicationContext()
                            .getString(R.string.start)))) {
                        // The resume and start phrases both restore the ducked volume before
                        // start, so playback comes back at the user's level.
                        if (data.shouldSpeak) {
                            data.mTts.speak(this.getApplicationContext()
                                    .getString(R.string.resuming), TextToSpeech.QUEUE_FLUSH,
                                    null);
                        }

                        daQueue.showNotification();
                        daQueue.mp.setVolume(data.restoreVol, data.restoreVol);
                        daQueue.mp.start();
                        play.setBackgroundResource(R.drawable.pause);
                        found = true;
                        i = Results.size();
                    } else if (temp.equals(this.getApplicationContext()
                            .getString(R.string.stop))
                            || (temp.equals("top"))) {

                        if (data.shouldSpeak) {
                            data.mTts.speak(this.getApplicationContext()
                                    .getString(R.string.stopping), TextToSpeech.QUEUE_FLUSH,
                                    null);
                        }

                        // Stopping pauses the player rather than stopping it, so a later resume
                        // continues from the same position.
                        play.setBackgroundResource(R.drawable.play);
                        daQueue.clearNote();

                        daQueue.mp.pause();

                        daQueue.mp.setVolume(data.restoreVol, data.restoreVol);

                        found = true;
                        i = Results.size();
                    } else if (temp.equals((this.getApplicationContext()
                            .getString(R.string.restart)))) {
                        // Restart seeks to the beginning and re-applies both the player level and
                        // the stream volume, but it does not call start.
                        daQueue.mp.seekTo(0);
                        daQueue.showNotification();

                        daQueue.mp.setVolume(data.restoreVol, data.restoreVol);
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                                data.vol, AudioManager.FLAG_SHOW_UI);

                        found = true;
                        i = Results.size();
                    } else if (temp.equals((this.getApplicationContext()
                            .getString(R.string.goodbye)))) {

                        // Same teardown as the quit dialog in onKeyDown: playback stops, the
                        // notification is cleared and running is lowered before the service is
                        // stopped.
                        if (daQueue != null) {
                            daQueue.mp.stop();
                            daQueue.clearNote();
                            daQueue.running = false;
                        }

                        if (data.shouldSpeak) {
                            data.mTts.speak(data.exitPhrase, TextToSpeech.QUEUE_FLUSH, null);

                            // Waits for the exit phrase to finish, because data.mTts.shutdown()
                            // below would cut it short.
                            while (data.mTts.isSpeaking())
                                ;
                        }

                        if (isLoaded) {
                            Log.d("Stoppage", "Stoping");
                            rec.stop();
                        }

                        stopService(new Intent(main.this, mediaQueue.class));

                        data.mTts.shutdown();
                        data.tempMain = null;

                        // found and i are set before finish(), because finish() does not return
                        // early: the loop still ends, and the bucket dispatch below is skipped.
                        found = true;
                        i = Results.size();

                        finish();

                    } else if (temp.startsWith("navigate to")) {
                        found = true;
                        // 12 is the index right after "navigate to " (eleven letters plus the
                        // space). StringBuffer(int) only sets the capacity, so the buffer starts
                        // empty.
                        Integer ip = 12;
                        Log.d("IP", ip.toString());
                        StringBuffer Temp = new StringBuffer(ip);

                        // Whitespace becomes '+' for the query string; "navigate to main street"
                        // gives "main+street".
                        for (int k = ip; k < temp.length(); k++) {
                            if (!Character.isWhitespace(temp.charAt(k)))
                                Temp.append(temp.charAt(k));
                            else
                                Temp.append("+");
                        }

                        String destination = Temp.toString();

                        Log.d("Blah", destination);
                        // A geo URI with 0,0 and a q parameter asks any installed maps handler to
                        // search for the destination.
                        Intent navigation = new Intent(
                                android.content.Intent.ACTION_VIEW,
                                Uri.parse("geo:0,0?q=" + destination));
                        if (data.shouldSpeak) {
                            data.mTts.speak(temp, TextToSpeech.QUEUE_FLUSH, null);

                            // The spoken echo is allowed to finish before the maps activity takes
                            // the foreground.
                            while (data.mTts.isSpeaking())
                                ;
                        }
                        startActivity(navigation);
                        i = Results.size();
                    } else if (temp.equals((this.getApplicationContext()
                            .getString(R.string.next)))) {
                        daQueue.playNext();
                        found = true;
                        i = Results.size();
                    } else if (temp.equals("pause")) {
                        daQueue.mp.pause();
                        daQueue.clearNote();
                        play.setBackgroundResource(R.drawable.play);

                        found = true;
                        i = Results.size();

                        if (data.shouldSpeak) {
                            data.mTts.speak(this.getApplicationContext()
                                    .getString(R.string.pausing), TextToSpeech.QUEUE_FLUSH,
                                    null);
                        }
                    }
                } else {
                    // Play-like candidates are only collected here; they compete with Call and
                    // Text after the loop.
                    Play.add(temp);
                }

            }

            // With no direct command, the bucket whose size is strictly larger than both others
            // wins. A tie, such as Play 2, Call 2 and Text 0, or three empty buckets, gives the
            // apology and a fresh listen.
            if (found) ;
            else if (Play.size() > 0 && Play.size() > Call.size()
                    && Play.size() > Text.size()) {
                // The winning bucket goes to lookUp together with the queue and this activity,
                // which gives lookUp a way back to its methods.
                lookUp.lookUpMusic(Play, daQueue, this);
            } else if (Call.size() > 0 && Call.size() > Play.size()
                    && Call.size() > Text.size()) {
                lookUp.lookUpCall(Call, daQueue, this);
            } else if (Text.size() > 0 && Text.size() > Call.size()
                    && Text.size() > Play.size()) {
                lookUp.lookUpText(Text, daQueue, this);
            } else {
                data.mTts.speak("I am sorry, please try again", TextToSpeech.QUEUE_FLUSH, null);
                while (data.mTts.isSpeaking())
                    ;
                // Reopens the command prompt with the same 1111 code after the apology has
                // finished.
                loadSpeech(1111, 0);

            }
        } else if (requestCode == 1112 && resultCode == RESULT_OK) {
            // Number-choice branch. Each candidate is looked up in data.multiNumType, and the
            // index it is found at selects the entry of data.multiNum to dial, so the two lists
            // must stay in step.
            ArrayList<String> Results = cue
                    .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            Log.d("Result", Results.toString());
            boolean should = false;

            // The loop stops at the first candidate that matches. With types ["home", "mobile"]
            // and a candidate "mobile", index 1 dials the second number.
            for (int j = 0; !should && j < Results.size(); j++) {
                if (data.multiNumType.contains(Results.get(j))) {
                    should = true;

                    if (data.shouldSpeak) {
                        data.mTts.speak(
                                "Calling "
                                        + data.multiNumType
                                        .get(data.multiNumType
                                                .indexOf(Results
                                                        .get(j))), TextToSpeech.QUEUE_FLUSH, null);
                        while (data.mTts.isSpeaking())
                            ;
                    }

                    // ACTION_CALL dials straight away without a confirmation screen, which needs
                    // the CALL_PHONE permission.
                    Intent calling = new Intent(Intent.ACTION_CALL, Uri
                            .parse("tel:"
                                    + data.multiNum
                                    .get(data.multiNumType
                                            .indexOf(Results.get(j)))));

                    startActivity(calling);
                }
            }

            // On a match, the ducked player level is restored; otherwise the user is prompted and
            // the 1112 step is asked again.
            if (should)
                daQueue.mp.setVolume(data.restoreVol, data.restoreVol);
            else {
                data.mTts.speak("Please try again", TextToSpeech.QUEUE_FLUSH, null);
                while (data.mTts.isSpeaking())
                    ;
                loadSpeech(1112, 0);
            }
        } else if (requestCode == 1113 && resultCode == RESULT_OK) {
            // Dictation branch. Only the top candidate becomes data.tempMessage; a preview is read
            // back, and step 1114 asks whether to send or retry.
            ArrayList<String> Results = cue
                    .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            Log.d("Result", Results.toString());
            if (Results.get(0) != null) {
                data.tempMessage = Results.get(0);
                if (data.shouldSpeak) {
                    data.mTts.speak("Message Preview: " + data.tempMessage
                            + ".. Send or Re try?", TextToSpeech.QUEUE_FLUSH, null);
                    while (data.mTts.isSpeaking())
                        ;
                }

                loadSpeech(1114, 1);
            } else {
                if (data.shouldSpeak) {
                    data.mTts.speak("Try again", TextToSpeech.QUEUE_FLUSH, null);
                    while (data.mTts.isSpeaking())
                        ;
                }
                // A null top candidate repeats the dictation step with the same 1113 code.
                loadSpeech(1113, 1);
            }
        } else if (requestCode == 1114 && resultCode == RESULT_OK) {
            // Confirmation branch. Candidates are scanned until one contains "yes" or "send",
            // which sends, or "retry", which dictates again.
            ArrayList<String> Results = cue
                    .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            Log.d("Result", Results.toString());
            boolean should = false;

            for (int j = 0; !should && j < Results.size(); j++) {
                // These are substring tests, and send is tested before retry, so "send or retry"
                // sends, and "yes please" also counts as yes.
                if (Results.get(j).contains("yes")
                        || Results.get(j).contains("send")) {
                    should = true;

                    if (data.shouldSpeak) {
                        data.mTts.speak("sending", TextToSpeech.QUEUE_FLUSH, null);
                    }

                    SmsManager sm = SmsManager.getDefault();
                    // The message goes to data.currNum, which an earlier step has to set; the null
                    // intents mean no sent or delivery callbacks come back.
                    sm.sendTextMessage(data.currNum, null,
                            data.tempMessage, null, null);

                    // Sending through SmsManager does not record the message, so a copy is written
                    // to the sent box provider.
                    ContentValues values = new ContentValues();
                    values.put("address", data.currNum);
                    values.put("body", data.tempMessage);
                    getContentResolver().insert(
                            Uri.parse("content://sms/sent"), values);

                    daQueue.mp.setVolume(data.restoreVol, data.restoreVol);

                } else if (Results.get(j).contains("retry")) {
                    should = true;

                    if (data.shouldSpeak) {
                        data.mTts.speak("Listening", TextToSpeech.QUEUE_FLUSH, null);
                    }

                    // The volume stays ducked here, because the new dictation prompt restores it
                    // only after it finishes.
                    loadSpeech(1113, 1);
                }
            }

            // When no candidate matches, the volume is restored and the flow ends without another
            // prompt.
            if (!should)
                daQueue.mp.setVolume(data.restoreVol, data.restoreVol);
        }
    }

    /**
     * The dialog is not cancelable, so it stays until Yes opens a market: URI to a store listing
     * or No cancels it.
     */
    private void needBuy() {
        final AlertDialog.Builder ask = new AlertDialog.Builder(this);
        ask.setMessage(
                "Would you like to purchase the full version of V.A.M.P. to unlock all features and remove ads?")
                .setCancelable(false)
                .setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri
                                        .parse("market://details?id=com.example.vamp"));
                                startActivity(intent);

                            }
                        })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = ask.create();
        alert.show();

    }

    /**
     * onKeyDown only receives down events, so the ACTION_DOWN case holds all the handling; BACK
     * and MENU are consumed, and other keys fall through to super.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d("Boop", "boop");
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:

                        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                                .setTitle("Quit?")
                                .setMessage("Would you like to quit?")
                                .setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {

                                            // Confirming the quit dialog runs the same teardown as
                                            // the goodbye command: stop playback, speak the exit
                                            // phrase to the end, stop rec and the service, shut
                                            // down speech and finish.
                                            public void onClick(
                                                    DialogInterface dialogInterface,
                                                    int i) {
                                                if (daQueue != null) {
                                                    daQueue.mp.stop();
                                                    daQueue.clearNote();
                                                    daQueue.running = false;
                                                }

                                                if (data.shouldSpeak) {
                                                    data.mTts.speak(data.exitPhrase, TextToSpeech.QUEUE_FLUSH, null);

                                                    while (data.mTts.isSpeaking())
                                                        ;
                                                }

                                                if (isLoaded) {
                                                    Log.d("Stoppage", "Stoping");
                                                    rec.stop();
                                                }

                                                stopService(new Intent(main.this,
                                                        mediaQueue.class));

                                                data.mTts.shutdown();
                                                data.tempMain = null;
                                                finish();
                                            }

                                        })
                                .setNegativeButton(android.R.string.cancel,
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                dialog.dismiss();

                                            }
                                        });

                        dialog.create().show();

                        // Returning true consumes BACK, so the activity closes only through the
                        // dialog.
                        return true;
                    case KeyEvent.KEYCODE_MENU:
                        Intent i = new Intent();
                        i.setClass(main.this, Settings.class);
                        startActivity(i);
                        return true;

                }

                break;
            case KeyEvent.ACTION_UP:

                break;

        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Stops the background recognizer, saves settings and cancels the restart timer, so nothing
     * listens while the activity is in the background.
     */
    protected void onPause() {
        super.onPause();

        Log.d("First", "Pause");

        if (isLoaded && rec != null) {
            rec.stop();
        }

        if (settings == null) {
            settings = PreferenceManager.getDefaultSharedPreferences(main.this);

        }
        SharedPreferences.Editor m_Editor = settings.edit();
        // clear() wipes every key in the default preferences, so only the keys written below
        // survive. When introPhrase is null, any stored one is removed as well.
        m_Editor.clear();

        m_Editor.putBoolean("shouldSpeak", data.shouldSpeak);
        m_Editor.putBoolean("shouldListen", data.shouldListen);
        m_Editor.putBoolean(data.eulaKey, data.hasBeenShown);

        m_Editor.putString("name", data.phrase);
        Log.d("Brogramming", "Hey bro saving name as: " + data.phrase);

        m_Editor.putInt("speakVol", data.speakingVol);
        m_Editor.putString("listenPhrase", data.listeningPhrase);

        m_Editor.putString("exitPhrase", data.exitPhrase);

        m_Editor.putBoolean("shouldReadText", data.readText);

        if (data.introPhrase != null)
            m_Editor.putString("introPhrase", data.introPhrase);

        // commit writes synchronously, so the values are on disk before onPause returns.
        m_Editor.commit();

        // cancel stops the timer thread, and purge drops cancelled tasks; nulling the field lets
        // onResume build a fresh Timer.
        if (timing != null) {
            timing.cancel();
            timing.purge();
            timing = null;
        }

        Log.d("onPause", "DONE");

        // The preferences reference is dropped after use, and onResume looks it up again.
        settings = null;

    }

    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        System.gc();
        Log.d("First", "Resume");

        if (settings == null) {
            settings = PreferenceManager.getDefaultSharedPreferences(main.this);
        }

        // Defaults apply on the first run: speaking and listening on, text reading on, and
        // built-in phrases for listening and exit.
        data.shouldSpeak = settings.getBoolean("shouldSpeak", true);
        data.shouldListen = settings.getBoolean("shouldListen", true);

        // The wake name is lowercased before onPartialResults searches the hypothesis for it.
        data.phrase = settings.getString("name", "andy").toLowerCase();

        data.readText = settings.getBoolean("shouldReadText", true);
        data.listeningPhrase = settings.getString("listenPhrase", "Listening");

        // A null default leaves introPhrase unset, so the TTS init callback falls back to its
        // built-in greeting.
        data.introPhrase = settings.getString("introPhrase", null);

        data.exitPhrase = settings.getString("exitPhrase", "goodbye");

        Log.d("HERP", "Should logics now");

        Log.d("HERP", "isLoaded =" + isLoaded);
        Log.d("HERP", "data.shouldListen = " + data.shouldListen);
        // A loaded recognizer gets a restart timer, first firing after 10 s and then every 10 s.
        // The isAlive check avoids starting the thread a second time, which Thread forbids.
        if (isLoaded) {
            Log.d("HERP", "All is good");
            if (timing == null) {
                timing = new Timer();
                timing.scheduleAtFixedRate(new Updater(rec), 10000, 10000);
            }

            Log.d("HERP", "calling .start()");

            if (!rec_thread.isAlive())
                rec_thread.start();

            rec.start();
        } else {
            Log.d("HERP", "Calling shouldLoad()");
            // When the recognizer is created here for the first time, no timer is scheduled until
            // a later onResume finds isLoaded set.
            shouldLoad();
        }

        // Keeps the play button in step with the player after returning from another screen.
        if (daQueue != null && daQueue.mp.isPlaying())
            play.setBackgroundResource(R.drawable.pause);
        Log.d("First", "Done");

        settings = null;
    }

    /**
     * Public hooks for syncing the play button image: setPause shows the pause image, and setPlay
     * shows the play image.
     */
    public void setPause() {
        play.setBackgroundResource(R.drawable.pause);
    }

    public void setPlay() {
        play.setBackgroundResource(R.drawable.play);
    }

    /**
     * Launches the recognizer for request code code. It does nothing when no recognizer activity
     * is installed. It saves the current stream level in restoreVol and ducks the player to a
     * fixed 0.25. Either value of mode selects the free-form model.
     */
    public void loadSpeech(int code, int mode) {
        if (daQueue == null)
            daQueue = mediaQueue.getInstance();

        PackageManager pm = getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(
                RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        if (activities.size() != 0) {
            data.vol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            data.restoreVol = (float) data.vol / data.maxVol;

            daQueue.mp.setVolume(.25f, .25f);

            Intent intent = new Intent(
                    RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            if (mode == 0)
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                        RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            else
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                        RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "");
            // The caller's code comes back unchanged in onActivityResult, which chains the
            // multi-step flows: 1113 leads to 1114, and a retry leads back to 1113.
            startActivityForResult(intent, code);

            m_Vibe.vibrate(100);
        }
    }

    /**
     * Matches the display name with LIKE against the given name as the pattern, without added
     * wildcards. It returns the number of the first row, or the name itself when nothing matches.
     * getCount is checked before getString, so an empty cursor is never read.
     */
    private String getNumberFromContactName(String name) {
        String where = "lower(" + ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + ") like ?";

        String[] projection = {
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER
        };

        Cursor people = this.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                projection, where, new String[]{name}, null);

        people.moveToFirst();
        if (people.getCount() == 0
                || people.getString(1) == null) {
            return name;
        }

        return people.getString(1);
    }

    /**
     * PhoneLookup's filter URI matches the encoded number against stored numbers. The first
     * display name is returned, or the number itself when there is no match.
     */
    private String getContactNameFromNumber(String number) {
        // define the columns I want the query to return
        String[] projection = new String[]{
                ContactsContract.PhoneLookup.DISPLAY_NAME,
        };

        // encode the phone number and build the filter URI
        Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));

        // query time
        Cursor c = data.tempMain.getContentResolver().query(contactUri, projection, null, null, null);

        // if the query returns 1 or more results
        // return the first result
        if (c.getCount() != 0) {
            String name;
            c.moveToFirst();
            name = c.getString(0);

            return name;
        }

        return number;
    }


    /**
     * Returns an open cursor on the first matching row for the caller to close, or null when
     * nothing matches; an empty cursor is closed here.
     */
    Cursor getNumbersFromContactName(String name) {
        String where;
        String[] projection;
        String target;
        boolean twoWords = false;

        final StringBuffer search = new StringBuffer(name.length());
        int location = 0;
        // Finds the first whitespace; location stays 0 for a single word, which is then used whole
        // as the pattern.
        for (int i = 0; i < name.length() && !twoWords; i++) {
            if (Character.isWhitespace(name.charAt(i))) {
                twoWords = true;
                location = i;
            }
        }

        // Builds a LIKE pattern from the first word and the middle part of the rest
        if (twoWords) {
            for (int i = 0; i < location; i++) {
                search.append(name.charAt(i));
            }

            search.append('_');

            // Worked example: "john smith" has its space at 4, so quarter is (10 - 4) / 4 = 1, the
            // middle part is indices 5 to 8, "smit", and the pattern is "john_%smit%".
            int quarter = (name.length() - location) / 4;

            search.append('%');

            for (int i = location + quarter; i < name.length() - quarter; i++) {
                search.append(name.charAt(i));
            }

            search.append('%');
        } else {
            search.append(name);
        }

        target = search.toString();
        where = "lower(" + ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + ") like ?";

        projection = new String[]{
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE
        };

        Log.d("LookUp", where);

        Cursor people = getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                projection, where, new String[]{target}, null);

        if (people != null) {
            people.moveToFirst();
            if (people.getCount() != 0) {
                return people;
            }
            people.close();
        }

        return null;
    }

    /**
     * Same steps as the voice button listener in onCreate; only the buttCont id is handled.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttCont:

                if (data.mTts.isSpeaking()) {
                    data.mTts.stop();
                }
                while (data.mTts.isSpeaking())
                    ;
                if (daQueue == null)
                    daQueue = mediaQueue.getInstance();

                data.vol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

                Float tempVol = (float) data.speakingVol / data.maxVol;
                data.restoreVol = (float) data.vol / data.maxVol;

                if (daQueue != null)
                    daQueue.mp.setVolume(tempVol, tempVol);
                else
                    daQueue = mediaQueue.getInstance();

                Intent intent = new Intent(
                        RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(
                        RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                        daQueue.mp.isPlaying() ? RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
                                : RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
                intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "");
                startActivityForResult(intent, 1111);

                m_Vibe.vibrate(100);
                break;
            default:
                break;

        }

    }

    @Override
    public void onPartialResults(Bundle bundle) {
        // The RecognizerTask puts the current hypothesis under the "hyp" key.
        String hyp = bundle.getString("hyp");
        if (hyp != null) {
            Log.d("HYP", hyp);
            Log.d("HYP", "Looking for: " + data.phrase);
        }
        // This is a substring test, so a wake name "andy" also fires inside "candy". rec is
        // stopped before the system recognizer takes over.
        if (hyp != null && hyp.contains(data.phrase)) {
            rec.stop();

            if (data.shouldSpeak) {
                data.mTts.speak(
                        (data.listeningPhrase != null) ? data.listeningPhrase
                                : "Listening", TextToSpeech.QUEUE_FLUSH, null);

                // Waits for the listening phrase to finish before the prompt opens.
                while (data.mTts.isSpeaking())
                    ;
            }

            loadSpeech(1111, 0);
        }
    }

    /**
     * Final results and errors from the RecognizerTask are not acted on; only partial hypotheses
     * trigger commands.
     */
    @Override
    public void onResults(Bundle bundle) {
    }

    @Override
    public void onError(int err) {
    }

    public void shouldLoad() {
        // Runs only once per activity while isLoaded is false, and only when listening is enabled
        // in the settings.
        if (!isLoaded && data.shouldListen) {
            if (!libraryLoaded) {
                System.loadLibrary("pocketsphinx_jni");
                libraryLoaded = true;
            }
            rec = null;

            System.gc();
            rec = new RecognizerTask();
            rec_thread = new Thread(rec);
            listening = true;
            // The listener is attached before the thread starts, so the first callbacks already
            // reach this activity.
            rec.setRecognitionListener(this);
            rec_thread.start();
            rec.start();

            if (data.shouldListen)
                isLoaded = true;
        }
    }

    // Periodically restarts the running recognizer
    private static class Updater extends TimerTask {
        /**
         * The RecognizerTask captured when the timer was scheduled in onResume.
         */
        private final RecognizerTask rec;

        public Updater(RecognizerTask recognizer) {
            rec = recognizer;
        }

        @Override
        public void run() {
            // Runs on the Timer's own thread. It spins until the task reports it has stopped, so
            // start never overlaps a running session; a recognizer that is not running is left
            // alone.
            if (rec.running) {
                rec.stop();
                while (rec.running)
                    ;
                System.gc();
                rec.start();
            }
        }
    }
}
