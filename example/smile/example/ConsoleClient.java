/*
 * Signs in to a CTI server through ClientConnector, prints what the connector reports and turns
 * each typed command into a connector call. Before signIn, run registers this object as the client
 * listener and as the line listener of the lines the connector lists at that point. sessionCreated
 * then attaches the shared sessionListener to each new session. Commands are read from standard
 * input until end of input or "quit". A failing command prints an ERROR line and the loop goes on.
 * At the end, any captured video is saved before onExit is called.
 */
package smile.example;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import smile.cti.client.CallHistory;
import smile.cti.client.ClientConnector;
import smile.cti.client.ClientEventListener;
import smile.cti.client.ContactGroup;
import smile.cti.client.ContactInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.LineEventListener;
import smile.cti.client.LineInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionEventListener;
import smile.cti.client.SessionInfo;
import smile.stubs.WavFileAudioSystem;
import smile.stubs.PngDisplayPane;

/**
 * A console program in the part of the library's caller (the UI): it signs in, prints every
 * client, session and line event as "EVENT ...", "SESSION ..." and "LINE ..." and runs the commands typed on its input.
 * Arguments: host:port login password [ivie]. The sound device is the WAV-file stand-in: its
 * folder is -Daudio.dir (default target/&lt;login&gt;), its capture file -Daudio.capture (default a
 * tone); the remote video is saved there as video.png on quit.
 */
public class ConsoleClient implements ClientEventListener, LineEventListener
{
    /**
     * Assigned once in run; command and both line helpers read it, so they only work after run has
     * created the connector.
     */
    private ClientConnector client;

    public static void main(String[] args) throws Exception
    {
        // With fewer than three arguments the usage line is printed and main returns without
        // starting a connector.
        if (args.length < 3)
        {
            System.out.println("usage: ConsoleClient host:port login password [ivie]");
            return;
        }
        new ConsoleClient().run(args);
        // Ends the JVM once run returns, including after a failed sign-in, even if threads started
        // by the connector are still running.
        System.exit(0);
    }

