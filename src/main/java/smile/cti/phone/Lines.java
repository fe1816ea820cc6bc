/*
 * Keeps the phone's lines and tracks which one is active, turning user actions (dial, answer,
 * hold, transfer, join, park, forward, fax, record, key presses) into calls on the PhoneDevice and
 * updating each Line's state. setProperties loads settings from a Map; setIncomingCall uses them
 * and the number of busy lines to pick an answer mode, and may start an Answer thread that acts
 * only if the line is still ringing when its delay ends. setCallInfo can run an application, or
 * open a URL, with call data put into marker characters. Most methods share activeLine, which may
 * be null. The code uses device.swapCall both to hold and to resume a line, so switching lines
 * through setActiveLine holds a connected call.
 */
package smile.cti.phone;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import smile.util.ResourceStore;

public class Lines
{
  /**
   * Map keys read by setProperties; setCallInfo uses the values they hold.
   */
  public static final String RUN_APPLICATION = "Run application";
  public static final String RUN_APPLICATION_FILE = "Run application file";
  public static final String RUN_APPLICATION_PRMS = "Run application parameters";

  /**
   * Answer modes used by setIncomingCall and Answer.run; EXT_LINES_ACTION holds one of them as the
   * mode for calls over the incoming-line limit.
   */
  public static final int ANSWER_INTERACTIVE = 0;
  public static final int ANSWER_AUTO = 1;
  public static final int ANSWER_HOLD = 2;
  public static final int ANSWER_BUSY = 3;
  public static final int ANSWER_FWD = 4;
  public static final int ANSWER_MACHINE = 5;

  /**
   * Menu labels for the first language; menuCommand compares commands against these arrays, so
   * setLang changes which labels it accepts.
   */
  public static String[] MENU_ITEMS0 = LinePane.MENU_ITEMS_0[0];
  public static String[] MENU_ITEMS1 = LinePane.MENU_ITEMS_1[0];
  public static String[] MENU_ITEMS2 = LinePane.MENU_ITEMS_2[0];
  public static String[] MENU_ITEMS3 = LinePane.MENU_ITEMS_3[0];

  public static void setLang(String langid)
  {
    // There is no break, so if langid appears more than once the last match wins; an unknown
    // langid leaves the arrays unchanged.
    for(int i=0;i<LinePane.LANGS.length;i++) if(langid.equals(LinePane.LANGS[i]))
    {
      MENU_ITEMS0 = LinePane.MENU_ITEMS_0[i];
      MENU_ITEMS1 = LinePane.MENU_ITEMS_1[i];
      MENU_ITEMS2 = LinePane.MENU_ITEMS_2[i];
      MENU_ITEMS3 = LinePane.MENU_ITEMS_3[i];
    }
  }

  /**
   * activeLine may be null; most methods check this before use.
   */
  private PhoneDevice device;
  private Vector lines = new Vector();
  private Line activeLine;

  private String application;
  private String apprms = "";
  private boolean execapp = false;

  /**
   * Delays and limits are in milliseconds; these defaults hold until setProperties replaces them
   * with seconds times 1000.
   */
  private boolean ansmauto;
  private boolean ansmscreening;
  private boolean playgreeting;
  private boolean autooffhook;

  private boolean autohold;
  private int ansmdelay   = 10000;
  private int ansmmaxtime = 60000;
  private int maxinlines  = 3;
  private int offhookdelay = 3000;
  private int holddelay = 7000;
  private int extansMode = ANSWER_BUSY;
  private String fwdNumber;

  public static final String PLAY_RING = "Play Ringtone";
  public static final String RING_TONE = "Ring tone";
  public static final String PLAY_GREETING = "Play greeting";
  public static final String PLAY_GREETING_FILE = "Play greeting file";
  public static final String ANSM_PROMPT = "Answering machine prompt";
  public static final String ANSM_AUTORUN = "Answering machine autorun";
  public static final String ANSM_START_DELAY = "Answering machine start";
  public static final String ANSM_SCREENING = "Live call screening";
  public static final String ANSM_MAX_TIME = "Max recording time";
  public static final String SET_ON_HOLD = "Set on hold";
  public static final String HOLD_DELAY = "Hold delay";

  public static final String HOLD_GREETING = "Hold greeting";
  public static final String AUTO_ANSWER = "Auto answer";
  public static final String AUTO_ANSWER_DELAY = "Auto answer delay";
  public static final String INCOMING_LINES = "Incoming lines";
  public static final String EXT_LINES_ACTION = "Extended action";
  public static final String FORWARD_NUMBER = "Forward number";

  /** Creates new Lines */
  public Lines(PhoneDevice device)
  {
    this.device = device;
  }

  public void addLine(Line line)
  {
    lines.add(line);
  }

  public String getConferenceId()
  {
    return activeLine.getConferenceId();
  }
  
  public String getStateDescription()
  {
    return activeLine.getStateDescription();
  }

  public Vector getLines()
  {
    return lines;
  }

