package de.taltanex.studios.tinynotes.content;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxFile;
import com.dropbox.sync.android.DbxFileStatus;
import com.dropbox.sync.android.DbxFileSystem;
import com.dropbox.sync.android.DbxPath;

import de.taltanex.studios.tinynotes.R;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One note with its timestamps, categories and pin flag; it is stored as a one-element JSON array
 * under mFilename, either locally or in Dropbox.
 */
public class NoteItem {
	private static final String tag = "NoteItem";
	
	// These are the static json identifiers to save the notes
	public static String jsonID = "id";
	public static String jsonType = "type";
	public static String jsonCreate = "creationTime";
	public static String jsonModify = "lastModificationTime";
	public static String jsonTitle = "title";
	public static String jsonContent = "content";
	public static String jsonPin = "pin";
	public static String jsonCategories = "categories";
	
	/*
	 * Note variables & objects
	 */
	private String mID;
	private String mTitle;
	private String mContent;
	private long mCreationTime;
	private long mLastModifiedTime;
	private String mFilename;
	private ArrayList<NoteCategory> mCategories = new ArrayList<NoteCategory>();
	private boolean mPin = false;
	
	/*
	 * Helper variables
	 */
	private boolean modified = false;
	private boolean toDelete = false;
	public boolean toAdd = false;
	
	
	/*
	 * Note type
	 */
	private int type = -1;
	
	public ArrayList<NoteCategory> getCategories() {
		return mCategories;
	}

	public void setCategories(ArrayList<NoteCategory> cat) {
		this.mCategories = cat;
	}

	public String getID() {
		return mID;
	}

