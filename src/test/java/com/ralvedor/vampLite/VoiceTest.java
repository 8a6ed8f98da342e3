/*
 * Robolectric tests of voice commands. Each Phone.say presses the voice button and answers the
 * recognizer with hypotheses, which main.onActivityResult turns into playback, queueing, volume,
 * navigation, calls and texts. An SMS broadcast handed to SMSReceiver is read aloud and the reply
 * is dictated. Follow-up questions come back as further recognizer requests with their own codes:
 * 1112 for choosing a number, 1113 for dictating a message and 1114 for confirming it. start()
 * seeds tracks and contacts, one contact having two numbers of different types, then launches with
 * the licence accepted.
 */
package com.ralvedor.vampLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.SmsManager;
import java.math.BigInteger;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

/** Voice commands and incoming texts, from the voice button through main.onActivityResult. */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    /**
     * JUnit makes a new test instance for each test method, so each test gets a fresh Phone.
     */
    Phone phone = new Phone(true, true);
    main m;

    main start() {
        phone.track("Let It Be", "The Beatles", "Past Masters", 60000);
        phone.track("Yesterday", "The Beatles", "Help", 60000);
        phone.track("Alpha", "Xeno", "Summer", 60000);
        phone.track("Beta", "Xeno", "Summer", 60000);
        phone.contact("Rob Jones", "555-0100", 2);
        phone.contact("Bob Stone", "555-0199", 2);
        phone.contact("Alice Smith", "555-0001", 1);
        phone.contact("Alice Smith", "555-0002", 2);
        m = phone.launch().get();
        Phone.acceptLicence();
        return m;
    }

    String playingTitle() {
        // current counts from 1, hence the minus one.
        return phone.service.SongName.get(phone.service.current - 1);
    }

    @Test
    public void playSearchesTitleArtistAndAlbumAndReplacesTheQueue() {
        start();
        // A title match plays that single track and replaces the queue.
        Phone.say(m, "play let it be");
        assertEquals("Let It Be", playingTitle());
        assertEquals(1, phone.service.fileName.size());

        Phone.say(m, "listen to yesterday");
        assertEquals("Yesterday", playingTitle());

        // by narrows the title match to that artist.
        Phone.say(m, "play beta by xeno");
        assertEquals("Beta", playingTitle());

        // An artist match queues all of that artist's tracks and starts the first.
        Phone.say(m, "listen to the beatles");
        assertEquals(2, phone.service.fileName.size());
        assertTrue(Phone.spoken().endsWith("Now playing Let It Be, by The Beatles"));

        // An album match queues every track of the album.
        Phone.say(m, "play summer");
        assertEquals("[Alpha, Beta]", phone.service.SongName.toString());
        assertTrue(phone.service.mp.isPlaying());

        Phone.say(m, "play nothing here");
        assertTrue(Phone.spoken().endsWith("Sorry, I could not find that music"));
    }

    @Test
    public void queueAppendsMatchesWhileTheTrackGoesOn() {
        start();
        Phone.say(m, "play alpha");
        // queue appends without interrupting the track that is playing.
        Phone.say(m, "queue yesterday");
        assertTrue(Phone.spoken().endsWith("Queued up Yesterday"));
        Phone.say(m, "queue beta by xeno");
        // q is a short form of queue.
        Phone.say(m, "q let it be by the beatles");
        assertEquals("[Alpha, Yesterday, Beta, Let It Be]", phone.service.SongName.toString());
        // After a short prefix the artist term keeps the whole name, so Eno is not taken for Xeno.
        phone.track("Gamma", "Eno", "Apollo", 60000);
        Phone.say(m, "q xeno");
        assertEquals("[Alpha, Yesterday, Beta, Let It Be, Alpha, Beta]", phone.service.SongName.toString());
        assertEquals("Alpha", playingTitle());
        assertTrue(phone.service.mp.isPlaying());
    }

    @Test
    public void directCommands() {
        start();
        AudioManager audio = (AudioManager) m.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max - 1, 0);
        Phone.say(m, "play alpha");
        // Volume up from one below the maximum reaches it, and a second up stays at the maximum.
        Phone.say(m, "volume up");
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        Phone.say(m, "volume up");
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(1f, data.restoreVol, 0f);
        Phone.say(m, "volume down");
        assertEquals(max - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // At zero, volume down stays at zero.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        Phone.say(m, "volume down");
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        Phone.say(m, "pause");
        assertFalse(phone.service.mp.isPlaying());
        Phone.say(m, "resume");
        assertTrue(phone.service.mp.isPlaying());
        Phone.say(m, "stop");
        assertFalse(phone.service.mp.isPlaying());
        // With one track queued, start and then next runs past the end of the queue.
        Phone.say(m, "start");
        Phone.say(m, "next");
        assertTrue(Phone.spoken().endsWith("The queue is empty"));

        Phone.say(m, "navigate to main street");
        // Navigation opens a geo URI with the spoken place as its query, spaces turned into plus
        // signs.
        Intent map = shadowOf(m).getNextStartedActivity();
        assertEquals("geo:0,0?q=main+street", map.getDataString());

        // goodbye finishes main and stops the service.
        Phone.say(m, "goodbye");
        assertTrue(m.isFinishing());
        assertEquals(mediaQueue.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void callFindsTheContactAndAsksWhichNumber() {
        start();
        // A first name with a single number dials it straight away.
        Phone.say(m, "call bob");
        assertEquals("tel:555-0199", shadowOf(m).getNextStartedActivity().getDataString());

        // For a contact with two numbers the app asks by type, and the answer comes back under
        // request code 1112.
        Phone.say(m, "call alice");
        assertTrue(Phone.spoken().endsWith("Multiple numbers found for Alice Smith.. Say where you would like to call, either: home,  or mobile"));
        Phone.answer(m, 1112, "mobile");
        assertEquals("tel:555-0002", shadowOf(m).getNextStartedActivity().getDataString());

        // Naming the type in the command picks that number without asking.
        Phone.say(m, "call alice home");
        assertEquals("tel:555-0001", shadowOf(m).getNextStartedActivity().getDataString());

        phone.contact("Dana Reed", "555-0300", 2);
        // A number of type 7 is offered as other.
        phone.contact("Dana Reed", "555-0301", 7);
        Phone.say(m, "call dana");
        assertTrue(Phone.spoken().endsWith("either: mobile,  or other"));
        Phone.answer(m, 1112, "other");
        assertEquals("tel:555-0301", shadowOf(m).getNextStartedActivity().getDataString());

        Phone.say(m, "call zed");
        assertTrue(Phone.spoken().endsWith("unable to find anyone in your contacts by that name"));
    }

    @Test
    public void textDictatesReadsBackAndSends() {
        start();
        // text asks for the message under request code 1113, then reads it back and asks send or
        // retry under 1114.
        Phone.say(m, "text bob");
        assertTrue(Phone.spoken().endsWith("Say the message you would like to send to Bob Stone"));
        Phone.answer(m, 1113, "running late");
        assertTrue(Phone.spoken().endsWith("Message Preview: running late.. Send or Re try?"));
        // retry goes back to dictation; send sends through SmsManager and inserts a row into the
        // sent messages provider.
        Phone.answer(m, 1114, "retry");
        Phone.answer(m, 1113, "on my way");
        Phone.answer(m, 1114, "send");
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("555-0199", sent.getDestinationAddress());
        assertEquals("on my way", sent.getText());
        assertEquals("content://sms/sent", shadowOf(m.getContentResolver()).getInsertStatements().get(0).getUri().toString());

        // For a contact with two numbers, text picks the type 2 number without asking.
        Phone.say(m, "send text to alice smith");
        assertEquals("555-0002", data.currNum);
    }

    @Test
    public void noCommandOrATieAsksAgain() {
        start();
        // A hypothesis with no command word asks again.
        Phone.say(m, "hello world");
        assertTrue(Phone.spoken().endsWith("I am sorry, please try again"));
        // Two hypotheses naming different commands tie and ask again; a third naming playback like
        // the first breaks the tie.
        Phone.answer(m, 1111, "play alpha", "call bob");
        assertTrue(Phone.spoken().endsWith("I am sorry, please try again"));
        Phone.answer(m, 1111, "play alpha", "call bob", "listen to alpha");
        assertEquals("Alpha", playingTitle());
    }

    @Test
    public void incomingTextIsReadAndTheReplyDictated() {
        start();
        Phone.say(m, "play alpha");
        // An SMS-DELIVER PDU from +15551234567 with the text "On my way".
        // Its second part, " home", comes in a second PDU.
        byte[] pdu = new BigInteger("0100040B915155214365F7000062112181000000094F37A89D07DDC379", 16).toByteArray();
        byte[] pdu2 = new BigInteger("0100040B915155214365F70000621121810000000520F4BB5D06", 16).toByteArray();
        // The PDUs travel as an Object array in the pdus extra of an SMS_RECEIVED intent.
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus",
                new Object[]{Arrays.copyOfRange(pdu, 1, pdu.length), Arrays.copyOfRange(pdu2, 1, pdu2.length)});
        // The sender's contact is added before delivery, so the message is announced with the
        // contact's name.
        phone.contact("Carol", "+15551234567", 2);
        // The receiver is called directly with main as its context instead of through a broadcast.
        new SMSReceiver().onReceive(m, sms);
        // Both PDUs are read as one message, followed by an offer to reply.
        assertTrue(Phone.spoken().endsWith("Text from: Carol. On my way home.. | Would you like to reply?"));
        // The music is turned down to a quarter while the text is read.
        assertEquals(0.25f, shadowOf(phone.service.mp).getLeftVolume(), 0f);
        // Dictating the reply and confirming it sends the reply to the sender's number.
        Phone.answer(m, 1113, "see you soon");
        Phone.answer(m, 1114, "yes");
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+15551234567", sent.getDestinationAddress());
        assertEquals("see you soon", sent.getText());
    }
}