  public Line getActiveLine()
  {
    return activeLine;
  }

  public void setMaxinlines(int n)
  {
    maxinlines = n;
  }

  /**
   * Each value is read in its own try block, so a missing key (null unboxing) or a wrong type
   * (cast failure) keeps the current value. Two settings differ: ring is reset to true on each
   * call, and a bad INCOMING_LINES falls back to the number of lines added so far.
   */
  public void setProperties(Map properties) throws Exception
  {
    boolean ring = true;
    try
    {
      ring = ((Boolean) properties.get(PLAY_RING)).booleanValue();
    }
    catch (Exception e)
    {
    }
    device.setRingMode(ring ? 1 : 0);

    try
    {
      extansMode = ((Integer) properties.get(EXT_LINES_ACTION)).intValue();
    }
    catch (Exception e)
    {
    }
    // Set even when the key is missing, which leaves fwdNumber null; forwardCall then does nothing
    // without an explicit number.
    fwdNumber = (String) properties.get(FORWARD_NUMBER);

    // An empty ring tone is ignored, unlike ANSM_PROMPT and HOLD_GREETING, which are applied
    // whenever they are non-null.
    String value = (String) properties.get(RING_TONE);
    if (value != null && value.length() > 0)
      device.setRingtone(value);

    try
    {
      maxinlines = ((Integer) properties.get(INCOMING_LINES)).intValue();
    }
    catch (Exception e)
    {
      // Depends on addLine having been called first; with no lines yet the limit becomes 0.
      maxinlines = lines.size();
    }

    try
    {
      autooffhook = ((Boolean) properties.get(AUTO_ANSWER)).booleanValue();
    }
    catch (Exception e)
    {
    }
    try
    {
      // The setting is in seconds, e.g. 5 gives 5000 ms; zero or a negative value is raised to
      // 1000 ms below.
      offhookdelay = 1000 * ((Integer) properties.get(AUTO_ANSWER_DELAY)).intValue();
    }
    catch (Exception e)
    {
    }
    if (offhookdelay < 1000)
      offhookdelay = 1000;

    try
    {
      playgreeting = ((Boolean) properties.get(PLAY_GREETING)).booleanValue();
    }
    catch (Exception e)
    {
    }
    // With greeting off, null is passed; with it on, the file value is passed as is, even if
    // missing.
    if (!playgreeting)
    {
      device.setPlayGreeting(null);
    }
    else
    {
      device.setPlayGreeting((String) properties.get(PLAY_GREETING_FILE));
    }

    try
    {
      autohold = ((Boolean) properties.get(SET_ON_HOLD)).booleanValue();
    }
    catch (Exception e)
    {
    }
    try
    {
      holddelay = 1000 * ((Integer) properties.get(HOLD_DELAY)).intValue();
    }
    catch (Exception e)
    {
    }
    if (holddelay < 1000)
      holddelay = 1000;

    try
    {
      execapp = ((Boolean) properties.get(RUN_APPLICATION)).booleanValue();
    }
    catch (Exception e)
    {
    }
    application = (String) properties.get(RUN_APPLICATION_FILE);
    // Forced to an empty string so setCallInfo can test apprms.length() safely.
    apprms = (String) properties.get(RUN_APPLICATION_PRMS);
    if (apprms == null)
      apprms = "";

    value = (String) properties.get(ANSM_PROMPT);
    if (value != null)
      device.setAnsmPrompt(value);

    try
    {
      ansmauto = ((Boolean) properties.get(ANSM_AUTORUN)).booleanValue();
    }
    catch (Exception e)
    {
    }
    try
    {
      // Unlike the auto-answer and hold delays, these two times are not raised to a minimum.
      ansmdelay = 1000 * ((Integer) properties.get(ANSM_START_DELAY)).intValue();
    }
    catch (Exception e)
    {
    }
    try
    {
      ansmmaxtime = 1000 * ((Integer) properties.get(ANSM_MAX_TIME)).intValue();
    }
    catch (Exception e)
    {
    }
    try
    {
      ansmscreening = ((Boolean) properties.get(ANSM_SCREENING)).booleanValue();
    }
    catch (Exception e)
    {
    }

    value = (String) properties.get(HOLD_GREETING);
    if (value != null)
      device.setHoldGreeting(value);
  }

  /**
   * @param number для вызова
   * @return занятую линию
   */
  public Line makeCall(String number)
  {
    return makeCall(number, true);
  }

  /**
   * Looks first for a busy line already showing this number: a ringing one is answered, a held one
   * goes through swapCall, and the line is returned without a new call. Otherwise it takes a free
   * line; withhold makes it active first, which holds a connected active call. Returns null when
   * every line is busy.
   */
  public Line makeCall(String number, boolean withhold)
  {
    for (Enumeration en = lines.elements(); en.hasMoreElements();)
    {
      Line ln = (Line) en.nextElement();
      if (ln.getState() != Line.IDLE && number.equals(ln.getStateDescription()))
      {
        if (ln.getState() == Line.RINGING)
        {
          answerCall(ln.getName());
        }
        else if (ln.getState() == Line.HOLD ||
            ln.getState() == Line.HOLD2)
          swapCall(ln);

        return ln;
      }
    }

    Line line = getLine();
    if (line == null)
      return null;

    if (withhold)
      setActiveLine(line);
    makeCall(number, line);
    return line;
  }

