/*
 * Runs a speech decoder on its own thread as a state machine driven by a single-slot mailbox.
 * start(), stop() and shutdown() set the pending event under the task's monitor and wake run(),
 * which reads and clears it. On START, an AudioTask records 8 kHz mono 16-bit blocks on a second
 * thread into a shared blocking queue. While listening, run() feeds one block at a time to the
 * decoder and reports each changed hypothesis to the listener. STOP drains the queue and ends the
 * utterance; SHUTDOWN ends it without draining and leaves the loop.
 */
package com.ralvedor.vampLite;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;

import edu.cmu.pocketsphinx.Config;
import edu.cmu.pocketsphinx.Decoder;
import edu.cmu.pocketsphinx.Hypothesis;

import java.util.concurrent.LinkedBlockingQueue;

public class RecognizerTask implements Runnable {

    /**
     * Set true on START and false on STOP; SHUTDOWN leaves it unchanged.
     */
    public volatile boolean running = false;
    /**
     * IDLE makes run() wait on the monitor; LISTENING makes it block on the audio queue instead.
     */
    enum State {
        IDLE, LISTENING
    }

    enum Event {
        NONE, START, STOP, SHUTDOWN
    }

    RecognitionListener rl;

    /**
     * The decoder is created once and reused; audio and audio_thread are replaced on every START.
     */
    Decoder ps;
    AudioTask audio;
    Thread audio_thread;
    /**
     * The same queue is handed to each new AudioTask, so blocks left over after a SHUTDOWN stay in
     * it.
     */
    LinkedBlockingQueue<short[]> audioq;
    boolean use_partials;
    /**
     * Only one event is held: two signals sent before run() reads the mailbox collapse into the
     * second. It is read and written only inside synchronized(this).
     */
    Event mailbox;

    /**
     * The model paths must already be filled, as downLoad does, before this constructor builds the
     * decoder.
     */
    public RecognizerTask() {
        Config c = new Config();
        c.setString("-hmm", "/sdcard/Android/data/edu.cmu.pocketsphinx/hmm/en_US/hub4wsj_sc_8k");
        c.setString("-dict", "/sdcard/Android/data/edu.cmu.pocketsphinx/lm/en_US/hub4.5000.dic");
        c.setString("-lm", "/sdcard/Android/data/edu.cmu.pocketsphinx/lm/en_US/hub4.5000.DMP");
        // This sample rate must match the 8000 Hz given to AudioRecord, or the decoder would
        // misread the audio.
        c.setFloat("-samprate", 8000.0);
        c.setInt("-maxhmmpf", 2000);
        c.setInt("-maxwpf", 10);
        c.setInt("-pl_window", 2);
        c.setBoolean("-backtrace", true);
        c.setBoolean("-bestpath", false);
        
        ps = new Decoder(c);
        audio = null;
        audioq = new LinkedBlockingQueue<short[]>();
        use_partials = true;
        mailbox = Event.NONE;
    }

    public RecognitionListener getRecognitionListener() {
        return rl;
    }

    public void setRecognitionListener(RecognitionListener rl) {
        this.rl = rl;
    }

    public void setUsePartials(boolean use_partials) {
        this.use_partials = use_partials;
    }

    public boolean getUsePartials() {
        return use_partials;
    }

    /**
     * Producer side: reads PCM blocks from the microphone and appends them to the queue until done
     * is set or a read fails.
     */
    class AudioTask implements Runnable {
        /**
         * This is in shorts; START passes 1024 instead, which is 128 ms of audio at 8000 Hz.
         */
        static final int DEFAULT_BLOCK_SIZE = 256;

        int block_size;
        LinkedBlockingQueue<short[]> q;
        public AudioRecord rec;
        public volatile boolean done = true;

        AudioTask() {
            init(new LinkedBlockingQueue<short[]>(), DEFAULT_BLOCK_SIZE);
        }

        AudioTask(LinkedBlockingQueue<short[]> q) {
            init(q, DEFAULT_BLOCK_SIZE);
        }

        AudioTask(LinkedBlockingQueue<short[]> q, int block_size) {
            init(q, block_size);
        }

        /**
         * The 8192-byte recorder buffer holds 4096 16-bit samples, about 0.51 s at 8000 Hz.
         */
        void init(LinkedBlockingQueue<short[]> q, int block_size) {
            done = false;
            this.q = q;
            this.block_size = block_size;
            rec = new AudioRecord(MediaRecorder.AudioSource.DEFAULT,
                                  8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                                  8192);
        }
        
