/*
 * Runs the SIP transaction and dialog layer for one endpoint. The constructor binds a message
 * processor for the chosen transport, trying up to ten ports. Incoming messages from its channels
 * enter through processMessage: requests are matched to server transactions and responses to
 * client transactions, each kind in its own concurrent table, with a third table of dialogs keyed
 * by dialog id. Unmatched messages fall back to dialogs, calls or a new transaction before
 * reaching the SipEndpoint callbacks. Outgoing requests go through getNewClientTransaction, which
 * picks a next hop from Route headers or the request URI, adds a Via if absent and registers the
 * transaction. A shared Timer ticks each registered transaction until dispose cancels it.
 */
package com.smile.telephony.sip.stack;

import com.smile.telephony.sip.SipCall;
import com.smile.telephony.sip.SipEndpoint;
import com.smile.telephony.sip.address.Address;
import com.smile.telephony.sip.address.SipURI;
import com.smile.telephony.sip.address.URI;
import com.smile.telephony.sip.header.EventHeader;
import com.smile.telephony.sip.header.HeaderList;
import com.smile.telephony.sip.header.RouteHeader;
import com.smile.telephony.sip.header.ViaHeader;
import com.smile.telephony.sip.message.Message;
import com.smile.telephony.sip.message.Request;
import com.smile.telephony.sip.message.Response;

import java.net.InetAddress;
import java.util.Iterator;
import java.util.Random;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

import smile.util.ResourceStore;

/**
 * This is the SIP stack. 
 * @see MessageProcessor 
 *
 */
public class SipStack {
	/**
	 * Transaction tick period in milliseconds; startTransactionTimer uses it as both the initial
	 * delay and the repeat interval.
	 */
	public static final int BASE_TIMER_INTERVAL = 500;

	/**
	 * Seconds a terminated server transaction stays in its table before TransactionTimer removes
	 * it; it is multiplied by 1000 when scheduled.
	 */
	public static final int CONNECTION_LINGER_TIME = 16;
	/**
	 * Seeded from the clock and shared by every SipStack instance for branch id generation.
	 */
	static Random random=new Random(System.currentTimeMillis());
        /**
         * One timer thread carries every transaction tick of this stack and the linger tasks that
         * TransactionTimer schedules; dispose cancels it, stopping all of them.
         */
        protected Timer timer;	
	/**
	 * Joins the fixed SIP branch magic cookie with the hex clock time and a hex random long; for
	 * example, time 255 ms and random 16 give "z9hG4bKff10".
	 */
	public static String generateBranchId() {
	 return "z9hG4bK"+ Long.toHexString(System.currentTimeMillis())+Long.toHexString(random.nextLong());
	}
    /**
     * Upper bound of 10,000,000 bytes, exposed to the processors through getMaxMessageSize.
     */
    private int maxMessageSize=10*1000*1000;
    private int backlog = 50;
    /**
     * Set by dispose and read by isAlive.
     */
    private boolean toExit;
    private String logname;

