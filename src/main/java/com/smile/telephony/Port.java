package com.smile.telephony;

import com.smile.sound.WavAudioFormat;

import java.io.InputStream;
import java.util.Hashtable;

/**
 * A call channel as CTIPort drives it. States and results are the ones of PhoneLine and SipPort:
 * makeCall/progressCall give "VOICE", "ALERTED", "PROGRESS", "INBAND", "BUSY", "NO ANSWER", ...;
 * retriveSignal gives a queued character, 0x1d dropped, 0x1c released, 0x1a timeout.
 */
public interface Port extends Resource {

	int getState();

	/**
	 * Mixer routes this socket to itself to take the channel into a conference.
	 */
	RouteSocket getRouteSocket();

	/**
	 * Returns 1 when a call is waiting on this port; does not block.
	 */
	int waitCall(int maxtime);

	boolean proceed();

	int acceptCall(int rings);

	boolean answerCall(int rings);

	/**
	 * The result is one of the strings listed above.
	 */
	String makeCall(String destAddr, int timeout, CallInfo info);

	String progressCall(int timeout);

	void dropCall(int cause);

	void release();

	void hold();

	void resume();

	String getCalledNumber();

	String getCallingNumber();

	String getConnectedNumber();

	void setOriginNumber(String number);

	int getDisconnectCause();

	boolean isCallDisconnected();

	Hashtable getCallInfo();

	AudioCodec[] getAudioCodecs(int mode);

	int play(InputStream stream, char[] signalMask, int maxtime, WavAudioFormat format);

	/**
	 * Returns a queued character or one of the control codes above.
	 */
	char retriveSignal(int timeout);

	void sendDigits(String digits);
}