  public void makeCall(String number, Line line)
  {
    device.makeCall(number, line.getName());
    // The flag 1 marks an outgoing number; setIncomingCall passes 2 for a caller.
    line.setConnectedNumber(number, 1);
    line.setState(Line.DIALING);
  }

  public void initCall(String number)
  {
    processEnter(number);
  }

  /**
   * If a line is active and the number is new, a free line becomes active (holding the current
   * call) and processEnter dials on it, since that line is IDLE. The same number as the active
   * line does nothing, as does having no free line.
   */
  public void initCall2(String number)
  {//проверка на уже набранный номер
    ResourceStore.toLog("initCall2 " + number + " activeLine=" + activeLine);
    if (activeLine != null && number.length() > 0)
    {
      if (number.equals(activeLine.getStateDescription()))
        return;

      Line line = getLine();
      if (line == null)
        return;
      setActiveLine(line);
    }
    initCall(number);
  }

  public void transferCall2(String lineName)
  {
    // The given line name is passed as the number argument, so transferCall treats it as a line
    // and joins it with the active line.
    if (activeLine != null)
      transferCall(lineName, activeLine.getName());
  }

  /**
   * If number names a line, the two lines are joined with the active one first, and after a
   * one-second pause the line that was active is dropped. Otherwise the number is dialled as a
   * transfer, from the active line when possible, or straight through the device on a non-active
   * line.
   */
  public void transferCall(String number, String lineName)
  {
    Line line = getLine(lineName);
    ResourceStore.toLog("transferCall " + number + " line=" + line +
        " activeLine=" + activeLine);

    Line line2 = getLine(number);
    if (line2 != null)
    {
      if (activeLine != line && activeLine != line2)
        setActiveLine(line);

      // Saved before the join because join may change activeLine when the other line is in a
      // conference.
      String activeLineName = activeLine.getName();
      boolean result = (activeLine == line ? join(line, line2) : join(line2, line));

      if (result)
      {
        try
        {
          Thread.sleep(1000);
        }
        catch (Exception e)
        {
        }
        dropCall(activeLineName);
      }
    }
    else if (line == activeLine)
    {
      transferCall(number);
    }
    else if (activeLine == null)
    {
      setActiveLine(line);
      transferCall(number);
    }
    else
    {
      device.transferCall(lineName, number);
      line.lineStateChanged(Line.DIALING, number);
    }
  }

  public void transferCall(String number)
  {
    // processEnter holds the connected line and then sends the transfer number.
    if (activeLine != null && activeLine.isConnected())
      processEnter(number);
  }

  public void transfer()
  {
    // Completes a transfer by dropping the active line, leaving the other parties connected
    // through the device.
    if (activeLine != null && activeLine.canBeTransferred())
    {
      dropCall(activeLine.getName());
    }
  }

  public void answerMachine(String name)
  {
    Line line = getLine(name);
    // No screening here (false), unlike answering by timer in Answer.run, which uses
    // ansmscreening.
    device.answerMachine(line.getName(), false, ansmmaxtime);
    line.setAuto();
    // activeLine is cleared without telling the device or calling setActive(false) on the line.
    if (activeLine == line)
      activeLine = null;
  }

  public void menuCommand(String name, String command)
  {
    ResourceStore.toLog("menuCommand name=" + name + " command=" + command);
    // The first matching branch wins, so a label shared by both arrays runs its MENU_ITEMS1
    // action.
    if (command.equals(MENU_ITEMS1[0]))
    {
      answerCall(name);
    }
    else if (command.equals(MENU_ITEMS1[1]))
    {
      dropCall(name);
    }
    else if (command.equals(MENU_ITEMS1[2]))
    {
      holdCall(name);
    }
    else if (command.startsWith(MENU_ITEMS1[3]))
    {
      // The forward label is a prefix and the rest is the target: if MENU_ITEMS1[3] were "F",
      // command "F123" forwards to "123", and plain "F" forwards to fwdNumber.
      forwardCall(name, command.substring(MENU_ITEMS1[3].length()));
    }
    else if (command.equals(MENU_ITEMS1[4]))
    {
      answerMachine(name);
    }
    else if (command.equals(MENU_ITEMS2[0]))
    {
      setActiveLine(name);
    }
    else if (command.equals(MENU_ITEMS2[1]))
    {
      dropCall(name);
    }
    else if (command.equals(MENU_ITEMS2[2]))
    {
      // Items 2 to 4 call device.swapCall directly, while item 9 goes through swapCall(Line),
      // which may drop the line instead.
      device.swapCall(name);
    }
    else if (command.equals(MENU_ITEMS2[3]))
    {
      device.swapCall(name);
    }
    else if (command.equals(MENU_ITEMS2[4]))
    {
      device.swapCall(name);
    }
    else if (command.equals(MENU_ITEMS2[5]))
    {
      transfer();
    }
    else if (command.equals(MENU_ITEMS2[6]))
    {
      device.makeConference();
    }
    else if (command.equals(MENU_ITEMS2[7]))
    {
      // Parks with an empty slot number, giving the target "PARK*" or "!PARK*".
      parkCall(name, "");
    }
    else if (command.equals(MENU_ITEMS2[8]))
    {
      join(name);
    }
    else if (command.equals(MENU_ITEMS2[9]))
    {
      swapCall(name);
    }
  }