    private String proxy;
    private String  transport;
    private String stackAddress;
    private InetAddress stackInetAddress;
    /**
     * Port actually bound by the message processor, which can be higher than the one requested.
     */
    private int port;
    private SipEndpoint sipEndpoint;
    private MessageProcessor messageProcessor;
    /**
     * Maps dialog id strings to Dialog objects; ConcurrentHashMap rejects null keys, so every id
     * used with it must be non-null.
     */
    private ConcurrentHashMap dialogTable;
    /**
     * Holds client transactions keyed by getTransactionKey; findSubscribeTransaction and
     * findInviteTransaction look entries up by composite keys, so they find only entries whose
     * transaction key has that same form.
     */
    private ConcurrentHashMap clientTransactionTable;
    private ConcurrentHashMap serverTransactionTable;
   public SipStack(SipEndpoint endpoint,String address, int port,String transport) throws Exception  {
    	sipEndpoint=endpoint;
        // Wraps a bare IPv6 literal in brackets, so "fe80::1" becomes "[fe80::1]"; an address
        // already starting with '[' and any address without a colon are kept as given.
        if(address.indexOf(':')!=-1 && address.trim().charAt(0)!='[')stackAddress=('['+address+']');
        else stackAddress=address;
       	// Resolution happens before any port is tried, so an unresolvable address fails the
       	// constructor with the resolver's exception.
       	stackInetAddress=InetAddress.getByName(stackAddress);
    	String errMsg="";
    	// try up to 10 consecutive ports starting at the requested one
    	for(int n=port;n<port+10;n++){
    	 // A failed bind records its message and moves to the next port; the first success breaks
    	 // out. For example, with 5060 busy and 5061 free the stack binds 5061.
    	 try {
	           messageProcessor=createMessageProcessor(n,transport);
    	 } catch(Exception e){
    		 errMsg=e.getMessage();
    		 continue;
    	 }
    	 break;
    	}
    	// Only the message of the last failed attempt is reported.
    	if(messageProcessor==null)throw new Exception("Could not create sip stack - "+errMsg);
    	// The log name uses the requested port, so a stack that bound 5061 after asking for 5060
    	// still logs to sip-5060.log.
    	logname="sip-"+port+".log";
        // The timer and tables are created only after a processor has bound.
        timer=new Timer();
        dialogTable = new ConcurrentHashMap();
        clientTransactionTable = new ConcurrentHashMap();
        serverTransactionTable = new ConcurrentHashMap();
    }
   
   /**
    * Certificate alias supplied by the endpoint, for the TLS processor to select its key.
    */
   public String getTlsSertificate(){
	   return sipEndpoint.getCertAlias() ;
   }
   public int getTcpSocketTimeout(){
	   return sipEndpoint.getTCPSocketTimeout();
   }
   public int getMaxMessageSize(){
	   return maxMessageSize ;
   }
   public int getBacklog(){
	   return backlog ;
   }
   public String getOutboundProxy() {
	   return sipEndpoint.getOutboundProxy() ;
   }
   /**
    * Always false, so the per-message channel logging in the channels (WSMessageChannel, for
    * example) never runs.
    */
   public boolean channelLog() {
	   return false ;
   }
   /**
    * Writes string  to log
    */
   
   public void log(String message) {
	   ResourceStore.toLog(logname,message);
   }
   
   public boolean isClient(){
	   return sipEndpoint.isClient();
   }
   /**
    * Passes the lost connection's key, as returned by the processor, up to the endpoint.
    */
   public void onConnectionLost(String addr){
	   sipEndpoint.onConnectionLost(addr) ;
   }
   /**
    * Release resources of SIP stack
    */
   
   public void dispose(){
        // Cancelling the timer first stops all transaction ticks; the processor then closes its
        // channels.
        timer.cancel();
	    toExit=true;
		messageProcessor.dispose();
   }
   /**
    * Transport is matched case-insensitively; any value other than TCP, TLS, WS or WSS, including
    * an unknown one, gives a UDP processor.
    */
   private MessageProcessor createMessageProcessor(int port,String transport) throws Exception {
		MessageProcessor messageProcessor;
		if(transport.equalsIgnoreCase("TCP")) {
			messageProcessor=new TCPMessageProcessor(this,port);

		} else if(transport.equalsIgnoreCase("TLS")) {
			messageProcessor=new TLSMessageProcessor(this,port);
		} else if(transport.equalsIgnoreCase("WS")) {
			messageProcessor=new WSMessageProcessor(this,port);
		} else if(transport.equalsIgnoreCase("WSS")) {
			messageProcessor=new WSSMessageProcessor(this,port);
		} else {
			messageProcessor=new UDPMessageProcessor(this,port);
		}
		// Port and transport are recorded only after the processor constructor returns, so they
		// always describe the port that bound.
		this.port=port;
		this.transport=transport;
		return messageProcessor;
	}

