package smile.cti.client;

import java.io.File;

/**
 * File subclass whose length, name and writability come from server-side data instead of the local
 * disk.
 */
public class CloudFile extends File {
	/**
	 * Shared root directory named "Cloud" that files are placed under.
	 */
	public final static File ROOT = new CloudFile("Cloud");

	// File returns size always equal to zero, so we have to work it out around
	private long size;
	private String name;
	private String owner;
	private boolean canwrite;

	protected CloudFile(String name) {
		super(name);
		this.name = name;
	}

	protected CloudFile(File prefix, String owner) {
		super(prefix, owner);
		this.name = owner;
		this.owner = owner;
	}

	protected CloudFile(File prefix, String name, String owner, boolean canwrite) {
		super(prefix, owner + '-' + name); // owner prefix keeps the file path unique
		this.name = name;
		this.owner = owner;
		this.canwrite = canwrite;
	}

	public String getOwner() {
		return owner;
	}

	public String getResourceName() {
		return owner + '-' + name;
	}

	protected void setTimestamp(long timestamp) {
		if (super.exists()) {
			// set modification time with a delta of about 1 second
			if (timestamp-lastModified() > 1001) {
				setLastModified(timestamp - 1001);
			}
		} else {
			try {
				// Creates an empty placeholder file; such a file still reports false from exists,
				// which requires non-zero local length.
				createNewFile();
				setLastModified(timestamp - 1001);
			} catch (Exception x) {
				System.out.println(getPath() + " - " + x.toString());
			}
		}
	}

	protected void setSize(long size) {
		this.size = size;
	}

	public boolean canWrite() {
		return canwrite;
	}

	public boolean exists() {
		return super.exists() && super.length() > 0;
	}

	public String getName() {
		return name;
	}

	public long length() {
		return size;
	}

	public boolean equals(Object o) {
		// Also compares the server size; throws ClassCastException if o is not a File but the File
		// paths match.
		return super.equals(o) && size == ((File)o).length();
	}

	public String toString() {
		return name;
	}
}
