/*
 * Wraps one capture device from the LTI-CIVIL library and turns its frames into encoded video
 * written into a FrameBuffer. The VideoObserver callbacks run on the capture side and append raw
 * frames to the shared frames vector while reading is set. On each tick, the EncoderThread takes
 * only the newest of those frames, encodes it with the Codec configured by openCodec, and puts the
 * result into outbuf. startCapture opens the device when needed. The encoder starts in
 * startReceiver if capture is already running, or later in startCapture from the stored
 * receiverCapability. Format and bitrate changes stop and restart the stream or the encoder, and
 * adjustRate, adjustFormat and shrinkCapture step through the VideoCapability format index table
 * using the encoded byte and frame counters.
 */
package smile.cti.phone.video;

import com.lti.civil.CaptureDeviceInfo;
import com.lti.civil.CaptureException;
import com.lti.civil.CaptureObserver;
import com.lti.civil.CaptureStream;
import com.lti.civil.CaptureSystem;
import com.lti.civil.CaptureSystemFactory;
import com.lti.civil.DefaultCaptureSystemFactory;
import com.lti.civil.VideoFormat;
import com.smile.telephony.codec.video.Codec;
import com.smile.telephony.codec.video.H263;
import com.smile.telephony.codec.video.H264;
import com.smile.telephony.video.Frame;
import com.smile.telephony.video.FrameBuffer;
import com.smile.telephony.video.VideoCapability;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import smile.util.ResourceStore;

public class CaptureChannel {
    /**
     * Destination for encoded frames. startReceiver sets it, and EncoderThread.run resets and
     * fills it, so a receiver must be registered before any encoder thread runs.
     */
    private FrameBuffer outbuf;
    
    private CaptureDeviceInfo devInfo;
    private CaptureSystem system;
    private CaptureStream stream;
    /**
     * Builds a temporary capture system only to enumerate devices, then disposes it. The list is
     * taken before dispose is called.
     */
    public static List<CaptureDeviceInfo> getCaptureDeviceInfoList() throws CaptureException
    {
        CaptureSystemFactory factory = DefaultCaptureSystemFactory.instance();
        CaptureSystem system = factory.createCaptureSystem();
        system.init();
        List<CaptureDeviceInfo> list = system.getCaptureDeviceInfoList();

        system.dispose();

        return list;
    }
    /**
     * isopen means a system and stream are allocated, and iscapturing means the stream is started.
     * reading keeps the encoder loop alive and lets observers queue frames. opening blocks a
     * nested encoder start while openCodec runs. showDesktop makes the encoder take screen images
     * instead of camera frames.
     */
    private boolean isopen=false,
                    iscapturing=false,
                    showDesktop=false,
                    reading=false,
                    opening=false;
    private Codec encoder;
    private Thread encoderThread;
    /**
     * Compared as a decimal string with the brate argument of setFormat(String, String), and
     * capped by the codec level or capability limits before it reaches an encoder.
     */
    private int maxbitrate = 768000;
    private String format = "640x480";
    /**
     * Index of the size chosen by the latest open. adjustRate uses it as a ceiling when stepping
     * to larger formats.
     */
    private int startedFormatIndex;
    /**
     * Maps each "WxH" size to the highest FPS enumerated for it. open rebuilds it, and
     * setFormat(String) accepts only sizes present here.
     */
    private Hashtable formats = new Hashtable();
    /**
     * Time the encoder loop started, in ms. It is the base for getStatistics and adjustRate and is
     * zeroed when the loop ends.
     */
    private long stime=0;
    /**
     * Shared between the capture callbacks and the encoder thread. The encoder keeps only the last
     * element and clears the rest, so frames that arrive between ticks are dropped.
     */
    private Vector<Frame> frames=new Vector<Frame>();
    private int frameRate=30;
    /**
     * Both counters are reset by each EncoderThread constructor and grow once per non-null encoder
     * output.
     */
    private int encodedBytes, encodedFrames;
    private VideoCapability receiverCapability;
    private DisplayPane localPane;
    
