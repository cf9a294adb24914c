// Stand-in for the Dropbox Sync API: the Dropbox of the linked account, kept in the folder
// "dropbox" of the app's data directory (Context.getDir, outside getFilesDir).
package com.dropbox.sync.android;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class DbxFileSystem {

	public interface SyncStatusListener {
		void onSyncStatusChange(DbxFileSystem fs);
	}

	/** One file system per Dropbox folder (so per app data directory) until shutDown. */
	private static final Map<String, DbxFileSystem> sInstances = new HashMap<String, DbxFileSystem>();

	private final File mRoot;
	private final List<SyncStatusListener> mListeners = new CopyOnWriteArrayList<SyncStatusListener>();
	private final AtomicInteger mSyncsRunning = new AtomicInteger();

	private DbxFileSystem(File root) {
		mRoot = root;
	}

	public static DbxFileSystem forAccount(DbxAccount account) throws DbxException.Unauthorized {
		if (account == null || !account.isLinked()) {
			throw new DbxException.Unauthorized("No linked account");
		}
		File root = account.context.getDir("dropbox", Context.MODE_PRIVATE);
		String key = root.getAbsolutePath();
		synchronized (sInstances) {
			DbxFileSystem fs = sInstances.get(key);
			if (fs == null) {
				fs = new DbxFileSystem(root);
				sInstances.put(key, fs);
			}
			return fs;
		}
	}

	private File toFile(DbxPath path) {
		return path.rel.isEmpty() ? mRoot : new File(mRoot, path.rel);
	}

	public boolean exists(DbxPath path) throws DbxException {
		return toFile(path).exists();
	}

	public DbxFile open(DbxPath path) throws DbxException {
		File file = toFile(path);
		if (!file.isFile()) {
			throw new DbxException("No such file: " + path);
		}
		return new DbxFile(file);
	}

	public DbxFile create(DbxPath path) throws DbxException {
		File file = toFile(path);
		if (file.exists()) {
			throw new DbxException("File already exists: " + path);
		}
		file.getParentFile().mkdirs();
		try {
			if (!file.createNewFile()) {
				throw new DbxException("Cannot create: " + path);
			}
		} catch (IOException e) {
			throw new DbxException("Cannot create: " + path + " (" + e.getMessage() + ")");
		}
		return new DbxFile(file);
	}

	public void delete(DbxPath path) throws DbxException {
		if (!toFile(path).delete()) {
			throw new DbxException("Cannot delete: " + path);
		}
	}

	/** Lists the entries of a folder, sorted by name, with their real modification times. */
	public List<DbxFileInfo> listFolder(DbxPath path) throws DbxException {
		File[] children = toFile(path).listFiles();
		if (children == null) {
			throw new DbxException("No such folder: " + path);
		}
		Arrays.sort(children);
		List<DbxFileInfo> infos = new ArrayList<DbxFileInfo>();
		for (File child : children) {
			infos.add(new DbxFileInfo(new DbxPath(path.rel + "/" + child.getName()), new Date(child.lastModified())));
		}
		return infos;
	}

	public DbxFileInfo getFileInfo(DbxPath path) throws DbxException {
		File file = toFile(path);
		if (!file.exists()) {
			throw new DbxException("No such file: " + path);
		}
		return new DbxFileInfo(path, new Date(file.lastModified()));
	}

	/** There is nothing remote to fetch; the listeners see a sync start and finish. */
	public void syncNowAndWait() throws DbxException {
		mSyncsRunning.incrementAndGet();
		try {
			notifyListeners();
		} finally {
			mSyncsRunning.decrementAndGet();
		}
		notifyListeners();
	}

	private void notifyListeners() {
		for (SyncStatusListener listener : mListeners) {
			listener.onSyncStatusChange(this);
		}
	}

	public DbxSyncStatus getSyncStatus() throws DbxException {
		return new DbxSyncStatus(mSyncsRunning.get() > 0);
	}

	public void addSyncStatusListener(SyncStatusListener listener) {
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public void removeSyncStatusListener(SyncStatusListener listener) {
		mListeners.remove(listener);
	}

	/** Drops the listeners; the next forAccount gives a new file system on the same folder. */
	public void shutDown() {
		mListeners.clear();
		synchronized (sInstances) {
			String key = mRoot.getAbsolutePath();
			if (sInstances.get(key) == this) {
				sInstances.remove(key);
			}
		}
	}
}
