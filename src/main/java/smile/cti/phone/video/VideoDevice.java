/*
 * Keeps a list of camera capture channels in step with the devices the system reports, and drives
 * one selected channel plus an image painter on behalf of several call lines. Capture sessions
 * (line to capability and output buffer) are kept in rxlines and display sessions in txlines. When
 * a session stops, one of the remaining ones is restarted, picked in Hashtable enumeration order
 * rather than the order they were added. ImagePainter runs its own thread that pulls decoded
 * frames from a FrameBuffer and draws them on the display pane. CamFinder is a timer task that
 * retries device discovery until a channel opens.
 */
package smile.cti.phone.video;

import com.lti.civil.CaptureDeviceInfo;
import com.lti.civil.CaptureException;
import com.smile.telephony.codec.video.Codec;
import com.smile.telephony.video.Frame;
import com.smile.telephony.video.FrameBuffer;
import com.smile.telephony.video.VideoCapability;
import com.smile.telephony.video.VideoResource;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.TimerTask;
import java.util.Vector;

import smile.util.ResourceStore;

public class VideoDevice
{
    /**
     * Capture channels in the order they were found; index 0 is the default channel and
     * getCaptureDeviceNames follows this order.
     */
    private Vector<CaptureChannel> channels;
    private Vector<VideoCapability> capabilities;

    /**
     * Currently selected capture channel, null when no device was found. Most methods check for
     * null; adjustRate and adjustFormat instead catch the resulting exception and return -1.
     */
    private CaptureChannel channel;

    private DisplayPane window;
    private DisplayPane localView;
    private ImagePainter painter;
    
    /**
     * Both tables map a VideoResource line to its SessionInfo: rxlines for capture sessions,
     * txlines for display sessions. A line can appear in both.
     */
    private Hashtable rxlines = new Hashtable();
    private Hashtable txlines = new Hashtable();

    /**
     * Starts at -1, which restricts nothing. Mode 1 makes startTransmitter do nothing and mode 2
     * makes startReceiver do nothing.
     */
    private int mode = -1;