    public CaptureChannel(CaptureDeviceInfo info)
    {
        devInfo=info;
    }
    public boolean equals(Object obj)
    {
        return obj instanceof CaptureChannel && devInfo.equals(((CaptureChannel)obj).devInfo);
    }
    public String getName(){ return devInfo.getDescription();}
    public String getDeviceID(){ return devInfo.getDeviceID();}
    public void setMaxBitrate(int br){ maxbitrate=br; }
    public int getMaxBitrate(){ return maxbitrate; }
    public void setFramerate(int fr){ frameRate=fr; }
    public int getRrameRate(){ return frameRate; }
    private String formatToString(VideoFormat videoFormat)
    {
        return videoFormat.getWidth()+"x"+videoFormat.getHeight();
    }
    /**
     * Opens the device temporarily if it is closed and closes it again afterwards. The temporary
     * open still rewrites format and formats. Sizes with a zero dimension or unknown to
     * VideoCapability are skipped, and duplicates from different FPS entries collapse to one
     * string.
     */
    public Vector getFormatsList() throws CaptureException
    {
        Vector list = new Vector();
        boolean wasopen = isopen;
        if(!wasopen)open();
        List<VideoFormat> vformats = stream.enumVideoFormats();
        for(VideoFormat fmt: vformats)
        {
            if(fmt.getHeight()==0 || fmt.getWidth()==0)continue;
            String f = formatToString(fmt);
            if(VideoCapability.getFormatIndex(f)==-1)continue;
            if(!list.contains(f))list.add(f);
        }
        if(!wasopen)close();
        return list;
    }
    public String getFormat(){ return format; }
    /**
     * A null argument means no change, and a non-numeric brate throws NumberFormatException. New
     * values are stored even while closed, so the next open uses them. While open, a size change
     * reopens the device, which picks the stored size, and restarts the stream if it was running.
     * A bitrate-only change restarts the encoder only if it is reading.
     */
    public synchronized void setFormat(String fmt, String brate) throws CaptureException
    {
        ResourceStore.toLog(this+" setFormat: "+fmt+" "+brate+"Kbps."+
                "  Old: "+format+" "+maxbitrate+"Kbps iscapturing="+iscapturing+" isopen="+isopen);
        // Example: with maxbitrate 768000, brate "512000" gives bchange true, while "768000"
        // leaves the encoder alone.
        boolean bchange = brate!=null && !brate.equals(String.valueOf(maxbitrate));
        boolean fchange = fmt!=null && !fmt.equals(format);
        if(bchange)maxbitrate = Integer.parseInt(brate);
        if(fchange)format = fmt;
        if(!isopen)
            return;
        if(fchange)
        {
            // Saved before close, because close clears iscapturing.
            boolean wascapturing = iscapturing;
            close();
            open();
            // changeRate rebuilds the encoder through openCodec, so the new capture size is picked
            // up.
            if(reading)changeRate(maxbitrate);
            if(wascapturing)
            {
                frameRate = (int)getFPS();
                if(frameRate==0)frameRate = 30;
                stream.start();
                iscapturing=true;
            }
        }
        else if(bchange && reading)changeRate(maxbitrate);
        ResourceStore.toLog(this+" setFormat OK");
    }
    /**
     * This and the next three getters return 0 (or null) on any exception, for example the
     * NullPointerException when stream was cleared by close. openCodec treats a 0 size as "not
     * capturing".
     */
    public int getHeight()
    {
        int res;
        try{ res = stream.getVideoFormat().getHeight(); }
        catch(Exception e){res=0;ResourceStore.toLog(e.toString());}
        return res;
    }
    public int getWidth()
    {
        int res;
        try{ res = stream.getVideoFormat().getWidth();}
        catch(Exception e){res=0;ResourceStore.toLog(e.toString());}
        return res;
    }
    public float getFPS()
    {
        float res;
        try{ res = stream.getVideoFormat().getFPS();}
        catch(Exception e){res=0;ResourceStore.toLog(e.toString());}
        return res;
    }
    public String getPixelFormat()
    {
        try{ return stream.getVideoFormat().getType(); }
        catch(Exception e){ResourceStore.toLog(e.toString());}
        return null;
    }
    public String toString()
    {
        return devInfo.getDescription();
    }
    public boolean isOpen() { return isopen; }
    public boolean isCapturing() { return iscapturing; }
    public boolean isReading() { return reading; }
    /**
     * A fresh system and stream are created on every open after a close. The requested size wins
     * only when an entry for it raises that size's recorded max FPS. Otherwise the first
     * acceptable format is used, and if none is acceptable, the stream's current format. Example:
     * [320x240@15, 640x480@15, 640x480@30] with format "640x480" first picks 320x240, then
     * 640x480@15, then 640x480@30.
     */
    public synchronized void open() throws CaptureException
    {
        if(isopen)return;
        system = DefaultCaptureSystemFactory.instance().createCaptureSystem();
        system.init();
        stream = system.openCaptureStream(devInfo);
        stream.setObserver(new VideoObserver());
        VideoFormat videoFormat = null;
        formats.clear();
        List<VideoFormat> vformats = stream.enumVideoFormats();
        for(VideoFormat fmt: vformats)
        {
            if(fmt.getHeight()==0 || fmt.getWidth()==0)continue;
            String f = formatToString(fmt);
            if(VideoCapability.getFormatIndex(f)==-1)continue;
            int fps = (int)fmt.getFPS();
            Integer maxfps = (Integer)formats.get(f);
            if(maxfps==null || maxfps<fps)
            {
                formats.put(f, fps);
                if(f.equals(format))
                    videoFormat = fmt;
            }
            if(videoFormat==null) videoFormat = fmt;
        }
        if(videoFormat==null) videoFormat = stream.getVideoFormat();
        stream.setVideoFormat(videoFormat);
        // format is overwritten with the size actually set, so a requested size the device lacks
        // is replaced here.
        format = formatToString(videoFormat);
        frameRate = (int)videoFormat.getFPS();
        if(frameRate==0)frameRate = 30;
        isopen=true;
        showDesktop=false;
        startedFormatIndex = VideoCapability.getFormatIndex(format);
        ResourceStore.toLog(this+" opened. Format="+getFormat()+" index="+startedFormatIndex+" formats="+formats);
    }
    /**
     * Stops the stream, pauses 100 ms, then disposes the stream and system. The null checks let it
     * run on an already closed channel. It does not stop the encoder thread or clear reading.
     */
    public synchronized void close() throws CaptureException
    {
        ResourceStore.toLog(this+" close iscapturing="+iscapturing);
        if(iscapturing)
        {
            iscapturing=false;
            if(stream!=null)stream.stop();
        }
        try {Thread.sleep(100);}
        catch(Exception e){}
        if(stream!=null)stream.dispose();
        stream=null;
        if(system!=null)system.dispose();
        system=null;
        isopen=false;
        ResourceStore.toLog(this+" closed");
    }
    /**
     * Only records the buffer and capability when capture is not running. startCapture starts the
     * encoder later from receiverCapability.
     */
    public void startReceiver(VideoCapability cap, FrameBuffer out)
    {
        ResourceStore.toLog(this+" startReceiver codec="+cap.getCodecType()+
                " iscapturing="+iscapturing);
        outbuf=out;
        receiverCapability = cap;
        if(iscapturing && encoderThread==null)startEncoder(cap, maxbitrate);
    }
    /**
     * stopEncoder joins the thread, which exits after its current tick once reading is false, and
     * then the capability is dropped so later captures start no encoder.
     */
    public void stopReceiver()
    {
        ResourceStore.toLog(this+" stopReceiver encoderThread="+encoderThread);
        stopEncoder();
        receiverCapability = null;
    }
    /**
     * The EncoderThread constructor runs openCodec on the calling thread, and openCodec may call
     * setFormat(String), which stops and restarts capture. If openCodec throws, the exception
     * reaches the caller and no thread is started. reading must be set before start, or run would
     * exit at once.
     */
    private synchronized void startEncoder(VideoCapability cap, int rate)
    {
        ResourceStore.toLog(this+" startEncoder encoderThread="+encoderThread);
        if(encoderThread!=null)stopEncoder();
        // openCodec may restart the capture (setFormat); the restart must not start a second encoder
        opening=true;
        try{encoderThread=new EncoderThread(cap, rate);}finally{opening=false;}
        reading=true;
        encoderThread.start();
    }
    /**
     * Desktop-sharing variant that builds an H264 encoder of a fixed size for RGB24 input, with no
     * capability negotiation.
     */
    private synchronized void startEncoder(int width, int height, int rate)
    {
        ResourceStore.toLog(this+" startEncoder encoderThread="+encoderThread);
        if(encoderThread!=null)stopEncoder();
        encoderThread=new EncoderThread(width, height, rate);
        reading=true;
        encoderThread.start();
    }
    /**
     * Clearing reading ends the run loop, and join waits until run has closed the codec and set
     * encoder to null.
     */
    private synchronized void stopEncoder()
    {
        reading=false;
        if(encoderThread!=null)
        {
            try {encoderThread.join();} catch(Exception e) {}
            encoderThread=null;
        }
        ResourceStore.toLog(this+" stopEncoder encoderThread="+encoderThread);
    }
    /**
     * Reads the current capture size and throws if it is 0 (no stream). For H264 it derives
     * profile and level from the capability parameters, may switch the capture size to one the
     * level allows, and caps the bitrate. It then configures and opens the codec and throws if
     * opening fails.
     */
    private Codec openCodec(VideoCapability cap, int rate)
    {
        int width = getWidth();
        int height = getHeight();
        if(width == 0 || height == 0)
            throw new IllegalStateException("Invalid frame size");
        Codec codec = Codec.getCodec(cap, true);
        if(codec instanceof H264)
        {
            // Defaults that apply when the capability carries no profile-level-id.
            int profile_idc = 66;
            int profile_iop = 128;
            int level_idc = 30;
            String profileLevelId = (String) cap.getParameter("profile-level-id");
            if (profileLevelId != null) {
                try {
                    // Parsed as hex bytes profile, iop, level. Example: "42e01f" gives profile_idc
                    // 66, profile_iop 224 and level_idc 31. Unparsable text keeps the defaults.
                    int plid = Integer.parseInt(profileLevelId, 16);
                    profile_idc = (plid >> 16) & 0xff;
                    profile_iop = (plid >> 8) & 0xff;
                    level_idc = plid & 0xff;
                } catch (NumberFormatException e) {
                }
            }
            String maxRecvLevel = (String) cap.getParameter("max-recv-level");
            if (maxRecvLevel != null) {
                try {
                    // Overrides only iop and level, never the profile. Example: "e01f" gives
                    // profile_iop 224 and level_idc 31.
                    int plid = Integer.parseInt(maxRecvLevel, 16);
                    profile_iop = (plid >> 8) & 0xff;
                    level_idc = plid & 0xff;
                } catch (NumberFormatException e) {
                }
            }
            // When bit 0x10 of profile_iop is set and the level is 11, or the bit is clear and the
            // level is 9, the level becomes 27 before the H264 table lookups.
            if(((profile_iop & 0x10) != 0 && level_idc == 11) ||
               ((profile_iop & 0x10) == 0 && level_idc == 9))
                    level_idc = 27;
            // Always larger side first, so a portrait 480x640 capture is looked up as "640x480" in
            // the landscape index table.
            String captfmt = (width>height)? width+"x"+height : height+"x"+width;
// If the current size exceeds the level's largest format index, each supported size is tried in
// order, rotated for portrait capture. The labelled break leaves the block at the first size
// setFormat accepts. If none is accepted, the size stays as is.
formatSearch:
            if(VideoCapability.getFormatIndex(captfmt) > H264.getMaxFormatIndex(level_idc))
            {
                Vector v = H264.getSupportedFormats(level_idc);
                String fmt;
                for(Enumeration en=v.elements(); en.hasMoreElements();)
                {
                    fmt = (String)en.nextElement();
                    if(width<height)
                    {
                        //  Swap to portrait orientation
                        int n = fmt.indexOf("x");
                        fmt = fmt.substring(n+1)+"x"+fmt.substring(0, n);
                    }
                    if(setFormat(fmt))
                    {
                        width = getWidth();
                        height = getHeight();
                        captfmt = (width>height)? width+"x"+height : height+"x"+width;
                        break formatSearch;
                    }
                }
            }
            else if(!captfmt.equals(format) && setFormat(format))
            {
                width = getWidth();
                height = getHeight();
            }
            // Requested rate is capped at the level's maximum bitrate. A zero max frame rate for
            // this size and level leaves the codec's own profile and level untouched.
            int maxbr = H264.getMaxBr(level_idc);
            if(maxbr<rate)rate = maxbr;
            int maxfps = H264.getMaxFr(captfmt, level_idc);
            if(maxfps!=0)
            {
                ((H264)codec).setProfile(profile_idc, profile_iop);
                ((H264)codec).setLevel(level_idc);
            }
            ResourceStore.toLog(this+" openCodec. profile_idc="+profile_idc+
                    " profile_iop="+profile_iop+" level_idc="+level_idc+
                    " maxRecvLevel="+maxRecvLevel+" format="+width+"x"+height+" rate="+rate);

        }
        else 
        if(codec instanceof H263)
        {
            // QCIF (176x144) is used only when QCIF is "1" and CIF is not. Any other combination
            // uses CIF (352x288). The result of setFormat is ignored, so the codec gets this size
            // even if the capture size cannot follow.
            if("1".equals((String)cap.getParameter("QCIF")) &&
               !"1".equals((String)cap.getParameter("CIF")))
            {
                width=176;
                height=144;
            }
            else
            {
                width=352;
                height=288;
            }
            setFormat(width+"x"+height);
        }
        ResourceStore.toLog(System.currentTimeMillis()+": "+this+" openCodec. "+
                width+"x"+height+" bitrate="+rate+" frameRate="+frameRate);
        codec.setFrameSize(width, height);
        codec.setParam("pixel_format", getPixelFormat());
        codec.setBitRate(rate);
        codec.setFrameRate(frameRate);
        // Key rate is twice the frame rate, for example 60 at 30 fps.
        codec.setKeyRate(frameRate*2);
        if(!codec.open_codec())
                throw new IllegalStateException("Can not open "+cap.getCodec()+" encoder");
        return codec;
    }

