package smile.cti.client;

/**
 * Receives the state changes of one line.
 */
public interface LineEventListener {
	/**
	 * Called with the line whose state changed. Read the new state from it.
	 */
	public void stateChanged(LineInfo line);
}
