/*
 * Builds the phone lines this provider hands out and connects one of them, the active line, to the
 * local audio device, while delegating video work to a VideoDevice. Per-line helper threads (Ring,
 * Hold, AnsweringMachine, Greeting) are kept in a map keyed by line. Line events such as
 * callArrived, callRinging and callDropped, and user commands such as answerCall, setActiveLine
 * and makeCall, all update that map and the active line. Stream requests from a line go first to
 * its helper, then to the audio device if the line is active. setAudioDevice must run before most
 * audio calls, and startBoard before getResources.
 */
package smile.cti.phone;

import com.smile.sound.WavAudioFormat;
import com.smile.sound.WaveParser;
import com.smile.sound.wavFormatHeader;
import com.smile.telephony.AudioCodec;
import com.smile.telephony.AudioConverter;
import com.smile.telephony.CTIPort;
import com.smile.telephony.PipeRecorder;
import com.smile.telephony.Recorder;
import com.smile.telephony.Resource;
import com.smile.telephony.ResourceProvider;
import com.smile.telephony.audio.MixedInputStream;
import com.smile.telephony.video.FrameBuffer;
import com.smile.telephony.video.VideoCapability;
import com.smile.telephony.video.VideoResource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import smile.cti.phone.audio.AudioDevice;
import smile.cti.phone.audio.AudioSystem;
import smile.cti.phone.video.DisplayPane;
import smile.cti.phone.video.VideoDevice;
import smile.util.ResourceStore;

/**
 * Serves as the ResourceProvider for the telephony layer: getResources creates the PhoneLine
 * objects, and those lines call back into the play, record and call-event methods below.
 */
public class PhoneDevice implements ResourceProvider  {
   /**
    * getAudioCodecs returns this same array whatever mode it is asked for.
    */
   final static AudioCodec audio_codecs[] = {
           AudioCodec.PCM16LINEAR, AudioCodec.T38UDP};

   /**
    * getAvailableCodecs returns this array, and its first entry sets the WAV header format for
    * answering-machine recordings and the target format when Greeting converts a greeting file.
    */
   final static WavAudioFormat wav_formats[] = {


       WavAudioFormat.PCM_LINEAR16};


   /**
    * getResources names each line with this prefix plus a 1-based index, so two channels give
    * "line1" and "line2".
    */
   public final static String CHANNEL_NAME ="line";

   /**
    * Ring.callRinging tests these values as bit flags: RING_SND is tested first, so a mode of 3
    * plays the ring sound, and RING_NO matches neither flag and only waits.
    */
   public final static int RING_NO = 0;
   public final static int RING_SND = 1;
   public final static int RING_SPK = 2;

    /**
     * getResources fills this, getLine searches it by name, and makeCall(String) takes element 0
     * when no line is active.
     */
    private Vector lines = new Vector();
    private AudioDevice audioDevice;
    private smile.cti.phone.video.VideoDevice videoDevice;
    private File faxfile;
    /**
     * Only the line held here has its streams wired to the audio device. It is null when no call
     * is active.
     */
    private PhoneLine activeLine;

    /**
     * Base folder for the ring, beep, dial, keypad and auto-answer sound files; setSystemSoundsDir
     * replaces it.
     */
    private String soundsDir = System.getProperty("user.dir")+"/sounds";
    private String ringtone = "ringin.wav";
    private String beeptone = "beep.wav";
    private String dialtone = "ptt.wav";
    /**
     * answerCall starts a Greeting only when this path is non-null and non-empty, and Greeting
     * then opens the file.
     */
    private String greeting;
    private String holdgreeting;
    private String holdmusic;
    private String ansmprompt;
    private int  ansmtime = 60;
    private int ringMode = RING_SND;
    private int pbufsize = 150;
    /**
     * Maps each PhoneLine to its current helper. put replaces any earlier helper, so a line has at
     * most one, and callArrived treats an empty map as no line being busy.
     */
    private HashMap applications = new HashMap();
    /**
     * startBoard sets this count and getResources creates that many lines; it stays 1 if
     * startBoard is never called.
     */
    private int channels = 1;

    /**
     * Creates only the video side; the audio device stays null until setAudioDevice runs.
     */
    public PhoneDevice(){

        this.videoDevice = new smile.cti.phone.video.VideoDevice();

        System.err.println("soundsDir="+soundsDir);


    }


    public void setSystemSoundsDir(String dir){
        this.soundsDir = dir;
    }



    
    /**
     * Each call wraps the given system in a new AudioDevice, replacing the previous one.
     */
    public void setAudioDevice(AudioSystem audio){
        this.audioDevice = new AudioDevice(audio);
    }

    public int getLinesCount() {
        return lines.size();
    }

    public String getDeviceName() {
        return "SmilePhone";
    }


    /**
     * Returns the live Vector that getResources appends to, not a copy.
     */
    public  Vector getLineChannels(){
        return lines;
    }
    public  Enumeration getAudioSourceLines(){
        return audioDevice.getSourceLines();
    }
    public  Enumeration getAudioTargetLines(){
        return audioDevice.getTargetLines();
    }    

    public String getAudioSourceLine(){
        return audioDevice.getSourceLineName();
    }

    public String getAudioTargetLine(){
        return audioDevice.getTargetLineName();
    }