    /**
     * Возвращает IP адрес стека
     * @return String IP адрес стека
     */
    public String getIPAddress() {
        // May be the bracketed form made by the constructor.
        return stackAddress;
    }
	public InetAddress getInetAddress(){
		return stackInetAddress;
	}
    /**
     * Возвращает порт стека
     * @return int Порт стека
     */
    public int getPort() {
        return port;
    }    
    /**
     * Возвращает транспорт стека
     * @return String Транспорт стека
     */
    public String getTransport() {
        return transport;
    }
	/**
	 * Creates a top-most Via header using the address, port and
	 * transport of this stack.
	 * @return a newly minted via header.
	 */
	public ViaHeader createViaHeader() {
		// Each call gets a fresh branch id, so two Via headers made here never share a transaction
		// id.
		ViaHeader via = new ViaHeader();
        via.setHost(stackAddress);
        via.setPort(port);
        via.setTransport(transport);
        via.setBranch(generateBranchId());        
		return via;
	}
    
	/**
	 * Create a route header pointing to the given hop.
	 * @return a newly created Route header.
	 */
	public RouteHeader createRouteHeader(Hop hop) {
		// Builds a sip: URI from the hop's host, port and transport parameter, wraps it in an
		// Address and sets that as the Route's address.
		SipURI uri=new SipURI();
		uri.setScheme("sip");
		uri.setHost(hop.getHost());
		uri.setPort(hop.getPort());
		uri.setTransportParam(hop.getTransport());
		Address address=new Address();
		address.setURI(uri);
		RouteHeader route=new RouteHeader();
		route.setAddress(address);
		return route;
	}    
	/**
	 * check if we are alive (not disposed).
	 */
	public boolean isAlive() {
		return  (!toExit);
	}
	
	/**
	 * Releases the stack resources.
	 *
	 */
	@Override
	public void finalize() {
		// Runs dispose when the object is finalized.
		dispose();
	}
	    /**
     * Return true if this request method creates a dialog.
     */

    public boolean isDialogCreated(String method) {
        // Method names are compared case-sensitively; "invite" returns false.
        return (method.equals("INVITE") || 
                method.equals("REFER") ||
                method.equals("SUBSCRIBE"));
    }
    /**
     * Insert a new dialog into the dialog table, keyed by its dialog id,
     * if no dialog with that id exists yet.
     * @param dialog -- the new dialog.
     */
    public  void putDialog(Dialog dialog) {
        // putIfAbsent keeps the first dialog stored under an id; only that dialog gets its stack
        // set, and a later duplicate is left out of the table.
        if (dialogTable.putIfAbsent(dialog.getDialogId(), dialog) == null) {
            dialog.setStack(this);
        } 
        
    }

    /**
     * Create a new dialog for the transaction.
     */
    public Dialog createDialog(Transaction transaction) {
        // Does not call putDialog; the dialog reaches the table only if putDialog is called for
        // it.
        Dialog dialog = new Dialog(transaction);
        return dialog;
    }

	/**
	 * Get a list of dialogs in this stack.
	 * @return a list iterator that contains a list of dialogs.
	 */
	public Iterator getDialogs() {
		// Iterates a live view of the concurrent map, so dialogs added or removed meanwhile do not
		// throw ConcurrentModificationException.
		return dialogTable.values().iterator();
	}
	/**
	 * Remove this dialog from the list of active dialogs.
	 * @param dialog -- the dialog to remove.
	 */
	public void removeDialog(Dialog dialog) {
		String id = dialog.getDialogId();
		// A null id is skipped because ConcurrentHashMap.remove throws on a null key.
		if ( id != null)
			dialogTable.remove(id);
	}
	/**
	 * Return a dialog given the dialog ID.
	 */
	public Dialog getDialog(String dialogId) {
		// A null dialogId throws NullPointerException from ConcurrentHashMap.get.
		return (Dialog) dialogTable.get(dialogId);
	}
    /**
     * Return the subscribe client transaction given a notify. This is used
     * to process notify messages for subscriptions.
     */
    
