package smile.cti.client;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A file message (type 2 file, 6 photo, 7 file link, 13 voice) and the state of its transfer.
 * The transfer listeners are not saved with the message.
 */
public class FileInfo extends MessageInfo {
	static final long serialVersionUID = 3871205964180347729L;

	private File file;
	private String filename;
	private long length;
	private boolean loading, loaded, cancelled;
	private String error;
	private Map properties = new HashMap();
	/**
	 * Transient, so this is null after deserialization. addTransfrerListener creates it lazily.
	 */
	private transient Set<FileTransferListener> listeners;

	public FileInfo() {
	}

	public FileInfo(String id, String senderid, String content, int type, int status, long time) {
		super(id, senderid, content, type, status, time);
	}

	/**
	 * The name set by setFileName, else the server resource of the message: the uploader stores
	 * a file as "<userid>-<name>", so an uploaded file's name gets its sender's prefix; a file
	 * link (type 7) already names its resource.
	 */
	public String getFilename() {
		if (filename != null)
			return filename;
		String name = getContent();
		String sender = getSenderId();
		// Example: sender "u1" with content "a.jpg" gives "u1-a.jpg". Content already named
		// "u1-a.jpg" is returned unchanged.
		if (name == null || sender == null || sender.length() == 0 || getType() == 7 || name.startsWith(sender + "-"))
			return name;
		return sender + "-" + name;
	}

	public void setFileName(String name) {
		filename = name;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	/**
	 * Filled by a download with what the server tells of the file ("filename").
	 */
	public Map getProperties() {
		return properties;
	}

	public void setFileLength(long length) {
		this.length = length;
	}

	/**
	 * Starting a transfer tells the listeners once.
	 */
	public void setLoading(boolean loading) {
		// Only a change from false to true notifies. A repeated setLoading(true) fires no second
		// start and leaves cancelled as it was.
		boolean started = loading && !this.loading;
		this.loading = loading;
		if (started) {
			cancelled = false;
			notifyListeners(0);
		}
	}

	public void setLoaded() {
		loading = false;
		loaded = true;
		cancelled = false;
		notifyListeners(2);
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void cancel(String errorMessage) {
		loading = false;
		cancelled = true;
		error = errorMessage;
		// Ending and cancelling both send event 2. Listeners tell them apart with isLoaded and
		// isCancelled.
		notifyListeners(2);
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public String getErrorMessage() {
		return error;
	}

	public synchronized void addTransfrerListener(FileTransferListener listener) {
		if (listeners == null)
			listeners = new HashSet<FileTransferListener>();
		// A set, so a listener added twice is called once.
		listeners.add(listener);
	}

	public synchronized void removeTransfrerListener(FileTransferListener listener) {
		if (listeners != null)
			listeners.remove(listener);
	}

	void progress() {
		notifyListeners(1);
	}

	/**
	 * 0 started, 1 progress, 2 ended; a listener that throws does not stop the others.
	 */
	private void notifyListeners(int event) {
		Object[] list;
		synchronized (this) {
			if (listeners == null)
				return;
			// Listeners are called on a copy, outside the lock. A listener may add or remove
			// listeners without a ConcurrentModificationException and without holding this lock.
			list = listeners.toArray();
		}
		for (int i = 0; i < list.length; i++) {
			FileTransferListener l = (FileTransferListener) list[i];
			try {
				if (event == 0)
					l.transferStarted(this);
				else if (event == 1)
					l.transferProgress(this);
				else
					l.transferEnded(this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public boolean isImage() {
		return getType() == 6 || hasExtension("jpg jpeg png gif bmp webp");
	}

	public boolean isAudio() {
		return hasExtension("mp3 m4a aac ogg oga opus flac wma amr");
	}

	public boolean isVideo() {
		return hasExtension("mp4 m4v avi mov mkv webm 3gp mpg mpeg wmv");
	}

	/**
	 * A voice message or a WAV file, the sounds the phone plays.
	 */
	public boolean isSound() {
		return getType() == 13 || hasExtension("wav");
	}

	private boolean hasExtension(String list) {
		String name = getFilename();
		int n = name != null ? name.lastIndexOf('.') : -1;
		// The spaces make only whole entries match. "x.JPG" finds " jpg ", but "x.jp" does not. A
		// name ending in "." never matches.
		return n != -1 && (" " + list + " ").indexOf(" " + name.substring(n + 1).toLowerCase() + " ") != -1;
	}
}
