package smile.cti.phone;

import java.io.InputStream;
import java.io.OutputStream;

import smile.cti.phone.audio.AudioDevice;

/**
 * An application that takes a line's audio instead of the sound device (hold, answering machine,
 * greeting). Its thread starts once the line's media has given it both streams: input, the
 * caller's 16-bit PCM, and output, the PCM sent to the caller. A Ring runs in its caller's thread
 * and is not started.
 */
public abstract class PhoneApplication extends Thread {

    protected PhoneLine line;
    protected volatile boolean running = true;
    protected volatile InputStream input;
    protected volatile OutputStream output;
    /**
     * Guarded by the synchronized setters, so start() runs at most once. A second Thread.start
     * would throw IllegalThreadStateException.
     */
    private boolean started;

    public PhoneApplication(PhoneLine line){
        super("PhoneApplication "+line);
        this.line = line;
        setDaemon(true);
    }

    public synchronized void setInputStream(InputStream stream){
        input = stream;
        startIfReady();
    }

    public synchronized void setOutputStream(OutputStream stream){
        output = stream;
        startIfReady();
    }

    private void startIfReady(){
        // An application terminated before both streams arrive never starts.
        if( input != null && output != null && running && !started ){
            started = true;
            start();
        }
    }

    public void terminate(){
        // This only sets the flag. run and playFile must check it, and playFile stops after its
        // current block.
        running = false;
    }

    /** Sends the sound of a WAV file to out as 16-bit PCM in real time while running. */
    protected void playFile(String wavPath, OutputStream out) throws Exception {
        InputStream in = AudioDevice.openWav(wavPath);
        try {
            // 160 bytes are 80 samples, 10 ms at the 16 bytes per ms that the pacing below
            // assumes.
            byte[] b = new byte[160];
            long start = System.currentTimeMillis();
            long sent = 0;
            int n;
            while( running && (n = in.read(b)) != -1 ){
                out.write(b, 0, n);
                sent += n;
                // sent/16 is the play time in ms. Example: after 1600 bytes the next block is due
                // at start+100 ms. Pacing against start keeps delays from piling up.
                long wait = start+sent/16-System.currentTimeMillis();
                if( wait > 0 ) sleep(wait);
            }
        }
        finally {
            in.close();
        }
    }
}