    private void run(String[] args) throws Exception
    {
        new File(System.getProperty("user.home")).mkdirs();
        // Each login gets its own folder unless audio.dir is set, e.g. login "alice" gives
        // target/alice, so two consoles started with different logins keep separate WAV files.
        File dir = new File(System.getProperty("audio.dir", "target/" + args[1]));
        dir.mkdirs();
        // Only a fourth argument exactly equal to "ivie" selects IVIE_MODE; any other value, or
        // none, gives PBX_MODE.
        boolean ivie = args.length > 3 && args[3].equals("ivie");
        client = new ClientConnector(ivie ? ClientConnector.IVIE_MODE : ClientConnector.PBX_MODE,
            new WavFileAudioSystem(dir, System.getProperty("audio.capture")));
        PngDisplayPane display = new PngDisplayPane();
        client.setDisplayChannel(display);
        client.setClientEventListener(this);
        // Only the lines returned here get this listener, so LINE output covers the lines known
        // before sign-in.
        for (Iterator it = client.getLines().iterator(); it.hasNext(); )
            ((LineInfo) it.next()).addLineEventListener(this);
        client.setServerAddress(args[0]);
        try
        {
            // Any exception from signIn prints SIGNIN FAILED with its message, and run returns
            // before any input is read.
            client.signIn(args[1], args[2].toCharArray(), null, false);
            System.out.println("SIGNED IN " + client.getUserId());
        }
        catch (Exception e)
        {
            System.out.println("SIGNIN FAILED " + e.getMessage());
            return;
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        // The line is trimmed and split on single spaces into at most three parts, so a message
        // keeps its spaces: "msg bob hello there" gives {"msg", "bob", "hello there"}.
        while ((line = in.readLine()) != null && !line.trim().equals("quit"))
        {
            try
            {
                command(line.trim().split(" ", 3));
            }
            catch (Exception e)
            {
                // The exception is printed and the next input line is read, so one bad command
                // does not end the session.
                System.out.println("ERROR " + e);
            }
        }
        // The PNG is written only if the display received at least one frame.
        if (display.getFrames() > 0)
            display.save(new File(dir, "video.png"));
        client.onExit();
    }

    private void command(String[] c) throws Exception
    {
        // A command typed without an argument gets "" here, which sends "hangup" to its
        // no-argument branch and makes "join" take the number branch.
        String arg = c.length > 1 ? c[1] : "";
        // The order of the branches matters: "hangup" with an argument and "join line..." are
        // tested before their general forms. An empty input line leaves c[0] as "", which matches
        // no branch and prints nothing.
        if (c[0].equals("contacts"))
        {
            for (Iterator it = client.getContacts().iterator(); it.hasNext(); )
            {
                ContactInfo ci = (ContactInfo) it.next();
                System.out.println("CONTACT " + ci.getUserId() + " " + ci.getState() + " " + ci);
            }
        }
        else if (c[0].equals("msg"))
            client.sendMessage(c.length > 2 ? c[2] : "", client.getContact(arg));
        else if (c[0].equals("call"))
            client.makeCall(arg);
        else if (c[0].equals("video"))
        {
            client.setCapturing(true); // the camera on, as a UI's video button does
            client.makeVideoCall(arg);
        }
        else if (c[0].equals("answer"))
        {
            // Takes the first line whose state is 2; if there is none, line(int) throws and run
            // prints the exception as ERROR. Capture is switched on, and the call answered with
            // video, only when that line has video enabled.
            LineInfo li = line(2);
            client.setCapturing(li.isVideoEnabled());
            client.answerCall(li, li.isVideoEnabled());
        }
        else if (c[0].equals("hangup") && arg.length() > 0)
            client.dropCall(line(-1), arg); // the PBX drops that party of the call
        else if (c[0].equals("hangup"))
            client.dropCall(line(-1));
        else if (c[0].equals("hold"))
            client.holdCall();
        else if (c[0].equals("resume"))
            client.resumeCall();
        else if (c[0].equals("transfer"))
            client.transferCall(arg, line(-1));
        else if (c[0].equals("join") && arg.startsWith("line"))
            client.joinToConference(line(arg));
        else if (c[0].equals("join"))
            client.joinToConference(arg); // calls the number, joined to the call when it answers
        else if (c[0].equals("drop"))
            client.dropFromConference(client.getContact(arg));
        else if (c[0].equals("dtmf"))
        {
            // Sends the characters one by one in order, e.g. "12#" sends '1', '2', '#'. Only the
            // second word is used, so the digits must be typed without spaces.
            for (int i = 0; i < arg.length(); i++)
                client.sendDigit(arg.charAt(i));
        }
        else if (c[0].equals("assist"))
        {
            client.setAssistentPhone(arg); // the phone the PBX rings first for this user's calls
            client.getUserInfo(true);
        }
        else if (c[0].equals("state"))
            client.setState(Integer.parseInt(arg), "");
        else if (c[0].equals("signout"))
            client.signOut();
        else if (c[0].length() > 0)
            System.out.println("ERROR unknown command " + c[0]);
    }

    /**
     * Returns the first line whose name equals the argument exactly, e.g. "join line2" looks for a
     * line named "line2"; it throws IllegalStateException when none matches.
     */
    private LineInfo line(String name)
    {
        for (Iterator it = client.getLines().iterator(); it.hasNext(); )
        {
            LineInfo li = (LineInfo) it.next();
            if (li.getName().equals(name))
                return li;
        }
        throw new IllegalStateException("no such line");
    }

    /**
     * The first line in the given state, or the first busy line for -1.
     */
    private LineInfo line(int state)
    {
        for (Iterator it = client.getLines().iterator(); it.hasNext(); )
        {
            LineInfo li = (LineInfo) it.next();
            // The value -1 selects any line with a non-zero state; any other value needs an exact
            // match. Either way the first match in getLines order is returned.
            if (state == -1 ? li.getState() != 0 : li.getState() == state)
                return li;
        }
        throw new IllegalStateException("no such line");
    }

    private static void event(String text)
    {
        System.out.println("EVENT " + text);
    }

    public void stateChanged(LineInfo line)
    {
        // Called for the line state changes of the lines registered in run; the client's own state
        // arrives through the stateChanged(int) overload and prints as an EVENT line instead.
        System.out.println("LINE " + line.getName() + " " + line.getState() + " " + line.getConnectedNumber());
    }

    public ContactInfo findContact(String uid)
    {
        return null;
    }

    public void contactAdded(ContactInfo c) { event("contactAdded " + c.getUserId()); }
    public void contactRemoved(ContactInfo c) { event("contactRemoved " + c.getUserId()); }
    public void contactStatusChanged(ContactInfo c) { event("contactStatusChanged " + c.getUserId()); }
    public void contactImageChanged(ContactInfo c) { event("contactImageChanged " + c.getUserId()); }
    public void groupAdded(ContactGroup g) { event("groupAdded " + g); }
    public void groupRemoved(ContactGroup g) { event("groupRemoved " + g); }
    public void stateChanged(int state) { event("stateChanged " + state); }
    public void assistantStateChanged(int state) { event("assistantStateChanged " + state); }
    public void sessionCreated(SessionInfo s)
    {
        event("sessionCreated " + s.getSessionId());
        // Every session shares one listener, and its output does not carry the session id. The
        // field is set while the object is constructed, so it is non-null here.
        s.addSessionEventListener(sessionListener);
    }

    public void sessionUpdated(SessionInfo s) { event("sessionUpdated " + s.getSessionId()); }
    public void sessionDeleted(SessionInfo s) { event("sessionDeleted " + s.getSessionId()); }

    public void messageReceived(MessageInfo m, SessionInfo s)
    {
        event("messageReceived " + m.getSenderId() + " " + m.getContent());
    }

    public void messageQueueUpdated(MessageInfo m)
    {
        event("messageQueueUpdated " + m.getId() + " status " + m.getStatus());
    }

    public void fileLoaded(FileInfo f) { event("fileLoaded " + f.getFilename()); }
    public void callReportReceived(CallHistory c) { event("callReportReceived " + c); }
    public void initOk() { event("initOk"); }
    public void initError(String msg) { event("initError " + msg); }
    public void commandReceived(String cmd, Map params) { event("commandReceived " + cmd + " " + params); }
    public void dataLoaded(int kind) { event("dataLoaded " + kind); }

    /**
     * Prints each session callback with the SESSION prefix.
     */
    private SessionEventListener sessionListener = new SessionEventListener()
    {
        public void sessionEvent(int event, SessionInfo s) { session("event " + event); }
        public void messagesLoaded(List<MessageInfo> list, SessionInfo s) { session("messagesLoaded " + list.size()); }
        public void messageReceived(MessageInfo m, SessionInfo s) { }
        public void messageUpdated(MessageInfo m, SessionInfo s) { session("messageUpdated " + m.getContent() + " status " + m.getStatus()); }
        public void messageRemoved(MessageInfo m, SessionInfo s) { session("messageRemoved " + m.getId()); }
        public void imageUploaded(String name) { session("imageUploaded " + name); }
    };

    private static void session(String text)
    {
        System.out.println("SESSION " + text);
    }
}
