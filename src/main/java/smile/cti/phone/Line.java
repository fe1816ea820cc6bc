package smile.cti.phone;

import java.util.Map;
import java.util.Vector;

import smile.util.ResourceStore;

/**
 * virtual line bound to a visual pane
 */
public class Line
{
    /* line states */
    public final static int
        IDLE         = 0,
        DIALING      = 1,
        RINGING      = 2,
        CONNECTED    = 3,
        HOLD         = 4,
        CONFERENCE   = 5,
        ERROR        = 6,
        MUTE         = 7,
        DISCONNECTED = 8,
        RESUMED      = 9,
        // additional states
        CONNECTED2   = 10,
        FAXSND       = 11,
        FAXRCV       = 12,
        FAXEND       = 13,
        ANSMACH      = 14,
        DIALING2     = 15,
        HOLD2        = 16,
        PARK         = 17,
        TERMINATED   = 18,
        CONFERENCE_START = 19,
        CONFERENCE_STOP  = 20,
        CONFERENCE_ADDED = 21,
        CONFERENCE_REMOVED = 22;

    private String   name;
    private int      linestate;        
    private boolean  auto;            /* this line under automatic control */
    private boolean  hold;            /* this line on hold */
    private boolean  park;            /* this line in parking */
    private boolean  connected;       /* this line is connected */
    private boolean  xferon;          /* transferring calls on this line */
    /**
     * voiceconn values: 0 none, 1 talking on M1, 2 on M2, 3 conference; a HOLD or RESUMED event
     * swaps 1 and 2.
     */
    private int      voiceconn = 0;   /* 1, if connected via M1, 2 - via M2, 3 conference */
    private String   stateDescription;  /* description for state */
    private String   d1 = "";         /* description for M1 */
    private String   d2 = "";         /* description for M2 */
    private long     startTime;       /* connection start time */
    private boolean  inbound;         /* inbound call */
    private String   connectedNumber = ""; /* connected number */
    private String   conferenceLine;  /* line used for transfer to conference */
    private String   conferenceId;    /* master conference id for this line */
    private String   recfile;         /* recording file name */
    private String   callId;
    private LinePane linePane;

    /**
     * constructor virtual line
     * @param name - name
     * @param linePane visual object for display line
     */
    public Line(String name, LinePane linePane)
    {
        this.name = name;
        this.linePane = linePane;
    }

    /**
     * set visual pane to line
     */
    public void setLinePane(LinePane linePane)
    {
        this.linePane = linePane;
    }

    /**
     * get visual pane
     */
    public LinePane getLinePane()
    {
        return linePane;
    }

    public String toString()
    {
        return name;
    }

    public void setActive(boolean mode)
    {
        linePane.setActive(mode);
    }

    /**
     * start automatic call
     */
    public void setAuto()
    {
        auto = true;
        linePane.setState(ANSMACH);
    }

    /**
     * set hold on state
     */
    public void setHold(boolean b)
    {
        hold = b;
        linePane.setState(b ? HOLD : RESUMED);
    }

    /**
     * set park state
     */
    public void setPark()
    {
        park = true;
        linePane.setState(PARK);
    }

    /**
     * get line name
     */
    public String getName()
    {
        return name;
    }

    /**
     * get line dialing state
     */
    public int getState()
    {
        return linestate;
    }

    /**
     * set line dialing state
     * @param state - dialing state
     */
    protected void setState(int state)
    {
        linestate = state;
    }

    /**
     * check if the call is inbound
     */
    public boolean isInbound()
    {
        return inbound;
    }

    /**
     * get automatic call mode
     */
    public boolean isAuto()
    {
        return auto;
    }

    /**
     * get hold mode
     */
    public boolean isHold()
    {
        return hold;
    }

    /**
     * get park mode
     */
    public boolean isPark()
    {
        return park;
    }

    /**
     * get connected mode
     */
    public boolean isConnected()
    {
        return connected;
    }

