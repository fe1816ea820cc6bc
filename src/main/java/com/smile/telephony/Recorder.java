package com.smile.telephony;

/**
 * Owner of a recording; PipeRecorder calls stopRecording when the recording ends.
 */
public interface Recorder {

	void stopRecording(String targetURI);
}
