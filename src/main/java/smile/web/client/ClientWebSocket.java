package smile.web.client;

import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.json.smile.JSONArray;
import org.json.smile.JSONObject;
import org.json.smile.Utility;

import com.smile.net.WebSocket;

/**
 * JSON-RPC client over a WebSocket (no subprotocol, HTTP Basic credentials). A command
 * {"method", "params", "id"} waits for {"id", "result"} or {"id", "error": {"message"}}; an
 * indication has no id; a message the server pushes ({"method", "params"}) goes to the listener,
 * as does the loss of the connection.
 */
public class ClientWebSocket extends WebSocket {
	/**
	 * May still be null when the first pushed commands arrive. The constructor sets it under this
	 * lock and wakes the threads waiting for it.
	 */
	private WebSocketListener listener;
	/**
	 * Pending commands: Integer id to the call array. Callers and the reader thread use it
	 * concurrently.
	 */
	private Hashtable calls = new Hashtable();
	private int lastId;

	public ClientWebSocket(String url, String user, String passw, String proxy, WebSocketListener listener) throws Exception {
		super(url, null, user, passw, proxy);
		synchronized (this) {
			this.listener = listener;
			notifyAll();
		}
	}

	/**
	 * Waits at most 60 s for the answer. JSON objects and arrays come back as Map and List. The
	 * server's error answer throws an Exception with its message; a lost connection or no answer
	 * an IOException.
	 */
	public Object sendCommand(String method, Map params) throws Exception {
		// Slot 2 marks completion; slots 0 and 1 are meaningful only once it is set.
		Object[] call = new Object[3]; // result, error, done
		Integer id;
		synchronized (this) {
			id = Integer.valueOf(++lastId);
		}
		// wait needs this lock. The loop checks the done flag first, so an answer that arrives
		// before the wait is not missed.
		synchronized (call) {
			calls.put(id, call);
			try {
				send(method, params, id);
				// The remaining time is recomputed after each wakeup, so spurious wakeups never
				// stretch the 60 s.
				long end = System.currentTimeMillis() + 60000;
				for (long t = 60000; call[2] == null && t > 0; t = end - System.currentTimeMillis())
					call.wait(t);
			} finally {
				// Removed even on timeout or send failure, so a late answer finds no entry and is
				// dropped.
				calls.remove(id);
			}
			if (call[2] == null)
				throw new IOException("Request timeout");
			// The IOException from onClose is rethrown as is. A server error is wrapped with its
			// message text.
			if (call[1] instanceof IOException)
				throw (IOException) call[1];
			if (call[1] != null)
				throw new Exception(call[1].toString());
			Object result = call[0];
			if (result instanceof JSONArray)
				return ((JSONArray) result).getList();
			if (result instanceof JSONObject)
				return ((JSONObject) result).getMap();
			return result;
		}
	}

	public void sendIndication(String method, Map params) throws Exception {
		send(method, params, null);
	}

	/**
	 * Keeps the connection alive with a WebSocket ping carrying the text; failures are left to
	 * the next command to find.
	 */
	public void sendPing(String text) {
		try {
			sendPing(text.getBytes("UTF-8"));
		} catch (Exception e) {
		}
	}

	private synchronized void send(String method, Map params, Integer id) throws Exception {
		Map map = new HashMap();
		map.put("method", method);
		map.put("params", params);
		if (id != null)
			map.put("id", id);
		sendTextFrame(new JSONObject(map).toString().getBytes("UTF-8"));
	}

	/**
	 * An answer wakes its command; a pushed command runs on a thread of its own, so that it may
	 * send commands itself.
	 */
	protected void onTextFrame(byte[] buf) {
		try {
			final JSONObject json = Utility.parseJson(new String(buf, "UTF-8"));
			Object id = json.get("id");
			if (id != null) {
				Object[] call = (Object[]) calls.remove(id);
				if (call != null) {
					Object result = json.get("result");
					JSONObject error = (JSONObject) json.get("error");
					// A result wins. With neither a result nor an error message, the whole answer
					// text becomes the error.
					finish(call, result, result != null ? null : error != null ? error.get("message") : json.toString());
				}
			} else {
				final String method = (String) json.get("method");
				final JSONObject params = (JSONObject) json.get("params");
				// Runs on its own thread so the reader thread stays free to deliver answers to the
				// commands the listener sends.
				new Thread() {
					public void run() {
						synchronized (ClientWebSocket.this) {
							try {
								if (listener == null)
									ClientWebSocket.this.wait(5000);
							} catch (InterruptedException e) {
							}
						}
						listener.processCommand(method, params != null ? params.getMap() : new HashMap());
					}
				}.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The connection ended without close(): fails the waiting commands and tells the listener.
	 */
	public void onClose(int code, int cause) {
		super.onClose(code, cause);
		// Takes a snapshot. Entries stay in the table, and each waiting sendCommand removes its
		// own.
		Object[] list = calls.values().toArray();
		for (int i = 0; i < list.length; i++)
			finish((Object[]) list[i], null, new IOException("socket closed"));
		// The listener can be null if the connection ends while the constructor runs.
		if (listener != null)
			listener.connectionLost();
	}

	private static void finish(Object[] call, Object result, Object error) {
		// notify suffices because only the one sendCommand that owns this array waits on it.
		synchronized (call) {
			call[0] = result;
			call[1] = error;
			call[2] = Boolean.TRUE;
			call.notify();
		}
	}
}