    public ClientTransaction findSubscribeTransaction
    		(Request notifyMessage) {
            // A NOTIFY without a To tag cannot match a subscription, so null is returned.
            String thisToTag = notifyMessage.getTo().getTag();
            if ( thisToTag == null ) {
               return null;
            }
            EventHeader eventHdr = (EventHeader)
                 notifyMessage.getHeader("Event");
            if ( eventHdr == null ) return null;
            // Key is callId, To tag and the Event header's string form joined by colons, for
            // example "c1@h:t9:" followed by that string.
            String key = notifyMessage. getCallId() +
    	     		      ":" + 
    	     		       thisToTag + ":" +
    	     		       eventHdr.toString();
             return (ClientTransaction)clientTransactionTable.get(key);
    }

    /**
     * Return a transaction certain to be part of an invite dialog.
     */
    public Transaction findInviteTransaction(Message sipMessage,boolean isServer){
        // Builds "invite" plus the CSeq number, ";" and the transaction id, for example
        // "invite7;z9hG4bKab", so a CANCEL or ACK finds the INVITE transaction with the same CSeq
        // number and transaction id.
        String key = "invite" +
              sipMessage.getCSeq().
                     getSequenceNumber() 
                 + ";" + sipMessage.getTransactionId();
        if(isServer)return (Transaction)serverTransactionTable.
                    get(key);
        return (Transaction)clientTransactionTable.get(key);
    }

    /**
     * Return a transaction from the transaction table given its transaction
     * ID.
     */
    public Transaction findTransaction(Message sipMessage,boolean isServer) {
        String key = sipMessage.getTransactionKey();
        if(isServer)return (Transaction)serverTransactionTable.get(key);
        return (Transaction)clientTransactionTable.get(key);
    }
    
    
    /**
     * The main method used to process incoming messages.
     */
    public void processMessage(Message sipMessage,MessageChannel messageChannel) {
        // Any message that is not a Request is cast to Response.
        if(sipMessage instanceof Request){
            processRequest((Request)sipMessage,messageChannel);
        } else {
            processResponse((Response)sipMessage,messageChannel);
        }
    }
    /**
     * Process a new sip request received from some channel.
     */
    public void processRequest(Request requestReceived, MessageChannel 
                                requestMessageChannel) {
        // Finds the dialog and any existing server transaction before deciding whether to drop,
        // reuse or create a transaction.
        String method  = requestReceived.getMethod();
        Dialog dialog = getDialog(requestReceived.getDialogId(true));
        ServerTransaction transaction=(ServerTransaction)
                findTransaction(requestReceived,true);
        // With an existing transaction, a dialog-creating request is dropped unless toListener is
        // set, and an ACK with no dialog is dropped.
        if(transaction!=null){
            if(isDialogCreated(method)){
                if(!transaction.toListener)return;
            } else if(dialog==null && method.equals("ACK")) return;
        }
        
        // A CANCEL or ACK with no transaction of its own is attached to the INVITE transaction it
        // refers to.
        if ( transaction == null  && 
             (method.equals("CANCEL") ||
                method.equals("ACK"))) {
            transaction = (ServerTransaction) findInviteTransaction(requestReceived,true);

         } 
        // A new transaction is always created here, but it is registered only when it belongs to a
        // dialog that is not terminated.
        if ( transaction == null ) {
                transaction= createServerTransaction (
            	                                      requestMessageChannel,
                                                      requestReceived);
                // state 3: dialog terminated
                if (dialog!=null && dialog.getState() != 3) {
                 // Registers only an ACK or a request newer than the dialog's remote CSeq; with
                 // remote CSeq 4, CSeq 5 is registered and CSeq 4 is not, though both are still
                 // processed below.
                 if(method.equals("ACK") || (requestReceived.
                	getCSeq().getSequenceNumber()>
                                    dialog.getRemoteSequenceNumber())) {
                             // Dialog-creating requests are mapped and flagged for the listener;
                             // others are only marked as mapped.
                             if(isDialogCreated(method)){
                              		transaction.map();
                              		transaction.toListener=true;
                              } else transaction.isMapped=true;
                              // The timer is started before the transaction is put into the table,
                              // so ticks begin 500 ms later.
                              transaction.startTransactionTimer(); 
                              serverTransactionTable.put(
                                                        transaction.getTransactionKey(),
                                                transaction);
                 }
               }
            }
           // Every path that did not return reaches here, including unregistered new transactions;
           // dialog may be null.
           transaction.processRequest(requestReceived, dialog);


    }