    /**
     * get transferring mode
     */
    public boolean isTransferring()
    {
        return xferon;
    }

    /**
     * check if calls on this line can be transferred
     * @return true, if a line can be transferred
     */
    public boolean canBeTransferred()
    {
        // Transfer is possible while a transfer dial is running or while two calls share the line.
        return xferon || voiceconn == 1 || voiceconn == 2;
    }

    /**
     * check if this line is in conference now
     * @return true if this line in conference now
     */
    public boolean inConference()
    {
        return conferenceId != null || voiceconn == 3;
    }

    /**
     * get conference id
     */
    public String getConferenceId()
    {
        return conferenceId;
    }

    /**
     * set conference id
     * @param confId conference id to join line
     */
    public void setConferenceId(String confId)
    {
        conferenceId = confId;
        // A null or empty id clears the conference id but leaves the pane state as it is.
        if (confId != null && confId.length() > 0)
            linePane.setState(CONFERENCE);
    }

    /**
     * set conference
     * @param confId conference id, if null then remove conference id
     * @param confName conference name
     */
    public void setConferenceId(String confId, String confName)
    {
        conferenceId = confId;
        // Unlike the one-argument form, this sets CONFERENCE on the pane even when confId is null.
        linePane.setState(CONFERENCE);
        linePane.setStateDescription(confName);
    }

    /**
     * get conference line
     */
    public String getConferenceLine()
    {
        return conferenceLine;
    }

    /**
     * set conference line
     * @param confLine used to transfer a call to the conference
     */
    public void setConferenceLine(String confLine)
    {
        conferenceLine = confLine;
    }

    /**
     * set recording file name
     * @param filename recording file name
     */
    public void setRecordingFile(String filename)
    {
        recfile = filename;
    }

    /**
     * get recording file name
     * @return recording file name
     */
    public String getRecordingFile()
    {
        return recfile;
    }

    public void fireAction(String action)
    {
        linePane.fireAction(action);
    }

    /**
     * change status on conference
     * @param line - line
     */
    public void setJoined(Line line)
    {
        voiceconn = 3; /* set conference state */
        linePane.setState(CONFERENCE);
    }

    /**
     * drop call - disconnected
     * @param number - counter idenifier (lines on voice conn)
     */
    public void dropParty(String number)
    {
        /* this state drop from conference */
        if (number.equals(d1))
        {
            d1 = "";
            stateDescription = d2;
        }
        else if (number.equals(d2))
        {
            d2 = "";
            stateDescription = d1;
        }

        // Dropping a party ends split mode, but a conference line stays at 3.
        if (voiceconn != 3)
        {
            voiceconn = 0;
        }

        linePane.setStateDescription(stateDescription);
    }

    /**
     * set call attibutes
     * @param map - dictionary with call parameters
     */
    public void setCallProperties(Map map)
    {
        callId = (String)map.get("cti.CallID");
        linePane.setCallProperties(map);
    }

    /**
     * switch on/off video capture
     * @param mode - on/off
     */
    public void setVideo(boolean mode)
    {
        linePane.setVideo(mode);
    }

    /**
     * get call id
     */
    public String getCallId()
    {
        return callId;
    }

    /**
     * get connection time
     * @return talking time in millisecond
     */
    public long getConnectionTime()
    {
        // Returns 0 unless connected; startTime is set on the first CONNECTED event only.
        return connected ? System.currentTimeMillis() - startTime : 0;
    }

    /**
     * get line state description
     * @return state description
     */
    public String getStateDescription()
    {
        return stateDescription;
    }

    /**
     * get conected phone number
     * @return connected phone number
     */
    public String getConnectedNumber()
    {
        return connectedNumber;
    }

