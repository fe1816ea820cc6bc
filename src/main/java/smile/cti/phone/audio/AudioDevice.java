package smile.cti.phone.audio;

import com.smile.sound.WavAudioFormat;
import com.smile.sound.WaveParser;
import com.smile.sound.wavFormatHeader;
import com.smile.telephony.AudioConverter;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

import smile.util.ResourceStore;

/**
 * The phone's speaker, microphone and ring device on an AudioSystem. Two pumps move the call's
 * 16-bit PCM in 160-byte blocks: the stream set by setInputStream to the speaker line, and the
 * microphone line to the stream set by setOutputStream. The play methods block and return 512
 * when the sound ended, 256 when stopped, 32 when maxtime (seconds, none when 0 or less) was
 * reached, -1 when the sound cannot be read and 16384 when the device cannot be opened. A play on
 * the speaker device holds it: the call's audio waits meanwhile.
 */
public class AudioDevice {

    /** Tone names and their cadence: repeat count, then (Hz, Hz, ms) segments; 0 Hz is silent. */
    private static final String[] TONES = {"dial", "ringback", "busy", "sit", "confirmation"};
    /**
     * Example: busy is 4 times (480+620 Hz for 500 ms, then 500 ms of silence), 4000 ms in all.
     */
    private static final int[][] TONE_SPECS = {
        {1, 350, 440, 3000},
        {1, 440, 480, 2000, 0, 0, 4000},
        {4, 480, 620, 500, 0, 0, 500},
        {1, 950, 0, 330, 1400, 0, 330, 1800, 0, 330, 0, 0, 1000},
        {3, 350, 440, 100, 0, 0, 100}};

    /** Capture level from which a block counts as speech; VAD keeps speech 10 blocks longer. */
    private static final int SPEECH = 30;

    private AudioSystem system;
    private String sourceName;
    private String targetName;
    private String pagingName;

    private volatile InputStream input;
    private volatile OutputStream output;
    private Pump speaker;
    private Pump microphone;
    private volatile OutputStream direct;
    /**
     * The number of plays now on the speaker device. While it is above 0, the speaker pump keeps
     * its line closed.
     */
    private volatile int playing;
    /**
     * A counter, not a flag. Every play started before a stop sees it change, and plays started
     * after are not affected.
     */
    private volatile int stops;

    private volatile float playbackLevel = 1;
    private volatile float recordLevel = 1;
    private volatile float ringLevel = 1;
    private volatile boolean mute;
    private volatile boolean vad;
    private volatile boolean captureTest;
    private volatile int captureLevel;
    private volatile int speechLevel;

    public AudioDevice(AudioSystem system){
        this.system = system;
        String[] names = system.getSourceLines();
        // The ring device defaults to the speaker device, so rings then hold the call's audio too.
        sourceName = pagingName = names.length > 0 ? names[0] : null;
        names = system.getTargetLines();
        targetName = names.length > 0 ? names[0] : null;
    }

    public Enumeration getSourceLines(){
        // A new copy on each call. Callers cannot change the device list.
        return new Vector(Arrays.asList(system.getSourceLines())).elements();
    }

    public Enumeration getTargetLines(){
        return new Vector(Arrays.asList(system.getTargetLines())).elements();
    }

    public String getSourceLineName(){
        return sourceName;
    }

    public String getTargetLineName(){
        return targetName;
    }

    public String getPagingLineName(){
        return pagingName;
    }

    public void setSourceLine(String name) throws Exception {
        sourceName = check(name, system.getSourceLines());
    }

    public void setTargetLine(String name) throws Exception {
        targetName = check(name, system.getTargetLines());
    }

    public void setPagingLine(String name) throws Exception {
        pagingName = check(name, system.getSourceLines());
    }

    private static String check(String name, String[] names) throws Exception {
        // A null or unknown name throws, and the current device is kept.
        if( !Arrays.asList(names).contains(name) ){
            throw new Exception("No sound device "+name);
        }
        return name;
    }

    public InputStream getInputStream(){
        return input;
    }

    public synchronized void setInputStream(InputStream stream){
        input = stream;
        // One speaker pump at a time. When the pump ends, it clears speaker, so a later stream
        // starts a new one.
        if( stream != null && speaker == null ){
            speaker = new Pump(false);
            speaker.start();
        }
    }

    public synchronized void setOutputStream(OutputStream stream){
        output = stream;
        startMicrophone();
    }

    /** The microphone test runs the capture without a call, so its levels can be shown. */
    public synchronized void setCaptureTest(boolean on){
        captureTest = on;
        startMicrophone();
    }

