package smile.cti.client;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.smile.JSONObject;

import smile.util.Utils;

/**
 * An e-mail message (type 5). Its content is the JSON of the addressing fields; the mail itself
 * travels as a MIME file (.eml) uploaded like a file.
 */
public class EmailInfo extends FileInfo {
	static final long serialVersionUID = 5402918376645120983L;

	private String to, cc, from, subject, text, html;
	private List<File> attachments;

	public EmailInfo(String to, String cc, String bcc, String from, String subject, String text, String html, List<File> attachments) {
		this.to = to;
		this.cc = cc;
		this.from = from;
		this.subject = subject;
		this.text = text;
		this.html = html;
		this.attachments = attachments;
		// bcc is kept only in this content JSON. writeTo has no bcc field, so it never appears in
		// the message headers.
		Map map = new HashMap();
		map.put("to", to);
		map.put("cc", cc);
		map.put("bcc", bcc);
		map.put("from", from);
		map.put("subject", subject);
		setContent(new JSONObject(map).toString(), MESSAGE_TYPE_EMAIL);
	}

	public EmailInfo(String id, String senderid, String content, int type, int status, long time) {
		super(id, senderid, content, type, status, time);
	}

	/**
	 * The content goes to the server as a Map (the sender adds the uploaded file's id to it).
	 */
	protected Map getMap() {
		Map map = super.getMap();
		Map content;
		try {
			// Content that is not a JSON object, as from the server constructor, goes to the
			// server as {"text": content}.
			content = new JSONObject(getContent()).getMap();
		} catch (Exception e) {
			content = new HashMap();
			content.put("text", getContent());
		}
		map.put("content", content);
		return map;
	}

	public String getTo() {
		return to;
	}

	/**
	 * Writes the mail as an RFC 5322 message: multipart/mixed with the text and HTML bodies (as
	 * multipart/alternative when both are given) and the attachments, all base64. Header values
	 * other than the subject are written as UTF-8 (RFC 6532).
	 */
	public void writeTo(File file) throws Exception {
		// Base64 output never holds "=_", so no base64 body line can be mistaken for this
		// boundary.
		String b = "=_m" + Long.toHexString(Utils.longRandom());
		StringBuilder sb = new StringBuilder();
		header(sb, "From", from);
		header(sb, "To", to);
		header(sb, "Cc", cc);
		// A non-ASCII subject becomes one RFC 2047 encoded word. A null or ASCII subject is
		// written as it is.
		header(sb, "Subject", subject == null || subject.matches("\\p{ASCII}*") ? subject
			: "=?UTF-8?B?" + Base64.getEncoder().encodeToString(subject.getBytes("UTF-8")) + "?=");
		// Locale.US gives the English day and month names that the Date header requires.
		header(sb, "Date", new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(new Date()));
		header(sb, "MIME-Version", "1.0");
		header(sb, "Content-Type", "multipart/mixed; boundary=\"" + b + "\"");
		sb.append("\r\n");
		if (text != null && html != null) {
			// The inner boundary must differ from the outer one. Appending "a" keeps the "=_"
			// prefix and still differs.
			String a = b + "a";
			sb.append("--").append(b).append("\r\nContent-Type: multipart/alternative; boundary=\"").append(a).append("\"\r\n\r\n");
			part(sb, a, "text/plain; charset=UTF-8", null, text.getBytes("UTF-8"));
			part(sb, a, "text/html; charset=UTF-8", null, html.getBytes("UTF-8"));
			// The alternative part is closed before the attachments, which follow it as parts of
			// the outer multipart.
			sb.append("--").append(a).append("--\r\n");
		} else if (text != null || html != null) {
			part(sb, b, text != null ? "text/plain; charset=UTF-8" : "text/html; charset=UTF-8", null,
				(text != null ? text : html).getBytes("UTF-8"));
		}
		if (attachments != null)
			for (int i = 0; i < attachments.size(); i++) {
				File f = attachments.get(i);
				part(sb, b, "application/octet-stream", f.getName(), Files.readAllBytes(f.toPath()));
			}
		sb.append("--").append(b).append("--\r\n");
		OutputStream out = new FileOutputStream(file);
		try {
			// The whole message, attachments included, is built in memory before it is written.
			out.write(sb.toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	private static void header(StringBuilder sb, String name, String value) {
		// Null or empty values write no header, so an unset Cc leaves no "Cc:" line.
		if (value != null && value.length() > 0)
			sb.append(name).append(": ").append(value).append("\r\n");
	}

	private static void part(StringBuilder sb, String boundary, String type, String filename, byte[] data) {
		sb.append("--").append(boundary).append("\r\n");
		header(sb, "Content-Type", type);
		header(sb, "Content-Transfer-Encoding", "base64");
		if (filename != null)
			header(sb, "Content-Disposition", "attachment; filename=\"" + filename + "\"");
		// The MIME encoder breaks lines at 76 characters with CRLF, as RFC 2045 requires.
		sb.append("\r\n").append(Base64.getMimeEncoder().encodeToString(data)).append("\r\n");
	}
}