    /**
     * set new connected number
     * @param number new number
     * @param state new state
     */
    public void setConnectedNumber(String number, int state)
    {
        connectedNumber = number;

        // A trailing "***" is cut off; "#***" leaves an empty number. Example: "123***" becomes
        // "123".
        boolean autoanswer = connectedNumber.endsWith("***");

        if (autoanswer)
        {
            connectedNumber = connectedNumber.substring(
                0, connectedNumber.length() - "***".length());

            if (connectedNumber.equals("#"))
                connectedNumber = "";
        }

        linePane.setStateDescription(connectedNumber);
    }

    /**
     * set line active
     */
    public void setActive()
    {
        if (auto)
        {
            /* automatic mode */
            auto = false;
            linePane.setState(CONNECTED);
        }
        else if (hold)
        {
            hold = false;
            linePane.setState(CONNECTED);
        }
    }

    /**
     * show menu
     * @param activeLine
     * @param x - position
     * @param y - position
     * @param fwdNumbers - forward numbers
     * @param number - transfer number
     */
    public void showActionMenu(Line activeLine,
        int x, int y, Vector fwdNumbers, String number)
    {
        if (linestate == IDLE) return;

        if (linestate == RINGING)
        {
            /* show number forwarding */
            linePane.showAnswerActionMenu(x, y, fwdNumbers);
        }
        else
        {
            Vector menuItems = new Vector();
            for (int i = 0; i < Lines.MENU_ITEMS2.length; i++)
            {
                // Only items 0 and 1 (Answer, Disconnect) are offered on a held or automatic line.
                if (i > 1 && (hold || auto)) continue;
                // Items 4 to 6 (split, transfer, conference) show only on the active line.
                if (i > 3 && i < 7 && (this != activeLine))
                    continue;

                boolean set = false;

                switch (i)
                {
                    case 0: /* answer */
                        set = hold || auto; break;

                    case 1: /* disconnect */
                        // not while two calls are on the line
                        set = linestate == CONNECTED &&
                            voiceconn != 1 && 
                            voiceconn != 2;
                        break;

                    case 2: /* hold */
                        set = linestate == CONNECTED; break;

                    case 3: /* resume */
                        set = linestate == HOLD; break;

                    case 4: /* split */
                        set = voiceconn == 1 || 
                              voiceconn == 2;
                        break;

                    case 5: /* transfer*/
                        set = canBeTransferred();
                        break;

                    case 6: /* make conference*/
                        set = voiceconn == 1 || 
                              voiceconn == 2;
                        break;

                    case 7: /* park */
                        // Park needs a non-empty number; number must not be null.
                        set = (number.length() > 0 &&
                            (linestate == CONNECTED || linestate == HOLD));
                        break;

                    case 8: /* join */
                        set = (this != activeLine && activeLine != null);
                        break;

                    case 9: /* cancel call */
                        set = linestate == DIALING;
                        break;
                }

                if (set) menuItems.add(Lines.MENU_ITEMS2[i]);
            }

            linePane.showActionMenu(x, y, menuItems);
        }
    }

