// Stand-in for the Dropbox Sync API: an open file of the Dropbox, read and written in the local
// folder that stands for the Dropbox.
package com.dropbox.sync.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

public class DbxFile {
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private final File mFile;
	private boolean mClosed = false;

	DbxFile(File file) {
		mFile = file;
	}

	private void checkOpen() throws DbxException {
		if (mClosed) {
			throw new DbxException("File is closed: " + mFile.getName());
		}
	}

	public String readString() throws IOException {
		checkOpen();
		FileInputStream in = new FileInputStream(mFile);
		try {
			byte[] data = new byte[(int) mFile.length()];
			int read = 0;
			while (read < data.length) {
				int n = in.read(data, read, data.length - read);
				if (n < 0) {
					break;
				}
				read += n;
			}
			return new String(data, 0, read, UTF8);
		} finally {
			in.close();
		}
	}

	public void writeString(String content) throws IOException {
		checkOpen();
		FileOutputStream out = new FileOutputStream(mFile);
		try {
			out.write(content.getBytes(UTF8));
		} finally {
			out.close();
		}
	}

	/** Everything is local, so the open version is always the newest one. */
	public void update() throws DbxException {
		checkOpen();
	}

	public DbxFileStatus getNewerStatus() throws DbxException {
		checkOpen();
		return new DbxFileStatus(true);
	}

	public void close() {
		mClosed = true;
	}
}