    public void setAudioSourceLine(String name) throws Exception{
        audioDevice.setSourceLine(name);
    }
    public void setAudioTargetLine(String name) throws Exception{
        audioDevice.setTargetLine(name);
    }
    public void setPagingLine(String name) throws Exception{
        audioDevice.setPagingLine(name);
    }
    public String getPagingLine(){
        return audioDevice.getPagingLineName();
    }

  /**
   * Holds the device input stream that was replaced by startSpeakerphone, so stopSpeakerphone can
   * put it back and then clear it.
   */
  private InputStream current =null;
  public void startSpeakerphone(java.io.InputStream audio){
    current = audioDevice.getInputStream();
    audioDevice.setInputStream(audio);
  }

  public void stopSpeakerphone(){
    audioDevice.setInputStream(current); current = null;
  }

    public void setAEC(int mode){
        if( audioDevice != null ){
          audioDevice.setAEC(mode);
        }
    }
    public void setAGCPlayback(boolean mode){
        if( audioDevice != null ){
          audioDevice.setAGCPlayback(mode);
        }
    }
    public void setAGCRecord(boolean mode){
        if( audioDevice != null ){
          audioDevice.setAGCRecord(mode);
        }
    }
    public void setVAD(boolean mode){
        audioDevice.setVAD(mode);
    }

    public void setRingMode(int mode){
        ringMode = mode;
    }

    public void setRingtone(String r){
        ringtone = r;
    }

    public void setPlayGreeting(String r){
        greeting = r;
    }

    public void setHoldGreeting(String r){
        holdgreeting = r;
    }

    public void setHoldMusic(String r){
        holdmusic = r;
    }

    public void setAnsmPrompt(String r){
        ansmprompt = r;
    }


  /**
   * The mode argument is not used.
   */
  public AudioCodec[] getAudioCodecs(int mode){


  	   return audio_codecs;
  }

  public WavAudioFormat[] getAvailableCodecs(int direction){

   	   return wav_formats;
  }


    /**
     * A new call becomes the active line only when no line is active and no line has a helper
     * running.
     */
    public synchronized void callArrived(PhoneLine line){
        if( activeLine == null && applications.isEmpty() ){
            this.activeLine = line;
        }
    }

    /**
     * Registers a Ring for the line, replacing any earlier helper, and blocks in Ring.callRinging
     * until the timeout runs out or stopRinging ends it. It returns the Ring's result, and the
     * Ring stays in the map afterwards.
     */
    public int callRinging(PhoneLine line, int timeout){
        Ring rng = new Ring(line);
        this.applications.put(line, rng);
        return rng.callRinging(timeout);
    }

    /**
     * Only a Ring is stopped (with code 8) and removed; any other helper on the line is left
     * alone.
     */
    public void cancelRinging(PhoneLine line){
        Object obj = this.applications.get(line);
        if( obj instanceof Ring ){
            ((Ring)obj).stopRinging(8);
            applications.remove(line);
        }
    }

    /**
     * If the dropped line is active, the device stops and no line is active afterwards. Otherwise
     * the active line's input stream is reconnected to the device. In both cases the dropped
     * line's helper is removed and terminated.
     */
    public synchronized void callDropped(PhoneLine line){

        if( this.activeLine == line ){
            this.audioDevice.stopOperation();
            this.activeLine = null;
        }
		else if( activeLine != null && activeLine.getInputStream() != null) {

		    this.audioDevice.setInputStream(activeLine.getInputStream());
		}

        PhoneApplication application = (PhoneApplication)applications.remove(line);
        if( application != null ){
            application.terminate();
        }
    }

    /**
     * The "dindon" sound plays on the paging line only when the auto-answered call is the active
     * line.
     */
    public void autoAnswered(PhoneLine line){

        if( line == this.activeLine ){
            playPagingLine(soundsDir+"/dindon.wav");
        }
    }


    /**
     * Only the number of ports is kept, and it becomes the line count that getResources creates;
     * the name string is not used.
     */
    public void startBoard(java.lang.String str, byte[] ports) {
        channels = ports.length;
    }
    private int getChannelsCount(){
        return channels;
    }
    
    /**
     * Returns a new, empty map on each call.
     */
    public Map getProperties() {
        return new HashMap();
    }
    

    /**
     * Linear search by exact name that returns the first match or null. Callers that use the
     * result without a check need a name that exists.
     */
    private PhoneLine getLine(String lineName){
    	Enumeration en = lines.elements();
        while( en.hasMoreElements() ){

        	PhoneLine line = (PhoneLine)en.nextElement();
        	if( line.getName().equals(lineName) ){

        		return line;
        	}
        }
        return null;
    }

