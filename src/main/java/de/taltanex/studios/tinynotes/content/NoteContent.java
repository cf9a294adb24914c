/*
 * Keeps the app's notes and categories in static lists and maps, and fills them from either the
 * app's internal files or a Dropbox file system, depending on a preference and on whether an
 * account is linked. loadNotes starts a NoteLoadTask. It reads every file on a background thread
 * through loadFromLocalFile or loadFromDropboxFile and publishes each parsed note.
 * onProgressUpdate then inserts new notes into mItems and mItemMap on the UI thread. upSync starts
 * an UpSyncTask that copies newer internal files to Dropbox and then starts a load with a forced
 * sync. Both tasks wait while the volatile localAccess flag is set, set it themselves, and clear
 * it in onPostExecute.
 */
package de.taltanex.studios.tinynotes.content;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxException;
import com.dropbox.sync.android.DbxFile;
import com.dropbox.sync.android.DbxFileInfo;
import com.dropbox.sync.android.DbxFileStatus;
import com.dropbox.sync.android.DbxFileSystem;
import com.dropbox.sync.android.DbxPath;

import de.taltanex.studios.tinynotes.NoteArrayAdapter;
import de.taltanex.studios.tinynotes.NoteListActivity;
import de.taltanex.studios.tinynotes.NoteListFragment;
import de.taltanex.studios.tinynotes.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static, so every activity and task in the process shares one set of notes,
 * categories and one Dropbox file system.
 */
public class NoteContent {
	
	private static final String tag = "NoteContent";
	
	/**
	 * An array of items
	 */
	public static List<NoteItem> mItems = new ArrayList<NoteItem>();

	/**
	 * A map of items, by ID.
	 */
	public static Map<String, NoteItem> mItemMap = new HashMap<String, NoteItem>();
	
	/**
	 * All categories of this list
	 */
	static public ArrayList<NoteCategory> mCategories = new ArrayList<NoteCategory>();
	/**
	 * Keyed by category title. addCategory checks it to avoid adding a second category with the
	 * same title to mCategories.
	 */
	public static Map<String, NoteCategory> mCategoryMap = new HashMap<String, NoteCategory>();
	public static NoteItem currentItem = null;
	public static NoteItem openItem = null;
	/**
	 * While this is null, remoteListNotify, remoteShowIntroLayout, checkRemoteShowIntroLayout,
	 * checkSyncStatusShow and addCategoryFromFile do nothing.
	 */
	public static NoteListActivity listActivity = null;
	/**
	 * The shared file system that NoteLoadTask shuts down and sets back to null once
	 * mRegisteredComponents drops to zero during a load started with shutDownWhenDone.
	 */
	public static DbxFileSystem mDbxFs = null;
	/**
	 * Cleared together with mDbxFs when NoteLoadTask shuts the file system down.
	 */
	public static boolean dbxFsIsBound = false;
	
	/**
	 * Counter to track how many components requested a DbxFs
	 */
	public static int mRegisteredComponents = 0;
	
	/**
	 * Set to true by a task's doInBackground before it touches files and cleared by its
	 * onPostExecute on the UI thread. Being volatile makes the clearing visible to the other
	 * task's polling loop on its background thread.
	 */
	public static volatile boolean localAccess = false;
	
	static {
		// The first category is put into the list before any category read from a file, and only
		// into mCategories, not into mCategoryMap.
		mCategories.add(new NoteCategory("All Notes"));
	}
	
	/**
	 * Adds a new note and returns it.
	 */
	public static NoteItem addNote(String title, String content) {
		// The file name and both timestamps come from one clock reading; a reading of 1000 gives
		// "tinynotes_1000.note" with creation and modified time 1000.
		long currentTime = System.currentTimeMillis();
		String filename = "tinynotes_" + String.valueOf(currentTime) + ".note";
		NoteItem newNote = new NoteItem(title, content, filename, currentTime, currentTime);
		// A note created here goes straight into both collections on the calling thread, unlike
		// loaded notes, which wait for onProgressUpdate.
		mItems.add(newNote);
		mItemMap.put(newNote.getID(), newNote);
		Log.i(tag, "Added New Note: " + newNote.getID() + " Title: " + newNote.getTitle());
		return newNote;
	}
	
	/**
	 * Refreshes and re-sorts the note list with NoteItem.comparator and refreshes the drawer. It
	 * expects the activity to hold a NoteListFragment under R.id.note_list.
	 */
	public static void remoteListNotify() {
		if(listActivity != null) {
			((NoteListFragment)listActivity.getSupportFragmentManager().findFragmentById(R.id.note_list)).listAdapter.notifyDataSetChanged();
			((NoteListFragment)listActivity.getSupportFragmentManager().findFragmentById(R.id.note_list)).listAdapter.sort(NoteItem.comparator);
			listActivity.mDrawerAdapter.notifyDataSetChanged();
		}
	}
	
	public static void remoteShowIntroLayout(final boolean visible) {
		if(listActivity != null) {
			listActivity.showIntroLayout(visible);
		}
	}
	