    /**
     * Succeeds only while capturing, for a size in formats that differs from the current one. It
     * does a full stopCapture and startCapture, which also stops the encoder and restarts it from
     * receiverCapability unless opening is set.
     */
    public synchronized boolean setFormat(String newformat)
    {
        ResourceStore.toLog(this+" setFormat "+newformat+" exists="+formats.containsKey(newformat)+" capt="+iscapturing);
        if(!iscapturing || newformat.equals(format) || formats.get(newformat)==null)
            return false;
        String oldformat = format;
        try
        {
            stopCapture();
            format=newformat;
            startCapture();
            // startCapture swallows its own exceptions, so a cleared iscapturing is the only sign
            // that the restart failed. The old format string is then restored.
            if(!iscapturing)throw new CaptureException("Can not capture "+newformat);
            ResourceStore.toLog(this+" setFormat oldformat="+oldformat+" newformat="+newformat+" fps="+getFPS());
            return true;
        }
        catch(Exception e)
        {
            format=oldformat;
            e.printStackTrace();
        }
        return false;
    }
    /**
     * After the capture size is switched, if the encoder is reading, a second codec is opened for
     * the new size, using the highest FPS recorded for it (30 if 0). It is swapped in between
     * stopCapture(false) and startCapture(false), which skip stopping and starting the encoder
     * thread.
     */
    private synchronized boolean changeFormat(String newformat)
    {
        ResourceStore.toLog(this+" changeFormat newformat="+newformat);
        if(!setFormat(newformat))return false;
        if(reading)
        {
            Codec enc=Codec.getCodec(encoder.getVideoCapability(), true);
            int n = newformat.indexOf("x");
            int width = Integer.parseInt(newformat.substring(0, n));
            int height = Integer.parseInt(newformat.substring(n+1));
            enc.setFrameSize(width, height);
            enc.setBitRate(maxbitrate);
            enc.setParam("pixel_format", getPixelFormat());
            frameRate = (Integer)formats.get(newformat);
            if(frameRate==0)frameRate=30;
            enc.setFrameRate(frameRate);
            enc.setKeyRate(frameRate*2);

            if(! enc.open_codec())return false;
            stopCapture(false);
            encoder=enc;
            startCapture(false);
        }
        return true;
    }
    /**
     * The orientation of the current capture picks the landscape or portrait name table. Equal
     * width and height select the portrait table.
     */
    private synchronized boolean changeFormat(int formatIndex)
    {
        return setFormat((getWidth()>getHeight())? VideoCapability.FORMATS[formatIndex]:
            VideoCapability.FORMATS_P[formatIndex]);
    }
    /**
     * The capability is read before stopEncoder because the encoder thread sets encoder to null
     * when it exits. The new rate never exceeds the capability's maximum bitrate.
     */
    private synchronized void changeRate(int newrate)
    {
        ResourceStore.toLog(this+" changeRate newrate="+newrate+" fps="+getFPS());
        VideoCapability cap = encoder.getVideoCapability();
        stopEncoder();
        startEncoder(cap, Math.min(newrate, cap.getMaxBitrate()));
    }
    /**
     * Returns -1 when not capturing, when the rate is below 8000, when less than a second of
     * encoding has passed, or when no frames were encoded. Example: rate 256000, frameRate 30 and
     * a measured 15 fps give newrate 512000. A successful size change returns rate unchanged.
     * Otherwise the encoder restarts at newrate and the result is its bitrate scaled by measured
     * over configured fps.
     */
    public double adjustRate(double rate)
    {
        if(!iscapturing || rate<8000.0)return -1;
        // The +1 keeps the divisor above zero.
        long t = System.currentTimeMillis()-stime+1;
        if(t<1000)
            return -1;
        double realFPS = (1000*(double)encodedFrames)/t;
        if(realFPS==0)return -1;
        int newrate = (int)(rate*(double)frameRate/realFPS);
        double realRate = (8000.0*encodedBytes)/t;
        int formatIndex = VideoCapability.getFormatIndex(format);
        int n=encoder.getVideoCapability().getMaxFormatIndex(rate);
        ResourceStore.toLog(this+" adjustRate="+rate+" newrate="+newrate+" fps="+getFPS()+
                " frameRate="+frameRate+" realFPS="+realFPS+" realRate="+realRate+
                " formatIndex="+formatIndex+" max="+startedFormatIndex+" suggested="+formatIndex);
        // The loop walks down from the largest index the capability allows for this rate and stops
        // at the current index. When it starts above the current index, only indices not above
        // startedFormatIndex are tried. When it starts below, each smaller index is tried until
        // one succeeds.
        for(; n>=0; n--)
        {
            if(n==formatIndex)break;
            if(n<=formatIndex || n<=startedFormatIndex)
            if(changeFormat(n))return rate;
        }
        changeRate(newrate);
        return encoder.getBitRate()*realFPS/frameRate;
    }
    /**
     * index is mirrored against 31, so index 28 means table index 3, and the return value uses the
     * same mirroring. When not capturing, or when no size can be set, the current size is
     * reported. A requested larger size falls back to sizes between it and the current one. A
     * requested smaller size falls back to even smaller sizes first, then to sizes between it and
     * the current one.
     */
    public int adjustFormat(int seq, int index)
    {
        String oldformat = getWidth()+"x"+getHeight();
        int oldindex = VideoCapability.getFormatIndex(oldformat);
        if(!iscapturing)
            return 31-oldindex;
        int newindex = 31-index;
        ResourceStore.toLog(this+" adjustFormat index="+index+" newindex="+newindex+" oldformat="+oldformat);
        if(newindex!=oldindex && !changeFormat(newindex))
        {
            int i;
            if(newindex>oldindex)
            {
                for(i=newindex-1; i>oldindex; i--)
                    if(changeFormat(i))return 31-i;
            }
            else
            {
                for(i=newindex-1; i>=0; i--)
                    if(changeFormat(i))return 31-i;
                for(i=newindex+1; i<oldindex; i++)
                    if(changeFormat(i))return 31-i;
            }
            return 31-oldindex;
        }
        return index;
    }
    /**
     * Tries smaller formats, starting two indices below the current one and going down until one
     * is accepted. Example: current index 5 tries 3, 2, 1, 0.
     */
    public void shrinkCapture()
    {
        ResourceStore.toLog(this+" shrinkCapture");
        int i, index = VideoCapability.getFormatIndex(getWidth()+"x"+getHeight())-1;
        for(i=index-1; i>=0; i--)
            if(changeFormat(i))break;
    }
    /**
     * Like keyFrameRequest, this only marks the next encoded frame as a key frame, and only while
     * reading, because encoder is null otherwise.
     */
    public void decoderRefreshRequest()
    {
        ResourceStore.toLog(this+" decoderRefreshRequest");
        if(reading)encoder.setKey();
    }
    public void keyFrameRequest()
    {
        ResourceStore.toLog(this+" keyFrameRequest");
        if(reading)encoder.setKey();
    }
    /**
     * Bytes times 8 over milliseconds gives kbit/s. Example: 96000 bytes in 1000 ms shows "768K".
     * The +1 keeps the divisor above zero.
     */
    public String getStatistics()
    {
        if(!reading)
            return "";
        long t = System.currentTimeMillis()-stime+1;
        int fr = (int)(encodedFrames*1000/t);
        return "Tx: "+getWidth()+"x"+getHeight()+" "+encodedBytes*8/t+"K/"+fr+"F";
    }
    public void startCapture()
    {
        startCapture(true);
    }
    /**
     * No-op when already capturing. It opens the device if needed and starts the stream. The
     * encoder starts only when a receiver is registered, no encoder thread exists, startenc is
     * true and openCodec is not in progress. Errors are logged, not thrown.
     */
    private synchronized void startCapture(boolean startenc)
    {
        ResourceStore.toLog(System.currentTimeMillis()+": Capturing start. isopen="+isopen+" iscapturing="+iscapturing);
        try
        {
            if(iscapturing)return;
            open();
            stream.start();
            frameRate = (int)getFPS();
            if(frameRate==0)frameRate = 30;
            iscapturing=true;
            if(receiverCapability!=null && encoderThread==null && startenc && !opening)
                startEncoder(receiverCapability, maxbitrate);
            ResourceStore.toLog(System.currentTimeMillis()+": Capturing start "+stream.getVideoFormat()+" OK");
        }catch(Exception e){
            e.printStackTrace();
            ResourceStore.toLog(e.toString());
        }
    }
    public synchronized void stopCapture()
    {
        stopCapture(true);
    }
    /**
     * No-op when not capturing. The encoder is stopped first, so it never reads from a stopped
     * stream, then the stream is stopped and the device closed.
     */
    private synchronized void stopCapture(boolean stopenc)
    {
        ResourceStore.toLog("Capturing stop. isopen="+isopen+" iscapturing="+iscapturing);
        try
        {
            if(!iscapturing)return;
            if(stopenc)stopEncoder();
            iscapturing=false;
            if(stream!=null)stream.stop();
            if(isopen)close();
        }catch(CaptureException e){ResourceStore.toLog(e.toString());}
        ResourceStore.toLog("Capturing stop OK");
    }

