package com.smile.telephony.sip;

import com.smile.telephony.DeviceListener;
import com.smile.telephony.Resource;
import com.smile.telephony.ResourceProvider;
import com.smile.telephony.sip.message.Request;
import com.smile.telephony.sip.stack.ServerTransaction;

import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

/**
 * This class represents a device that provides SIP endpoints.
 * SIP endpoints can be accessed through the public getResources
 * method to perform call operations and access the network resources.
 */
public class SipDevice implements ResourceProvider {

  /**
   * Shared by all devices, so the static helpers below act on the endpoints of every device that
   * has built its resources.
   */
  private static Vector endpoints = new Vector();
  protected Resource[] resources;
  
  private int channels = 1;

  /**
   * This method sets the number of channels from the config data.
   * This is defined by the ResourceProvider interface.
   * 
   * @param board The board name
   * @param data The config data
   */
  @Override
  public void startBoard(String board, byte[] data) {
    // One channel per byte of config data; empty data gives zero channels and so endpoints with no
    // ports.
    channels = data.length;
  }

  /**
   * This method opens the specified device channel.
   * 
   * @param chname The name of the device channel
   * @return True if successful, false otherwise
   */
  public static boolean openChannel(String chname) {
    return true;
  }
  
  /**
   * This method returns the call endpoint resources for this device.
   * One endpoint is created per transport, each with one port per channel.
   * This is defined by the ResourceProvider interface.
   * 
   * @return The endpoint resources
   */
  @Override
  public Resource[] getResources() {
    // Resources are built once; later calls return the same array and never add the endpoints to
    // the shared list again.
    if (resources != null) {
      return resources;
    }
    
    Vector ports = new Vector();
    String[] transport = getTransport();
    for (int i=0; i < transport.length; i++) {
      SipEndpoint sip = createEndpoint(transport[i]);
      for (int j=0; j < channels; j++) {
        // Port names are the endpoint's default name followed by the channel index, starting at 0.
        ports.add(sip.createPort(sip.getDefaultPortName()+j));
      }
      endpoints.add(sip);
    }
    System.out.println(this+" ports="+ports);

    resources = new Resource[ports.size()];
    ports.copyInto(resources);
    return resources;
  }
  
  protected String[] getTransport() {
    String[] transport = {"UDP", "WSS"};
    return transport;
  }
  
  protected SipEndpoint createEndpoint(String transport) {
    return new SipEndpoint(transport);
  }

  /**
   * This method returns the name of this device.
   * This is defined by the ResourceProvider interface.
   * 
   * @return The device name
   */
  @Override
  public String getDeviceName() {
    return "SIP Device";
  }

  public static String sendMessage(String dest, String orig, String text) throws Exception {
    byte[] content = text.getBytes("UTF-8");
    // A message with no call id, sent as UTF-8 text/plain with the encoded byte length.
    return sendMessage(null, dest, orig, content, content.length, "text", "plain");
  }
  
  public static String sendMessage(String callId, String dest, String orig, Object content, int contentLength, 
      String type, String subtype) throws Exception 
  {
    // Endpoints are tried in creation order and the first non-null message id wins; null means no
    // endpoint sent it.
    Enumeration en = endpoints.elements();
    while (en.hasMoreElements()) {
      SipEndpoint sip = (SipEndpoint)en.nextElement();
      String messageId = sip.sendMessage(callId, dest, orig, content, contentLength, type, subtype);
      if (messageId != null) return messageId;
    }
    return null;
  }
  
  public static void sendMessageResponse(String callId, int statusCode) {
    Enumeration en = endpoints.elements();
    while (en.hasMoreElements()) {
      SipEndpoint sip = (SipEndpoint)en.nextElement();
      // Stops at the first endpoint that claims the call id.
      if (sip.processMessageResponse(callId, statusCode)) return;
    }
  }
  
  public static String deliverMessage(Request request, ServerTransaction transaction) {
    Enumeration en = endpoints.elements();
    while (en.hasMoreElements()) {
      SipEndpoint sip = (SipEndpoint)en.nextElement();
      String messageId = sip.deliverMessage(request, transaction);
      if (messageId != null) return messageId;
    }
    return null;
  }
  
  /**
   * This method sets the device listener for all SIP endpoints.
   * 
   * @param listener The device listener object
   */
  public static void setDeviceListener(DeviceListener listener) { 
    Enumeration en = endpoints.elements();
    while (en.hasMoreElements()) {
      SipEndpoint sip = (SipEndpoint)en.nextElement();
      sip.setDeviceListener(listener);
    }
  }

  public static void setCapabilities(int[] caps) throws Exception {
    Enumeration en = endpoints.elements();
    while (en.hasMoreElements()) {
      SipEndpoint sip = (SipEndpoint)en.nextElement();
      sip.setCapabilities(caps);
      Map epProperties = sip.getProperties();
      // The capabilities are also stored in each endpoint's properties under the key
      // "h323.capabilities".
      epProperties.put("h323.capabilities", caps);
    }
  }
  
  public static void setJitterBuffer(int minvalue, int maxvalue) {
    Enumeration en = endpoints.elements();
    while (en.hasMoreElements()) {
      SipEndpoint sip = (SipEndpoint)en.nextElement();
      sip.setMinJitter(minvalue);
      sip.setMaxJitter(maxvalue);
    }
  }
  
  public static String doRegistration(Map props, boolean sync) throws Exception {
    Enumeration en = endpoints.elements();
    while (en.hasMoreElements()) {
      SipEndpoint sip = (SipEndpoint)en.nextElement();
      String res = sip.doRegistration(props, sync);
      if (res != null) return res;
    }
    // Reached when no endpoint returned a result, including when no endpoints exist yet.
    throw new Exception("Transport unavailable");
  }
  
  public static void cancelRegistration(Map props) {
    Enumeration en = endpoints.elements();
    while (en.hasMoreElements()) {
      SipEndpoint sip = (SipEndpoint)en.nextElement();
      sip.cancelRegistration(props);
    }
  }
  
  public static void cancelRegistration(boolean unreg) {
    Enumeration en = endpoints.elements();
    while (en.hasMoreElements()) {
      SipEndpoint sip = (SipEndpoint)en.nextElement();
      sip.cancelRegistration(unreg);
    }
  }

  public static String getRegisteredUsername() {
    Enumeration en = endpoints.elements();
    while (en.hasMoreElements()) {
      SipEndpoint sip = (SipEndpoint)en.nextElement();
      String res = sip.getRegisteredUsername();
      if (res != null) return res;
    }
    return null;
  }
  
  public static void setStun(String regkey, String stunserver) {
    Enumeration en = endpoints.elements();
    while (en.hasMoreElements()) {
      SipEndpoint sip = (SipEndpoint)en.nextElement();
      // Only the first endpoint whose registration id matches gets the STUN server; a null regkey
      // throws NullPointerException.
      if (regkey.equals(sip.getRegistrationId())) {
        sip.setStun(stunserver);
        break;
      }
    }
  }
  
  public static void setProperty(String key, Object value) {
    Enumeration en = endpoints.elements();
    while (en.hasMoreElements()) {
      SipEndpoint sip = (SipEndpoint)en.nextElement();
      sip.setProperty(key, value);
    }
  }
  
  public static void setRegistrationPassword(String pass) {
    Enumeration en = endpoints.elements();
    while (en.hasMoreElements()) {
      SipEndpoint sip = (SipEndpoint)en.nextElement();
      // Stops at the first endpoint that accepts the password.
      if (sip.setRegistrationPassword(pass)) {
        return;
      }
    }
  }
}