    private void startMicrophone(){
        if( (output != null || captureTest) && microphone == null ){
            microphone = new Pump(true);
            microphone.start();
        }
    }

    /**
     * The speaker pump runs while there is an input stream and leaves the line while a play
     * holds the speaker; the microphone pump runs while there is an output stream or a capture
     * test. Each reopens its line when its device is changed.
     */
    class Pump extends Thread {

        private boolean capture;
        private int hangover;

        Pump(boolean capture){
            super(capture ? "AudioDevice microphone" : "AudioDevice speaker");
            this.capture = capture;
            setDaemon(true);
        }

        /**
         * The check and the clearing of the pump field happen under the same lock as the setters.
         * A setter either sees a live pump or starts a new one. failed=true always unregisters.
         */
        private boolean busy(boolean failed){
            synchronized(AudioDevice.this){
                if( !failed && (capture ? output != null || captureTest : input != null) ){
                    return true;
                }
                if( capture ) microphone = null; else speaker = null;
                return false;
            }
        }

        public void run(){
            String name = null;
            Closeable line = null;
            byte[] b = new byte[160];
            try {
                while( busy(false) ){
                    String device = capture ? targetName : sourceName;
                    // While a play holds the speaker, the pump closes its line to free the device
                    // and polls every 20 ms.
                    boolean held = !capture && playing > 0;
                    // A changed device name closes the line, so it is reopened on the new device.
                    if( line != null && (held || !device.equals(name)) ){
                        line.close();
                        line = null;
                    }
                    if( held ){
                        sleep(20);
                        continue;
                    }
                    if( line == null ){
                        name = device;
                        line = capture ? (Closeable)system.openTargetLine(name) : system.openSourceLine(name);
                    }
                    // The blocking line read paces the capture loop.
                    if( capture ) captureBlock((InputStream)line, b);
                    else playBlock((OutputStream)line, b);
                }
            }
            catch(Exception e){
                ResourceStore.toLog(getName()+": "+e);
                // A failed pump unregisters, so the next setter starts a fresh one.
                busy(true);
            }
            close(line);
        }

        private void playBlock(OutputStream line, byte[] b) throws Exception {
            InputStream in = input;
            // input may be replaced at any time, so one block uses one stream.
            int n = in == null ? 0 : readBlock(in, b);
            if( n < 0 ){
                synchronized(AudioDevice.this){
                    // Cleared only if unchanged, so a stream set meanwhile is kept. Without a
                    // stream the pump ends at its next check.
                    if( input == in ) input = null;
                }
            }
            else if( n == 0 ){
                // With nothing available, it waits 10 ms instead of spinning.
                sleep(10);
            }
            else {
                scale(b, n, playbackLevel);
                line.write(b, 0, n);
            }
        }

        private void captureBlock(InputStream line, byte[] b) throws IOException {
            int n = readBlock(line, b);
            if( n < 0 ) throw new EOFException("capture ended");
            scale(b, n, recordLevel);
            int level = level(b, n);
            // A speech block sets 10. Each quiet block counts down, so speech stays on for 10 more
            // blocks.
            hangover = level >= SPEECH ? 10 : Math.max(0, hangover-1);
            // Levels are taken before muting, so the meters still move while muted.
            captureLevel = level;
            speechLevel = hangover > 0 ? level : 0;
            if( mute || vad && hangover == 0 ){
                // Silence is sent in place of the block, not dropped, so the stream keeps its
                // timing.
                Arrays.fill(b, (byte)0);
            }
            OutputStream out = output;
            if( out != null ){
                try {
                    out.write(b, 0, n);
                }
                catch(IOException e){
                    synchronized(AudioDevice.this){
                        // A failed write drops the stream if it is still current. The pump then
                        // ends.
                        if( output == out ) output = null;
                    }
                }
            }
        }
    }

    /** Stops every play under way. */
    public void stopOperation(){
        synchronized(this){
            stops++;
        }
    }

    public void stopPlay(){
        stopOperation();
    }

    public int play(InputStream stream, int maxtime){
        return play(stream, maxtime, sourceName, false);
    }

    public int playSourceLine(String wavPath, int maxtime){
        return playFile(wavPath, maxtime, sourceName, false);
    }

    public int playPagingLine(String wavPath, int maxtime){
        return playFile(wavPath, maxtime, pagingName, true);
    }

    /** Plays a tone on the speaker (line 0) or the ring device (line 1); -1 for an unknown name. */
    public int playTone(String tone, int line){
        byte[] pcm = tone(tone);
        if( pcm == null ) return -1;
        // maxtime -1 means no time limit.
        return play(new ByteArrayInputStream(pcm), -1, line == 0 ? sourceName : pagingName, line != 0);
    }

