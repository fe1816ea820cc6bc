package smile.cti.client;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import org.json.smile.JSONArray;
import org.json.smile.JSONException;
import org.json.smile.JSONObject;
import org.json.smile.Utility;

import smile.util.MimeMessage;

/**
 * JSON RPC client over SIP MESSAGE protocol
 * Handles incoming JSON messages as commands 
 */
 
public class SIPMessageConnector extends ServerConnector {
  private Random random = new Random();
  private Map rpcs = Collections.synchronizedMap(new HashMap());
  private String serviceName;

  public SIPMessageConnector(ServiceManager manager, String serviceName) throws Exception{
    super(manager);
    this.serviceName = serviceName;
  }  
	/**
	 * JSON results come back as plain List or Map; anything else is returned unchanged.
	 */
	public Object sendCommand(String method, Map params) throws Exception {
  
    RPC rpc = new RPC(serviceName, method, params, true); // Synchronously send RPC request and wait for result
    Object result = rpc.call();
    if (result instanceof JSONArray)
      return ((JSONArray) result).getList();
    else if (result instanceof JSONObject)
      return ((JSONObject) result).getMap();
    else
      return result;
  }
  public void sendIndication(String method, Map params) throws Exception {
  
    RPC rpc = new RPC(serviceName, method, params, false); // Send event without request id
    rpc.call();
  }
  /**
   * SIP MESSAGE processing as JSON RPC server
   */
  public int processMessage(MimeMessage mimeMessage) {

    byte[] content = mimeMessage.getContentBytes();
    String message;
    try {
      // Payload is decoded as UTF-8, with the platform charset as a fallback.
      message = new String(content, "UTF-8");
    } catch(UnsupportedEncodingException e) {
      message = new String(content);
    }      
    try {
      // Check for JSON notification/request
      JSONObject json = Utility.parseJson(message);
      Object id = json.get("id");
      // An "id" marks a reply to a pending request. A reply with no matching RPC is still
      // acknowledged with 200.
      if (id != null) { // response
        RPC rpc;
        synchronized (rpcs) {
          rpc = (RPC) rpcs.remove(id);
        }
        if (rpc != null) {
          Object result = json.get("result"); // Success result
          if (result != null)
            rpc.setResult(result);
          else {
            JSONObject error = (JSONObject) json.get("error"); // Error
            rpc.setError(error != null ? error.get("message") : json.toString());
          }
        }
      } else { // request/event
        // Command processing
        new CommandHandler(json);
      }
      return 200;
    } catch(Throwable e) {
      toLog(e + ": " + message);
      // Any parse or dispatch failure answers the SIP MESSAGE with 400.
      return 400;
    }
  }
  public boolean processResponse(String messageId, int messageStatus) {
    RPC rpc;
    synchronized (rpcs) {
      rpc = (RPC) rpcs.remove(messageId);
    }
    if (rpc != null)
      rpc.processResponse(messageStatus);
    return true;
  }
  public boolean processTimeout(String messageId) {
    RPC rpc;
    synchronized (rpcs) {
      rpc = (RPC) rpcs.remove(messageId);
    }
    if (rpc != null)
      rpc.processTimeout();
    return true;
  }
  /**
   * Clears the table and wakes every call() pending in it with an error, so no caller waits out
   * its timeout.
   */
  public void connectionLost() {
    super.connectionLost();
    Vector pending;
    synchronized (rpcs) {
      pending = new Vector(rpcs.values());
      rpcs.clear();
    }
    for (Iterator it = pending.iterator(); it.hasNext(); ) {
      RPC rpc = (RPC) it.next();
      rpc.setError("socket closed");
    }
  }

  /**
   * Class for processing SIP MESSAGE requests with command in JSON format
   */
  class CommandHandler implements Runnable {
    String method;
    Map parameters;
    
    public CommandHandler(JSONObject json) throws JSONException {
      method = (String) json.get("method");
      JSONObject jobj = (JSONObject) json.get("params");
      parameters = jobj.getMap();
      // The command runs on its own thread, so the SIP MESSAGE is answered before the command
      // completes. Exceptions from the command are discarded.
      new Thread(this).start(); // For asynchronous command processing
    }
    public void run() {
      try {
        // Process command from SIP MESSAGE
        processCommand(method, parameters);
      } catch(Exception e) {
      }
    }
  }
  /**
   * Class to manage RPC transaction using SIP MESSAGE payload for commands
   */
  class RPC {
    int id=-1;  // Request id in the sent JSON message, -1 for events
    private String to, from, message, contentType, contentSubtype;
    private Object result;
    private boolean error;
    
    public RPC(String to, String from, String message, String contentType, String contentSubtype) throws Exception {
      this.to = to;
      this.from = from;
      this.message = message;
      this.contentType = contentType;
      this.contentSubtype = contentSubtype;
    }
    public RPC(String to, // recipient userid
               String method, 
               Map params, 
               boolean ret) throws Exception {
      this.to = to;
      from = getUserId();
      contentType = "application";
      contentSubtype = "json";
      Map jobj = new HashMap();
      jobj.put("method", method);
      jobj.put("params", params);
      if (ret) {
        // Random request id used to match the JSON reply.
        id = random.nextInt(); // Response required
        jobj.put("id", id);
      }
      message = new JSONObject(jobj).toString();
    }
    public synchronized void processResponse(int messageStatus) {
      // Provisional responses (below 200) are ignored. A failure status does not override a result
      // that has already arrived.
      if (messageStatus < 200) // provisional response - ignore
        return;
      if (messageStatus >= 300) { // Failed 
        if (result == null) {
          result = "Response status " + messageStatus;
          error = true;
        }
      } else if (messageStatus >= 200 && id == -1 && result == null) 
        result = messageStatus; // OK response to event
      notify(); // For call() waiting
    }
    public synchronized void processTimeout() {
      error = true;
      notify(); // For call() waiting
    }
    public synchronized void setResult(Object result) {
      this.result = result;
      notify(); // For call() waiting
    }
    public synchronized void setError(Object result) {
      this.result = result;
      error = true;
      notify(); // For call() waiting
    }
    public synchronized Object call() throws Exception {
      byte[] data = message.getBytes("UTF-8");
      // Registered under both the SIP message id (for the transport response) and the request id
      // (for the JSON reply), before either can be looked up.
      String mid;
      synchronized (rpcs) {
        mid = sendMessage(to, from, data, data.length, contentType, contentSubtype);
        rpcs.put(mid, this); // Associate messageID with RPC
        if (id != -1) // Associate request ID with RPC
          rpcs.put(id, this);
      }
      try {
        // Waits up to 60 s. A request whose 2xx arrived without a result then gets 30 s more for
        // the JSON reply; an event, a failed request or one without any response fails at once.
        wait(60000); // Wait for response/result
      } catch(InterruptedException e) {
      }
      boolean answered = rpcs.remove(mid) == null; // taken by its response
      if (result == null) {
        if (id == -1)
          throw new Exception("Request timeout");
        else if (error || !answered) {
          rpcs.remove(id);
          throw new Exception("Request timeout");
        }
        try {
          wait(30000); // Response received - wait for result
        } catch(InterruptedException e) {
        }
      }
      // Always unregistered by request id so late replies find no entry.
      rpcs.remove(id);
      if (result == null)
        throw new Exception("Request timeout");
      if (error)
        throw new Exception(result.toString());
      else
        return result;  
    }
  }
}
