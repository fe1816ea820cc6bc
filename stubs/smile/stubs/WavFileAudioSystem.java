/*
 * Stand-in for the platform sound device (smile.cti.phone.audio.AudioSystem, which a user
 * interface supplies): playback and capture on WAV files.
 */
package smile.stubs;

import com.smile.sound.WavAudioFormat;
import com.smile.sound.wavFormatHeader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Hashtable;

import smile.cti.phone.audio.AudioDevice;
import smile.cti.phone.audio.AudioSystem;

/**
 * The playback devices "speaker" and "ring" write what is played to folder/speaker.wav and
 * folder/ring.wav (made anew by their first open, appended to by later ones, the RIFF sizes kept
 * current with every write). The capture device "microphone" reads the PCM of a
 * WAV file and then silence, or a 425 Hz tone when no file is given. Both keep real time as a sound
 * card does. It has no ringer switch, vibrator, echo canceller or gain control.
 */
public class WavFileAudioSystem implements AudioSystem {

    private static final String[] SOURCES = {"speaker", "ring"};
    private static final String[] TARGETS = {"microphone"};

    private File folder;
    private String captureWav;
    private Hashtable sinks = new Hashtable();

    /** captureWav may be null for the tone. */
    public WavFileAudioSystem(File folder, String captureWav){
        this.folder = folder;
        this.captureWav = captureWav;
    }

    public String[] getSourceLines(){
        return SOURCES.clone();
    }

    public String[] getTargetLines(){
        return TARGETS.clone();
    }

    public synchronized OutputStream openSourceLine(String name) throws IOException {
        if( !Arrays.asList(SOURCES).contains(name) ) throw new IOException("No playback device "+name);
        Sink sink = (Sink)sinks.get(name);
        if( sink == null ){
            sink = new Sink(new File(folder, name+".wav"));
            sinks.put(name, sink);
        }
        sink.open();
        return new Playback(sink);
    }

    public InputStream openTargetLine(String name) throws IOException {
        if( !Arrays.asList(TARGETS).contains(name) ) throw new IOException("No capture device "+name);
        try {
            return new Capture(captureWav == null ? null : AudioDevice.openWav(captureWav));
        }
        catch(Exception e){
            throw e instanceof IOException ? (IOException)e : new IOException(e);
        }
    }

    public void setAEC(int tail){
    }

    public void setAGCPlayback(boolean on){
    }

    public void setAGCRecord(boolean on){
    }

    public boolean getSilentMode(){
        return false;
    }

    public void vibrate(){
        System.err.println("WavFileAudioSystem: vibrate");
    }

    /**
     * Sleeps while more than ahead ms of sound lie before the clock (ns when the bytes so far are
     * played out, 16 bytes a ms) and returns the clock advanced by len bytes. A caller late by
     * less than 100 ms catches up, so the device keeps its rate; later, the clock starts anew.
     */
    private static long pace(long clock, int len, long ahead){
        long now = System.nanoTime();
        clock = (clock < now-100000000L ? now : clock)+len*62500L;
        long wait = (clock-now)/1000000-ahead;
        if( wait > 0 ){
            try { Thread.sleep(wait); } catch(InterruptedException e){}
        }
        return clock;
    }

    /** A playback device's file, shared by the lines open on it. */
    static class Sink {

        private File file;
        private RandomAccessFile data;
        private int users;

        Sink(File file) throws IOException {
            this.file = file;
            FileOutputStream out = new FileOutputStream(file);
            out.write(new wavFormatHeader(WavAudioFormat.PCM_LINEAR16).toByteArray());
            out.close();
        }

        synchronized void open() throws IOException {
            if( users++ == 0 ){
                data = new RandomAccessFile(file, "rw");
                data.seek(data.length());
            }
        }

        /** Appends and keeps the RIFF and data sizes of the 44-byte header current. */
        synchronized void write(byte[] b, int off, int len) throws IOException {
            data.write(b, off, len);
            long end = data.getFilePointer();
            data.seek(4);
            data.writeInt(Integer.reverseBytes((int)end-8));
            data.seek(40);
            data.writeInt(Integer.reverseBytes((int)end-44));
            data.seek(end);
        }

        synchronized void close() throws IOException {
            if( --users == 0 ) data.close();
        }
    }

    static class Playback extends OutputStream {

        private Sink sink;
        private long clock;
        private boolean closed;

        Playback(Sink sink){
            this.sink = sink;
        }

        public void write(int b) throws IOException {
            write(new byte[] {(byte)b}, 0, 1);
        }

        public void write(byte[] b, int off, int len) throws IOException {
            if( closed ) throw new IOException("line closed");
            sink.write(b, off, len);
            clock = pace(clock, len, 100);
        }

        public synchronized void close() throws IOException {
            if( !closed ){
                closed = true;
                sink.close();
            }
        }
    }

    static class Capture extends InputStream {

        private InputStream pcm;
        private boolean tone;
        private long clock;
        private long pos;
        private boolean closed;

        Capture(InputStream pcm){
            this.pcm = pcm;
            tone = pcm == null;
        }

        public int read() throws IOException {
            byte[] b = new byte[1];
            read(b, 0, 1);
            return b[0]&0xff;
        }

        public int read(byte[] b, int off, int len) throws IOException {
            if( closed ) throw new IOException("line closed");
            int n = 0;
            while( pcm != null && n < len ){
                int r = pcm.read(b, off+n, len-n);
                if( r < 0 ){
                    pcm.close();
                    pcm = null;
                }
                else n += r;
            }
            for(; n < len; n++, pos++){
                int s = tone ? (int)(8000*Math.sin(Math.PI*425*(pos/2)/4000)) : 0;
                b[off+n] = (byte)(pos%2 == 0 ? s : s>>8);
            }
            clock = pace(clock, len, 0);
            return len;
        }

        public void close() throws IOException {
            closed = true;
            if( pcm != null ) pcm.close();
        }
    }
}
