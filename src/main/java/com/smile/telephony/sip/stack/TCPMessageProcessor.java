/*
 * Caches outgoing TCP connections keyed by "host:port" strings. getMessageChannel opens a socket
 * on demand and may store one channel under both its given host name and its numeric address.
 * dispose closes every cached channel, and channels leave the table through removeMessageChannel,
 * which drops both key forms.
 */
package com.smile.telephony.sip.stack;

import java.net.InetAddress;
import java.net.Socket;
import java.util.Hashtable;

/**
 * TCP processor for a stack. This embeds a connection cache that
 * maintains open connections.
 *
 */
public class TCPMessageProcessor  implements MessageProcessor{     
       protected SipStack sipStack;
 	  /**
 	   * Maps "host:port" strings to channels; one connection can appear under two keys.
 	   */
 	  private Hashtable channels;
     public TCPMessageProcessor(SipStack sipStack,int port) throws Exception {
	     this.sipStack=sipStack;
	     channels = new  Hashtable();
      }           
     public void dispose(){
       // Copies the values first so the table is not iterated while channels close; a channel
       // stored under two keys is closed once per key.
       Object[] open = channels.values().toArray();
       for (int i = 0; i < open.length; i++) ((MessageChannel)open[i]).close();
       channels.clear();
     }
    protected Socket createSocket(InetAddress address,int port)throws Exception {
   	   try {
   	    // Connects synchronously; a connect failure propagates to getMessageChannel and then to
   	    // the stack.
   	    return new Socket(address,port);
       } catch(Exception e){
    	   throw e;
       }
    }
 	/**
 	 * Gets an existing cached connection. If a cached connection does not
 	 * exist, then create one and cache it.
 	 */
 	public synchronized MessageChannel getMessageChannel(Hop hop,boolean reopen) throws Exception {
 		String key =null;
        // Keyed by the hop host exactly as given, so a name and its numeric address are distinct
        // keys until both are stored.
        key=hop.getHost()+":"+hop.getPort();
        MessageChannel channel =(MessageChannel)this.channels.get(key);      
        // With reopen false a missing connection returns null without connecting.
        if(channel==null && reopen){
          InetAddress iaddress=InetAddress.getByName(hop.getHost());
          channel = new TCPMessageChannel(createSocket(iaddress,hop.getPort()), this, sipStack);
          this.channels.put(key,channel);
          String nkey=iaddress.getHostAddress()+":"+hop.getPort();
          if(!key.equals(nkey))this.channels.put(nkey,channel);
        } 
 		return channel;
 	}
 	/**
 	 * Remove a message channel from the table.
 	 *
 	 */
 	protected synchronized void removeMessageChannel(TCPMessageChannel channel) {
 		// Synchronized on the processor, like getMessageChannel, so removal and lookup do not
 		// interleave.
 		removeMessageChannel(channel.getPeerAddress(),channel.getPeerPort());
 	}
  private void removeMessageChannel(InetAddress iaddress,int port) {
        String key=iaddress.getHostAddress()+":"+port;
        this.channels.remove(key);
        // getHostName may do a reverse lookup, so this removes the name key only if it matches the
        // name originally used.
        key=iaddress.getHostName()+":"+port;
        this.channels.remove(key);
     }   
   
}