  public void dropCall()
  {
    if (activeLine != null)
    {
      // During a transfer swapCall is used instead, which drops the line only when it is not
      // connected.
      if (activeLine.isTransferring())
      {
        swapCall(activeLine.getName());
      }
      else
      {
        dropCall(activeLine.getName());
      }
    }
  }

  public void dropCall(String name)
  {
    // Only the device is told; the line's state is not changed here.
    device.dropCall(name);
  }

  public void holdCall()
  {
    ResourceStore.toLog("holdCall activeLine=" + activeLine + " state=" +
        (activeLine != null ? activeLine.getState() : -1));
    // Any state other than HOLD is swapped, not only CONNECTED.
    if (activeLine != null && activeLine.getState() != Line.HOLD)
    {
      device.swapCall(activeLine.getName());
      activeLine.setHold(true);
    }
  }

  public void resumeCall()
  {
    ResourceStore.toLog("resumeCall activeLine=" + activeLine + " state=" +
        (activeLine != null ? activeLine.getState() : -1));
    if (activeLine != null && activeLine.getState() == Line.HOLD)
    {
      device.swapCall(activeLine.getName());
      activeLine.setHold(false);
    }
  }

  public void holdCall(String lineName)
  {
    Line line = getLine(lineName);
    ResourceStore.toLog("holdCall line=" + line + " state=" +
        line.getState());
    // A ringing line is answered straight into hold; any other line is swapped and its hold flag
    // flipped, so a second call resumes it.
    if (line.getState() == Line.RINGING)
    {
      device.answerOnHold(lineName);
      line.setHold(true);
    }
    else
    {
      device.swapCall(lineName);
      line.setHold(!line.isHold());
    }
  }

  public void resumeCall(String lineName)
  {
    Line line = getLine(lineName);
    if (line.getState() == Line.HOLD)
    {
      device.swapCall(lineName);
      line.setHold(false);
    }
  }

  /**
   * The park target is "PARK*" plus num, prefixed with "!" when the line is not on hold, e.g. num
   * "5" gives "PARK*5" if held and "!PARK*5" otherwise.
   */
  public void parkCall(String name, String num)
  {
    Line line = getLine(name);
    line.setPark();
    String number = "PARK*" + num;
    if (line.getState() != Line.HOLD)
      number = "!" + number;

    device.transferCall(name, number);
  }

  public void splitCall()
  {
    if (activeLine != null)
      device.swapCall(activeLine.getName());
  }

  public void swapCall()
  {
    if (activeLine != null)
      swapCall(activeLine);
  }

  public void swapCall(String name)
  {
    swapCall(getLine(name));
  }

  /**
   * A line that is not connected is dropped; a connected line in DIALING or HOLD is swapped; other
   * connected states are left alone.
   */
  public void swapCall(Line line)
  {
    if (!line.isConnected())
    {
      device.dropCall(line.getName());
    }
    else
    {
      int linestate = line.getState();
      if (linestate == Line.DIALING ||
          linestate == Line.HOLD)
      {
        device.swapCall(line.getName());
      }
    }
  }

  public void forwardCall(String name, String number)
  {
    // An empty number falls back to fwdNumber; if that is also null or empty nothing is forwarded.
    if (number.length() == 0)
    {
      number = fwdNumber;
    }
    if (number != null && number.length() > 0)
      device.forwardCall(name, number);
  }

  /**
   * Linear search returning the first line with this name, or null.
   */
  public Line getLine(String name)
  {
    for (Enumeration en = lines.elements(); en.hasMoreElements();)
    {
      Line line = (Line) en.nextElement();
      if (line.getName().equals(name))
      {
        return line;
      }
    }
    return null;
  }

  public void setActiveLine(String name)
  {
    Line line = getLine(name);
    if (line != null)
      setActiveLine(line);
  }

  public void switchLine(String name)
  {
    Line line = getLine(name);
    // Selecting the active line again deactivates it, unless it is ringing; unlike a switch
    // through setActiveLine, the call is not put on hold first.
    if (line == activeLine && activeLine.getState() != Line.RINGING)
    {
      if (activeLine != null)
        activeLine.setActive(false);
      device.setActiveLine(null);
      activeLine = null;
    }
    else
    {
      setActiveLine(line);
    }
  }

