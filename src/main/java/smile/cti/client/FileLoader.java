package smile.cti.client;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.json.smile.JSONObject;
import org.json.smile.Utility;

import smile.util.Utils;
import smile.web.client.HttpRequest;
import smile.web.client.SocketChannel;

/**
 * File transfers over HTTPS with the server (same host:port as the sign-in) and the commands sent
 * before sign-in. Every request but those commands carries the user's credentials (HTTP Basic).
 * Asynchronous loads wait in a queue served by up to the given number of threads.
 */
public class FileLoader {
	private ServiceManager service;
	/**
	 * workers counts the running threads, pending the queued plus running jobs. Both are changed
	 * only under the queue lock.
	 */
	private int threads, workers, pending;
	private Vector queue = new Vector();
	private String server, proxy, username, password;

	public FileLoader(ServiceManager service, int threads) {
		this.service = service;
		this.threads = threads;
	}

	public void setServer(String server, String proxy) {
		this.server = server;
		this.proxy = proxy;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * A command before sign-in: POST /command with {"method", "params"}, no credentials; the
	 * result object as a Map.
	 */
	public Map sendCommand(String server, String method, Map params) throws Exception {
		Map map = new HashMap();
		map.put("method", method);
		map.put("params", params);
		// false: no Authorization header, as there are no credentials yet.
		return post(server, "command", "application/json; charset=UTF-8", new JSONObject(map).toString().getBytes("UTF-8"), false);
	}

	/**
	 * Downloads a resource into target (written only on 200) and returns the HTTP status; the
	 * file name the server gives goes into props as "filename".
	 */
	public int getFile(String resource, File target, FileInfo info, Map props) throws Exception {
		Map head = new HashMap();
		SocketChannel ch = open("GET", server, resource, null, null, true, info, head);
		try {
			int status = ((Integer) head.get("status")).intValue();
			String cd = (String) head.get("content-disposition");
			int n = cd != null ? cd.indexOf("filename=") : -1;
			if (status == 200 && n != -1 && props != null)
				props.put("filename", cd.substring(n + 9).split(";")[0].replace("\"", "").trim());
			if (status == 200) {
				// The start is announced only after a 200, so a refused download never reports
				// transferStarted.
				if (info != null)
					info.setLoading(true);
				OutputStream out = new FileOutputStream(target);
				try {
					// Copying stops at Content-Length, so it does not wait for the server to
					// close. Without that header it reads to the end of the stream.
					copy(ch.getInputStream(), out, info, length(head));
				} finally {
					out.close();
				}
			}
			return status;
		} finally {
			ch.close();
		}
	}

	/**
	 * Uploads a file as the resource (the server keeps it as "<userid>-<resource>") and returns
	 * the HTTP status.
	 */
	public int putFile(String resource, File file, FileInfo info) throws Exception {
		// Upload progress is reported by the copy inside open.
		if (info != null)
			info.setLoading(true);
		Map head = new HashMap();
		// The response body of an upload is not read. Only the status is used.
		open("PUT", server, resource, "application/octet-stream", file, true, info, head).close();
		return ((Integer) head.get("status")).intValue();
	}

	/**
	 * A command with files: POST /command/<method>, multipart/form-data with one part per param,
	 * a File as a file part.
	 */
	public Object postFile(String method, Map params) throws Exception {
		String b = "----smile" + Long.toHexString(Utils.longRandom());
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (Iterator it = params.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry e = (Map.Entry) it.next();
			Object v = e.getValue();
			String s = "--" + b + "\r\nContent-Disposition: form-data; name=\"" + e.getKey() + "\"";
			if (v instanceof File)
				s += "; filename=\"" + ((File) v).getName() + "\"\r\nContent-Type: application/octet-stream";
			body.write((s + "\r\n\r\n").getBytes("UTF-8"));
			body.write(v instanceof File ? Files.readAllBytes(((File) v).toPath()) : String.valueOf(v).getBytes("UTF-8"));
			// A CRLF ends each part's data before the next delimiter line.
			body.write("\r\n".getBytes());
		}
		body.write(("--" + b + "--\r\n").getBytes());
		return post(server, "command/" + method, "multipart/form-data; boundary=" + b, body.toByteArray(), true);
	}

	/**
	 * Queues a download. When it ends the listener hears of it: a FileInfo gets its file and is
	 * loaded (then ServiceManager.fileLoaded) or cancelled; a ContactInfo, ContactGroup or
	 * SessionInfo gets the file as its image or its image error.
	 */
	public void load(String resource, File file, Object listener) {
		synchronized (queue) {
			queue.add(new Object[] {resource, file, listener});
			pending++;
			// A new thread starts only below the limit. Otherwise a running worker takes the job
			// from the queue.
			if (workers < threads) {
				workers++;
				Thread t = new Thread(worker, "FileLoader");
				t.setDaemon(true);
				t.start();
			}
		}
	}

	/**
	 * Queued and running asynchronous loads.
	 */
	public int getLoadingFilesCount() {
		// Read without the lock, so the count can be stale by one job.
		return pending;
	}

	private Runnable worker = new Runnable() {
		public void run() {
			for (;;) {
				Object[] job;
				synchronized (queue) {
					// Emptiness is checked and workers decremented under the same lock that load
					// uses to count workers. A job added afterwards therefore always starts a new
					// worker.
					if (queue.isEmpty()) {
						workers--;
						return;
					}
					job = (Object[]) queue.remove(0);
				}
				try {
					transfer((String) job[0], (File) job[1], job[2]);
				} finally {
					synchronized (queue) {
						// The finally block counts the job down even when transfer throws.
						pending--;
					}
				}
			}
		}
	};

	private void transfer(String resource, File file, Object listener) {
		FileInfo info = listener instanceof FileInfo ? (FileInfo) listener : null;
		int status = 0;
		String error;
		try {
			status = getFile(resource, file, info, info != null ? info.getProperties() : null);
			// This is used only when status is not 200.
			error = "Error " + status;
		} catch (Exception e) {
			// A failed download removes its partial file. status stays 0, so the listener is told
			// of the failure.
			file.delete();
			error = e.getMessage();
			service.toLog("load " + resource + " - " + e);
		}
		boolean ok = status == 200;
		try {
			if (info != null) {
				if (ok) {
					info.setFile(file);
					info.setLoaded();
					service.fileLoaded(info);
				} else
					info.cancel(error);
			} else if (listener instanceof ContactInfo) {
				if (ok)
					((ContactInfo) listener).setImageFile(file);
				else
					((ContactInfo) listener).imageErrorLoad();
			} else if (listener instanceof ContactGroup) {
				if (ok)
					((ContactGroup) listener).setImageFile(file);
				else
					((ContactGroup) listener).hasErrorImageLoad();
			} else if (listener instanceof SessionInfo) {
				if (ok)
					((SessionInfo) listener).setImageFile(file);
				else
					((SessionInfo) listener).imageErrorLoad();
			}
		} catch (Exception e) {
			service.toLog(e);
		}
	}

	/**
	 * POSTs a JSON or multipart body; 200 gives the JSON object of the answer as a Map, any other
	 * status an Exception with the server's error message.
	 */
	private Map post(String host, String resource, String type, byte[] body, boolean auth) throws Exception {
		Map head = new HashMap();
		SocketChannel ch = open("POST", host, resource, type, body, auth, null, head);
		String text;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(ch.getInputStream(), out, null, length(head));
			text = out.toString("UTF-8").trim();
		} finally {
			ch.close();
		}
		int status = ((Integer) head.get("status")).intValue();
		// Only a body starting with "{" is parsed. A 200 with any other body returns null.
		Map map = text.startsWith("{") ? Utility.parseJson(text).getMap() : null;
		if (status == 200)
			return map;
		Object error = map != null ? map.get("error") : null;
		throw new Exception(error instanceof Map && ((Map) error).get("message") != null
			? String.valueOf(((Map) error).get("message")) : "Response status " + status);
	}

