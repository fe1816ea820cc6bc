package smile.cti.phone.audio;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The sound device of the platform, supplied by the library's caller (a desktop one would wrap
 * javax.sound, a mobile one the platform's audio API). Lines carry 8 kHz 16-bit signed
 * little-endian mono PCM. A source line (playback: speaker or ring device) is written as a sound
 * card is: write blocks while the device's buffer is full, so a writer keeps real time. A target
 * line (capture: microphone) is read likewise: read blocks until the samples are captured.
 * Closing the stream closes the line. Echo cancelling and gain control are the device's own.
 */
public interface AudioSystem {

    /** Names of the playback devices; the first is the default. */
    String[] getSourceLines();

    /** Names of the capture devices; the first is the default. */
    String[] getTargetLines();

    /**
     * Opens one of the names from getSourceLines(). Writes take the 8 kHz 16-bit mono PCM above
     * and block to keep real time.
     */
    OutputStream openSourceLine(String name) throws IOException;

    /**
     * Opens one of the names from getTargetLines(). Reads block until the requested samples are
     * captured.
     */
    InputStream openTargetLine(String name) throws IOException;

    /** Echo canceller with the given tail in ms, 0 for the device's default; -1 turns it off. */
    void setAEC(int tail);

    /**
     * Turns the device's gain control on or off for playback.
     */
    void setAGCPlayback(boolean on);

    /**
     * Turns the device's gain control on or off for capture.
     */
    void setAGCRecord(boolean on);

    /** Whether the phone's ringer is silenced. */
    boolean getSilentMode();

    void vibrate();
}