      /**
       * A null name disconnects both device streams, sets state 7 on the old active line and
       * clears it. Otherwise the named line becomes active first, and its state decides the rest.
       * In state 4 its helper is ended, its streams are wired to the device, and video switches to
       * it only if a different line was active before. In state 8 the call is answered. In any
       * other state only the active line changes.
       */
      public synchronized void setActiveLine(String lineName){ ResourceStore.toLog("Device setActiveLine "+lineName+" activeLine="+activeLine);

        if( lineName == null ){

            if( activeLine != null ){
                this.audioDevice.setInputStream(null);
                this.audioDevice.setOutputStream(null);
                activeLine.setState(7);
            }
            activeLine = null;
        }
        else {

            PhoneLine oldActiveLine = this.activeLine;
            PhoneLine line = getLine(lineName);
            activeLine = line;

            // getLine returns null for an unknown name, so an unknown name fails here.
            switch( line.getState() ){
                case 4:
                    {
                        PhoneApplication application = (PhoneApplication)applications.remove(line);
                        if( application != null ){
                            application.terminate();
                        };

                        this.audioDevice.setInputStream(line.getInputStream());
                        this.audioDevice.setOutputStream(line.getOutputStream());


                        if( oldActiveLine != null && oldActiveLine != line ){

                            videoDevice.setActiveLine(line);
                        }
                    }
                    break;

                case 8:
                    answerCall();
                    break;
            }
        }
    }

    /**
     * With no active line, the first created line becomes active and places the call, so
     * getResources must have run. Otherwise the call goes out on whichever line is already active.
     */
    public void makeCall(String number) {

        if( this.activeLine == null ){
              this.activeLine = (PhoneLine)this.lines.elementAt(0);
        }

        activeLine.setCall(number);
    }

    /**
     * The named line places the call, but it becomes active only when no other line is.
     */
    public void makeCall(String number, String lineName) {

        PhoneLine line = getLine(lineName);
        if( this.activeLine == null ){
              this.activeLine = line;
        }

        line.setCall(number);
    }


    
    /**
     * A Ring on the active line is stopped with code 256 and, if a greeting is configured,
     * replaced by a Greeting. With no Ring, the active line itself is put into state 4. Any other
     * helper is removed from the map without being terminated.
     */
    public void answerCall(){

        Object app = this.applications.remove(activeLine);
        if( app instanceof Ring ){
            ((Ring)app).stopRinging(256);
            if( this.greeting != null && this.greeting.length() > 0 ){
                this.applications.put(activeLine, new Greeting(activeLine));    
            }
        }
        else {
            if(activeLine != null) {
		    activeLine.setState(4);
                    
            }    
        }

    }



    public void answerMachine(String lineName, boolean screening, int maxtime){

        PhoneLine line = getLine(lineName);
        // Another application on the line, such as a Hold, is ended and hands the machine the
        // streams it has.
        PhoneApplication app = (PhoneApplication)this.applications.remove(line);
        // The new machine takes the line's map slot before the old helper is stopped.
        AnsweringMachine mach = new AnsweringMachine(line, screening, maxtime);
        this.applications.put(line, mach);

        // A ringing call is stopped with code 256, the same code answerCall uses, and the machine
        // keeps its own streams.
        if( app instanceof Ring ){

            ((Ring)app).stopRinging(256);
        }
        else if( app != null ){
            app.terminate();
            mach.setInputStream(app.input);
            mach.setOutputStream(app.output);
        }
    }

    /**
     * The Hold is registered before the Ring is stopped with code 256. The removed helper is cast
     * to Ring, so a line whose helper is of another kind fails here.
     */
    public void answerOnHold(String lineName){

        PhoneLine line = getLine(lineName);
        Ring ring = (Ring)this.applications.remove(line);
        this.applications.put(line, new Hold(line));

        if( ring != null ){

            ring.stopRinging(256);
        }
    }

    /**
     * Setting state 7 on the active line is the same step callDropped-related code uses to end a
     * call. Nothing happens when no line is active.
     */
    public void dropCall(){
    		if( activeLine != null ){
			activeLine.setState(7);
    	}
    }

    public void dropCall(String lineName){
        PhoneLine line = getLine(lineName);
        line.setState(7);
    }

    /**
     * The forward is sent to the line first. Any helper is then removed from the map, but only a
     * Ring is stopped, with code 8 as in cancelRinging.
     */
    public void forwardCall(String lineName, String number){

        PhoneLine line = getLine(lineName);
        line.forwardCall(number);

        Object app = this.applications.remove(line);

        if( app instanceof Ring ){

            ((Ring)app).stopRinging(8);
        }
    }

    public void transferCall(String lineName, String number){
        PhoneLine line = getLine(lineName);
        this.transferCall(line, number);
    }

    public void transferCall(String number){
        this.transferCall(this.activeLine, number);
    }

    /**
     * Both public transferCall forms end here. The form without a line name passes activeLine,
     * which can be null.
     */
    private void transferCall(PhoneLine line, String number){
        line.transferCall(number);
    }

    public void holdCall(String lineName){

        PhoneLine line = getLine(lineName);
        line.holdCall();
    }

    public void swapCall(String lineName){
        PhoneLine line = getLine(lineName);
        line.swapCall();
    }
    public void makeConference(){
        if( activeLine != null ){

            activeLine.makeConference();
        }
    }

    /**
     * Both names must exist, since line1 is dereferenced directly.
     */
    public boolean join( String portName1, String portName2 ){

        PhoneLine line1 = getLine(portName1);
        PhoneLine line2 = getLine(portName2);

        return line1.join(line2);
    }

    /**
     * Returns false for an unknown name instead of failing.
     */
    public boolean reinvite(String lineName){

        PhoneLine line = getLine(lineName);
        return line != null && line.reinvite();
    }

