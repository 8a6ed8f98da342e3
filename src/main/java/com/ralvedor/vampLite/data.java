/*
 * Process-wide state kept in static fields, read and written directly by the receiver, the
 * downloader and the main activity, with no synchronization.
 */
package com.ralvedor.vampLite;

import android.speech.tts.TextToSpeech;

import java.util.ArrayList;

public class data {
public static boolean playing = false;
public static int speakingVol = 3;
public static String phrase;
/**
 * SMSReceiver speaks through this, so it must be set before a text arrives while readText is true.
 */
public static TextToSpeech mTts;
public static boolean shouldIntent = true;
public static int vol;
/**
 * Set true by downLoad only after every model file is in place.
 */
public static boolean shouldLoad = false;
public static int maxVol;
public static boolean shouldListen = true;
/**
 * Together with a non-null tempMain, this gates whether SMSReceiver reads texts aloud.
 */
public static boolean readText = true;
public static Float restoreVol;
public static boolean beinSpec = false;
public static String eulaKey;
public static boolean hasBeenShown;
public static String whatPlaying;
public static boolean firstRun;
public static String introPhrase;
public static String exitPhrase;
public static String listeningPhrase;
public static boolean intro;
/**
 * Set by SMSReceiver to the sender of the last text read aloud.
 */
public static String currNum;
public static String tempMessage;
public static ArrayList<String> multiNum;
public static ArrayList<String> multiNumType;
/**
 * Null until the activity sets it; SMSReceiver does nothing while it is null.
 */
public static main tempMain = null;
public static boolean shouldSpeak = true;
public static String currArtist = null;
public static String currSong = null;
public static String currPath = null;
public static String currPlaylist = null;
}