	/**
	 * Shows the intro layout only when the list adapter has no entries, and hides it otherwise.
	 */
	public static void checkRemoteShowIntroLayout() {
		if(listActivity != null) {
			final NoteArrayAdapter listAdapter = ((NoteListFragment)listActivity.getSupportFragmentManager().findFragmentById(R.id.note_list)).listAdapter;
			if(listAdapter.isEmpty()) {
				remoteShowIntroLayout(true);
			}
			else {
				remoteShowIntroLayout(false);
			}
		}
	}
	
	/**
	 * Hides the sync bar by calling showSyncBar with both arguments false.
	 */
	public static void checkSyncStatusShow() {
		if(listActivity != null) {
			listActivity.showSyncBar(false, false);
		}
	}
	
	/**
	 * Only starts the task; the notes arrive later through onProgressUpdate. Any failure to build
	 * or start the task, including class loading errors, is printed and not rethrown. The
	 * parameter array passed to execute is not read by doInBackground.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void loadNotes(Context c, DbxFileSystem dbxFs, boolean syncFirst, boolean shutDownWhenDone) {
		Log.d(tag, "Loading Notes triggered!");
		try {
			NoteLoadTask nlTask = new NoteLoadTask(c, dbxFs, syncFirst, shutDownWhenDone);
			nlTask.execute(new String[] {""});
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		catch(ExceptionInInitializerError ex) {
			ex.printStackTrace();
		}
		catch(NoClassDefFoundError ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Adds a category to the global list unless one with this title is known. Call it on the UI
	 * thread.
	 */
	public static void addCategory(String title) {
		// A second call with a title that is already known changes nothing.
		if(!mCategoryMap.containsKey(title)) {
			NoteCategory newCat = new NoteCategory(title);
			mCategories.add(newCat);
			mCategoryMap.put(title, newCat);
		}
	}
	
