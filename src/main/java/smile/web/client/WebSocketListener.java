package smile.web.client;

import java.util.Map;

/**
 * Receives what a ClientWebSocket gets from the server without asking: commands and the loss of
 * the connection.
 */
public interface WebSocketListener {
	/**
	 * Runs on a new thread for each command. params is never null.
	 */
	public void processCommand(String method, Map params);
	public void connectionLost();
}