  /**
   * Sends the key on the active line and plays its local sound through the source line. '#' maps
   * to pound.wav, '*' to star.wav, and any other key uses its own character, so '5' plays
   * soundsDir/5.wav. With no active line nothing is sent.
   */
  public void sendChar(char key){
  	if( activeLine != null ){

    	activeLine.transmitDigit(key);

      String filename;
      switch(key){
          case '#' : filename = soundsDir+"/pound.wav"; break;
          case '*' : filename = soundsDir+"/star.wav"; break;

          default  : filename = soundsDir+"/"+key+".wav";
      }
        this.play(filename);            
    }
  }
  
  /**
   * Sends each character in order with no local sound. An unknown line name fails on the first
   * digit.
   */
  public void transmitDigits(String digits, String lineName){
      
    PhoneLine line = getLine(lineName);

    for(int i=0;i<digits.length();i++)  line.transmitDigit(digits.charAt(i));

  }
  
    public void startFax(String lineName){
    }

    public void stopFax(String lineName){
        PhoneLine line = getLine(lineName);
    }

    public void setFaxFile(File file){
        this.faxfile = file;
    }

    public java.io.File getFaxFile(){
        return faxfile;
    }
 public int getFileDuration(File file) {
    return 0;
  }

  public boolean playFile(File file, int fromSecond, int maxtime, String lineName) throws Exception {
    return audioDevice.playFile(file, fromSecond, maxtime, lineName);
  }

  /**
   * Passes 0 for the start second and the time limit and an empty line name.
   */
  public void playFile(File file) throws Exception {
    audioDevice.playFile(file, 0, 0, "");
  }

  /**
   * The line name is ignored and whatever is playing on the device stops.
   */
  public void stopPlay(String lineName){
    audioDevice.stopPlay();
  }

  public void stopPlay(){
      this.audioDevice.stopPlay();
  }

  /**
   * A time limit of -1 is passed through to the audio device.
   */
  public int play(String filename){
      return this.audioDevice.playSourceLine(filename, -1);
  }


  public int play(String filename, int maxtime){
      return this.audioDevice.playSourceLine(filename, maxtime);
  }

  public int playPagingLine(String filename){
      return this.audioDevice.playPagingLine(filename, -1);
  }

  public int playPagingLine(String filename, int maxtime){
      return this.audioDevice.playPagingLine(filename, maxtime);
  }


    /**
     * Set while play(InputStream, PhoneLine) runs, so only one such playback runs at a time and
     * stopOperation can tell which line owns it.
     */
    private PhoneLine playingLine = null;

