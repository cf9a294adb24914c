// Stand-in for the Dropbox Sync API: a path inside the linked Dropbox; "/a" and "a" name the same file.
package com.dropbox.sync.android;

public class DbxPath {
	public static final DbxPath ROOT = new DbxPath("/");

	/** Path relative to the Dropbox root, without leading or trailing "/"; "" for the root. */
	final String rel;

	public DbxPath(String path) {
		if (path == null) {
			throw new InvalidPathException("null path");
		}
		StringBuilder sb = new StringBuilder();
		for (String part : path.split("/")) {
			if (part.isEmpty()) {
				continue;
			}
			if (part.equals(".") || part.equals("..") || part.indexOf('\\') >= 0) {
				throw new InvalidPathException("invalid path: " + path);
			}
			if (sb.length() > 0) {
				sb.append('/');
			}
			sb.append(part);
		}
		rel = sb.toString();
	}

	public String getName() {
		return rel.substring(rel.lastIndexOf('/') + 1);
	}

	@Override
	public String toString() {
		return "/" + rel;
	}

	public static class InvalidPathException extends IllegalArgumentException {
		private static final long serialVersionUID = 1L;

		public InvalidPathException(String message) {
			super(message);
		}
	}
}