 /**
     * Process a new sip response received from some channel. This does
     * various kinds of things with the response and sends it up to the
     * application if necessary.
     */
	public void processResponse(Response responseReceived, 
                                    MessageChannel responseMessageChannel) {
        // Tries the matching client transaction first, then the dialog's transactions, then for
        // INVITE responses the call's transaction, and finally hands the response to the endpoint
        // with no transaction.
        ClientTransaction transaction =(ClientTransaction)
                findTransaction(responseReceived,false);
        if(transaction!=null){
               transaction.processResponse(responseReceived,responseMessageChannel);
        } else {
          String dialogId = responseReceived.getDialogId(false);
          Dialog dialog = getDialog(dialogId);
         if(dialog!=null){
            // The dialog's last transaction is preferred; the first one is used only when the last
            // one is not a client transaction.
            if(dialog.getLastTransaction() instanceof ClientTransaction){
                transaction=(ClientTransaction)dialog.getLastTransaction();
            } else if(dialog.getFirstTransaction() instanceof ClientTransaction){
                transaction=(ClientTransaction)dialog.getFirstTransaction();
            }
            if(transaction!=null){
              transaction.processResponse(
              responseReceived,responseMessageChannel);
              return;
            }
          }
            // Lets a response to an INVITE reach the call's transaction when no dialog matched,
            // for example a response that has a different To tag.
            if(responseReceived.getCSeq().getMethod().equals("INVITE")){
                SipCall call=sipEndpoint.getCall(responseReceived.getCallId());
                if(call!=null && call.getTransaction() instanceof ClientTransaction){
                  ((ClientTransaction)call.getTransaction()).processResponse(
                      responseReceived,responseMessageChannel);
                  return;
                }
                
            }
            // Transaction is null here, so the endpoint receives the response without one.
            processResponse(transaction, responseReceived);
      }
    }
   
    public void processRequest(ServerTransaction transaction, Request request) {
        RequestEvent sipEvent = new RequestEvent(this, transaction, request); 
        sipEndpoint.processRequest(sipEvent); 
    }
	
    /**
     * IllegalStateException is rethrown to the caller; every other exception is printed and
     * dropped so the receiving channel keeps running.
     */
    public void processResponse(ClientTransaction transaction, Response response) {
        ResponseEvent sipEvent = new ResponseEvent(this, transaction, response); 
        try {
		   sipEndpoint.processResponse(sipEvent); 
		} catch(IllegalStateException ex) {
			throw ex;
		} catch(Exception ex) {
	     ex.printStackTrace();
		}
    }
    public void processTimeout(Transaction transaction) {
        sipEndpoint.processTimeout(transaction); 
    }
    
    /**
     * Get an appropriate Message Channel for the Hop.
     */
    public MessageChannel getMessageChannel(Hop nextHop) throws Exception {
        // Defaults to opening a new connection when none is cached.
        return getMessageChannel(nextHop,true);
    }
    public MessageChannel getMessageChannel(Hop hop,boolean reopen) throws Exception { 
		return messageProcessor.getMessageChannel(hop,reopen);
    }
   
  /**
   * Create a new Client transaction
   * with the specified next hop and the request.
   */
  public ClientTransaction createClientTransaction(Hop hop, Request request,boolean reopen) throws Exception {
    // A null channel, possible when reopen is false and nothing is cached, gives a null
    // transaction.
    MessageChannel mc=getMessageChannel(hop,reopen);
     if(mc==null) return null;
    return createClientTransaction(mc,request);
 
  }
  /**
   * Create a new client transaction for this request.
   */

