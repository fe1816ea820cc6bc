package smile.web.client;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP request: method, URL ("https://host[:port]/path", "wss://..."; the scheme in any case),
 * proxy ("host[:port]", null for none) and headers. A SocketChannel opened for it connects to the
 * host or through the proxy.
 */
public class HttpRequest {
	private String method, host, path, proxy;
	private boolean ssl;
	/**
	 * Keeps headers in the order they were set. Setting a name again replaces its value in place.
	 */
	private Map headers = new LinkedHashMap();

	public HttpRequest(String method, String url, String proxy) {
		this.method = method;
		this.proxy = proxy;
		// The URL must contain "://"; otherwise substring(0, -1) throws.
		int n = url.indexOf("://");
		String scheme = url.substring(0, n).toLowerCase();
		ssl = scheme.equals("https") || scheme.equals("wss");
		int m = url.indexOf('/', n + 3);
		host = m == -1 ? url.substring(n + 3) : url.substring(n + 3, m);
		path = m == -1 ? "/" : url.substring(m);
	}

	public boolean useSSL() {
		return ssl;
	}

	public String getHost() {
		return host;
	}

	public String getProxy() {
		return proxy;
	}

	public void setHeader(String name, String value) {
		headers.put(name, value);
	}

	/**
	 * The request line and headers, ending with the empty line. HTTP/1.0, so the server closes
	 * the connection after the response and sends its body unchunked.
	 */
	public byte[] getHead() throws Exception {
		// Host carries the port exactly as written in the URL.
		StringBuilder sb = new StringBuilder(method + " " + path + " HTTP/1.0\r\nHost: " + host + "\r\n");
		for (Iterator it = headers.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry e = (Map.Entry) it.next();
			sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
		}
		return sb.append("\r\n").toString().getBytes("UTF-8");
	}
}