	/**
	 * Adds a category read from a note file to the global list. This runs on the list activity's
	 * UI thread, so it happens only while one is registered; another file may have queued the same
	 * category meanwhile.
	 */
	private static void addCategoryFromFile(final String key) {
		// Posted to the UI thread because it is called from loadFromLocalFile and
		// loadFromDropboxFile on a task's background thread. With no activity registered the
		// global category is not added, although the note itself still keeps the category.
		if(listActivity != null) {
			listActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					addCategory(key);
				}
			});
		}
	}
	
	/**
	 * Chooses the work by file extension. A ".note" file is parsed into a note. A legacy ".txt"
	 * file is parsed from its name and content, rewritten as a ".note" file, and the old file is
	 * deleted. A ".meta" file is deleted. Only the first two cases can return a note; every other
	 * case returns null.
	 */
	public static NoteItem loadFromLocalFile(String filename, Context c, DbxAccountManager mDbxAcctMgr) {
		NoteItem newNote = null;
		
		//normal note file
		if(filename.endsWith(".note")) {
			String tmpID = null;
			String tmpTitle = null;
			String tmpContent = null;
			ArrayList<NoteCategory> tmpCategories = new ArrayList<NoteCategory>();
			long tmpCreateItem = 0;
			long tmpModifiedItem = 0;
			// Zero timestamps and type -1 mark fields that were absent in the file; the check
			// after parsing rejects the note if any of them remains.
			int tmpItemType = -1;
			boolean tmpIsPinned = false;
			
			String text = "";
			try {
				FileInputStream fis = c.openFileInput(filename);
				
				// An empty file returns null before any parsing.
				if(fis.available() <= 0) {
					fis.close();
					return null;
				}
				
				// The buffer is sized from available(), and the loop keeps calling read until it
				// reports end of stream.
				byte[] input = new byte[fis.available()];
				
				while (fis.read(input) != -1) { }
				fis.close();
				text += new String(input);
			}
			catch (FileNotFoundException fe) {
				fe.printStackTrace();
			}
			catch (IOException ie) {
				ie.printStackTrace();
			}
			try {
				JSONArray j_Array = new JSONArray(text);
				// Only the first object in the array is read; a ".note" file holds a one-element
				// array, as the writer in the ".txt" branch produces.
				JSONObject j_Object = j_Array.getJSONObject(0);
				if(j_Object.has(NoteItem.jsonID))
					tmpID = j_Object.getString(NoteItem.jsonID);
				if(j_Object.has(NoteItem.jsonCreate))
					tmpCreateItem = j_Object.getLong(NoteItem.jsonCreate);
				if(j_Object.has(NoteItem.jsonModify))
					tmpModifiedItem = j_Object.getLong(NoteItem.jsonModify);
				if(j_Object.has(NoteItem.jsonType))
					tmpItemType = j_Object.getInt(NoteItem.jsonType);
				if(j_Object.has(NoteItem.jsonTitle))
					tmpTitle = j_Object.getString(NoteItem.jsonTitle);
				if(j_Object.has(NoteItem.jsonContent))
					tmpContent = j_Object.getString(NoteItem.jsonContent);
				if(j_Object.has(NoteItem.jsonPin))
					tmpIsPinned = j_Object.getBoolean(NoteItem.jsonPin);
				if(j_Object.has(NoteItem.jsonCategories)) {
					JSONArray j_Cats = j_Object.getJSONArray(NoteItem.jsonCategories);
					if(j_Cats != null) {
						for (int i = 0; i < j_Cats.length(); i++) {
							// Each title becomes a NoteCategory on this note; titles not yet in
							// mCategoryMap are also queued for the global list.
							tmpCategories.add(new NoteCategory(j_Cats.get(i).toString()));
							if(!mCategoryMap.containsKey(j_Cats.get(i).toString())) {
								addCategoryFromFile(j_Cats.get(i).toString());
							}
						}
					}
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			
			if(tmpID == null || tmpTitle == null || tmpContent == null || tmpCreateItem == 0 || tmpModifiedItem == 0 || tmpItemType == -1) {
				Log.e(tag, "Couldn't read note file successfully! Missing some needed content!");
				return null;
			}
			
			// An existing note is overwritten only when the file is newer. For example, a file
			// with modified time 2000 replaces a note held at 1500, while equal times of 1500 keep
			// the held note. Creation time and type are never taken from the file here. The
			// returned note keeps its current toAdd flag, so onProgressUpdate does not insert it
			// again and only refreshes the list.
			if(mItemMap.containsKey(tmpID)) {		//already exists --> needs update
				newNote = mItemMap.get(tmpID);
				Log.i(tag, "Updating existing Note: " + newNote.getID() + " Title: " + newNote.getTitle());
				if(tmpModifiedItem > newNote.getLastModifiedTime()) {
					newNote.setTitle(tmpTitle);
					newNote.setContent(tmpContent);
					newNote.setLastModifiedTime(tmpModifiedItem);
					newNote.setPinned(tmpIsPinned);
					newNote.setCategories(tmpCategories);
				}
			}
			else {				//new file
				// Marked toAdd instead of being inserted here, because this runs on the background
				// thread; onProgressUpdate adds it to mItems and mItemMap on the UI thread.
				newNote = new NoteItem(tmpTitle, tmpContent, filename, tmpCreateItem, tmpModifiedItem);
				newNote.setModified(false);
				newNote.setToAdd(true);
				newNote.setPinned(tmpIsPinned);
				newNote.setCategories(tmpCategories);
				Log.i(tag, "Adding New Note: " + newNote.getID() + " Title: " + newNote.getTitle());
			}
		}
		//legacy .txt note file, migrated to the .note format
		else if(filename.endsWith(".txt")) {
			// The name is read as creation time, underscore, title, extension. "1000_Shopping.txt"
			// gives titleopen 4, createTime 1000, end 13 and title "Shopping". The first
			// underscore splits the name, so a title may itself contain underscores.
			int end = filename.lastIndexOf(".");
			int titleopen = filename.indexOf("_");
			long createTime = 0;
			
			if(end == -1 || titleopen == -1) {
				return null;
			}
			
			try {
				createTime = Long.parseLong(filename.substring(0, titleopen));
			}
			catch (NumberFormatException e) {
				e.printStackTrace();
				return null;
			}
			String title = filename.substring(titleopen + 1, end);
			
			String text = "";
			
			// A read failure returns null and keeps the legacy file for a later attempt.
			try {
				FileInputStream fis = c.openFileInput(filename);
				byte[] input = new byte[fis.available()];

				while (fis.read(input) != -1) { }
				fis.close();
				text += new String(input);
			}
			catch (FileNotFoundException fe) {
				fe.printStackTrace();
				return null;
			}
			catch (IOException ie) {
				ie.printStackTrace();
				return null;
			}
			
			//old notes use the creation time as ID
			String checkID = String.valueOf(createTime);
			
			// Unlike the ".note" branch, a legacy file overwrites title and content of a held note
			// without comparing timestamps.
			if(mItemMap.containsKey(checkID)) {		//already exists --> needs update
				newNote = mItemMap.get(checkID);
				Log.i(tag, "Updating existing Note: " + newNote.getID() + " Title: " + newNote.getTitle());
				newNote.setTitle(title);
				newNote.setContent(text);
				newNote.setPinned(false);
			}
			else {				//new file
				// The new note takes the modern file name built from the creation time, for
				// example "tinynotes_1000.note", with creation and modified time both 1000. It is
				// marked modified until the rewrite below succeeds.
				newNote = new NoteItem(title, text, "tinynotes_" + String.valueOf(createTime) + ".note", createTime, createTime);
				newNote.setModified(true);
				newNote.setToAdd(true);
				newNote.setPinned(false);
			}
			
			//write content to local file and delete old file
			try {
				// Builds the same one-object array layout that the ".note" branch parses, so the
				// migrated file loads normally on the next pass; toString(1) indents with one
				// space.
				JSONArray j_Array = new JSONArray();
				JSONObject j_Object = new JSONObject();
				j_Object.put(NoteItem.jsonID, newNote.getID());
				j_Object.put(NoteItem.jsonType, newNote.getType());
				j_Object.put(NoteItem.jsonCreate, newNote.getCreationTime());
				j_Object.put(NoteItem.jsonModify, newNote.getLastModifiedTime());
				j_Object.put(NoteItem.jsonTitle, newNote.getTitle());
				j_Object.put(NoteItem.jsonContent, newNote.getContent());
				j_Object.put(NoteItem.jsonPin, newNote.isPinned());
				JSONArray j_Cats = new JSONArray();
				for(NoteCategory category : newNote.getCategories()) {
					j_Cats.put(category.getTitle());
				}
				j_Object.put(NoteItem.jsonCategories, j_Cats);
				j_Array.put(j_Object);
				
				// MODE_PRIVATE replaces any existing file of that name.
				FileOutputStream fs = c.openFileOutput(newNote.getFilename(), Context.MODE_PRIVATE);
				fs.write(j_Array.toString(1).getBytes());
				fs.close();
			}
			catch (JSONException e1) {
				e1.printStackTrace();
				return null;
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return null;
				
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			
			// Reached only after the new file was written; every failure above returned null and
			// left the legacy file in place.
			File path = c.getFilesDir();
			File localFile = new File(path, filename);
			localFile.delete();
			
			//the migrated note is saved now, so it no longer counts as modified
			newNote.setModified(false);
		}
		//delete obsolete metadata
		else if(filename.endsWith(".meta")) {
			try {
				File path = c.getFilesDir();
				File localFile = new File(path, filename);
				localFile.delete();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		else
			return null;
		
		return newNote;
	}
	
	/**
	 * Follows the same rules as loadFromLocalFile but reads and writes through a DbxFileSystem
	 * obtained for the linked account rather than through mDbxFs. Each branch that needs Dropbox
	 * returns null when no account is linked. Dropbox and IO exceptions in the ".note" branch are
	 * printed and leave the result null.
	 */
	public static NoteItem loadFromDropboxFile(DbxPath dropboxPath, String filename, Context c, DbxAccountManager mDbxAcctMgr) {
		NoteItem newNote = null;
		
		//normal note file
		if(filename.endsWith(".note")) {
			String tmpID = null;
			String tmpTitle = null;
			String tmpContent = null;
			ArrayList<NoteCategory> tmpCategories = new ArrayList<NoteCategory>();
			long tmpCreateItem = 0;
			long tmpModifiedItem = 0;
			int tmpItemType = -1;
			boolean tmpIsPinned = false;
			
			if(mDbxAcctMgr.hasLinkedAccount()) {
				try {
					DbxFileSystem dbxFs = DbxFileSystem.forAccount(mDbxAcctMgr.getLinkedAccount());
					
					if(dbxFs.exists(dropboxPath)) {
						DbxFile dbxFile = dbxFs.open(dropboxPath);
						String text = "";
						try {
							// The finally block closes the file even when readString throws; that
							// IOException reaches the outer catch, and the method returns null.
							text = dbxFile.readString();
						}
						finally {
							dbxFile.close();
						}
						try {
							JSONArray j_Array = new JSONArray(text);
							JSONObject j_Object = j_Array.getJSONObject(0);
							if(j_Object.has(NoteItem.jsonID))
								tmpID = j_Object.getString(NoteItem.jsonID);
							if(j_Object.has(NoteItem.jsonCreate))
								tmpCreateItem = j_Object.getLong(NoteItem.jsonCreate);
							if(j_Object.has(NoteItem.jsonModify))
								tmpModifiedItem = j_Object.getLong(NoteItem.jsonModify);
							if(j_Object.has(NoteItem.jsonType))
								tmpItemType = j_Object.getInt(NoteItem.jsonType);
							if(j_Object.has(NoteItem.jsonTitle))
								tmpTitle = j_Object.getString(NoteItem.jsonTitle);
							if(j_Object.has(NoteItem.jsonContent))
								tmpContent = j_Object.getString(NoteItem.jsonContent);
							if(j_Object.has(NoteItem.jsonPin))
								tmpIsPinned = j_Object.getBoolean(NoteItem.jsonPin);
							if(j_Object.has(NoteItem.jsonCategories)) {
								JSONArray j_Cats = j_Object.getJSONArray(NoteItem.jsonCategories);
								if(j_Cats != null) {
									for (int i = 0; i < j_Cats.length(); i++) {
										tmpCategories.add(new NoteCategory(j_Cats.get(i).toString()));
										if(!mCategoryMap.containsKey(j_Cats.get(i).toString())) {
											addCategoryFromFile(j_Cats.get(i).toString());
										}
									}
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						// A JSON failure above leaves the fields unset, so it ends here with null.
						if(tmpID == null || tmpTitle == null || tmpContent == null || tmpCreateItem == 0 || tmpModifiedItem == 0 || tmpItemType == -1) {
							Log.e(tag, "Couldn't read note file successfully! Missing some needed content!");
							return null;
						}
						
						if(mItemMap.containsKey(tmpID)) {		//already exists --> needs update
							newNote = mItemMap.get(tmpID);
							Log.i(tag, "Updating existing Note: " + newNote.getID() + " Title: " + newNote.getTitle());
							if(tmpModifiedItem > newNote.getLastModifiedTime()) {
								newNote.setTitle(tmpTitle);
								newNote.setContent(tmpContent);
								newNote.setLastModifiedTime(tmpModifiedItem);
								newNote.setPinned(tmpIsPinned);
								newNote.setCategories(tmpCategories);
							}
						}
						else {				//new file
							newNote = new NoteItem(tmpTitle, tmpContent, filename, tmpCreateItem, tmpModifiedItem);
							newNote.setModified(false);
							newNote.setToAdd(true);
							newNote.setPinned(tmpIsPinned);
							newNote.setCategories(tmpCategories);
							Log.i(tag, "Adding New Note: " + newNote.getID() + " Title: " + newNote.getTitle());
						}
					}
					else
						Log.e(tag, "Attempting to load a file from DropboxFileSystem that doesn't exist there!");
				}
				catch(DbxException.Unauthorized e) {
					e.printStackTrace();
				}
				catch(DbxException e) {
					e.printStackTrace();
				}
				catch(IOException e) {
					e.printStackTrace();
				}
				catch(RuntimeException e) {
					e.printStackTrace();
				}
			}
			else {
				Log.e(tag, "Attempting to Load from DropboxFileSystem although Account is not linked!");
				return null;
			}
		}
		//legacy .txt note file, migrated to the .note format
		else if(filename.endsWith(".txt")) {
			if(mDbxAcctMgr.hasLinkedAccount()) {
				try {
					DbxFileSystem dbxFs = DbxFileSystem.forAccount(mDbxAcctMgr.getLinkedAccount());
					
					// The legacy name is parsed exactly as in loadFromLocalFile, for example
					// "1000_Shopping.txt" gives creation time 1000 and title "Shopping".
					int end = filename.lastIndexOf(".");
					int titleopen = filename.indexOf("_");
					long createTime = 0;
					
					if(end == -1 || titleopen == -1) {
						return null;
					}
					
					try {
						createTime = Long.parseLong(filename.substring(0, titleopen));
					} catch (NumberFormatException e) {
						e.printStackTrace();
						return null;
					}
					String title = filename.substring(titleopen + 1, end);
					
					String text = "";
					// Opened outside the inner try, so a DbxException from open goes to the outer
					// catch and returns null.
					DbxFile dbxFile = dbxFs.open(dropboxPath);
					// A read failure returns null and keeps the legacy file for a later attempt.
					try {
						text = dbxFile.readString();
					}
					catch (IOException e) {
						e.printStackTrace();
						return null;
					}
					finally {
						dbxFile.close();
					}
					
					//old notes use the creation time as ID
					String checkID = String.valueOf(createTime);
					
					if(mItemMap.containsKey(checkID)) {		//already exists --> needs update
						newNote = mItemMap.get(checkID);
						Log.i(tag, "Updating existing Note: " + newNote.getID() + " Title: " + newNote.getTitle());
						newNote.setTitle(title);
						newNote.setContent(text);
						newNote.setPinned(false);
					}
					else {				//new file
						newNote = new NoteItem(title, text, "tinynotes_" + String.valueOf(createTime) + ".note", createTime, createTime);
						newNote.setModified(true);
						newNote.setToAdd(true);
						newNote.setPinned(false);
					}
					
					//write content to Dropbox file and delete old file
					try {
						JSONArray j_Array = new JSONArray();
						JSONObject j_Object = new JSONObject();
						j_Object.put(NoteItem.jsonID, newNote.getID());
						j_Object.put(NoteItem.jsonType, newNote.getType());
						j_Object.put(NoteItem.jsonCreate, newNote.getCreationTime());
						j_Object.put(NoteItem.jsonModify, newNote.getLastModifiedTime());
						j_Object.put(NoteItem.jsonTitle, newNote.getTitle());
						j_Object.put(NoteItem.jsonContent, newNote.getContent());
						j_Object.put(NoteItem.jsonPin, newNote.isPinned());
						JSONArray j_Cats = new JSONArray();
						for(NoteCategory category : newNote.getCategories()) {
							j_Cats.put(category.getTitle());
						}
						j_Object.put(NoteItem.jsonCategories, j_Cats);
						j_Array.put(j_Object);
						
						DbxFile saveFile = null;
						DbxPath path = new DbxPath(newNote.getFilename());
						
						//open (and eventually create) a file
						if(dbxFs.exists(path)) {
							saveFile = dbxFs.open(path);
							DbxFileStatus dbxStatus = saveFile.getNewerStatus();
							if(!dbxStatus.isCached)
								dbxFs.syncNowAndWait();
								saveFile.update();
						}
						else
							saveFile = dbxFs.create(path);
						
						try {
							saveFile.writeString(j_Array.toString(1));
						}
						finally {
							saveFile.close();
						}
					}
					catch (JSONException e1) {
						e1.printStackTrace();
						return null;
						
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						return null;
						
					} catch (IOException e) {
						e.printStackTrace();
						return null;
					}
					
					// The legacy Dropbox file is deleted only after the migrated file was written;
					// a failed write returned null above and kept it.
					if(dbxFs.exists(dropboxPath)) {
						Log.d(tag, "File exists in Dropbox, marking as deleted!");
						dbxFs.delete(dropboxPath);
					}
					
					//the migrated note is saved now, so it no longer counts as modified
					newNote.setModified(false);
				}
				catch(DbxException.Unauthorized e) {
					e.printStackTrace();
					return null;
				}
				catch(DbxException e) {
					e.printStackTrace();
					return null;
				}
				catch(RuntimeException e) {
					e.printStackTrace();
					return null;
				}
			}
			else {
				Log.e(tag, "Attempting to Load from DropboxFileSystem although Account is not linked!");
				return null;
			}
		}
		else if(filename.endsWith(".meta")) {
			if(mDbxAcctMgr.hasLinkedAccount()) {
				try {
					DbxFileSystem dbxFs = DbxFileSystem.forAccount(mDbxAcctMgr.getLinkedAccount());
					
					if(dbxFs.exists(dropboxPath))
						dbxFs.delete(dropboxPath);
				}
				catch(DbxException.Unauthorized e1) {
					e1.printStackTrace();
				}
				catch(DbxException e1) {
					e1.printStackTrace();
				}
				catch(RuntimeException e1) {
					e1.printStackTrace();
				}
			}
		}
		else
			return null;
		
		return newNote;
	}
	
	/**
	 * Removes a specific note from the dataset.
	 * @param note The note object to remove.
	 */
	public static boolean removeNote(NoteItem note, boolean informUser, Context c, DbxFileSystem dbxFs) {
		mItems.remove(note);
		mItemMap.remove(note.getID());
		remoteListNotify();
		
		boolean removedFromDataset = false;
		boolean removedFromDropbox = false;
		
		//Dropbox things
		DbxAccountManager mDbxAcctMgr;
		mDbxAcctMgr = DbxAccountManager.getInstance(c, "YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(c);
		// The same preference key, defaulting to false, also selects Dropbox or local storage in
		// upSync and NoteLoadTask.
		Boolean dbxEnabled = settings.getBoolean("prefDropboxConnectionStatus", false);
		if(dbxEnabled && mDbxAcctMgr.hasLinkedAccount()) {
			try {
				DbxPath rem_path = new DbxPath(note.getFilename());
				// If the file is not in Dropbox, the flag stays false and the user sees the
				// failure toast.
				if(dbxFs.exists(rem_path)) {
					Log.d(tag, "File exists in Dropbox, marking as deleted!");
					dbxFs.delete(rem_path);
					removedFromDropbox = true;
				}
			} catch (DbxException.Unauthorized e) {
				Log.e(tag, "Delete failed: Unauthorized!");
				e.printStackTrace();
			} catch (DbxPath.InvalidPathException e) {
				e.printStackTrace();
			} catch (DbxException e) {
				e.printStackTrace();
			}
		}
		//local filesystem
		else {															
			try {
				File path = c.getFilesDir();
				File localFile = new File(path, note.getFilename());
				// For internal storage, the result of File.delete goes into the same flag that
				// decides the toast.
				removedFromDropbox = localFile.delete();
			}
			catch (Exception e) {
				Log.e(tag, "Unable to locally delete note!");
				e.printStackTrace();
			}
		}
		
		try {
			// Any Throwable from the note's own removal is printed, and that part counts as
			// failed.
			removedFromDataset = note.removeNote();
		}
		catch(Throwable ex) {
			ex.printStackTrace();
		}

		if(removedFromDataset && removedFromDropbox) {
			Toast.makeText(c, c.getResources().getString(R.string.toast_notedeleted, note.getTitle()), Toast.LENGTH_SHORT).show();
		}
		else {
			Toast.makeText(c, c.getResources().getString(R.string.toast_notedeleted_failed, note.getTitle()), Toast.LENGTH_SHORT).show();
		}
		return true;
	}
	
	/**
	 * Pushes files from local storage to the DbxFs if Dropbox storage is enabled and account is linked
	 */
	public static void upSync(Context c, DbxFileSystem dbxFs) {
		DbxAccountManager mDbxAcctMgr = DbxAccountManager.getInstance(c, "YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(c);
		Boolean dbxEnabled = settings.getBoolean("prefDropboxConnectionStatus", false);
		
		if(dbxEnabled && mDbxAcctMgr.hasLinkedAccount()) {
			Log.d(tag, "UpSyncing local files to Dropbox!");
			UpSyncTask usTask = new UpSyncTask(c, dbxFs);
			usTask.execute(new String[] {""});
		}
	}
	
	/**
	 * Loads every note file in the background and hands each parsed note to the UI thread through
	 * publishProgress.
	 */
	private static class NoteLoadTask extends AsyncTask<String, NoteItem, String>{
		
		public Context mContext;
		private boolean mSyncFirst;
		private boolean mShutDownWhenDone;
		private DbxFileSystem mDbxFs;
		private DbxAccountManager mDbxAcctMgr;
		/** Notes whose Dropbox file is gone; removed from the lists in onPostExecute. */
		private ArrayList<NoteItem> mDeleted = new ArrayList<NoteItem>();
		
		public NoteLoadTask(Context c, DbxFileSystem dbxFs, boolean syncFirst, boolean shutDownWhenDone) {
			mContext = c;
			mDbxFs = dbxFs;
			mSyncFirst = syncFirst;
			mShutDownWhenDone = shutDownWhenDone;
			mDbxAcctMgr = DbxAccountManager.getInstance(mContext, "YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
		}
		
		@Override
		protected String doInBackground(String... params) {
			
			// Polls every 10 ms until the other task clears the flag; an interrupt is only printed
			// and the wait continues.
			while(localAccess) {
				try {
					Thread.sleep(10);
				}
				catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			localAccess = true;
			
			String returnType = "";
			
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
			Boolean dbxEnabled = settings.getBoolean("prefDropboxConnectionStatus", false);
			
			if(dbxEnabled && mDbxAcctMgr.hasLinkedAccount()) {
				Log.d(tag, "Dropbox Sync is active --> loading files from DropboxFileSystem");

				try {
					if(mDbxFs != null) {
						
						// load the notes from the files currently in the DbxFs
						List<DbxFileInfo> cachedInfos = mDbxFs.listFolder(DbxPath.ROOT);
						for (DbxFileInfo info : cachedInfos) {
							NoteItem item = NoteContent.loadFromDropboxFile(info.path, info.path.getName(), mContext, mDbxAcctMgr);
							if(item != null)
								publishProgress(item);
						}
						
						if(mSyncFirst) {
							try {
								ConnectivityManager connection = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
								// The forced sync runs only with a connected active network;
								// otherwise the second pass reads the same files again.
								if (connection != null && connection.getActiveNetworkInfo() != null && connection.getActiveNetworkInfo().isConnected()) {
									Log.i(tag, "STARTING FORCE SYNC!");
									mDbxFs.syncNowAndWait();
									Log.i(tag, "FINISHED FORCE SYNC!");
								}
								else {
									Log.e(tag, "Supposed to sync first, but cannot due to missing connection! Just loading existing files!");
								}
							}
							catch(Exception ex) {
								Log.e(tag, "No Connectivitymanager!");
							}
						}
						
						List<DbxFileInfo> infos = mDbxFs.listFolder(DbxPath.ROOT);
						for (DbxFileInfo info : infos) {
							NoteItem item = NoteContent.loadFromDropboxFile(info.path, info.path.getName(), mContext, mDbxAcctMgr);
							if(item != null)
								publishProgress(item);
						}
						
						// check for deleted notes
						for (int j = mItems.size() - 1; j >= 0; j--) {
							NoteItem item = mItems.get(j);
							
							DbxPath checkFile = new DbxPath("/" + item.getFilename());
							Log.i(tag, "Checking Status of: " + item.getFilename());
							
							if(!mDbxFs.exists(checkFile)) {
								Log.i(tag, "Removing deleted note of file: " + item.getFilename());
								// onPostExecute takes it out of mItemMap and mItems on the UI thread.
								mDeleted.add(item);
								try {
									item.removeNote();
								}
								catch(Throwable ex) {
									ex.printStackTrace();
								}
							}
						}
						
						// clear the internal directory before storing fresh copies of the Dropbox files
						String[] fList = mContext.fileList();
						for (int i = 0; i < fList.length; i++) {
							mContext.deleteFile(fList[i]);
						}
						
						// update local copy of dropbox files
						List<DbxFileInfo> dFiles = mDbxFs.listFolder(DbxPath.ROOT);
						for (DbxFileInfo info : dFiles) {
							
							String exportfName = info.path.getName();
							
							File importFile = mContext.getFileStreamPath(exportfName);
							// A read or write failure for one file is printed and the file is
							// skipped; the finally block still closes the Dropbox file.
							if(!importFile.exists() || (importFile.exists() && importFile.lastModified() < info.modifiedTime.getTime())) {
								DbxFile inFile = mDbxFs.open(info.path);
								String filecontent = "";
								try {
									filecontent = inFile.readString();
									FileOutputStream fs = mContext.openFileOutput(exportfName, Context.MODE_PRIVATE);
									fs.write(filecontent.getBytes());
									fs.close();
								}
								catch (IOException ie) {
									ie.printStackTrace();
								}
								finally {
									inFile.close();
								}
							}
						}
						
						// Releases one registration of the shared NoteContent.mDbxFs, which can
						// differ from this task's mDbxFs. For example, a count of 2 becomes 1 and
						// the file system stays open, while a count of 1 becomes 0 and it is shut
						// down, unbound and set to null. The count is reset to 0 so that it never
						// stays negative.
						if(mShutDownWhenDone) {
							if(NoteContent.mDbxFs != null) {
								mRegisteredComponents--;
								if(mRegisteredComponents <= 0) {
									NoteContent.mDbxFs.shutDown();
									dbxFsIsBound = false;
									mRegisteredComponents = 0;
									NoteContent.mDbxFs = null;
								}
							}
						}
					}
					else {
						Log.e(tag, "Tried to access DbxFs, but it's not set yet!");
						// Reported when no file system was passed; the loading steps above are
						// skipped.
						returnType = "noDbxFs";
					}
				}
				catch(DbxException.Unauthorized e) {
					e.printStackTrace();
				}
				catch(DbxException e) {
					e.printStackTrace();
				}
			}
			else {
				// Every file in internal storage goes through loadFromLocalFile; files that yield
				// no note, such as ".meta" files, are not published.
				Log.d(tag, "Dropbox Sync is inactive --> loading files local file system");
				
				String[] fileList = mContext.fileList();
				for (int i = 0; i < fileList.length; i++) {
					String item = fileList[i];
					NoteItem note = NoteContent.loadFromLocalFile(item, mContext, mDbxAcctMgr);
					if(note != null)
						publishProgress(note);
				}
			}
			return returnType;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String returnType) {
			// Runs on the UI thread after the background work. Clearing the flag lets a waiting
			// task proceed. The notes collected as deleted are then removed from both collections
			// before the list, intro layout and sync bar are refreshed.
			localAccess = false;
			for (NoteItem item : mDeleted) {
				mItemMap.remove(item.getID());
				mItems.remove(item);
			}
			remoteListNotify();
			checkRemoteShowIntroLayout();
			checkSyncStatusShow();
		}

		@Override
		protected void onProgressUpdate(NoteItem... values) {
			super.onProgressUpdate(values);
			// The toAdd flag is cleared after insertion, so a note published twice is only added
			// once; a second copy read before the first reached the map is not added either.
			if(values[0] != null && values[0].isToAdd() && !mItemMap.containsKey(values[0].getID())) {
				mItems.add(values[0]);
				mItemMap.put(values[0].getID(), values[0]);
				values[0].setToAdd(false);
			}
			// Every published note, new or updated, refreshes the list and hides the intro layout.
			remoteListNotify();
			remoteShowIntroLayout(false);
		}
	}
	
	/**
	 * Pushes internal files to Dropbox on a background thread, then starts a NoteLoadTask that
	 * forces a sync.
	 */
	private static class UpSyncTask extends AsyncTask<String, NoteItem, String>{
		
		public Context mContext;
		private DbxFileSystem mDbxFs;
		private DbxAccountManager mDbxAcctMgr;
		
		public UpSyncTask(Context c, DbxFileSystem dbxFs) {
			mContext = c;
			mDbxFs = dbxFs;
			mDbxAcctMgr = DbxAccountManager.getInstance(mContext, "YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
		}
		
		@Override
		protected String doInBackground(String... params) {
			
			while(localAccess) {
				try {
					Thread.sleep(10);
				}
				catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			localAccess = true;
			
			String returnType = "";
			
			try {
				if(mDbxFs != null) {
					List<DbxFileInfo> dFiles = mDbxFs.listFolder(DbxPath.ROOT);

					// update Dropbox version of local files (migrating local fs)
					String[] fList = mContext.fileList();
					for (int i = 0; i < fList.length; i++) {
						
						// Each internal file maps to the Dropbox path of the same name.
						DbxPath localInfoPath = new DbxPath(fList[i]);
						
						File uploadFile = mContext.getFileStreamPath(fList[i]);
						
						// Uploads when Dropbox lacks the file or holds an older copy. For example,
						// a Dropbox time of 1000 against a local lastModified of 2000 uploads,
						// while equal times skip the file.
						if(!mDbxFs.exists(localInfoPath) || (mDbxFs.exists(localInfoPath) && mDbxFs.getFileInfo(localInfoPath).modifiedTime.getTime() < uploadFile.lastModified())) {
							String text = "";
							
							// A file that cannot be read is skipped, so its Dropbox copy is kept.
							try {
								FileInputStream fis = mContext.openFileInput(fList[i]);
								byte[] input = new byte[fis.available()];

								while (fis.read(input) != -1) { }
								fis.close();
								text += new String(input);
							}
							catch (FileNotFoundException fe) {
								fe.printStackTrace();
								continue;
							}
							catch (IOException ie) {
								ie.printStackTrace();
								continue;
							}
							
							DbxFile saveFile = null;
							
							//open (and eventually create) a file
							if(mDbxFs.exists(localInfoPath)) {
								saveFile = mDbxFs.open(localInfoPath);
								DbxFileStatus dbxStatus = saveFile.getNewerStatus();
								if(!dbxStatus.isCached)
									mDbxFs.syncNowAndWait();
									saveFile.update();
							}
							else
								saveFile = mDbxFs.create(localInfoPath);
							
							// A failed write is only printed; finally still closes the Dropbox
							// file.
							try {
								saveFile.writeString(text);
							}
							catch (IOException ie) {
								ie.printStackTrace();
							}
							finally {
								saveFile.close();
							}
						}
					}
				}
				else {
					Log.e(tag, "Tried to UpSync to Dropbox, but DbxFs is not set!");
					returnType = "noDbxFs";
				}
			} catch (DbxException.Unauthorized e) {
				e.printStackTrace();
			} catch (DbxException e) {
				e.printStackTrace();
			}
			return returnType;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String returnType) {
			// The flag is cleared before loadNotes, so the new load task's wait loop is not held
			// up by this finished task. The load forces a sync and keeps the file system open.
			localAccess = false;
			loadNotes(mContext, mDbxFs, true, false);
			remoteListNotify();
		}

		@Override
		protected void onProgressUpdate(NoteItem... values) {
			super.onProgressUpdate(values);
		}
	}
}
