/*
 * Carries SIP messages as WebSocket text frames. sendMessage encodes each message into one frame.
 * onTextFrame parses each incoming frame into a Request or Response, attaches the body and hands
 * it to SipStack.processMessage. close and onClose both remove the channel from its
 * WSMessageProcessor, and only onClose reports the lost connection to the stack.
 */
package com.smile.telephony.sip.stack;

import com.smile.net.WebSocket;
import com.smile.telephony.sip.header.ContentLengthHeader;
import com.smile.telephony.sip.message.Message;
import com.smile.telephony.sip.message.Request;
import com.smile.telephony.sip.message.Response;

import java.io.IOException;
import java.net.InetAddress;

import smile.util.ResourceStore;

public class WSMessageChannel extends WebSocket implements MessageChannel {
    private WSMessageProcessor  messageProcessor;
    private SipStack sipStack;
    private InetAddress peerAddress;
    private int peerPort;
    protected WSMessageChannel(String url,String protocol,WSMessageProcessor messageProcessor,SipStack stack) throws Exception{
    	// Connects through the stack's outbound proxy.
    	super(url,protocol,null,null,stack.getOutboundProxy());
    	this.messageProcessor=messageProcessor;
    	sipStack=stack;
        // Peer address and port are captured once after connecting and tag every received request.
        peerAddress=super.getInetAddress();
        peerPort=super.getPort();
    }
    
    
	public InetAddress getPeerAddress(){
		return peerAddress;
	}
	public int getPeerPort(){
		return peerPort;
	}
    /**
     * Synchronized so frames from concurrent senders do not interleave.
     */
    public synchronized void sendMessage(Message sipMessage) throws IOException {
    	sendTextFrame(sipMessage.encodeAsBytes());
    	if(sipStack.channelLog())ResourceStore.toLog(peerAddress+":"+peerPort+"\t<-\t"+sipMessage.getCSeq().getSequenceNumber()+" "+sipMessage.getCSeq().getMethod()+" "+(sipMessage instanceof Response?((Response)sipMessage).getStatusCode():""));
    	if(sipMessage instanceof Response) {
    		if(sipMessage.getCSeq().getMethod().equals("REGISTER")){
    			int code=((Response)sipMessage).getStatusCode();
    		    // A REGISTER response with status 302 or a Warning header makes the channel wait
    		    // one second, while still holding the send lock, and then close.
    		    if(code==302 || sipMessage.hasHeader("Warning")) {
    		      try {
    		       Thread.sleep(1000);
    		      } catch(Exception e) {}
    		      close();
    		      return;
    		    }
    		    
    		}
    		
    	}

    	
    }
    
	/**
	 * Scans for CRLF pairs: a line starting with space or tab is folded onto the previous one, the
	 * first complete line becomes the start line, later lines become headers, and a second CRLF
	 * right after one ends the headers with i at the body start.
	 */
	protected void onTextFrame(byte[] buf) {
		 boolean crlf=false;
		 int i,j;
		 i=j=0;
		 Message sipMessage=null;
         try {
        	String line="";
        	for(;i<buf.length;i++) {
        		if(buf[i]=='\n' && i>0 && buf[i-1]=='\r'){
        			if(crlf) {
        				i++;
        				break;
        			}
        			crlf=true;
        		}else if(crlf){
        			if(buf[i]==' ' || buf[i]=='\t'){
        				// Folded continuation: the text before the CRLF is trimmed and joined with
        				// a single space.
        				line+=new String(buf,j,i-j-2).trim()+" ";
        				crlf=false;
        			} else {
        				line+=new String(buf,j,i-j).trim();
    					if(sipMessage==null){
    						// A start line beginning with "SIP" is a status line; any other start
    						// line is parsed as a request line.
    						if(line.startsWith("SIP")){
    							sipMessage=new Response(line);
    						} else {
    							sipMessage=new Request(line);
    		    				((Request)sipMessage).setReceived(peerAddress.getHostAddress(),peerPort);
    		    			}
    					} else sipMessage.addHeader(line);
    					line="";
    					// When the next line is empty (it begins with CR), crlf stays set so the
    					// following LF ends the headers.
    					if(buf[i]!='\r') crlf=false;
        			}
        			j=i;
        		}
        	}
            if(sipMessage==null)return;
            ContentLengthHeader clh=sipMessage.getContentLengthHeader();
            // Without Content-Length, every remaining byte in the frame is taken as the body;
            // bytes past a declared length are ignored.
            int contentLength=(clh!=null?clh.getContentLength():buf.length-i);
            if(contentLength>0){
            	// A declared length larger than the bytes left throws, and the catch below drops
            	// the frame.
            	if(contentLength>buf.length-i)throw new IllegalArgumentException("Content-Length "+contentLength+" exceeds message body");
            	byte[] content=new byte[contentLength];
            	System.arraycopy(buf,i,content,0,contentLength);
            	sipMessage.setContentBytes(content);
            }
        	if(sipStack.channelLog())ResourceStore.toLog(peerAddress+":"+peerPort+"\t-> "+sipMessage.getCSeq().getSequenceNumber()+" "+sipMessage.getCSeq().getMethod()+((sipMessage instanceof Request)?"": " "+((Response)sipMessage).getStatusCode()));
        	sipStack.processMessage(sipMessage, this);
        	
        } catch (Throwable ex) {      	
        	// Any failure drops only this frame and prints it; the channel stays open.
        	ex.printStackTrace();	       	        	
            System.out.println(new String(buf));
        	if(sipStack.channelLog())ResourceStore.toLog(peerAddress+"\tInvalid message - "+ex.getMessage());

         }
	} 
    public void close() {
    	super.close();
    	// Removes the channel from the processor without reporting a lost connection.
    	messageProcessor.removeMessageChannel(this);
	}

    public void onClose(int code,int cause) {
    	super.onClose(code,cause);
    	// A non-null key means the channel was still registered, so only then is the loss reported
    	// to the stack.
    	String key=messageProcessor.removeMessageChannel(this);
        if(key!=null) sipStack.onConnectionLost(key);
	}

}