  /**
   * Acts only when the cleared line is the active one. With autoresume, the loop has no break, so
   * the last other line that is neither IDLE nor DISCONNECTED becomes active: with lines A, B, C
   * and B and C busy, C is chosen. That line gets no setActive call and is not swapped off hold.
   */
  public void clearLine(Line line, boolean autoresume)
  {
    ResourceStore.toLog("clearLine " + line + " autoresume=" + autoresume +
        " activeLine=" + activeLine);
    if (line == activeLine)
    {
      activeLine = null;
      if (autoresume)
      {
        for (Enumeration en = lines.elements(); en.hasMoreElements();)
        {
          Line ln = (Line) en.nextElement();
          if (ln != line && ln.getState() != Line.DISCONNECTED &&
              ln.getState() != Line.IDLE)
          {
            activeLine = ln;
          }
        }
      }
      device.setActiveLine(activeLine != null ? activeLine.getName() : null);
    }
  }

  /**
   * A null name picks the first connected line other than the active one; naming the active line
   * returns true without joining; an unknown name returns false.
   */
  public boolean join(String lineName)
  {
    if (activeLine == null)
      return false;

    Line line = null;
    if (lineName == null)
    {
      for (Enumeration en = getLines().elements(); en.hasMoreElements();)
      {
        Line ln = (Line) en.nextElement();
        if (ln.isConnected() && ln != activeLine)
        {
          line = ln;
          break;
        }
      }
    }
    else
    {
      line = getLine(lineName);
      if (activeLine == line)
        return true;
    }
    if (line == null)
      return false;

    return join(activeLine, line);
  }

  public boolean join(String lineName1, String lineName2)
  {
    if (activeLine == null)
      return false;

    Line line1 = getLine(lineName1);
    Line line2 = getLine(lineName2);

    if (line1 == null || line2 == null)
      return false;

    // The active line always goes first; if neither line is active, line1 is made active.
    if (activeLine == line1)
    {
      return join(line1, line2);
    }
    else if (activeLine == line2)
    {
      return join(line2, line1);
    }
    else
    {
      setActiveLine(line1);
      return join(line1, line2);
    }
  }

  /**
   * Three cases decide which line survives. If line2 is in a conference, line2 becomes active, and
   * after a 500 ms pause line1 is joined into it and dropped. If line1 is still dialing, line2 is
   * dropped after the join. Otherwise line1 takes line2 and line2 is dropped. A failed device.join
   * returns false before anything is dropped.
   */
  public boolean join(Line line1, Line line2)
  {
    ResourceStore.toLog("join line1=" + line1 + " state=" + line1.getState() +
        " line2=" + line2 + " state=" + line2.getState() +
        " conf=" + line2.inConference());
    if (line2.inConference())
    {
      setActiveLine(line2);
      try
      {
        Thread.sleep(500);
      }
      catch (InterruptedException ie)
      {
      }
      if(!device.join(line2.getName(), line1.getName()))
        return false;
      
      line2.setJoined(line1);
      dropCall(line1.getName());
    }
    else if (line1.getState() == Line.DIALING)
    {
      if(!device.join(line2.getName(), line1.getName()))
        return false;
      dropCall(line2.getName());
    }
    else
    {
      if(!device.join(line1.getName(), line2.getName()))
        return false;
      line1.setJoined(line2);
      dropCall(line2.getName());
    }
    return true;
  }

  public void setActiveLine(Line line)
  {
    ResourceStore.toLog("setActiveLine=" + line + " state=" + line.getState() +
        " old=" + activeLine);
    // A connected line that loses active status is swapped (held) before it is marked inactive.
    if (activeLine != line)
    {
      if (activeLine != null)
      {
        if (activeLine.getState() == Line.CONNECTED)
        {
          device.swapCall(activeLine.getName());
        }
        activeLine.setActive(false);
      }
    }
    // Runs even when the line is already active, so the device is told again and a held line is
    // resumed below.
    device.setActiveLine(line.getName());
    activeLine = line;
    activeLine.setActive(true);
    line.setActive();

    if (line.getState() == Line.HOLD)
    {
      device.swapCall(line.getName());
    }
  }

  /**
   * Counts every non-IDLE line, including DISCONNECTED ones.
   */
  public int getActiveLinesCount()
  {
    int c = 0;
    for (Enumeration en = lines.elements(); en.hasMoreElements();)
    {
      Line ln = (Line) en.nextElement();
      if (ln.getState() != Line.IDLE)
        c++;
    }
    return c;
  }

  public boolean isConnected()
  {
    // Only CONNECTED counts; CONFERENCE and other states give false.
    return (activeLine != null && activeLine.getState() == Line.CONNECTED);
  }