    /**
     * Both constructors run on the caller's thread and set the outer encoder and counters. fw and
     * fh hold the encoder's frame size, which run uses to reject frames of another size.
     */
    class EncoderThread extends Thread
    {
        int fw, fh;
        EncoderThread(VideoCapability cap, int rate)
        {
            encodedBytes=encodedFrames=0;
            encoder=openCodec(cap, rate);
            fw = encoder.getWidth();
            fh = encoder.getHeight();
            ResourceStore.toLog(System.currentTimeMillis()+": "+this+" created");
        }

        EncoderThread(int width, int height, int rate)
        {
            encodedBytes=encodedFrames=0;
            encoder=new H264();
            encoder.setDirection(true);
            encoder.setFrameSize(width, height);
            encoder.setParam("pixel_format", "RGB24");
            encoder.setBitRate(rate);
            encoder.setFrameRate(30);
            if(! encoder.open_codec())
                    throw new IllegalStateException("Can not open encoder");
            fw = encoder.getWidth();
            fh = encoder.getHeight();
            ResourceStore.toLog(System.currentTimeMillis()+": "+this+" created");
        }

        /**
         * Each tick lasts 1000/frameRate ms, for example 33 ms at 30 fps, or at least 200 ms in
         * desktop mode. Ticks are scheduled from an absolute nextTick, so encoding time does not
         * add drift. Any exception ends the loop, after which the codec is closed and encoder
         * cleared.
         */
        public void run()
        {
            byte[] edata;
            Frame frame;
            Frame currentFrame=null;
            byte[] img;
            long timestamp;
            int ft;
            outbuf.reset();

            ResourceStore.toLog(System.currentTimeMillis()+": "+this+" start codec thread. frameRate="+frameRate+" encoder="+encoder);
            stime = System.currentTimeMillis();
            long nextTick = stime;
            while(reading && encoder != null)
            {
                try
                {
                    // A frameRate of 0 makes this division throw, which ends the loop through the
                    // catch below.
                    ft = 1000/frameRate;
                    if(showDesktop && ft<200)ft=200;
                    nextTick += ft;
                    if(!frames.isEmpty())
                    {
                        synchronized(frames)
                        {
                            currentFrame=frames.lastElement();
                            frames.clear();
                        }
                        // A size mismatch skips the frame and the sleep for this tick. In desktop
                        // mode the camera frame only paces the loop, so its size is not checked.
                        if(!showDesktop && (currentFrame.width!=fw || currentFrame.height!=fh))
                        {
                            ResourceStore.toLog(this+"Captured frame "+currentFrame.width+"x"+currentFrame.height+
                                    " different from "+fw+"x"+fh);
                            continue;
                        }
                        img=currentFrame.getData();
                        if(localPane!=null)drawLocalImage(img, currentFrame.width, currentFrame.height, currentFrame.bytesPerRow);
                        timestamp=System.currentTimeMillis();

                        if(showDesktop)
                        {    
                            try
                            {
                                img=ShowDesktop.getImage(fw, fh);
                                edata=encoder.process(img);
                                if(edata!=null)
                                {
                                    // Milliseconds times 90 give a 90 kHz clock, kept to 32
                                    // unsigned bits, the clock rate used for RTP video timestamps.
                                    timestamp = (System.currentTimeMillis()*90)&0xFFFFFFFFL;
                                    frame=new Frame(img, timestamp, fw, fh, fw*3);
                                    frame.setData(edata);
                                    outbuf.put(frame);
                                    encodedBytes += edata.length;
                                    encodedFrames++;
                                }
                            }
                            catch(Throwable t)
                            {
                                ResourceStore.toLog(this+" - "+t);
                            }
                        }
                        else
                        {
                          edata=encoder.process(img);
                          if(edata!=null)
                          {
                            currentFrame.setData(edata);
                            outbuf.put(currentFrame);
                            encodedBytes += edata.length;
                            encodedFrames++;
                            framescount++;
                          }
                        }
                        timestamp=System.currentTimeMillis();
                    }
                    // Sleeps only the time left until nextTick. A late tick runs the next one at
                    // once.
                    long s = nextTick-System.currentTimeMillis();
                    if(s>1)Thread.sleep(s);
                }
                 catch(Exception e)
                 {
                     ResourceStore.toLog("CaptureChannel: " +e);
                     e.printStackTrace();
                     break;
                 }
            }
            stime=0;
            frames.clear();
            try{encoder.close_codec();}catch(Exception e){}
            // With encoder null, the observers draw the local preview themselves.
            encoder=null;
            ResourceStore.toLog(this+" stop codec thread. encodedFrames="+encodedFrames);
        }
    }

