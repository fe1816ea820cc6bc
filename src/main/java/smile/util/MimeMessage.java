/*
 * Holds one message with its id, sender, reply-to, recipients, domain and branch id, a content
 * type split into type and subtype, string parameters, and content that is either an InputStream
 * or a byte array. The type starts as text/plain. parseContentType splits a header value into type
 * and subtype, and getBoundary reads the "boundary" parameter without its quotes. getContentBytes
 * drains a stream content into an array once and keeps the array, so later calls and
 * getContentStream work from it. The stream is read only up to contentLength, so setContentLength
 * must come before that call.
 */
package smile.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

public class MimeMessage {

    public final static String CONTENT_TYPE_TEXT = "text";    
    public final static String CONTENT_MULTY_TYPE = "multipart";
    public final static String CONTENT_APPLICATION_TYPE = "application";        

    public final static String CONTENT_SUBTYPE_XML = "xml";
    public final static String CONTENT_SUBTYPE_PLAIN = "plain";
    public final static String CONTENT_SUBTYPE_MIXED = "mixed";
    public final static String CONTENT_SUBTYPE_RESURSLIST = "resource-lists+xml";
    public final static String CONTENT_SUBTYPE_OCTET_STREAM = "octet-stream";    

    private String messageId;
    private List recipients;
    private String domain;
    private String sender;
    private String replyTo;
    private String contentType = CONTENT_TYPE_TEXT;
    private String contentSubType = CONTENT_SUBTYPE_PLAIN;
    /**
     * getParameter reads through getProperty, which returns only String values.
     */
    private Properties parameters = new Properties();
    private Object content;
    private int contentLength;
    private String branchId;

    public MimeMessage(String messageId) {
        super();
        this.messageId = messageId;
    }

    public String getId() {
        return this.messageId;
    }

    public Object getContent() {
        return this.content;
    }

    public int getContentLength() {
        return this.contentLength;
    }

    public String getContentType() {
        return this.contentType;
    }

    public String getContentSubType() {
        return this.contentSubType;
    }

    public List getRecipients() {
        return this.recipients;

    }

    public String getDomain() {
        return this.domain;
    }

    public String getSender() {
        return this.sender;
    }

    public String getReplyTo() {
        return this.replyTo;
    }

    public String getParameter(String key) {
        return this.parameters.getProperty(key);
    }

    public void setContent(Object data) {
        this.content = data;

    }

    public void setContentLength(int length) {
        this.contentLength = length;

    }

    public void setContentSubType(String type) {
        this.contentSubType = type;

    }

    public void setContentType(String type) {
        this.contentType = type;

    }

    public void setContentType(String type, String subType) {
        this.contentType = type;
        this.contentSubType = subType;

    }

    public void setRecepients(List recipients) {
        this.recipients = recipients;

    }

    public void setDomain(String domain) {
        this.domain = domain;

    }

    public void setParameter(String key, String value) {
        this.parameters.setProperty(key, value);

    }

    public void setSender(String sender) {
        this.sender = sender;

    }

    public void setReplyTo(String replyTo) {
        this.replyTo = replyTo;
    }

    public void parseContentType(String mimeContentType) {
        // For "multipart/mixed; boundary=x", n is 9, so the type is "multipart"; m is 15, so the
        // subtype is "mixed". Without a '/' both fields keep their earlier values, and a null
        // argument throws NullPointerException. Spaces are not trimmed, so "text/plain ;a" gives
        // the subtype "plain ".
        int n = mimeContentType.indexOf('/');
        if (n != -1) {
            this.contentType = mimeContentType.substring(0, n);
            int m = mimeContentType.indexOf(';', n);
            if (m == -1) {
                this.contentSubType = mimeContentType.substring(n+1);
            }
            else {
                this.contentSubType = mimeContentType.substring(n+1, m);
                mimeContentType.substring(m+1);
            }
        }
    }

    public String getBoundary(){
        // Strips one leading and one trailing quote independently, so "\"abc\"" becomes abc and
        // "abc\"" becomes abc too.
        String boundary = (String)this.parameters.get("boundary");
        if (boundary == null) {
            return null;
        }
        if  (boundary.startsWith("\"")) {
            boundary = boundary.substring(1);
        }
        if  (boundary.endsWith("\"")) {
            boundary = boundary.substring(0, boundary.length()-1);
        }
        return boundary;
    }

    public byte[] getContentBytes() {
        if (this.content instanceof InputStream){
            InputStream contentStream = (InputStream)this.content;
            // The array is exactly contentLength bytes long. Reading stops when it is full or when
            // read returns 0 or -1, and an IOException ends it the same way, leaving any unfilled
            // tail as zeros.
            byte[] b = new byte[this.contentLength];        
            try {
                int readlength;
                int nread = 0;
                while (nread < contentLength) 
                {
                    readlength = contentStream.read(b, nread, contentLength-nread);
                    if (readlength <= 0) {
                        break;
                    }
                    nread += readlength;
                }
            }catch (IOException ex) {
            
            }
            // Replacing the stream with the array means the stream is read only once, and every
            // later call returns this same array.
            this.content = b;
        }
        // Null content returns null, while content of another type, such as a String, makes this
        // cast throw ClassCastException.
        return (byte[])this.content;
    }

    public InputStream getContentStream() {
        if (this.content instanceof InputStream){
            // The stream itself is handed out, so reading it consumes bytes that getContentBytes
            // would otherwise collect.
            return (InputStream)this.content;
        }
        if (this.content instanceof byte[]){
            // Each call wraps the array in a new stream that starts at offset 0.
            return new ByteArrayInputStream((byte[])this.content);
        }
        return null;
    }

    public String getBranchId() {
        return this.branchId;
    }

    public void setBranchId(String branchId) {
        this.branchId = branchId;
    }


}