    /**
     * process line state event
     */
    public synchronized void lineStateChanged(int newstate, String desc)
    {
        // Synchronized because CONNECTED and DISCONNECTED call notify, which needs the monitor.
        ResourceStore.toLog(name + ": state=" + linestate + 
            " newstate=" + newstate + " - " + desc +
            " vc=" + voiceconn + " d1=" + d1 + " d2=" + d2);

        if (newstate == RINGING)
        {
            linePane.setState(RINGING);
            linePane.setStateDescription(desc);
            stateDescription = desc;
            d1 = desc;
            inbound = true;
            linestate = newstate;
        }
        else if (newstate == DIALING)
        {
            // A DIALING event while connected or on hold is a transfer dial: the new party goes
            // into d2 and xferon is set.
            if (linestate == CONNECTED)
            {
                linePane.setState(DIALING2, desc); /* on xfer */
                d2 = desc;
                xferon = true;
            }
            else
            {
                /* on hold or on setup */

                if (linestate == HOLD)
                {
                    linePane.setState(DIALING2, desc); /* on xfer */
                    d2 = desc;
                    xferon = true;
                }
                else
                {
                    linePane.setState(DIALING, desc); /* outgoing call */
                    d1 = desc;
                }
            }

            linestate = newstate;
            stateDescription = desc;
        }
        else if (newstate == HOLD)
        {
            // While two calls share the line, a HOLD event switches the talking call between M1
            // and M2 and the line stays CONNECTED.
            if (voiceconn == 1)
            {
                /* on split */
                voiceconn = 2;
                stateDescription = d2;
                linestate = CONNECTED;
                linePane.setState(CONNECTED2, d2);
            }
            else if (voiceconn == 2)
            {
                voiceconn = 1;
                stateDescription = d1;
                linestate = CONNECTED;
                linePane.setState(HOLD2, d1);
            }
            else
            {
                // A HOLD event on a line already on hold toggles it back to CONFERENCE or
                // CONNECTED.
                if (linestate != HOLD)
                {
                    /* outgoing call */
                    linePane.setState(HOLD);
                    linestate = newstate;
                }
                else
                {
                    if (inConference())
                    {
                        linePane.setState(CONFERENCE);
                        linestate = CONFERENCE;
                    }
                    else
                    {
                        linePane.setState(CONNECTED);
                        linestate = CONNECTED;
                    }
                }
            }
        }
        else if (newstate == RESUMED)
        {
            /* resume on dial or split */
            linestate = CONNECTED;

            switch (voiceconn)
            {
                case 1:
                    voiceconn = 2;
                    linePane.setState(CONNECTED, stateDescription);
                    break;

                case 2:
                    voiceconn = 1;
                    linePane.setState(CONNECTED, stateDescription);
                    break;

                case 3:
                    linePane.setState(CONFERENCE, stateDescription);
                    break;

                default:
                    linePane.setState(RESUMED, stateDescription);
            }

            // Resume clears transfer, hold and park flags whatever voiceconn was.
            xferon = hold = park = false;
        }
        else if (newstate == CONFERENCE)
        {
            voiceconn = 3;
            linePane.setState(CONFERENCE, desc);
            stateDescription = desc;
            linestate = CONFERENCE;
            connected = true;
            xferon = false;
        }
        else if (newstate == CONNECTED2)
        {
            /* by transfer - after dial, to split conversation */
            voiceconn = 2;
            linePane.setState(CONNECTED2);
            linestate = CONNECTED;
        }
        else if (newstate == CONNECTED)
        {
            /* is called by answer() */
            if (conferenceId != null || (linestate == CONFERENCE && 
                desc.indexOf(',') != -1))
            {
                linePane.setState(CONFERENCE); /* conference start */
            }
            else
            {
                if (!auto && !hold) linePane.setState(CONNECTED);
                if (!connected) startTime = System.currentTimeMillis();
                linestate = newstate;
            }

            connected = true;
            notify();
            xferon = false;
        }
        else if (newstate == DISCONNECTED)
        {
            voiceconn = 0;
            d1 = d2 = stateDescription = "";
            linePane.setState(DISCONNECTED, desc);
            connectedNumber = "";
            conferenceLine = null;
            conferenceId = null;
            // DISCONNECTED resets all per-call fields, so the next call on this line starts clean.
            connected = inbound = hold = auto = park = xferon = false;
            recfile = null;
            linestate = newstate;
            callId = null;

            /* wait while call session is closed */
            notify();
        }
        else if (newstate == FAXSND)
        {
            linePane.setState(FAXSND);
            linestate = newstate;
        }
        else if (newstate == FAXRCV)
        {
            linePane.setState(FAXRCV);
            linestate = newstate;
        }
        else if (newstate == FAXEND && (linestate == FAXSND || linestate == FAXRCV))
        {
            linePane.setState(CONNECTED);
            linestate = CONNECTED;
        }
        else
        {
            linestate = newstate;
            stateDescription = desc;
            linePane.setState(newstate);
            linePane.setStateDescription(desc);
        }
    }
}
