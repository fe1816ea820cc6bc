package smile.cti.client;

/**
 * Receives the progress of one file upload or download.
 */
public interface FileTransferListener {
	public void transferStarted(FileInfo fileInfo);
	public void transferProgress(FileInfo fileInfo);
	/**
	 * Sent on success and on cancel alike. Check isLoaded or isCancelled.
	 */
	public void transferEnded(FileInfo fileInfo);
}