  public ClientTransaction createClientTransaction(MessageChannel encapsulatedChannel,Request request){
    return new ClientTransaction(this,encapsulatedChannel,request);
    
  }
  /**
   * Create a new server transaction from a request and its encapsulated
   * channel.
   */
  public ServerTransaction createServerTransaction(MessageChannel encapsulatedChannel, Request request){
        
      // Creates the transaction without registering it; addTransaction or processRequest's
      // registration step puts it in the table.
      return new ServerTransaction(this,encapsulatedChannel,request);
  }
    
  public void addTransaction( ClientTransaction transaction) {
    // Client transactions are registered without map, unlike server ones.
    transaction.startTransactionTimer();
    clientTransactionTable.put(transaction.getTransactionKey(), transaction);        
  }
  public void addTransaction(ServerTransaction transaction) {
     // Server transactions are mapped, timed and then stored.
     transaction.map();
     transaction.startTransactionTimer();
     serverTransactionTable.put(transaction.getTransactionKey(), transaction);            
        
  }
  /**
   * remove the client or server transaction from the stack.
   */
  public void removeTransaction(Transaction sipTransaction) {
    // The transaction's type alone selects which table the key is removed from.
    String key = sipTransaction.getTransactionKey();
    if(sipTransaction instanceof ServerTransaction)
            serverTransactionTable.remove(key);
    else clientTransactionTable.remove(key);
   }
    public void startTransactionTimer(Transaction sipTransaction) {
      // Schedules a fixed-delay task firing every 500 ms after a first 500 ms delay;
      // TransactionTimer cancels it when the transaction terminates.
      timer.schedule(new TransactionTimer(sipTransaction,this),BASE_TIMER_INTERVAL,BASE_TIMER_INTERVAL);
    }
    public ClientTransaction getNewClientTransaction(Request requestToSend) throws Exception {
      return getNewClientTransaction(requestToSend,true);
    }
    /**
     * Finds or creates the client transaction for an outgoing request, registers it and links it
     * to a dialog.
     */
    public ClientTransaction getNewClientTransaction(Request requestToSend,boolean reopen) throws Exception {
	   String dialogId;
       Dialog dialog;
       ClientTransaction transaction;
       Hop hop;
       // This is a cancel request.
       if(requestToSend.getMethod().equalsIgnoreCase("CANCEL")){
            // A CANCEL is matched to the INVITE client transaction with the same CSeq number and
            // transaction id.
            ClientTransaction ct=(ClientTransaction)findInviteTransaction(requestToSend,false);
            if (ct!=null) {
                  // An INVITE transaction in state 0 is moved to state 5, and on a reliable
                  // transport its connection is closed when reopen is true.
                  if(ct.getState()==0){
                      ct.setState(5);
                      if(ct.isReliable() && reopen)closeMessageChannel(requestToSend);
                   }
                   dialog = ct.getDialog();
                   // Marks the INVITE's dialog terminated (state 3, as in processRequest).
                   if (dialog!=null)dialog.setState(3);
                   // Unreliable transports get a timeout timer on the INVITE transaction.
                   if(!ct.isReliable())ct.enableTimeoutTimer(Transaction.TIMEOUT);
                   // The CANCEL reuses the INVITE's own channel with no hop lookup and shares its
                   // dialog.
                   transaction = createClientTransaction(ct.getMessageChannel(), requestToSend);
                   transaction.setDialog(dialog);
                   addTransaction(transaction);
                   return transaction;
            }
       }
       
       // Reached for any request other than a CANCEL that matched an INVITE.
       dialogId = requestToSend.getDialogId(false);
       dialog = getDialog(dialogId);
       // Null when the request has no route and its URI either has no SIP host or points at this
       // stack itself.
       hop = getNextHop(requestToSend);
       if (hop==null){
          // Without a hop from the request, the dialog's stored next hop is used.
          if(dialog!=null){
      	    hop = dialog.getNextHop();
      	   if (hop!=null) {
                    // A Via is added only when the request has none, so a Via set by the caller is
                    // kept.
                    if(requestToSend.getTopmostVia()==null) {
                	   ViaHeader viaHeader =createViaHeader();
                	   requestToSend.addHeader(viaHeader);
          	        }
          	    transaction = createClientTransaction(hop, requestToSend,reopen);
          	    transaction.setDialog(dialog);
          	   addTransaction(transaction);
                 return transaction;
          	   }
           } 
        } else {
	       if(requestToSend.getTopmostVia()==null) {
		      ViaHeader viaHeader =createViaHeader();
		      requestToSend.addHeader(viaHeader);
	       }
	       transaction = createClientTransaction(hop, requestToSend,reopen);
	       // A null transaction means no channel was available, which falls through to the
	       // exception below.
	       if(transaction!=null){
	            addTransaction(transaction);
	            // A dialog-creating request without an existing dialog gets a new one from
	            // createDialog, which this method does not store.
	            if(isDialogCreated(requestToSend.getMethod())){
	                if(dialog!=null)transaction.setDialog(dialog);
	                else {
	                  createDialog(transaction);
	              }
	            } else {
	                // Other requests get the found dialog, which may be null.
	                transaction.setDialog(dialog);
	            }
	            return transaction;
	       }
        }
	    // Reached when neither the request nor a dialog gave a hop, or when no channel could be
	    // had; the message then shows the hop, possibly null.
	    throw new IllegalStateException("Could not resolve server name or route not available: "+hop);
	  
	    
	}