	/**
	 * Connects, sends the request (body a File, bytes or null) and reads the response head into
	 * head: "status" and the header fields by lower-case name. The channel is left at the body.
	 */
	private SocketChannel open(String method, String host, String resource, String type, Object body,
		boolean auth, FileInfo info, Map head) throws Exception {
		// The file is opened before connecting and closed in the finally once the upload has been
		// sent.
		InputStream data = body instanceof File ? new FileInputStream((File) body) : null;
		try {
			StringBuilder url = new StringBuilder("https://" + host + "/");
			byte[] b = resource.getBytes("UTF-8");
			for (int i = 0; i < b.length; i++) {
				int c = b[i] & 0xff;
				// Printable ASCII except the listed characters is kept, including "/". Other bytes
				// become %XX of their UTF-8 form. Example: "a b/é" becomes "a%20b/%C3%A9".
				if (c > 32 && c < 127 && "\"#%<>\\^`{|}".indexOf(c) == -1)
					url.append((char) c);
				else
					url.append(String.format("%%%02X", c));
			}
			HttpRequest request = new HttpRequest(method, url.toString(), proxy);
			if (auth && username != null)
				request.setHeader("Authorization", "Basic " + Utils.encodeBase64String((username + ":" + password).getBytes("UTF-8")));
			if (type != null)
				request.setHeader("Content-Type", type);
			if (body != null)
				request.setHeader("Content-Length", String.valueOf(data != null ? ((File) body).length() : ((byte[]) body).length));
			SocketChannel ch = new SocketChannel(request);
			try {
				OutputStream out = ch.getOutputStream();
				out.write(request.getHead());
				if (data != null)
					copy(data, out, info, -1);
				else if (body != null)
					out.write((byte[]) body);
				out.flush();
				InputStream in = ch.getInputStream();
				String line = readLine(in);
				// Example: "HTTP/1.1 404 Not Found" gives status 404.
				String[] status = line.split(" ");
				if (status.length < 2 || !status[0].startsWith("HTTP/"))
					throw new IOException("Bad response: " + line);
				head.put("status", Integer.valueOf(status[1]));
				// Header lines are read up to the empty line. For a repeated field, the last value
				// wins.
				while ((line = readLine(in)).length() > 0) {
					int n = line.indexOf(':');
					if (n > 0)
						head.put(line.substring(0, n).trim().toLowerCase(), line.substring(n + 1).trim());
				}
				return ch;
			} catch (Exception e) {
				// On failure the channel is closed here. On success the caller owns it and must
				// close it.
				ch.close();
				throw e;
			}
		} finally {
			if (data != null)
				data.close();
		}
	}

	private static long length(Map head) {
		String s = (String) head.get("content-length");
		// -1 means read to the end of the stream. A non-numeric value throws
		// NumberFormatException.
		return s != null ? Long.parseLong(s) : -1;
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		// Each byte becomes one char. CR is dropped, so both CRLF and LF end a line.
		while ((c = in.read()) != '\n') {
			if (c == -1)
				throw new IOException("Connection closed");
			if (c != '\r')
				sb.append((char) c);
		}
		return sb.toString();
	}

	/**
	 * Copies up to max bytes (-1: to the end), telling info of the progress.
	 */
	private static void copy(InputStream in, OutputStream out, FileInfo info, long max) throws IOException {
		byte[] buf = new byte[65536];
		int n;
		// Example: max 100000 reads 65536, then 34464, then stops at 0 without another read that
		// could block.
		while (max != 0 && (n = in.read(buf, 0, max < 0 || max > buf.length ? buf.length : (int) max)) != -1) {
			out.write(buf, 0, n);
			if (max > 0)
				max -= n;
			if (info != null)
				info.progress();
		}
	}
}