        public int getBlockSize() { return block_size; }
        public void setBlockSize(int block_size) { this.block_size = block_size; }
        public LinkedBlockingQueue<short[]> getQueue() { return q; }

        /**
         * done is set first so run()'s loop ends after its current read. The spin waits until the
         * recorder leaves the recording state before release, and nulling rec is what readBlock
         * guards against.
         */
        public void stop() {
            done = true;
            rec.stop();
            while(rec.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING){}
            rec.release();
            rec = null;
        }

        /**
         * When the recorder is not initialized, the retry runnable is invoked with run(), so it
         * executes on this audio thread. It returns only once a recorder initializes, and
         * recording then starts.
         */
        public void run() {
        	
            if(rec.getState() == AudioRecord.STATE_INITIALIZED)
            {
            	rec.startRecording();
            }
            else
            {
            	// Recorder failed to initialize; recreate it until it does
            	rec.release();
            	rec = null;
            	Thread tt = new Thread(new Runnable() { 
            		@Override
            		public void run() {
            			do
            			{rec = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, 
                                8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                                8192);
            			Log.d("Brogramming", "Keep tryign Bro: "+rec.toString());
            			}
            			while(rec.getState() == AudioRecord.STATE_UNINITIALIZED);
            		}
            	});
            	tt.run();
            	while(rec.getState() == AudioRecord.STATE_UNINITIALIZED){}
            	tt.interrupt();
            	rec.startRecording();
            }
            // The loop ends on done or on a read of zero or less: readBlock returns 0 when rec is
            // null and negative error codes otherwise.
            while(!done) {
                int nshorts = readBlock();
                if (nshorts <= 0) {
                    break;
                }
            }
            
        }

