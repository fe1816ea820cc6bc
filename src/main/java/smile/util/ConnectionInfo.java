/*
 * Holds the settings of one connection: an id from Utils.createCallId, a display name, enabled and
 * default flags, a set of dial prefixes and a map of parameters under dotted string keys. Most
 * named getters and setters read and write that one map, so getParameter, setParameter and
 * getParameters reach the same values. The state flag is transient and is not serialized, so it
 * reads false after deserialization. matchPrefix scores a number against this connection's
 * prefixes, and a higher score means a longer matching prefix.
 */
package smile.util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ConnectionInfo implements Serializable {

    /**
     * Serialized instances can be read back only while this value stays the same.
     */
    static final long serialVersionUID = 981243723741224023L;  
    
    /**
     * These strings are the keys into parameters; each named accessor below uses one of them, so
     * changing a string changes which stored entry that accessor reaches.
     */
    public static final String PRODUCT_NAME    = "h323.application_name";
    public static final String PRODUCT_VERSION = "h323.application_version";
    public static final String SIP_TRANSPORT   = "sip.protocol";
    public static final String SIP_SERVER      = "h323.gatekeeper";
    public static final String USERNAME        = "sip.user";
    public static final String AUTHNAME        = "h323.gk_login";
    public static final String PASSWORD        = "h323.gk_password";
    public static final String PROXY           = "sip.outbound_proxy";
    public static final String EXPIRES         = "sip.reg_expires";
    public static final String STUN_SERVER     = "stun.server";
    public static final String LOCAL_PORT      = "h323.port";
    public static final String NO_RECONNECT    = "sip.noretry";
    
    private String id;
    private String name;
    private boolean enabled;
    private boolean defroute;
    private Set prefixes;
    private Map parameters;
    private transient boolean state;

    public ConnectionInfo() {
        super();
        // There is no setter for id, so equals and hashCode stay stable for the object's lifetime.
        this.id = Utils.createCallId();
        this.prefixes = new HashSet();
        this.parameters = new HashMap();
        // EXPIRES is stored as an autoboxed Integer, which the cast in getExpires depends on.
        this.parameters.put(EXPIRES, 60);
        this.parameters.put(SIP_TRANSPORT, "UDP");
    }

    public String getId(){
        return this.id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean getState() {
        return this.state;
    }

    public void setState(boolean state) {
        this.state = state;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean state) {
        this.enabled = state;
    }

    public boolean isDefault() {
        return this.defroute;
    }
    
    public void setDefault(boolean state) {
        this.defroute = state;
    }

    public void addPrefix(String prefix) {
        this.prefixes.add(prefix);
    }

    public void removePrefix(String prefix) {
        this.prefixes.remove(prefix);
    }

    /**
     * Returns the length of the longest prefix that starts the number. For example, prefixes {"0",
     * "044"} and number "04412" both match, giving 3. An empty set or no match gives 0, and an
     * empty prefix matches but still scores 0.
     */
    public int matchPrefix(String number) {
        int n = 0;
        for (Iterator itr = this.prefixes.iterator(); itr.hasNext();) {
            String prefix = (String) itr.next();
            if (number.startsWith(prefix)) {
                int m = prefix.length();
                if (m > n) {
                    n = m;
                }
            }
        }
        return n;
    }
    
    public String getUserName(){
        return (String)this.parameters.get(USERNAME);
    }
    
    public void setUserName(String username){
        this.parameters.put(USERNAME, username);
    }

    public String getAuthName(){
        return (String)this.parameters.get(AUTHNAME);
    }

    public void setAuthName(String username){
        this.parameters.put(AUTHNAME, username);
    }

    public String getPassword(){
        return (String) this.parameters.get(PASSWORD);
    }
    
    public void setPassword(String password) {
        this.parameters.put(PASSWORD, password);
    }

    public String getServer(){
        return (String)this.parameters.get(SIP_SERVER);
    }
    
    public void setServer(String server) {
        this.parameters.put(SIP_SERVER, server);
    }
    
    public String getProxy(){
        return (String)this.parameters.get(PROXY);
    }
    
    public void setProxy(String proxy) {
        this.parameters.put(PROXY, proxy);
    }
    
    public String getTransport(){
        return (String)this.parameters.get(SIP_TRANSPORT);
    }
    
    public void setTransport(String transport) {
        this.parameters.put(SIP_TRANSPORT, transport);
    }

    public int getExpires(){
        // An absent entry fails on unboxing with NullPointerException, and a non-Integer value
        // stored through setParameter fails the cast.
        return ((Integer) this.parameters.get(EXPIRES)).intValue();
    }
    
    public void setTExpires(int time) {
        this.parameters.put(EXPIRES, time);
    }

    public String getProductName(){
        return (String) this.parameters.get(PRODUCT_NAME);
    }
    
    public void setProductName(String value) {
        this.parameters.put(PRODUCT_NAME, value);
    }

    public String getProductVersion(){
        return (String) this.parameters.get(PRODUCT_VERSION);
    }
    
    public void setProductVersion(String value) {
        this.parameters.put(PRODUCT_VERSION, value);
    }

    
    public Object getParameter(String key){
        return this.parameters.get(key);
    } 

    public void setParameter(String key, Object value){
        this.parameters.put(key, value);
    } 

    /**
     * This is the live map, not a copy, so changes made through it are seen by every accessor.
     */
    public Map getParameters() {
        return this.parameters;
    }
    
    /**
     * "wss.pong" has no constant or getter here, so it is read back through
     * getParameter("wss.pong").
     */
    public void setPong(int value) {
        this.parameters.put("wss.pong", value);
    }
    
    /**
     * Equality rests on id alone, and hashCode with it.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof ConnectionInfo)) {
            return false;
        }
        return this.id.equals(((ConnectionInfo)obj).id);
    }

    public int hashCode() {
        return this.id.hashCode();
    }

    public String getKey() {
        // String concatenation turns unset parts into "null": no auth name and server "host" give
        // "null@host".
        return getAuthName()+"@"+getServer();
    }
    
    public String toString(){
        // With neither a name nor a server set, this returns null.
        if (this.name != null) {
            return this.name;
        } else {
            return getServer();
        }
    }

}