   /**
    * The slot is claimed under the object lock, and a second caller gets -1 at once. If the device
    * already has an input stream and this line is not the active one, the new stream is mixed with
    * it so the active call stays audible. The slot is freed after playback, and the result stays
    * -1 if playback throws.
    */
   public int play(InputStream stream, PhoneLine line){
       ResourceStore.toLog("PhoneDevice play line="+line+" active="+activeLine+" playingLine="+playingLine);

        synchronized( this ){
            if( playingLine != null ){

                return -1;
            }
            playingLine = line;
        }

        int result = -1;

       try {
           InputStream input = audioDevice.getInputStream();
           if( input != null && line != activeLine ){

                MixedInputStream mstream = new MixedInputStream();
                mstream.addInputStream(stream);
                mstream.addInputStream(input);
                result = this.audioDevice.play(mstream,-1);
           }
           else {
                result = this.audioDevice.play(stream,-1);
           }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        playingLine = null;

        ResourceStore.toLog("PhoneDevice play line="+line+" result="+result+" active="+activeLine);
        return result;
   }

   /**
    * A stop request from a line other than the one playing is ignored, so one line cannot cut off
    * another line's playback. With nothing playing, the device is always stopped.
    */
   public void stopOperation(PhoneLine line){
       ResourceStore.toLog("PhoneDevice stopOperation line="+line+" active="+activeLine+" playingLine="+playingLine);
       if( line == playingLine || playingLine == null ){
        this.audioDevice.stopOperation();
       }
   }


    /**
     * A helper on the line takes the stream first. Without one, the stream reaches the device only
     * for the active line, and for any other line it is dropped.
     */
    public void startPlayback(InputStream stream, PhoneLine line){

        PhoneApplication application = (PhoneApplication)applications.get(line);
        ResourceStore.toLog("startPlayback line="+line+" activeLine="+activeLine+" stream="+stream+" application="+application);
        if( application != null ){

            application.setInputStream(stream);
        }
        else if( line == this.activeLine && this.audioDevice != null ){

            this.audioDevice.setInputStream(stream);
        }
    }

    /**
     * Follows the same routing as startPlayback: helper first, then the device only if this is the
     * active line.
     */
    public void startRecord(OutputStream stream, PhoneLine line){

        PhoneApplication application = (PhoneApplication)applications.get(line);
        ResourceStore.toLog("startRecord line="+line+" activeLine="+activeLine+" stream="+stream+" application="+application);
        if( application != null ){

            application.setOutputStream(stream);
        }
        else if( line == this.activeLine && this.audioDevice != null ){
            this.audioDevice.setOutputStream(stream);
        }
    }

    /**
     * Only the active line's device input is cleared; a helper's stream is not touched.
     */
    public void stopPlayback(PhoneLine line){
        ResourceStore.toLog("stopPlayback line="+line+" activeLine="+activeLine);
        if( line == this.activeLine && this.audioDevice != null ){

            this.audioDevice.setInputStream(null);
        }
    }

    public void stopRecord(PhoneLine line){
        ResourceStore.toLog("stopRecord line="+line+" activeLine="+activeLine);
        if( line == this.activeLine && this.audioDevice != null ){

            this.audioDevice.setOutputStream(null);
        }
    }

    /**
     * Turns screening on only for an answering machine on the active line.
     */
    public void startScreening(){

        if( activeLine != null ){

            Object application = this.applications.get(this.activeLine);
            if( application instanceof AnsweringMachine ){

                ((AnsweringMachine)application).setScreening(true);
            }
        }
    }

    /**
     * Turns screening off on every answering machine in the map, not just one.
     */
    public void stopScreening(){

        Iterator it = this.applications.values().iterator();
        while( it.hasNext() ){

            Object application = it.next();
            if( application instanceof AnsweringMachine ){

                ((AnsweringMachine)application).setScreening(false);
            }
        }
    }

    /**
     * Plays the hold greeting into the caller's output stream. If that fails, it waits 2 seconds,
     * then swaps the call back unless the helper was terminated meanwhile.
     */
    class Hold extends PhoneApplication {

        Hold(PhoneLine line){
            super(line);
        }

        public void run(){
            try {

                playFile(holdgreeting, output);
            }
            catch(Exception e){
                ResourceStore.toLog("HOLD:  "+e.toString());
                try { sleep(2000); } catch(Exception ex){};
            }
            
            if( running ){
                
                line.swapCall();
            }
        }
    }


    class Ring extends PhoneApplication {

        /**
         * Returned when neither a ring result nor stopRinging changes it.
         */
        private int result = 32;
        /**
         * stopPlayRing clears this to silence the ring while the call keeps ringing until the
         * timeout or stopRinging.
         */
        private boolean playring = true;

        Ring(PhoneLine line){
            super(line);
        }

        /**
         * Works in one of four ways. For the active line with sound allowed and RING_SND set, the
         * ring file is replayed until the time runs out. With RING_SPK set instead, the console
         * bell is written once a second. With neither flag, it waits silently. For any other line,
         * or in silent mode, it vibrates or plays a tone every few seconds. Each branch ends early
         * when running turns false.
         */
        public int callRinging(int timeout){

            this.running = true;
            if( line == activeLine && !audioDevice.getSilentMode() ){
                if( (ringMode & RING_SND) != 0 ) {
                    long end = System.currentTimeMillis()+timeout*1000;
                    // replay the ring tone until it ends with a result other than 512
                    while( running ) {
                        if( playring ) {
                            int r = playRing(timeout);
                            // 512 means the ring file ended, so it plays again. 256 ends the
                            // ringing but keeps the result set by stopRinging. Any other code
                            // becomes the result.
                            if( r != 512 ){
                                if( r != 256 ){
                                    result = r;
                                }
                                break;
                            }
                        }
                        else {
                            try {
                                Thread.sleep(1000);
                            }
                            catch(InterruptedException e){}
                        }

                        // The remaining whole seconds are recomputed for the next playRing. With
                        // timeout 30 and 12 s already gone, the next call gets 18.
                        timeout = (int)((end - System.currentTimeMillis())/1000);
                        if( timeout < 1 ){
                            break;
                        }
                    }

                    // When the ring ends with -1 or 16384, the thread still waits for the timeout
                    // last passed to playRing before returning, unless it is stopped first.
                    if( result == -1 || result == 16384 ){

                        end = System.currentTimeMillis()+timeout*1000;
                        do {try {Thread.sleep(1000);} catch(InterruptedException e){}}
                        while( running && System.currentTimeMillis() < end );
                    }
                }
                else if( (ringMode & RING_SPK) != 0 ){

                    long end = System.currentTimeMillis()+timeout*1000;
                    do {
                        if( running == false ) break;
                        // Writes byte 7, the ASCII bell character, to standard output once a
                        // second.
                        System.out.write(7);
                        try {Thread.sleep(1000);} catch(InterruptedException e){}
                    }
                    while( System.currentTimeMillis() <= end );
                }
                else {

                    long end = System.currentTimeMillis()+timeout*1000;
                    do {try {Thread.sleep(1000);} catch(InterruptedException e){}}
                    while( running && System.currentTimeMillis() < end );
                }
            }
            else {

                long end = System.currentTimeMillis()+timeout*1000;
                // t starts at 6, so the first pass acts at once. Each skipped pass sleeps one
                // second and increments t, so after reset to 0 the next action comes after 6
                // sleeps, about every 6 seconds.
                int t=6;

                while( running && System.currentTimeMillis() < end ){

                    if( !playring || t != 6 ){

                        try {Thread.sleep(1000);} catch(InterruptedException e){}
                        t++;
                        continue;
                    }

                    if( line == activeLine ){

                        audioDevice.vibrate();
                    }
                    else {
                        // A tone result other than 512 or 256 ends the ringing and becomes the
                        // result.
                        int r = playTone("Confirmation");
                        if( r != 512 && r != 256 ){
                            result = r;
                            break;
                        }
                    }
                    t = 0;
                }
            }
            return result;
        }

        public void stopPlayRing(){
            playring = false;
        }

        /**
         * Stopping the device operation interrupts a playRing or playTone in progress, so
         * callRinging's loop sees running as false and returns res.
         */
        public void stopRinging(int res){

            this.result = res;
            this.running = false;

            audioDevice.stopOperation();
        }
    }


     class AnsweringMachine extends PhoneApplication {

        boolean screening;
        int maxtime;

        AnsweringMachine(PhoneLine line, boolean s, int time){
            super(line);
            screening = s;
            maxtime = time;
        }

        /**
         * Turning screening off waits 20 ms and then closes the local source line. Turning it on
         * keeps screening only if startSourceLine reports success.
         */
        public void setScreening(boolean mode){

            if( mode == false && screening == true ){

                screening = false;
                try {
                    Thread.sleep(20);
                }
                catch(InterruptedException e){}
                audioDevice.stopSourceLine();
            }
            else if( mode == true && screening == false ){

                screening = audioDevice.startSourceLine();
            }
        }

        /**
         * For the active line the device streams are detached, so the prompt and the recording use
         * the line's own streams. After the prompt it records until maxtime, end of input, or
         * termination, then restores the device streams and hangs up (state 7) if still running.
         */
        public void run(){

            if( line == activeLine ){

                audioDevice.setInputStream(null);
                audioDevice.setOutputStream(null);
            }

            try {

                playFile(ansmprompt,output);

            }
            catch(Exception e){
                ResourceStore.toLog("ANSM:  "+e.toString());
            }

            // A machine terminated during the prompt records nothing and leaves the streams as
            // they are.
            if( running == false ) return;


            if( screening ) {
                // Clears screening on every machine, including this one, before reopening the
                // source line, so only this call is heard locally.
                stopScreening();
                screening = audioDevice.startSourceLine();
            }

            String error=null;

            try {

                byte[] data = new byte[160];
                // The header for wav_formats[0] is written first, so the byte array is a complete
                // WAV image once updateHeader runs on it.
                wavFormatHeader hdr = new wavFormatHeader(wav_formats[0]);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bos.write(hdr.toByteArray());

                // maxtime is in milliseconds, as Lines gives it (the setting's seconds times 1000).
                long endtime = System.currentTimeMillis()+maxtime;

                while( running && endtime > System.currentTimeMillis() ){

                    // Reads up to 160 bytes and keeps only the n bytes read.
                    int n = input.read(data);
                    if( n == -1 ) break;
                    // An empty read means no data yet, so the loop sleeps 10 ms instead of
                    // spinning.
                    if( n == 0 ){
                        Thread.sleep(10);
                        continue;	
                    }
                    if( screening ) audioDevice.writeToLine(java.util.Arrays.copyOf(data, n));
                    bos.write(data, 0, n);
                }

                bos.close();
                byte[] image = bos.toByteArray();
                wavFormatHeader.updateHeader(image);
                // The name is the current time in milliseconds, an underscore and the caller's
                // number with slashes replaced. If setMessagesDir was never called, userDir is
                // null and the file is created relative to the working directory.
                String filename = System.currentTimeMillis()+"_"+fileNamePart(line.getOriginNumber())+".wav";
                File recfile = new File(userDir, filename);
                FileOutputStream fos = new FileOutputStream(recfile);
                fos.write(image);
                fos.close();

                recfile.setReadOnly();

            }
            catch(Exception e){
                e.printStackTrace();
                error = e.toString();
            }

            if( screening ){
                audioDevice.stopSourceLine();
            }
            if( line == activeLine ){
                audioDevice.setInputStream(input);
                audioDevice.setOutputStream(output);
            }
            if( running ){

                line.setState(7);
            }
        }
    }

    /**
     * Reads the greeting WAV, converts it to 16-bit linear PCM if needed, and sends each chunk
     * both to the caller's output stream and to the local source line. Afterwards the line's
     * streams are wired back to the device, even if reading failed.
     */
    class Greeting extends PhoneApplication {

        Greeting(PhoneLine line){
            super(line);
        }

        public void run(){

	        try {


                // Opened on each run, so an unreadable file is only reported in the log and the
                // greeting is skipped.
                InputStream voicedata = new FileInputStream(greeting);

                wavFormatHeader hdr = new wavFormatHeader();
                WaveParser parser = new WaveParser();
                voicedata = parser.parseWavHeader(voicedata, hdr);
                WavAudioFormat codec = hdr.getAudioFormat();
                if( !codec.equals(WavAudioFormat.PCM_LINEAR16) ){
                    AudioConverter converter = new AudioConverter();
                    voicedata = converter.getInputStream(voicedata, codec, wav_formats);
                }
                audioDevice.setInputStream(null);
                audioDevice.setOutputStream(null);



    	        audioDevice.startSourceLine();

        		byte[] b = new byte[160];
        		int n;
        		while( running && (n = voicedata.read(b)) != -1 ){
                    output.write(b, 0, n);
        			audioDevice.writeToLine(java.util.Arrays.copyOf(b, n));
        		}

                voicedata.close();
                audioDevice.stopSourceLine();
	    	  }
	          catch(Exception e){
              ResourceStore.toLog("GREETING: "+e.toString());                
	          }


            audioDevice.setInputStream(input);
            audioDevice.setOutputStream(output);
        }

    }

    /**
     * Records a line into memory through a PipeRecorder installed on the line. When recording
     * stops, it writes a 16-bit PCM WAV file and removes itself from the line.
     */
    class VoiceRecorder implements Recorder {

        PhoneLine line;
        String filename;
        ByteArrayOutputStream bos;

        VoiceRecorder(PhoneLine line, String filename) throws IOException{
            this.line = line;
            this.filename = filename;
            // The buffer starts at 128000 bytes and grows as needed; the whole recording stays in
            // memory until stopRecording.
            this.bos = new ByteArrayOutputStream(128000);
            PipeRecorder recorder = new PipeRecorder();

            recorder.setRecorder(this, bos, "");
            line.setRecorder(recorder);
        }

        public void startRecording(CTIPort port, String sourceURI, Hashtable properties){

        }

        /**
         * The header's data length is set from the recorded byte count before writing, so the file
         * is complete in one pass. targetURI is not used; the file name given to the constructor
         * is.
         */
        public void stopRecording(String targetURI){

            byte[] data = bos.toByteArray();

            wavFormatHeader hdr = new wavFormatHeader(WavAudioFormat.PCM_LINEAR16);
            hdr.setDataLength(data.length);

            byte[] header = hdr.toByteArray();

            try {

                FileOutputStream out = new FileOutputStream(filename);
                out.write(header);
                out.write(data);
                out.close();
            }
            catch(Exception e){
                ResourceStore.toLog(e.toString());
            }
            line.setRecorder(null);
        }
    }

    /**
     * The recorder is not kept here; the PipeRecorder set on the line holds it. An unknown line
     * name fails in the constructor.
     */
    public void startRecording(String lineName, String filename) throws IOException{
        PhoneLine line = getLine(lineName);
        new VoiceRecorder(line, filename);
    }


    /**
     * Setting names shared with other code; none of them is read inside this class.
     */
    public final static String PHONE_POPUP = "Popup phone image";
    public final static String CALL_ALERT = "Show call alert";

    public final static String PHONE_DEVICE = "Phone device";
    public final static String RING_DEVICE  = "Ring device";
    public final static String PAGING_DEVICE = "Paging device";
    public final static String MSG_NOTIFY_PROMPT = "Message notification prompt";
    public final static String CONNECTION_SPEED = "Connection speed";
    public final static String TOS = "TOS value";
    public final static String VAD  = "VAD";
    public final static String AGC_IN  = "AGC IN";
    public final static String AGC_OUT  = "AGC OUT";
    public final static String AEC  = "AEC";
    public final static String AEC_TAIL  = "AEC tail";
    public final static String MINJITTER = "minjitter";

    public final static String ALWAYS_ON_TOP = "Always on top";

    public final static String CAMERA_DEVICE = "Camera device";
    public final static String CAMERA_FORMAT = "Camera format";
    public final static String VIDEO_BITRATE = "Video bitrate";
    public final static String CAMERA_FRAMERATE = "Camers framerate";
    public final static String VIDEO_CAPABILITIES = "Video capabilities";

    /**
     * The methods from here to getCaptureFormat pass straight through to the VideoDevice created
     * in the constructor.
     */
    public  VideoDevice getVideoDevice() {
        return videoDevice;
    }

    public  Vector getVideoChannels() {
        return videoDevice.findVideoDevices();
    }

    public  String[] getCaptureDeviceNames() {
        return videoDevice.getCaptureDeviceNames();
    }

  public  String setCaptureChannel(String chname, boolean landscape) throws Exception{
    return videoDevice.setCaptureChannel(chname, landscape);
  }

  public  void setCaptureChannel(String chname, String format, String bitrate) throws Exception{
    videoDevice.setCaptureChannel(chname, format, bitrate);
  }

    public  int getVideoMode() {
        return videoDevice.getVideoMode();
    }

    public  Vector getVideoCapabilities() {
        return videoDevice.getVideoCapabilities();
    }

    public  void setVideoCapabilities(Vector caps) {
        videoDevice.setVideoCapabilities(caps);
    }

    public  void startReceiver(PhoneLine line, VideoCapability cap, FrameBuffer output) {
        videoDevice.startReceiver(line, cap, output);
    }

    public  void startTransmitter(PhoneLine line, VideoCapability cap, FrameBuffer input) {
        videoDevice.startTransmitter(line, cap, input);
    }

    public  void stopReceiver(PhoneLine line) {
        videoDevice.stopReceiver(line);
    }

    public  void stopTransmitter(PhoneLine line) {
        videoDevice.stopTransmitter(line);
    }

  public double adjustRate(VideoResource line, double rate){

	return videoDevice.adjustRate(line, rate);
 }

  public int adjustFormat(VideoResource line, int seq, int index){

	return videoDevice.adjustFormat(line, seq, index);
  }

  public  void keyFrameRequest(){
    videoDevice.keyFrameRequest();
  }

  public  void decoderRefreshRequest(){
    videoDevice.decoderRefreshRequest();
  }

  public  void setDisplayChannel(DisplayPane videoPanel) {
    videoDevice.setDisplayChannel(videoPanel);
  }

	public  void setLocalPicture(boolean on) {
        videoDevice.setLocalPicture(on);
    }

	public  void setShowDesktop(boolean on) {
        videoDevice.setShowDesktop(on);
    }

	public  boolean isShowing()	{
    return videoDevice.isShowing();
  }

	public  boolean isCapturing(){
  	return videoDevice.isCapturing();
  }

  public  void setCapturing(boolean mode) {
    videoDevice.setCapturing(mode);
  }

  public  void setVideoMode(int mode) {
    videoDevice.setVideoMode(mode);
  }

	public  List getCameraFormats(String chname) {
    return videoDevice.getAvailableFormats(chname);
  }

    public  String getCaptureFormat()
  {
    return videoDevice.getCaptureFormat();
  }

  /**
   * Each call appends a new set of lines, one per channel, to the existing list. A second call
   * therefore adds more lines with the same names, and getLine returns the first match. The array
   * returned holds every line in the list.
   */
  public Resource[] getResources() {
      ResourceStore.toLog(getChannelsCount()+" PhoneDevice");
      for(int i=0;i<getChannelsCount();i++){
          lines.addElement(new PhoneLine(this, CHANNEL_NAME+(i+1)));
      }
      Resource[] r = new Resource[lines.size()];
      lines.copyInto(r);
      return r;
  }

  public void setPlaybackLevel(float level) {
      audioDevice.setPlaybackLevel(level);
  }

  public void setRecordLevel(float level) {
      audioDevice.setRecordLevel(level);
  }

  public float getPlaybackLevel() {
      return audioDevice.getPlaybackLevel();
  }

  public float getRecordLevel() {
      return audioDevice.getRecordLevel();
  }

  public boolean getMute() {
      return audioDevice.getMute();
  }

  public void setMute(boolean state) {
      audioDevice.setMute(state);
  }

  public float getRingLevel() {
      return audioDevice.getRingLevel();
  }

  public void setRingLevel(float level) {
      audioDevice.setRingLevel(level);
  }

  public void setAudioCaptureTest(boolean mode) {
      audioDevice.setCaptureTest(mode);
  }

  public int getAudioCaptureLevel() {
      return audioDevice.getCaptureStreamLevel();
  }

  public int getAudioSpeechLevel() {
      return audioDevice.getSpeechLevel();
  }

  public void setLocalView(DisplayPane pane) {
	videoDevice.setLocalView(pane);
  }


  /**
   * playTone passes 0 as the second argument and playPagingTone passes 1; the rest of the call is
   * the same.
   */
  public int playTone(String tone) {
     return audioDevice.playTone(tone, 0);
  }

  public int playPagingTone(String tone) {
      return audioDevice.playTone(tone, 1);
  }

  /**
   * The beep, dial and ring sounds all play on the paging line from soundsDir.
   */
  public int playBeep(int timeout) {
      return audioDevice.playPagingLine(soundsDir + "/"+ beeptone, timeout);
  }

  public int playDial(int timeout) {
      return audioDevice.playPagingLine(soundsDir + "/"+ dialtone, timeout);
  }

  /**
   * Ring.callRinging calls this repeatedly, and its return code decides whether the ring replays.
   */
  public int playRing(int timeout) {
      System.err.println("PhoneDevice playRing");
      return audioDevice.playPagingLine(soundsDir + "/"+ ringtone, timeout);
  }
  
  /**
   * Silences every Ring in the map without ending it, so each call keeps ringing silently until
   * its timeout or stopRinging.
   */
  public void stopPlayRing() {

      Iterator it =  this.applications.keySet().iterator();
      while (it.hasNext()) {

          Object line = it.next();
          Object obj = this.applications.get(line);
          if( obj instanceof Ring ){
              ((Ring)obj).stopPlayRing();
          }            
      }
  }    
  
  
  /**
   * Reports true when the audio device lists at least one source line; setAudioDevice must have
   * run first.
   */
  public boolean hasSoundDevices(){
    return getAudioSourceLines().hasMoreElements();
  }
 


	public static final String 	SPEAKER_DEVICE = "Speaker device";
	public static final String 	MICROPHONE_DEVICE = "Microphone device";
	public static final String 	SOUNDS = "Sounds";
	public static final String 	AUTOLOGIN = "Autologin";
	public static final String 	AUTOANSWER = "Autoanswer";
	public static final String 	AUTOANSWER_ON = "Autoanswer On";
	public static final String 	AUTOANSWER_OFF = "Autoanswer Off";


    /**
     * Bitrate choices as strings, in increasing order.
     */
    public static final String[] BITRATE =
      {"128000", "256000", "512000","1024000", "2048000", "4096000", "10000000"};

     public void setPagingMode(boolean on){
     }

    /**
     * Sets the folder where AnsweringMachine writes its recordings.
     */
    public void setMessagesDir(File dir){
        userDir = dir;
    }

    /**
     * Replaces both kinds of slash and the platform separator with '_', so "a/b\c" becomes
     * "a_b_c". A null value becomes "null".
     */
    private static String fileNamePart(Object value){
        return String.valueOf(value).replace('/', '_').replace('\\', '_').replace(File.separatorChar, '_');
    }

    private File userDir;

  



}
