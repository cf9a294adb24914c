// Stand-in for the Dropbox Sync API: failure of a Dropbox file system call.
package com.dropbox.sync.android;

import java.io.IOException;

public class DbxException extends IOException {
	private static final long serialVersionUID = 1L;

	public DbxException(String message) {
		super(message);
	}

	/** The account is not (or no longer) linked. */
	public static class Unauthorized extends DbxException {
		private static final long serialVersionUID = 1L;

		public Unauthorized(String message) {
			super(message);
		}
	}
}