  public boolean startRecording(String path) throws Exception
  {
    ResourceStore.toLog("startRecording path=" + path + " activeLine=" +
        activeLine);
    if (activeLine == null)
      return false;

    // Files go in a "records" folder under path, named by the current time in ms, e.g. "/tmp"
    // gives "/tmp/records/1700000000000.wav" as a canonical path.
    File dir = new File(path + "/records");
    if (!dir.exists())
    {
      dir.mkdirs();
    }
    File file = new File(dir, System.currentTimeMillis() + ".wav");
    String filename = file.getCanonicalPath();
    device.startRecording(activeLine.getName(), filename);
    activeLine.setRecordingFile(filename);
    return true;
  }

  public void startFax()
  {
    if (activeLine != null && activeLine.isConnected())
    {
      device.startFax(activeLine.getName());
    }
  }

  public void stopFax()
  {
    if (activeLine != null && activeLine.isConnected())
    {
      device.stopFax(activeLine.getName());
    }
  }

  public void keyPressed(char key)
  {
    // Key presses go to the device without a line name and only while the active line is
    // CONNECTED.
    if (activeLine != null && activeLine.getState() == Line.CONNECTED)
    {
      device.sendChar(key);
    }
  }

  /**
   * Returns the first IDLE line that is not the active one, or null when none is free; used for
   * new outgoing and incoming calls.
   */
  public Line getLine()
  {
    for (Enumeration en = lines.elements(); en.hasMoreElements();)
    {
      Line line = (Line) en.nextElement();
      if (line != activeLine && line.getState() == Line.IDLE)
        return line;
    }
    return null;
  }

  public Line findLine(String party)
  {
    for (Enumeration en = lines.elements(); en.hasMoreElements();)
    {
      Line line = (Line) en.nextElement();
      // party must not be null; lines without a connected number do not match.
      if (party.equals(line.getConnectedNumber()))
        return line;
    }
    return null;
  }

  public void setOutgoingCall(String lineName, String connectedNumber,
      Hashtable props)
  {
    // Only the properties are stored; connectedNumber is just logged.
    Line line = getLine(lineName);
    line.setCallProperties(props);
    ResourceStore.toLog("setOutgoingCall activeLine=" + activeLine + " lineName=" +
        lineName + " connectedNumber=" + connectedNumber + " props=" + props);
  }

  /**
   * A caller whose number is one of the '#'-separated parts of the active line's conference id is
   * treated as part of it: conference id "101#102" with caller "102" returns the active line and
   * nothing else is done. Otherwise a line dialing that same number is reused, then a free line;
   * none gives null.
   */
  public synchronized Line setIncomingCall(String calledNumber, String callingNumber,
      Hashtable props)
  {
    if (activeLine != null)
    {
      String confid = activeLine.getConferenceId();
      ResourceStore.toLog("setIncomingCall activeLine=" + activeLine +
          " callingNumber=" + callingNumber +
          " confid=" + confid + " props=" + props);
      if (confid != null)
      {
        String[] nums = confid.split("#");
        for (int i = 0; i < nums.length; i++)
        {
          if (nums[i].equals(callingNumber))
          {
            return activeLine;
          }
        }
      }
    }

    Line line = null;
    // Перевызов
    for (Enumeration en = lines.elements(); en.hasMoreElements();)
    {
      Line ln = (Line) en.nextElement();
      if (ln.getState() == Line.DIALING &&
          callingNumber.equals(ln.getConnectedNumber()))
      {
        line = ln;
        break;
      }
    }

    if (line == null)
      line = getLine();

    if (line == null)
      return null;

    line.setConnectedNumber(callingNumber, 2);
    line.setCallProperties(props);

    // Mode order: auto-answer only when no line is busy, extansMode once the busy count reaches
    // maxinlines, then auto-hold, else interactive. With maxinlines 3 and 3 busy lines the default
    // mode, ANSWER_BUSY, returns null.
    int ansMode = ANSWER_INTERACTIVE;
    int c = getActiveLinesCount();
    if (c == 0 && autooffhook)
    {
      ansMode = ANSWER_AUTO;
    }
    else if (c >= maxinlines)
    {
      ansMode = extansMode;
    }
    else if (autohold)
    {
      ansMode = ANSWER_HOLD;
    }

    ResourceStore.toLog("setIncomingCall activeLine=" + activeLine + " lines=" + c +
        " maxinlines=" + maxinlines + " ansMode=" + ansMode);
    switch (ansMode)
    {
      case ANSWER_INTERACTIVE:
        // Only when no other line is busy does the ringing line become active at once.
        if (c == 0)
        {
          setActiveLine(line);
        }
        if (ansmauto)
          setAnswerTimer(line, ansmdelay, ANSWER_MACHINE);
        line.fireAction("arise");
        break;

      case ANSWER_AUTO:
        setAnswerTimer(line, offhookdelay, ANSWER_AUTO);
        break;

      case ANSWER_HOLD:
        setAnswerTimer(line, holddelay, ANSWER_HOLD);
        break;

      case ANSWER_BUSY:
        return null;

      case ANSWER_FWD:
        // Forwarded at once without a timer; fwdNumber may be null here.
        device.forwardCall(line.getName(), fwdNumber);
        break;

      case ANSWER_MACHINE:
        setAnswerTimer(line, 1000, ANSWER_MACHINE);
        break;

      default:
        break;
    }
    return line;
  }