    public Vector findVideoDevices()
    {
        // Created only once, so that later calls, including those from CamFinder, update the same
        // vector and keep existing channel objects and their state.
        if (channels == null) channels = new Vector();

        Vector captures = new Vector();
        try
        {
        	List<CaptureDeviceInfo> list = CaptureChannel.getCaptureDeviceInfoList();
        	ResourceStore.toLog("VideoDevices="+list);
 
        	// delete the old removed devices
            for (int i = channels.size()-1; i >= 0; i--)
            {
            	boolean found = false;
            	CaptureChannel c = channels.elementAt(i);
            	for (CaptureDeviceInfo d : list)
            	{
            		if (c.getDeviceID().equals(d.getDeviceID()))
            		{
            			found = true;
            			break;
            		}
            	}
            	if (!found)
            		channels.remove(i);
            }
            
            // add the new devices
            for (CaptureDeviceInfo d : list)
            {
            	// add the new device
            	boolean found = false;
            	Enumeration en = channels.elements();
            	while (en.hasMoreElements())
            	{
            		CaptureChannel c = (CaptureChannel)en.nextElement();
            		// Here a match needs both the ID and the name, while removal matched on ID
            		// alone. A kept channel whose device now reports a different description
            		// stays, and a second channel is added for it.
            		if (c.getDeviceID().equals(d.getDeviceID()) && c.getName().equals(d.getDescription()))
            		{
            			found = true;
            			break;
            		}
            	}

            	ResourceStore.toLog("device="+d.getDeviceID()+" desc="+d.getDescription()+" found="+found);
            	if (!found)
            		channels.add(new CaptureChannel(d));  
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }

        return channels;
    }

    /**
     * Construct a VideoDevice using the first capture device found.
     */
    public VideoDevice()
    {
    	// Leaves channel null when no device is listed; CamFinder can fill it in later.
    	findVideoDevices();

        // initialize capabilties
        capabilities = new Vector();
        // Copied into a separate vector, so setVideoCapabilities replaces this copy and not the
        // shared defaults.
        Enumeration en = VideoCapability.getDefaultCapabilities().elements();
        while (en.hasMoreElements())
        	capabilities.add((VideoCapability)en.nextElement());

        // use the first capture channel
        if (channels.size() > 0)
        {
            channel = channels.get(0);
        }
        
        painter = new ImagePainter();
        
        ResourceStore.toLog("findVideoDevices="+channels);
    }

    public String[] getCaptureDeviceNames()
    {
    	String[] names = new String[channels.size()];
    	for (int i = 0; i < names.length; i++)
    		names[i] = channels.get(i).getName();
    	return names;
    }

    public void setDisplayChannel(DisplayPane window)
    {
    	this.window = window;
    }

    /**
     * Select the capture channel using its best resolution for the orientation.
     *
     * @param landscape true means get the landscape camera image
     * @return the chosen capture format
     */
    public String setCaptureChannel(String chname, boolean landscape) throws CaptureException
    {
    	// get the best resolution for landscape or portrait mode
        int max = 0;
        String format = null;

        List<String> formats = getAvailableFormats(chname);
        for (int i = 0; i < formats.size(); i++)
        {
        	String fmt = formats.get(i);
        	int n = fmt.indexOf("x");
        	int m = Integer.parseInt(landscape ? fmt.substring(0, n) : fmt.substring(n+1));
        	if (m > max)
        	{
        		format = fmt;
        		max = m;
        	}
        }

        // let's determine the bitrate of capturing from the capture resolution
        String bitrate = "256000";
        if (max > 800)
        	bitrate = "1500000";
        else if (max > 640)
        	bitrate = "1024000";
        else if (max > 360)
        	bitrate = "512000";
        
        setCaptureChannel(chname, format, bitrate);
        
        return format;
    }

    /**
     * A null chname selects the first channel. An unknown name leaves chan on the last channel,
     * because the loop ends without breaking. chan is null only when there are no channels.
     */
    public void setCaptureChannel(String chname, String format, String bitrate) throws CaptureException
    {
        ResourceStore.toLog("VideoDevice setVideoChannel chname="+chname+" channels="+channels);

        CaptureChannel chan = null;
        Enumeration en = channels.elements();
        while (en.hasMoreElements())
        {
        	chan = (CaptureChannel)en.nextElement();
            if (chname == null || chname.equals(chan.getName())) break;
        }

        if (chan != null)
        {
            // A new format alone is applied when the channel stays the same, none is selected, or
            // no capture session is running.
            if (channel == chan || channel == null || rxlines.isEmpty())
            {
        		chan.setFormat(format, bitrate);
            }
            else
            {
            	// Otherwise a running session moves to the new channel. The old channel is stopped
            	// and closed, and the new one is started with one recorded session and given the
            	// stored local view.
            	SessionInfo info = (SessionInfo)rxlines.elements().nextElement();
            	if (channel.isReading())
            		channel.stopReceiver();
            	channel.close();
        		chan.setFormat(format, bitrate);
        		chan.startReceiver(info.cap, info.buffer);
        		chan.setLocalView(localView);
            }

            channel = chan;
        }
    }

    public void openChannel() throws CaptureException
    {
    	if (channel != null)
    		channel.open();
    }

    public void closeChannel() throws CaptureException
    {
    	if (channel != null)
    		channel.close();
    }

    /**
     * Set the video operation mode.
     */
    public void setVideoMode(int mode)
    {
    	// A requested mode 0 is stored as given only when a capture channel exists.
    	this.mode = mode;
    	
    	// without a capture channel, fall back to mode 2, which starts no capture
    	if (channel == null && mode == 0)
    		this.mode = 2;
    }

    public int getVideoMode()
    {
    	return mode;
    }

    public Vector getVideoCapabilities()
    {
    	return capabilities != null ? capabilities : VideoCapability.getDefaultCapabilities();
    }

    public void setVideoCapabilities(Vector caps)
    {
    	if (caps != null)
    		capabilities = caps;
    }

    /**
     * Uses the same name lookup as setCaptureChannel. A CaptureException or an empty channel list
     * gives an empty list.
     */
    public List getAvailableFormats(String chname)
    {
        CaptureChannel chan = null;
        Enumeration en = channels.elements();
        while (en.hasMoreElements())
        {
        	chan = (CaptureChannel)en.nextElement();
            if (chname == null || chname.equals(chan.getName())) break;
        }
        
        if (chan != null)
        {
        	try
        	{
        		return chan.getFormatsList();
        	}
        	catch (CaptureException e)
        	{
        	}
        }
        return new Vector();
    }

    public String getCaptureFormat()
    {
        if (channel == null)
        	return null;
        return channel.getFormat();
    }

    /**
     * In mode 2 the line is not recorded either, so later stopReceiver or setActiveLine calls find
     * nothing for it.
     */
    public void startReceiver(VideoResource line, VideoCapability cap, FrameBuffer output)
    {
        if (mode == 2)
        	return;

        if (channel != null)
        {
        	// One channel serves all lines, so the channel is always handed to the most recently
        	// started line, stopping any earlier reading first.
        	if (channel.isReading())
        		channel.stopReceiver();
        	channel.startReceiver(cap, output);
        }
        ResourceStore.toLog("VideoDevice startReceiver line="+line+" rxlines="+rxlines);
        // Recorded even without a channel, so CamFinder can start this session once a camera
        // opens.
        rxlines.put(line, new SessionInfo(cap, output));
    }

    public void stopReceiver(VideoResource line)
    {
        // Stops capture first, then hands the channel to one remaining session, if any, in place
        // of the removed line.
        if (channel != null) channel.stopReceiver();

    	rxlines.remove(line);
    	
    	if (!rxlines.isEmpty())
    	{
    		SessionInfo info = (SessionInfo)rxlines.elements().nextElement();
    		if (channel != null)
    			channel.startReceiver(info.cap, info.buffer);
    	}
    	ResourceStore.toLog("VideoDevice stopReceiver line="+line+" rxlines="+rxlines);
    }

    public void startTransmitter(VideoResource line, VideoCapability cap, FrameBuffer input)
    {
        if (mode == 1)
        	return;
        
        // ImagePainter.start stops any running painter first, so only the latest input buffer is
        // displayed.
        startDisplay(cap, input);

        ResourceStore.toLog("VideoDevice startTransmitter line="+line+" txlines="+txlines);
        txlines.put(line, new SessionInfo(cap, input));
    }

    public void stopTransmitter(VideoResource line)
    {
        ResourceStore.toLog("VideoDevice stopTransmitter line="+line+" txlines="+txlines);

        txlines.remove(line);
        
        // Switches the display to a remaining session, or stops the painter once no display
        // session is left.
        if (!txlines.isEmpty())
        {
        	SessionInfo info = (SessionInfo)txlines.elements().nextElement();
        	startDisplay(info.cap, info.buffer);
        }
        else
        	stopDisplay();

        ResourceStore.toLog("VideoDevice stopTransmitter OK. line="+line+" txlines="+txlines);
    }
    
    public boolean isShowing()
    {
    	return !txlines.isEmpty();
    }

    public double adjustRate(VideoResource resource, double bitrate)
    {
        try
        {
        	// With no channel the NullPointerException is caught, so callers get -1.0 either way.
        	return channel.adjustRate(bitrate);
        }
        catch (Exception e)
        {
            return -1.0;
        }
    }
    
    /**
     * Pass a format adjustment on to the capture channel.
     * @return the channel's result, or -1 on failure
     */
    public int adjustFormat(VideoResource resource, int seq, int index)
    {
        try
        {
        	return channel.adjustFormat(seq, index);
        }
        catch (Exception e)
        {
            return -1;
        }
    }

    public void keyFrameRequest()
    {
    	if (channel != null)
    		channel.keyFrameRequest();
    }

    public void decoderRefreshRequest()
    {
    	if (channel != null)
    		channel.decoderRefreshRequest();
    }

    public void setShowDesktop(boolean on)
    {
    	if (channel != null)
    		channel.setShowDesktop(on);
    }

    public boolean isShowingDesktop()
    {
    	return channel != null && channel.isShowDesktop();
    }

    /*
     * Make the given line the active one for capture and display.
     */
    public void setActiveLine(VideoResource line)
    {
    	// Capture and display are switched separately. A line with only one kind of session
    	// changes only that one.
    	SessionInfo info = (SessionInfo)rxlines.get(line);
    	ResourceStore.toLog(this+" setActiveLine="+line+" info="+info+" channel="+channel);
    	
    	if (info != null && channel != null)
    	{
    		if (channel.isReading())
    			channel.stopReceiver();
    		channel.startReceiver(info.cap, info.buffer);
    	}
    	
    	info = (SessionInfo)txlines.get(line);
    	if (info != null)
    	{
            startDisplay(info.cap, info.buffer);
    	}
    }

    /**
     * This boolean parameter shadows the mode field and only starts or stops capture on the
     * selected channel.
     */
    public void setCapturing(boolean mode)
    {
    	if (channel == null)
    		return;

    	if (mode)
    		channel.startCapture();
    	else
    		channel.stopCapture();
    }

    public boolean isCapturing()
    {
    	return channel != null && channel.isCapturing();
    }

    public String getCaptureStatistics()
    {
    	// Empty string when no channel is selected.
    	return channel != null ? channel.getStatistics() : "";
    }

    public String getReceivedStatistics()
    {
    	return painter.getStatistics();
    }

    private void startDisplay(VideoCapability cap, FrameBuffer input)
    {
    	// A decoder that cannot be opened is only printed, which leaves the painter without a
    	// running thread.
    	try
    	{
    		painter.start(cap, input);
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }

    private void stopDisplay()
    {
    	painter.stop();
    }

    public void setOutputFormat(int width, int height, String pixelFormat)
    {
    	painter.setOutputFormat(width, height, pixelFormat);
    }

    public void setLocalPicture(boolean on)
    {
    }

    public void setLocalView(DisplayPane window)
    {
    	// Stored so that setCaptureChannel can apply it again when it switches to another channel.
    	localView = window;
    	if (channel != null)
    		channel.setLocalView(window);
    }
    
    /**
     * Keeps the capability and buffer of a session so it can be restarted after another session
     * stops or the channel changes.
     */
    class SessionInfo
    {
    	VideoCapability cap;
    	FrameBuffer buffer;
    	public SessionInfo(VideoCapability cap, FrameBuffer buffer)
    	{
    		this.cap = cap;
    		this.buffer = buffer;
    	}
    }

//************************************************************************************
//************************************************************************************

    /**
     * Find the first cam device that can be opened in the system.
     */
    class CamFinder extends TimerTask
    {
        /**
         * Does nothing once any channel is known. Otherwise it rediscovers devices and opens them
         * in order. The first one that opens becomes the selected channel, the task cancels
         * itself, and a recorded capture session is resumed on it. Devices that fail to open are
         * skipped.
         */
        public void run()
        {
        	if (channels.isEmpty())
        	{
        		findVideoDevices();
        		
        		Enumeration en = channels.elements();
        		while (en.hasMoreElements())
        		{
        			CaptureChannel ch = (CaptureChannel)en.nextElement();
        			try
        			{
        				ch.open();
        				channel = ch;
        				cancel();
        				
        				if (!rxlines.isEmpty())
        				{
                    		SessionInfo info = (SessionInfo)rxlines.elements().nextElement();
                    		channel.startReceiver(info.cap, info.buffer);
        				}
       				
        				break;
        			}
        			catch (Exception e)
        			{
        			}
        		}
        	}
        }
    }

//************************************************************************************
//************************************************************************************

    class ImagePainter implements Runnable
    {
        /**
         * stime, dbytes and dframes hold the values from the previous getStatistics call, so each
         * call reports only what changed since then.
         */
        private FrameBuffer input;
        private Codec decoder;
        private int outwidth, outheight;
        private String pixfmt;
        private float inratio;
        private volatile boolean running;
        private long stime = 0;
        private int dbytes = 0;
        private int dframes = 0;
        private Thread thread;

        public void start(VideoCapability cap, FrameBuffer input) throws IOException
        {
            ResourceStore.toLog("ImagePainter start "+cap+" input="+input);

        	// Stopping first keeps one thread at a time reading the shared input buffer and owning
        	// the decoder.
        	if (thread != null) stop();

        	this.input = input;
        	decoder = Codec.getCodec(cap, false);
    		decoder.setParam("resize_method", "fast_bilinear");
    		if (!decoder.open_codec())
    			throw new IOException("Can not open "+cap.getCodec()+" decoder");
    		// Applies an output size set before this start to the new decoder.
    		if (pixfmt != null)
    			decoder.setImageFmt(outwidth, outheight, pixfmt);
    		
        	stime = System.currentTimeMillis();
        	running = true;
            thread = new Thread(this);
            thread.start();
        }

        public void stop()
        {
            ResourceStore.toLog("ImagePainter stop");

            // Clearing running ends the run loop, and join waits for its cleanup to close the
            // codec. If no thread was started, join throws on null and the catch absorbs it.
            running = false;
            try
            {
            	thread.join();
            }
            catch (Exception e)
            {
            }
            thread = null;
        }

        public void setOutputFormat(int width, int height, String pixelFormat)
        {
        	outwidth = width;
        	outheight = height;
        	pixfmt = pixelFormat;
        	// Forces a resize, because the box changed even if the stream's aspect ratio did not.
        	setOutputFormat(true);

        	ResourceStore.toLog("ImagePainter setOutputFormat "+outwidth+"x"+outheight);
        }

        private void setOutputFormat(boolean force)
        {
        	// Fits the decoded image inside the outwidth by outheight box and keeps the stream's
        	// aspect ratio. A ratio of 0 means not yet known, so nothing changes. Unless forced,
        	// it acts only when the ratio differs from the last one applied.
        	if (decoder == null || outwidth == 0 || outheight == 0)
        		return;
        	
        	float aspect_ratio = decoder.getAspectRatio();
        	if (aspect_ratio != 0 && (aspect_ratio != inratio || force))
        	{
        		if (Float.isNaN(aspect_ratio))
        		{
        			ResourceStore.toLog("ImagePainter "+outwidth+"x"+outheight+" setOutputFormat aspect_ration="+aspect_ratio);
        			decoder.setImageFmt(outwidth, outheight, pixfmt);
        		}
        		else
        		{
                	int width = outwidth, height = outheight;
    	        	// Example with box 640x480: at 16:9 (1.777), 640 < 853, so height becomes 360
    	        	// and the output is 640x360. At 1.0, 640 is not below 480, so width becomes
    	        	// 480 and the output is 480x480.
    	        	if (width < height*aspect_ratio)
    	        		height = (int)(width/aspect_ratio);
    	        	else
    	        		width = (int)(height*aspect_ratio);
    	            
    	            decoder.setImageFmt(width, height, pixfmt);
    	            this.inratio = aspect_ratio;
                	ResourceStore.toLog("ImagePainter "+outwidth+"x"+outheight+" setOutputFormat "+width+"x"+height+" aspect_ration="+aspect_ratio);
        		}
        	}
        }

        public void run()
        {
            ResourceStore.toLog("ImagePainter started");

            try
            {
            	// Short delay before attaching the decoder to the buffer.
            	Thread.sleep(50);
            }
            catch (Exception e)
            {
            }
            
            input.setJitterBuffer(200);
            // With the decoder attached, input.get returns decoded frames, and the decoded byte
            // and frame counters used by getStatistics come from the buffer.
            input.setDecoder(decoder);
            decoder.setParam("pixel_format", "NV21");

            while (running)
            {
                try
                {
                    Frame frame = input.get();
                    // Without a frame or a display window, sleeps 20 ms instead of busy looping.
                    // Frames taken while no window is set are dropped.
                    if (frame != null && window != null)
                    {
                        byte[] pixels = frame.getData();
                        window.drawImage(pixels, frame.width, frame.height, frame.bytesPerRow, false);
                        
                        // now let's check if the aspect ration has changed in the stream.
                        setOutputFormat(false);
                    }
                    else
                    {
                    	Thread.sleep(20);
                    }
                }
                catch (Exception e)
                {
                    ResourceStore.toLog("ImagePainter: "+e);
                    e.printStackTrace();
                }
            }
            
            // Cleanup runs on the painter thread after the loop, so the codec is closed by the
            // thread that used it. inratio is reset so the next stream's aspect ratio is applied
            // again.
            if (input != null) input.setDecoder(null);
            if (decoder != null) {
            	decoder.close_codec();
            	decoder = null;
            }
            input = null;
            inratio = 0;
            ResourceStore.toLog("ImagePainter stopped");
        }
        
        public String getStatistics()
        {
        	if (!running) return "";
        	
            // Adding 1 ms keeps t above zero when this is called in the same millisecond as start.
            long now = System.currentTimeMillis()+1;
            long t = now-stime;
            stime = now;
            
            int dbnow = input.getDecodedBytes();
            int b = dbnow-dbytes;
            dbytes = dbnow;

            int dfnow = input.getDecodedFrames();
            int f = dfnow-dframes;
            dframes = dfnow;
            
            // Bytes times 8 over milliseconds gives kilobits per second, and frames times 1000
            // over milliseconds gives frames per second. For example, 125000 bytes and 30 frames
            // in 1000 ms show "1000K/30F".
            return "Rx: "+input.getImageFormat()+" "+(b*8/t)+"K/"+(f*1000/t)+"F";
        }
    };
}