    public void closeMessageChannel(Request request) throws Exception {
    	closeMessageChannel(getNextHop(request));
    }
    public void closeMessageChannel(Hop hop) throws Exception {
    	if(hop!=null){
	      	// reopen is false, so closing never opens a new connection first.
	      	MessageChannel mc = getMessageChannel(hop,false);
	      	if (mc!=null)mc.close();
      	}
    }
    /**
     * The first Route header wins, then an maddr parameter on the request URI, then the request
     * URI's own host; a URI that is not a SipURI and has no route gives null.
     */
    protected Hop getNextHop(Request request) {
    	Hop hop;
    	String transport;
    	String host;
    	int port;
		URI requestURI = request.getRequestURI();
        HeaderList routes = request.getRouteHeaders();
        if (routes != null) {
        	RouteHeader route = (RouteHeader) routes.getFirst();
        	// Assumes the first route holds a SipURI; any other URI type fails the cast.
        	SipURI uri = (SipURI)route.getAddress().getURI();
        	transport = uri.getTransportParam();
        	// Missing transport parameters default to UDP in every branch.
        	if (transport == null)transport="UDP";
        	// Without a port, the transport's default port is used.
        	port = uri.hasPort() ? uri.getPort(): SipEndpoint.getDefaultPort(transport);
            host = uri.getHost();
            hop=new Hop(host,port,transport);
            return hop;
         } else if (requestURI instanceof SipURI &&
                  ((SipURI)requestURI).getMAddrParam() != null) {
                 String maddr =
                     ((SipURI )requestURI).getMAddrParam();
                 transport = ((SipURI) requestURI).getTransportParam();
             if ( transport == null ) transport="UDP";
             // An maddr hop always uses SipEndpoint.DEFAULT_PORT and ignores the URI's port and
             // transport for the port choice; the hop is flagged as routed by URI.
             port=SipEndpoint.DEFAULT_PORT;
             hop = new Hop(maddr,port,transport);
             hop.setURIRouteFlag();
             return hop;
          }
          else if ( requestURI instanceof SipURI ) {
                transport =  ((SipURI)requestURI).getTransportParam();
                if ( transport == null ) transport="UDP";
                host = ((SipURI)requestURI).getHost();
                port = ((SipURI)requestURI).getPort();
                // -1 means the URI carries no port.
                if ( port == -1 ) {
                    port = SipEndpoint.getDefaultPort(transport);
                }
                if(host.equals(stackAddress) && port==this.port)return null;
                hop = new Hop(host,port,transport);
                return hop;
             } else return null;
    	
    }
}