    /**
     * Starts playing the file from fromSecond on the device named lineName, or on the speaker
     * when no device has that name, and returns at once; stopPlay ends it.
     */
    public boolean playFile(File file, int fromSecond, final int maxtime, String lineName) throws Exception {
        final InputStream in = openWav(file.getPath());
        // 16000 bytes per second. skip may skip less, so it loops until done or skip returns 0.
        for(long skip = fromSecond*16000L, n; skip > 0 && (n = in.skip(skip)) > 0; skip -= n);
        final String name = Arrays.asList(system.getSourceLines()).contains(lineName) ? lineName : sourceName;
        new Thread("AudioDevice playFile"){
            public void run(){
                play(in, maxtime, name, false);
                // The stream is closed by this thread once the play ends or is stopped.
                close(in);
            }
        }.start();
        return true;
    }

    private int playFile(String wavPath, int maxtime, String name, boolean ring){
        InputStream in;
        try {
            in = openWav(wavPath);
        }
        catch(Exception e){
            ResourceStore.toLog("AudioDevice "+wavPath+": "+e);
            return -1;
        }
        int result = play(in, maxtime, name, ring);
        close(in);
        return result;
    }

    private int play(InputStream in, int maxtime, String name, boolean ring){
        // Taken before opening the device, so a stop issued after this point ends this play.
        int stop = stops;
        // Only plays on the speaker device hold the call's audio. A ring on another device plays
        // alongside it.
        boolean hold = name != null && name.equals(sourceName);
        synchronized(this){
            if( hold ) playing++;
        }
        OutputStream line = null;
        int result = 512;
        try {
            line = system.openSourceLine(name);
            // 1000L keeps maxtime*1000 from overflowing int.
            long end = maxtime > 0 ? System.currentTimeMillis()+maxtime*1000L : Long.MAX_VALUE;
            byte[] b = new byte[160];
            int n;
            while( (n = readBlock(in, b)) >= 0 ){
                // A stop takes effect within one block, and a stopped play ends even when the
                // stream still has data.
                if( stop != stops ){
                    result = 256;
                    break;
                }
                if( System.currentTimeMillis() >= end ){
                    result = 32;
                    break;
                }
                if( n == 0 ){
                    Thread.sleep(10);
                    continue;
                }
                scale(b, n, ring ? ringLevel : playbackLevel);
                line.write(b, 0, n);
            }
        }
        catch(Exception e){
            ResourceStore.toLog("AudioDevice play on "+name+": "+e);
            // 16384 only when the device never opened. A later failure gives -1.
            result = line == null ? 16384 : -1;
        }
        close(line);
        synchronized(this){
            // The hold is released after the line is closed, so the pump reopens a free device.
            if( hold ) playing--;
        }
        return result;
    }

    /** Opens the speaker for writeToLine, e.g. to listen to a caller; false when it cannot. */
    public synchronized boolean startSourceLine(){
        if( direct == null ){
            try {
                // Opened once and kept until stopSourceLine. Repeated calls reuse it.
                direct = system.openSourceLine(sourceName);
            }
            catch(Exception e){
                ResourceStore.toLog("AudioDevice startSourceLine: "+e);
            }
        }
        return direct != null;
    }

    public void writeToLine(byte[] data){
        // A local copy, as stopSourceLine may clear direct meanwhile.
        OutputStream line = direct;
        if( line != null ){
            // Scaling a clone leaves the caller's buffer unchanged.
            byte[] b = data.clone();
            scale(b, b.length, playbackLevel);
            try {
                line.write(b);
            }
            catch(IOException e){
                ResourceStore.toLog("AudioDevice writeToLine: "+e);
            }
        }
    }

    public synchronized void stopSourceLine(){
        close(direct);
        direct = null;
    }

    public void setAEC(int tail){
        system.setAEC(tail);
    }

    public void setAGCPlayback(boolean on){
        system.setAGCPlayback(on);
    }

    public void setAGCRecord(boolean on){
        system.setAGCRecord(on);
    }

    /** Voice activity detection: blocks of the microphone without speech are sent as silence. */
    public void setVAD(boolean on){
        vad = on;
    }

    public boolean getSilentMode(){
        return system.getSilentMode();
    }

    public void vibrate(){
        system.vibrate();
    }

    public void setPlaybackLevel(float level){
        playbackLevel = level;
    }

    public float getPlaybackLevel(){
        return playbackLevel;
    }

    public void setRecordLevel(float level){
        recordLevel = level;
    }

    public float getRecordLevel(){
        return recordLevel;
    }

