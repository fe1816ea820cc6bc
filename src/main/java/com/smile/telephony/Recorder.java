package com.smile.telephony;

import java.util.Hashtable;

/**
 * Owner of a recording; PipeRecorder calls stopRecording when the recording ends.
 */
public interface Recorder {

	void startRecording(CTIPort port, String sourceURI, Hashtable properties);

	void stopRecording(String targetURI);
}
