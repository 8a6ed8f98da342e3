/*
 * Builds a fresh emulated phone for each test and gives tests the user's side of it. That means
 * in-memory providers for media and contacts, a mounted or removed sdcard, an optional activity
 * answering the speech recognizer intent, and a microphone that plays given samples. launch
 * follows the app from splash into main and the mediaQueue service that main starts, keeping the
 * service for tests to inspect. The static helpers click dialogs, answer recognizer requests, run
 * the main looper and read back what the speech engine said.
 */
package com.ralvedor.vampLite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.widget.Button;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part of the phone under Robolectric: storage, a speech recognizer, the MediaStore and
 * contacts providers, media files, a microphone, and the service that main starts.
 */
public class Phone {
    /**
     * The mediaQueue instance started by the last launch; it stays null when launch returned
     * early.
     */
    public mediaQueue service;

    /** A ContentProvider over SQLite that hands the code's selection to the database. */
    public static class HostProvider extends ContentProvider {
        /**
         * An in-memory database created in onCreate, so each provider starts empty.
         */
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("create table audio (_id integer primary key, _data text, artist text, artist_key text,"
                    + " _display_name text, title text, album text)");
            // phones rows hold the display name, the number as data1 and the number type as data2.
            db.execSQL("create table phones (_id integer primary key, display_name text, data1 text, data2 integer)");
            return true;
        }