        /**
         * A new array is allocated per call because the queue keeps references to it; reusing one
         * would overwrite blocks not yet decoded. The whole array is queued even when fewer shorts
         * were read, and the consumer uses buf.length.
         */
        int readBlock() {
            short[] buf = new short[block_size];
            // stop() may release and null rec on the decoder thread between the done check and this read.
            AudioRecord r = rec;
            int nshorts = (r == null) ? 0 : r.read(buf, 0, buf.length);
            if (nshorts > 0) {
                Log.d(getClass().getName(),
                      "Posting " + nshorts + " samples to queue");
                q.add(buf);
            }
            return nshorts;
        }
    };
    
    /**
     * Consumer side and event handler. Each pass reads the mail, acts on it, then decodes one
     * block if listening.
     */
    public void run() {
        boolean done = false;
        State state = State.IDLE;
        String partial_hyp = null;

        // This loop is a simple state machine that manages three
        // tasks: (1) audio recording (2) decoding and (3) processing
        // mailbox messages from the main thread, such as start/stop
        // events.
        while(!done) {
            Event todo = Event.NONE;

            // Read the mail
            synchronized(this) {
                // run() waits only when idle with no mail. When listening it skips the wait and
                // goes straight to take(). The mailbox is reset before the monitor is released, so
                // each event is handled once.
                todo = mailbox;
                // If we have no mail, then do some work
                if (state == State.IDLE && todo == Event.NONE) {
                    // Currently idle, so wait until we're told something interesting.
                    try {
                        // The signalling methods notify and set mailbox in one synchronized block,
                        // so by the time wait() reacquires the monitor the event is already
                        // stored.
                        wait();
                        todo = mailbox;
                    }
                    catch (InterruptedException e) {
                        // An interrupt while idle is treated as a request to shut down.
                        todo = Event.SHUTDOWN;
                    }
                }
                // Reset the mailbox before releasing
                mailbox = Event.NONE;
            }

            // Do whatever the mail says to do
            switch(todo) {
            // NONE while LISTENING is the normal case: the loop just decodes another block.
            case NONE:
                if (state == State.IDLE) {
                    Log.e(getClass().getName(), 
                          "Received NONE in mailbox when IDLE, threading error?");
                }
                break;
            case START:
                { running = true;
                if (state == State.IDLE) {
                    Log.d(getClass().getName(), "START");
                    audio = new AudioTask(audioq, 1024);
                    audio_thread = new Thread(audio);
                    
                    // The utterance is opened before state becomes LISTENING, so no block is
                    // decoded outside an utterance.
                    ps.startUtt();
                    // Each utterance reports its hypotheses afresh, so a wake phrase said again is heard.
                    partial_hyp = null;
                    
                    audio_thread.start();
                    state = State.LISTENING;
                }
                else {
                    Log.e(getClass().getName(), 
                          "Received START in mailbox when LISTENING");
                }
                break; }
            case STOP:
                {running = false;
                if (state == State.IDLE) {
                    Log.e(getClass().getName(), "Received STOP in mailbox when IDLE");
                }
                else {
                    Log.d(getClass().getName(), "STOP");
                    assert audio != null;
                    // Joining after stop() means no more blocks can be posted, so the drain below
                    // sees every recorded block.
                    audio.stop();
                    try {
                        audio_thread.join();
                    }
                    catch (InterruptedException e) {
                        Log.e(getClass().getName(), 
                              "Interrupted waiting for audio thread, shutting down");
                        done = true;
                    }
                    
                    // poll() does not block, so this loop ends as soon as the queue is empty. The
                    // trailing speech is decoded before endUtt.
                    while (true) {
                        short[] buf = audioq.poll();
                        if (buf == null)
                            break;
                        
                        ps.processRaw(buf, buf.length, false, false);

                    }
                    ps.endUtt();
                    state = State.IDLE;
                }
                break;}
            case SHUTDOWN:
                {Log.d(getClass().getName(), "SHUTDOWN");
                // Unlike STOP, blocks still queued are not decoded before the utterance ends.
                // After STOP, the audio task and the utterance are already closed.
                if (state == State.LISTENING) {
                    // Leftover blocks are not decoded here and remain in audioq.
                    audio.stop();
                    assert audio_thread != null;
                    try {
                        audio_thread.join();
                    }
                    catch (InterruptedException e) {
                        // Don't care!
                    }
                    ps.endUtt();
                }
                // Drop out of the loop immediately and terminate
                // the thread.
                audio = null;
                audio_thread = null;
                state = State.IDLE;
                done = true;
                break;}
            }

            // If we're in the foreground, process as much audio
            // as possible before blocking again.
            if (state == State.LISTENING) {
                assert audio != null;
                try {
                    // While blocked here, new mail is not seen until a block arrives, which at
                    // 1024 shorts per block is about every 128 ms during recording.
                    short[] buf = audioq.take();
                    ps.processRaw(buf, buf.length, false, false);
                    Hypothesis hyp = ps.getHyp();
                    if (hyp != null) {
                        String hypstr = hyp.getHypstr();
                        // Examples: "play" after "play" is unchanged and gives no callback; "play
                        // music" after "play" is reported. null after null is unchanged, and null
                        // after "play" is reported with a null "hyp".
                        boolean changed = (hypstr == null) ? partial_hyp != null : !hypstr.equals(partial_hyp);
                        if (changed && rl != null && hyp != null) {
                            Bundle b = new Bundle();
                            b.putString("hyp", hyp.getHypstr());
                            rl.onPartialResults(b);
                        }
                        partial_hyp = hypstr;
                    }
                }
                catch (InterruptedException e) {
                	
                }
            }
        }
    }

    /**
     * Calling notifyAll before the assignment is fine because the waiting thread cannot resume
     * until this block releases the monitor.
     */
    public void start() {
        Log.d(getClass().getName(), "signalling START");
        // Synchronize on this task, not on the mailbox value it replaces, so the recording thread
        // doesn't miss our event.
        synchronized(this) {
        	notifyAll();
            Log.d(getClass().getName(), "signalled START");
            mailbox = Event.START;
        }
    }

    public void stop() {
        Log.d(getClass().getName(), "signalling STOP");
        // Synchronize on this task, not on the mailbox value it replaces, so the recording thread
        // doesn't miss our event.
        synchronized(this) {
        	notifyAll();
            Log.d(getClass().getName(), "signalled STOP");
            mailbox = Event.STOP;
        }
    }

    public void shutdown() {
        Log.d(getClass().getName(), "signalling SHUTDOWN");
        // Synchronize on this task, not on the mailbox value it replaces, so the recording thread
        // doesn't miss our event.
        synchronized(this) {
        	notifyAll();
            Log.d(getClass().getName(), "signalled SHUTDOWN");
            mailbox = Event.SHUTDOWN;
        }
    }
}