	public void setID(String mID) {
		this.mID = mID;
	}
	
	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String mTitle) {
		this.mTitle = mTitle;
	}

	public String getContent() {
		return mContent;
	}

	public void setContent(String content) {
		this.mContent = content;
	}

	public long getCreationTime() {
		return mCreationTime;
	}

	public void setCreationTime(long mCreationTime) {
		this.mCreationTime = mCreationTime;
	}

	public long getLastModifiedTime() {
		return mLastModifiedTime;
	}

	public void setLastModifiedTime(long mLastModifiedTime) {
		this.mLastModifiedTime = mLastModifiedTime;
	}

	public int getType() {
		// Always returns 0 and ignores the type field; this 0 is what gets written under "type".
		return 0;
	}
	
	
	/*
	 * Constructor
	 */
	public NoteItem(String title, String content, String filename, long formerCreationTime, long formerLastModification) {
			
			// The ID is the creation time as a string, so two notes created in the same
			// millisecond share an ID.
			setID(String.valueOf(formerCreationTime));
			setTitle(title);
			setContent(content);
			setCreationTime(formerCreationTime);
			setLastModifiedTime(formerLastModification);
			setFilename(filename);
			
			// A newly constructed note is always marked modified, so the first saveToStorage
			// writes it.
			setModified(true);
		}

	public String getFilename() {
		return mFilename;
	}

	public void setFilename(String mFilename) {
		this.mFilename = mFilename;
	}

	public boolean isModified() {
		return modified;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}
	
	public boolean isToAdd() {
		return toAdd;
	}
	
	public void setToAdd(boolean add) {
		this.toAdd = add;
	}


	public boolean isPinned() {
		return mPin;
	}


	public void setPinned(boolean mPin) {
		this.mPin = mPin;
	}


	/**
	 * Get current toDelete status.
	 * 
	 * @return true if marked for deletion, false if not. 
	 */
	public boolean isToDelete() {
		return toDelete;
	}


	/**
	 * Set toDelete status.
	 * 
	 * @param toDelete value to set toDelete to.
	 */
	public void setToDelete(boolean toDelete) {
		this.toDelete = toDelete;
	}


	/**
	 * Updates title and content of this note.
	 * 
	 * Regardless if there are changes, the method sets the modified status to true if
	 * parameter force is true (default param as it is needed e.g. for moving note.
	 * 
	 * @param title
	 * @param content
	 * @param force
	 * @return true if note was already modified or has been updated, false otherwise
	 */
	public boolean saveData(String title, String content, boolean force) {
		
		boolean ret = modified;
		
		Log.d(tag,"Saving Local Note Data");

		// getContent() and getTitle() must be non-null here, or this line throws
		// NullPointerException. A change of title or content, or force, sets modified.
		if (!getContent().equals(content) || !getTitle().equals(title) || force) {
			// there are changes (=modifications) in this noteItem
			setLastModifiedTime(System.currentTimeMillis());
			
			// As there were modifications, setModified --> this file will be saved by saveToStorage()
			setModified(true);
			
			ret = true;
		}
		
		setTitle(title);
		setContent(content);
		
		// Returns true when the note was already modified before the call, even if this call
		// changed nothing.
		return ret;
	}
	
	
	/**
	 * Handles the saving of a note to the storage, including the error handling using
	 * an AsyncTask for writing to local storage or Dropbox.
	 */
	
	@SuppressLint("NewApi")
	public void saveToStorage(Context context, DbxFileSystem dbxFs) {
		
		// Unmodified notes are skipped; the task clears the flag before it reads the note and sets
		// it again when the write fails, so an edit made during the write is saved later.
		if (modified) {
			NoteSaveTask saveTask = new NoteSaveTask(context, dbxFs);
			saveTask.execute(this);
		}
	}
	

	/**
	 * Remove the note object
	 * 
	 * @return success of action
	 */
	public boolean removeNote() {
		
		// Reports whether finalize() completed without throwing; nothing here removes the note
		// from any list or file.
		boolean success = false;
		try
		{
			// Call finalize on the current object
			finalize();
			
			// If we got here, there was no Throwable and we can set success to true.
			success = true;
		} catch (Throwable e1) {
			// finalize() (for some reason) failed.
			e1.printStackTrace();
		}
		
		return success;
	}
	
	
	/**
	 * NoteSaveTask will save a note to Dropbox or local storage depending on user setting.
	 * 
	 * The modified flag is cleared before the note is read, and set again if the save fails.
	 */
	private class NoteSaveTask extends AsyncTask<NoteItem, Void, String> {
		private DbxFileSystem mDbxFs;
		private DbxAccountManager mDbxAcctMgr;
		private Context mContext;
		NoteItem note;
		
		/**
		 * Constructor, needed to create a DbxAccountManager in AsyncTask to check
		 * for account login status.
		 * 
		 * @param applicationContext
		 * @param dbxFs DbxFileSystem to actually respond to file write.
		 */
		public NoteSaveTask(Context applicationContext, DbxFileSystem dbxFs) {
			mContext = applicationContext;
			mDbxFs = dbxFs;
			mDbxAcctMgr = DbxAccountManager.getInstance(applicationContext, "YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
		}
		
		@Override
		protected String doInBackground(NoteItem... params) {
			
			note = params[0];
			
			// Busy-waits, in 10 ms steps, on a shared flag for exclusive access. The flag is
			// cleared only in onPostExecute on the UI thread, so the next save waits until this
			// one has fully finished.
			while (NoteContent.localAccess) { // Some other process is accessing local file
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			NoteContent.localAccess = true;
			// Cleared before the note is read, so an edit made while it is written sets it again.
			note.setModified(false);
			
			try {
				JSONArray records= new JSONArray();
				
				JSONObject record = new JSONObject();

				record.put(jsonID, note.getID());
				record.put(jsonType, note.getType());
				record.put(jsonCreate, note.getCreationTime());
				record.put(jsonModify, note.getLastModifiedTime());
				record.put(jsonTitle, note.getTitle());
				record.put(jsonContent, note.getContent());
				record.put(jsonPin, note.isPinned());
				
				JSONArray categories = new JSONArray();
				for (NoteCategory cat : note.getCategories()) {
					categories.put(cat.getTitle());
				}
				
				record.put(jsonCategories, categories);
				records.put(record);
				
				// Let's query preferences to see where we actually have to store this data
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
				
				// Dropbox is used only when sync is enabled and an account is linked; otherwise
				// the note goes to internal storage under the same file name.
				if (settings.getBoolean("prefDropboxConnectionStatus", false) && mDbxAcctMgr.hasLinkedAccount()) {
					Log.d(tag,"Dropbox Sync is active --> trying to store file in DbxFileSystem");
					
					// First we need to get a path object from the filename.
					// This path object will serve as a handle for the created file.
					if (mDbxFs == null) {
						// DbxFileSystem seems to be not ready yet
						return "noDbxFs";
					}
					
					DbxPath dropboxPath = new DbxPath(note.getFilename());
					
					// Now check, if this path already exists as a file in the datastore.
					DbxFile saveFile;
					if (mDbxFs.exists(dropboxPath)) { // Sadly, mDbxFs.open() will throw an exception upon failure, so we check before...
						saveFile = mDbxFs.open(dropboxPath);
						
						// When the newer version is not cached, a sync is attempted only while a
						// network is connected; any failure is ignored and the save continues.
						DbxFileStatus saveFileStatus = saveFile.getNewerStatus();
						if (!saveFileStatus.isCached) {
							// Have to sync this file here first if we are online
							try {
								ConnectivityManager connection = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
								if (connection != null && connection.getActiveNetworkInfo() != null && connection.getActiveNetworkInfo().isConnected()) {
									mDbxFs.syncNowAndWait();
								}
							} catch (Exception e) { /* Connectivity check or sync failed — continue saving without it. */ }
						}
						
						// update() moves the handle to the newest version before it is
						// overwritten, so the write replaces the latest content.
						saveFile.update();
						
					} else {
						// If not, we will create the path (and return a file handle).
						saveFile = mDbxFs.create(dropboxPath);
					}
					
					try {
						// toString(1) writes JSON indented by one space; close runs even if the
						// write fails.
						saveFile.writeString( records.toString(1) );
					} finally {
						saveFile.close();
					}
				} else {
					Log.d(tag,"Dropbox Sync is offline --> trying to store file internally");
					// Now save our data...
					FileOutputStream fos = mContext.openFileOutput(note.getFilename(), Context.MODE_PRIVATE); //OpenFileOutput saves to internal storage
					// getBytes uses the platform default charset. The stream is closed even if
					// write throws.
					try {
						fos.write( records.toString(1).getBytes() );
					} finally {
						fos.close();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return "JSONException";
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return "FileNotFoundException";
			} catch (IOException e) {
				e.printStackTrace();
				return "IOException";
			}
			
			return "true";
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			NoteContent.localAccess = false;
			
			// This is run on the UI thread
			if (result == "true") {
				// Note saved...
				Toast.makeText(mContext, mContext.getResources().getString(R.string.toast_notesaved, note.getTitle()), Toast.LENGTH_SHORT).show();
				
			} else {
				// NOT saved...
				Log.e(tag, result);
				note.setModified(true);
				Toast.makeText(mContext, mContext.getResources().getString(R.string.toast_notesaved_failed, note.getTitle()), Toast.LENGTH_SHORT).show();
			}
			
			// If there was a modification to the list or the item of the list, notify this to listener.
			NoteContent.remoteListNotify();
		}
	}
	
    /*
     * Define custom Comparator: pinned items first, then newest first
     */
    public static Comparator<NoteItem> comparator = new Comparator<NoteItem>(){
    	// Pinned notes come first, then newest modification first; equal times compare as 0.
    	public int compare(NoteItem i1, NoteItem i2) {
    		if (i1.isPinned() && i2.isPinned()) {
    			// Both items are pinned: make sure that the newer item is higher in list.
    			return Long.compare(i2.getLastModifiedTime(), i1.getLastModifiedTime());
    		}
    		else if (i1.isPinned() && !i2.isPinned()) {
    			// If we get here, we know that i2 is not pinned but i1 is: Make sure i1 is higher in the list as it is pinned.
    			return -1;
    		}
    		else if (!i1.isPinned() && i2.isPinned()) {
    			// If we get here, we know that i1 is not pinned but i2 is: Make sure i1 is lower in the list as i1 is not pinned but i2 is.
    			return 1;
    		}
    		else {
    			// All others have not been pinned, lets sort them by modified time
    			return Long.compare(i2.getLastModifiedTime(), i1.getLastModifiedTime());
    		}
    	}
    };
}