        String table(Uri uri) {
            // The media authority maps to the audio table, and every other authority, such as
            // contacts, maps to phones.
            return "media".equals(uri.getAuthority()) ? "audio" : "phones";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A phone lookup carries the number as its last path segment and matches data1
            // exactly, ignoring the selection and sort order passed in.
            if (uri.getPath().startsWith("/phone_lookup/")) {
                return db.query("phones", projection, "data1 = ?", new String[]{uri.getLastPathSegment()}, null, null, null);
            }
            // Other queries hand the caller's projection, selection, arguments and sort order
            // straight to SQLite.
            return db.query(table(uri), projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new row id is appended to the URI; SQLite's insert returns -1 on failure, which
            // would give a URI ending in -1.
            return Uri.withAppendedPath(uri, "" + db.insert(table(uri), null, values));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    public HostProvider media;
    public HostProvider contacts;

    /**
     * storage chooses a mounted or removed sdcard; recognizer registers an activity for the speech
     * recognizer intent.
     */
    public Phone(boolean storage, boolean recognizer) {
        // The host providers' databases live as long as the test, unclosed.
        dalvik.system.CloseGuard.setEnabled(false);
        // Each provider is created under its authority, so the app's content resolver reaches it.
        media = Robolectric.buildContentProvider(HostProvider.class).create("media").get();
        contacts = Robolectric.buildContentProvider(HostProvider.class).create("com.android.contacts").get();
        ShadowEnvironment.setExternalStorageState(storage ? Environment.MEDIA_MOUNTED : Environment.MEDIA_REMOVED);
        if (recognizer) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "com.example.recognizer";
            info.activityInfo.name = "Recognizer";
            // Without this entry the package manager resolves nothing for ACTION_RECOGNIZE_SPEECH.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), info);
        }
        // An empty sample array gives a silent microphone until a test sets one.
        microphone(new short[0]);
        // Each test is a fresh phone: no service or main left from an earlier one, listening off.
        mediaQueue.sInstance = null;
        data.tempMain = null;
        // commit writes synchronously, so main sees listening off as soon as it starts.
        prefs().edit().putBoolean("shouldListen", false).commit();
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** A track in the MediaStore, with a media file of the given length. */
    public void track(String title, String artist, String album, int millis) {
        // The path is both the stored _data and the key under which ShadowMediaPlayer finds the
        // media info.
        String path = "/sdcard/Music/" + title + ".mp3";
        ContentValues v = new ContentValues();
        v.put("_data", path);
        v.put("title", title);
        v.put("artist", artist);
        // artist_key holds the artist name unchanged.
        v.put("artist_key", artist);
        v.put("_display_name", title + ".mp3");
        v.put("album", album);
        media.db.insert("audio", null, v);
        // Registers the duration in milliseconds with no preparation delay, so playback can be
        // prepared and completes after that much looper time.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(millis, 0));
    }

    /**
     * Inserts straight into the contacts provider's database, bypassing the content resolver.
     */
    public void contact(String name, String number, int type) {
        ContentValues v = new ContentValues();
        v.put("display_name", name);
        v.put("data1", number);
        v.put("data2", type);
        contacts.db.insert("phones", null, v);
    }

    /** The microphone plays these 8 kHz samples at the pace of real time, then silence. */
    public static void microphone(final short[] samples) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // at is the next sample to hand out and carries over between reads, so the samples
            // play once and are not repeated.
            int at = 0;

            @Override
            public int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    // Past the end of the samples, reads return zeros.
                    buf[offset + i] = at < samples.length ? samples[at++] : 0;
                }
                try {
                    // size/8 milliseconds is the time that many samples take at 8 kHz, so a
                    // 1024-sample read sleeps 128 ms.
                    Thread.sleep(size / 8);
                } catch (InterruptedException e) {
                    // An interrupt reports zero samples read.
                    return 0;
                }
                return size;
            }
        });
    }

    /** Launches splash as the launcher does and follows it into main and the service main starts. */
    public ActivityController<main> launch() {
        ActivityController<splash> launcher = Robolectric.buildActivity(splash.class).setup();
        // Three seconds of looper time lets splash's delayed work start the next activity.
        idle(3000);
        Intent next = shadowOf(launcher.get()).getNextStartedActivity();
        // Returns null when splash started nothing, such as without storage.
        if (next == null) {
            return null;
        }
        // main is only created here; the service it asked for in onCreate is built and started
        // before main goes on to start and resume.
        ActivityController<main> main = Robolectric.buildActivity(main.class, next).create();
        Intent started = shadowOf(main.get()).getNextStartedService();
        service = Robolectric.buildService(mediaQueue.class, started).create().startCommand(0, 0).get();
        main.start().postCreate(null).resume().visible();
        // The speech engine reports that it is ready.
        shadowOf(data.mTts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Runs what the lifecycle steps and the ready callback posted to the main looper.
        idle(0);
        return main;
    }

    /** Clicks a button of the shown dialog with this title. */
    public static void click(String title, int button) {
        // Looks through every dialog shown so far for one still showing with exactly this title,
        // and clicks the first match.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && title.equals(shadowOf((AlertDialog) d).getTitle().toString())) {
                ((AlertDialog) d).getButton(button).performClick();
                idle(0);
                return;
            }
        }
        // Reaching here means no showing dialog had that title.
        throw new AssertionError("no dialog " + title);
    }

    /** The user accepts the licence agreement shown on first start. */
    public static void acceptLicence() {
        click(RuntimeEnvironment.getApplication().getString(R.string.app_name), DialogInterface.BUTTON_POSITIVE);
    }

    /** The recognizer opened with this request code answers with these hypotheses. */
    public static void answer(Activity activity, int request, String... hypotheses) {
        // The pending request is taken off the queue, so each answer consumes one opened
        // recognizer.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        if (asked == null || asked.requestCode != request) {
            throw new AssertionError("recognizer not opened with " + request);
        }
        // The hypotheses go into EXTRA_RESULTS in the order given.
        Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<String>(Arrays.asList(hypotheses)));
        // Delivers onActivityResult with RESULT_OK and the hypotheses.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, result);
        idle(0);
    }

    /** The user presses the voice button and says these hypotheses. */
    public static void say(Activity main, String... hypotheses) {
        main.findViewById(R.id.buttCont).performClick();
        // The voice button always asks with request code 1111.
        answer(main, 1111, hypotheses);
    }

    public static void idle(long millis) {
        // idleFor advances the clock by millis, running tasks as they fall due; idle then runs
        // whatever is due now, so idle(0) just drains pending work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String spoken() {
        // Joins every text the last created speech engine spoke, oldest first, so utterances A
        // then B give A | B.
        return String.join(" | ", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList());
    }

    public static String screen(Activity activity) {
        // Gives the activity's simple class name followed by the text of each of the four buttons
        // that exists, for example main: [x] [y]; missing buttons are skipped.
        StringBuilder s = new StringBuilder(activity.getClass().getSimpleName() + ":");
        for (int id : new int[]{R.id.buttCont, R.id.button2, R.id.button1, R.id.button3}) {
            Button b = (Button) activity.findViewById(id);
            if (b != null) {
                s.append(" [").append(b.getText()).append("]");
            }
        }
        return s.toString();
    }
}