  /**
   * callinfo is "number;key=value;..." and numbers ending in "***" are skipped. A token without
   * '=' makes substring throw, which the catch prints. Markers map to data: "$" caller, "*" the
   * "to" value, "~" the "id" value, "|" username, "^" password; a missing key becomes the text
   * "null". With no parameters and an http URL as the application, the URL itself is the template
   * opened in the browser; otherwise the first argument holding each marker is changed once.
   */
  public void setCallInfo(String callinfo, String username, String password)
  {
    if (execapp && application != null && application.length() > 0)
    {
      try
      {
        String[] tokens = callinfo.split(";");
        String callingNumber = tokens[0];
        if (callingNumber.endsWith("***"))
          return;

        Hashtable t = new Hashtable();
        for (int i = 1; i < tokens.length; i++)
        {
          int n = tokens[i].indexOf("=");
          t.put(tokens[i].substring(0, n), tokens[i].substring(n + 1));
        }

        String app = application;
        String appstr = apprms;
        if (apprms.length() == 0 && application.startsWith("http://"))
        {
          appstr = application;
          app = null;
        }
        String[] markers = {"$", "*", "~", "|", "^"};
        String[] values = {callingNumber, "" + t.get("to"), "" + t.get("id"),
            "" + username, "" + password};

        if(app == null)
        {
          for (int i = 0; i < markers.length; i++)
            appstr = replaceMarker(appstr, markers[i], values[i]);

          if(appstr.startsWith("http://"))
          {
            java.awt.Desktop.getDesktop().browse(new URI(appstr));
          }
        }
        else
        {
          String[] args = getParametersArray(app, appstr);
          // For programs, args[0] is the program itself, so marker replacement starts at index 1;
          // a .class entry is not in args, so it starts at 0.
          int first = application.endsWith(".class") ? 0 : 1;
          for (int i = 0; i < markers.length; i++)
          {
            for (int j = first; j < args.length; j++)
            {
              if (args[j].indexOf(markers[i]) != -1)
              {
                args[j] = replaceMarker(args[j], markers[i], values[i]);
                break;
              }
            }
          }
          if (application.endsWith(".class"))
          {
            // The ".class" suffix is removed and the class's static main(String[]) runs in this
            // process instead of a new one.
            Class clazz = Class.forName(application.substring(0,
                application.lastIndexOf('.')));
            Class[] prmtypes = new Class[1];
            prmtypes[0] = args.getClass();
            Method m = clazz.getMethod("main", prmtypes);
            Object[] prms = new Object[1];
            prms[0] = args;
            m.invoke(null, prms);
          }
          else
          {
            Runtime run = Runtime.getRuntime();
            run.exec(args);
          }
        }

        // After a one-second pause the first free line other than the active one fires "arise".
        Thread.sleep(1000);
        Line line = null;
        for (Enumeration en = lines.elements(); en.hasMoreElements();)
        {
          Line ln = (Line) en.nextElement();
          if (ln != activeLine && ln.getState() == Line.IDLE)
          {
            line = ln;
            break;
          }
        }
        if (line != null)
          line.fireAction("arise");
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
    }
  }

  /**
   * Replaces only the first occurrence and assumes a one-character marker: "call $ now" with "$"
   * and "101" gives "call 101 now".
   */
  private static String replaceMarker(String str, String marker, String value)
  {
    int n = str.indexOf(marker);
    if (n == -1)
      return str;
    return str.substring(0, n) + value + str.substring(n + 1);
  }

  /**
   * Splits on spaces, keeping double-quoted text as one argument without quotes. A quote opens
   * only at the start or after a space; otherwise it stays in the token. Program "prog" with `-a
   * "x y" b` gives prog, -a, "x y" (unquoted), b. An unclosed quote ends the loop and the rest is
   * split plainly, so `a "b c` gives a, `"b`, c.
   */
  private String[] getParametersArray(String application, String prms)
  {
    Vector v = new Vector();
    if (application.length() > 0 && !application.endsWith(".class"))
      v.add(application);

    String str = prms;
    int n = str.indexOf('"');
    while (n != -1)
    {
      if (n > 0)
      {
        if (str.charAt(n - 1) != ' ')
        {
          n = str.indexOf('"', n + 1);
          continue;
        }
      }
      StringTokenizer stz = new StringTokenizer(str.substring(0, n), " ");
      while (stz.hasMoreTokens())
        v.addElement(stz.nextToken());

      str = str.substring(n);
      n = str.indexOf('"', 1);
      if (n == -1)
        break;
      v.addElement(str.substring(1, n));
      str = str.substring(n + 1);
      n = str.indexOf('"');
    }
    StringTokenizer stz = new StringTokenizer(str, " ");
    while (stz.hasMoreTokens())
      v.addElement(stz.nextToken());

    String[] array = new String[v.size()];
    v.copyInto(array);
    return array;
  }

  /**
   * Only makes the line active and sets its video flag when ringing; device.answerCall is not
   * called here.
   */
  public void answerCall(String lineName)
  {
    setActiveLine(lineName);

    int linestate = activeLine.getState();
    if (linestate == Line.RINGING)
    {
      activeLine.setVideo(device.getVideoMode() != -1);
    }
  }

  /**
   * With no active line, the first ringing line is taken; without one, an empty number returns and
   * any other number uses the first line in the list whatever its state, which fails if no line
   * was added.
   */
  public synchronized void processEnter(String number)
  { // Работа с активной линией
    if (activeLine == null)
    {
      Line line = null;
      for (Enumeration en = lines.elements(); en.hasMoreElements();)
      {
        Line l = (Line) en.nextElement();
        if (l.getState() == Line.RINGING)
        {
          line = l;
          break;
        }
      }
      if (line == null)
      {
        if (number.length() == 0)
          return;

        line = (Line) lines.firstElement();
      }
      setActiveLine(line);
      line.setActive(true);
    }

    int linestate = activeLine.getState();

    ResourceStore.toLog("processEnter activeLine=" + activeLine + " number=" +
        number + " linestate=" + linestate);

    if (linestate == Line.FAXSND ||
        linestate == Line.FAXRCV)
    {
      return;
    }
    else if (linestate == Line.RINGING)
    { // Принимаем входящий звонок
      // No line name is given; the device was told the active line by setActiveLine.
      device.answerCall();
      activeLine.setActive(true);
    }
    else
    {
      if (number.equals("video_call"))
      {
        // Video re-invites run on a new thread so this synchronized method does not wait for the
        // device.
        if (linestate == Line.CONNECTED ||
            linestate == Line.CONFERENCE)
        {
          final String name = activeLine.getName();
          new Thread()
          {
            public void run()
            {
              device.reinvite(name);
            }
          }.start();
        }
      }
      else if (!number.equals(""))
      {
        // An idle line dials a new call; a connected or conference line is swapped (held) and the
        // number is sent as a transfer; a held line transfers directly; other states ignore the
        // number.
        switch (linestate)
        {
          case Line.IDLE:
            makeCall(number, activeLine);
            return;
          case Line.CONNECTED:
          case Line.CONFERENCE:
          case Line.CONNECTED2:
            device.swapCall(activeLine.getName());
            break;
          case Line.HOLD:
            break;
          default:
            return;
        }
        device.transferCall(number);
        activeLine.lineStateChanged(Line.DIALING, number);
      }
    }
  }

  public void lineActionMenu(Line line, int x, int y, String input)
  {
    Vector fwdNumbers = null;
    // Empty input offers the configured forward number, if any, as a list; with typed input the
    // list is null and the input is passed instead.
    if (input.length() == 0)
    {
      fwdNumbers = new Vector();
      if (fwdNumber != null && fwdNumber.length() > 0)
        fwdNumbers.add(fwdNumber);
    }
    line.showActionMenu(activeLine, x, y, fwdNumbers, input);
  }

  public void lineActionMenu(Line line, int x, int y)
  {
    line.showActionMenu(activeLine, x, y, null, "");
  }

  /**
   * Each call starts a separate thread and keeps no reference to it, so it cannot be cancelled
   * from here.
   */
  public void setAnswerTimer(Line line, int delay, int mode)
  {
    Answer answer = new Answer(line, delay, mode);
    answer.start();
  }

  /**
   * Waits on its own monitor, which nothing in this class notifies, then acts only if the line is
   * still RINGING, so a call answered or ended in time is left alone. ANSWER_INTERACTIVE and
   * ANSWER_MACHINE both start the answering machine with the screening setting.
   */
  class Answer extends Thread
  {
    Line line;
    int timeout;
    /**
     * One of the ANSWER_* constants, chosen by setIncomingCall.
     */
    int ansmode;

    public Answer(Line line, int delay, int mode)
    {
      this.line = line;
      this.timeout = delay;
      this.ansmode = mode;
    }

    public synchronized void run()
    {
      try
      {
        wait(timeout);
      }
      catch (InterruptedException ie)
      {
      }
      if (line.getState() == Line.RINGING)
      {
        switch (ansmode)
        {
          case ANSWER_INTERACTIVE:
          case ANSWER_MACHINE:
            device.answerMachine(line.getName(), ansmscreening, ansmmaxtime);
            line.setAuto();
            break;
          case ANSWER_BUSY:
            device.dropCall(line.getName());
            break;
          case ANSWER_AUTO:
            // Auto-answer makes the line active and marks it active, as when the user selects it.
            setActiveLine(line);
            line.setActive(true);
            break;
          case ANSWER_HOLD:
            device.answerOnHold(line.getName());
            line.setHold(true);
            break;
          case ANSWER_FWD:
            device.forwardCall(line.getName(), fwdNumber);
            break;
        }
      }
    }
  }

}