    public void setRingLevel(float level){
        ringLevel = level;
    }

    public float getRingLevel(){
        return ringLevel;
    }

    /** Mutes the microphone. */
    public void setMute(boolean on){
        mute = on;
    }

    public boolean getMute(){
        return mute;
    }

    /** Level of the last block of the microphone, 0 (-60 dBFS or less) to 100 (full scale). */
    public int getCaptureStreamLevel(){
        return captureLevel;
    }

    /** The capture level while speech is detected, else 0. */
    public int getSpeechLevel(){
        return speechLevel;
    }

    /** The 16-bit PCM of a WAV file, converted when the file holds another format. */
    public static InputStream openWav(String path) throws Exception {
        wavFormatHeader hdr = new wavFormatHeader();
        InputStream in = new WaveParser().parseWavHeader(new FileInputStream(path), hdr);
        WavAudioFormat format = hdr.getAudioFormat();
        if( !format.equals(WavAudioFormat.PCM_LINEAR16) ){
            in = new AudioConverter().getInputStream(in, format, new WavAudioFormat[] {WavAudioFormat.PCM_LINEAR16});
        }
        return in;
    }

    /**
     * Reads a whole block unless the stream ends (-1 when nothing was left), has nothing now (0) or
     * stops for about 100 ms within the block (the part read).
     */
    private static int readBlock(InputStream in, byte[] b) throws IOException {
        int n = 0, waits = 0;
        while( n < b.length ){
            int r = in.read(b, n, b.length-n);
            if( r < 0 ) return n > 0 ? n : -1;
            if( r == 0 ){
                // Nothing at the start returns 0 at once. A partial block waits up to 20 times 5
                // ms, about 100 ms.
                if( n == 0 || waits++ == 20 ) return n;
                try { Thread.sleep(5); } catch(InterruptedException e){}
            }
            n += r;
        }
        return n;
    }

    private static void scale(byte[] b, int n, float level){
        if( level == 1 ) return;
        // Little-endian 16-bit samples. A trailing odd byte is left as it is.
        for(int i=0; i+1<n; i+=2){
            // Example: 20000 at level 2.0 is 40000, clamped to 32767.
            int s = Math.round((short)((b[i]&0xff)|(b[i+1]<<8))*level);
            s = Math.max(-32768, Math.min(32767, s));
            b[i] = (byte)s;
            b[i+1] = (byte)(s>>8);
        }
    }

    /** RMS level: 0 at -60 dBFS or less, 100 at full scale. */
    private static int level(byte[] b, int n){
        double sum = 0;
        for(int i=0; i+1<n; i+=2){
            double s = (short)((b[i]&0xff)|(b[i+1]<<8));
            sum += s*s;
        }
        // Mean power relative to full scale. max(1, …) avoids division by zero. Silence gives
        // -Infinity, which clamps to 0.
        double db = 10*Math.log10(sum/Math.max(1, n/2)/(32768.0*32768.0));
        // Maps -60..0 dBFS linearly to 0..100. Example: -30 dBFS gives 50.
        return (int)Math.max(0, Math.min(100, (db+60)*5/3));
    }

    private static byte[] tone(String name){
        String t = name.toLowerCase();
        for(int i=0; i<TONES.length; i++){
            // A prefix match on the lower-cased name, so "Busy" and "busy2" both give busy.
            if( !t.startsWith(TONES[i]) ) continue;
            int[] spec = TONE_SPECS[i];
            int ms = 0;
            for(int j=3; j<spec.length; j+=3) ms += spec[j];
            // 16 bytes per ms: 8000 samples/s of 2 bytes. Example: busy needs 4×1000×16 = 64000
            // bytes.
            byte[] pcm = new byte[spec[0]*ms*16];
            int k = 0;
            for(int r=0; r<spec[0]; r++){
                for(int j=1; j<spec.length; j+=3){
                    // spec[j+2] ms at 8 samples per ms. s restarts at 0 with each segment.
                    for(int s=0; s<spec[j+2]*8; s++, k+=2){
                        double w = 2*Math.PI*s/8000;
                        // Two sines of 6000 sum to at most 12000, within 16 bits. A 0 Hz component
                        // adds sin(0) = 0, so {0, 0} is silence.
                        int v = (int)(6000*(Math.sin(w*spec[j])+Math.sin(w*spec[j+1])));
                        pcm[k] = (byte)v;
                        pcm[k+1] = (byte)(v>>8);
                    }
                }
            }
            return pcm;
        }
        return null;
    }

    private static void close(Closeable c){
        try {
            // Close errors are ignored.
            if( c != null ) c.close();
        }
        catch(IOException e){}
    }
}