    /**
     * Desktop mode restarts the encoder at a fixed 1600x1200 H264 size, and leaving it restarts
     * from receiverCapability. The flag is set only after the new encoder has started.
     */
    public void setShowDesktop(boolean on)
    {
        if(on)startEncoder(SHOW_DESKTOP_WIDTH,SHOW_DESKTOP_HEIGHT, maxbitrate);
        else startEncoder(receiverCapability, maxbitrate);
        showDesktop=on;
    }
    public boolean isShowDesktop(){ return showDesktop; }
    private int framescount=0;
    public static final int SHOW_DESKTOP_WIDTH=1600;
    public static final int SHOW_DESKTOP_HEIGHT=1200;

    class VideoObserver implements CaptureObserver
    {
        public void onError(CaptureStream stream, CaptureException e)
        {
           ResourceStore.toLog("onError "+stream);
           e.printStackTrace();
        }
        /**
         * Frames are queued only while reading, and the callback's array is passed on as is. The
         * local preview is drawn here only when no encoder exists, since the encoder thread draws
         * it otherwise.
         */
        public void onNewImage(byte [] image, int width, int height, int bytesPerRow)
        {
            if(!iscapturing)
                    return;
            try
            {
            	long timestamp = (System.currentTimeMillis()*90)&0xFFFFFFFFL;
                if(reading)
                    frames.add(new Frame(image, timestamp, width, height, bytesPerRow));
                if(localPane!=null && encoder==null)
                    drawLocalImage(image,  width,  height,  bytesPerRow);
            }catch(Throwable e){ ResourceStore.toLog("VObserver :"+e); }
        }
        /**
         * Copies the buffer before queuing it. The size comes from the stream's current format,
         * and each row is assumed to hold 3 bytes per pixel.
         */
        public void onNewImage(CaptureStream s, byte d[])
        {
            if(!iscapturing)
                return;
            try
            {
                byte [] data = new byte[d.length];
                System.arraycopy(d, 0, data, 0, d.length);
            	long timestamp = (System.currentTimeMillis()*90)&0xFFFFFFFFL;
            	int width = getWidth();
            	int height = getHeight();
            	int bytesPerRow = width*3;
                if(reading)
                    frames.add(new Frame(data, timestamp, width, height, bytesPerRow));
                if(localPane!=null && encoder==null)
                    drawLocalImage(d,  width,  height,  bytesPerRow);
            }catch(Throwable e){ System.out.println("VObserver :"+e); }
        }
    }
    public void setLocalView(DisplayPane pane)
    {
        localPane=pane;
    }
    /**
     * Requires a pane to be set through setLocalView. Callers check localPane first.
     */
    public void drawLocalImage(byte[] pixels,int w,int h,int bpr)
    {
        localPane.drawImage(pixels,  w,  h,  bpr, true);
    }
}
