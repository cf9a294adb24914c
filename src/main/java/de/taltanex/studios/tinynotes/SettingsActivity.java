package de.taltanex.studios.tinynotes;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.MenuItem;

import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxException;
import com.dropbox.sync.android.DbxFileSystem;
import com.google.analytics.tracking.android.EasyTracker;

import de.taltanex.studios.tinynotes.content.NoteContent;

/**
 * Preference screen for sync, analytics and version info; it listens to its own preference changes
 * only between onResume and onPause.
 */
public class SettingsActivity extends PreferenceActivity
														implements SharedPreferences.OnSharedPreferenceChangeListener {

	private static final String tag = "SettingsActivity";
	
	// Objects references:
	public DbxAccountManager mDbxAcctMgr;
	public SharedPreferences mSettings;
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		// The same app key and secret are passed in the service and in the save task, so all of
		// them address the same Dropbox app.
		mDbxAcctMgr = DbxAccountManager.getInstance(getApplicationContext(), "YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
		mSettings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The action bar exists only from API 11 on, hence the version check and the NewApi
		// suppression.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Set up a listener whenever a key changes
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		
		CheckBoxPreference dropboxSyncEnabled = (CheckBoxPreference) findPreference("prefDropboxConnectionStatus");
		PreferenceScreen dropboxConnect = (PreferenceScreen) findPreference("prefDropboxConnect");
		ListPreference dropboxSyncTime = (ListPreference) findPreference("prefDropboxSyncTime");
		// The summary is refreshed here because a change made while the screen was paused was not
		// seen by the listener.
		dropboxSyncTime.setSummary(dropboxSyncTime.getEntry());
		
		// Without a linked account the sync checkbox is forced off and disabled, so sync cannot be
		// enabled before the account is connected.
		if (mDbxAcctMgr.hasLinkedAccount()) {
			
			dropboxConnect.setTitle(getResources().getString(R.string.pref_sync_dropbox_connected));
			dropboxSyncEnabled.setEnabled(true);
			dropboxSyncTime.setEnabled(true);
			
			Log.d(tag,"Activated Dropbox Sync Preference");
			
		} else {
			dropboxConnect.setTitle(getResources().getString(R.string.pref_sync_dropbox_connect));
			dropboxSyncEnabled.setChecked(false);
			dropboxSyncEnabled.setEnabled(false);
			dropboxSyncTime.setEnabled(false);
			
			Log.d(tag,"Deactivated Dropbox Sync Preference");
		}
		
		try {
	        PreferenceScreen about_version = (PreferenceScreen) findPreference("prefAboutVersion");
	        // NameNotFoundException is caught but unlikely, since the package being asked about is
	        // this app's own.
	        about_version.setTitle("Version: " + getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName);
	    } catch(PackageManager.NameNotFoundException e) {
	        e.printStackTrace();
	    }
	}
	
	@Override			
	protected void onStop() {
		super.onStop();
		// Only undoes the registration that onStart made under the same condition; when sync is
		// off neither side touches the counter.
		if (mDbxAcctMgr.hasLinkedAccount() && mSettings.getBoolean("prefDropboxConnectionStatus", false)) {
			if (NoteContent.mDbxFs != null) {
				NoteContent.mRegisteredComponents--;
				// The check is "<=" and the counter is clamped back to 0, so it never stays
				// negative.
				if (NoteContent.mRegisteredComponents <= 0) {
					// Last component unbinds and must therefore remove the DbxFileSystem 
					NoteContent.dbxFsIsBound = false;
					NoteContent.mRegisteredComponents=0; // Simple check if someone has forgotten to deregister (can only be a development error/bug, otherwise these are included in <=)  
				}
			}
		}
		if (mSettings.getBoolean("prefAnalyticsEnabled",true)) {
			EasyTracker.getInstance().activityStop(this);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// The analytics default is true, so tracking runs until the user switches it off; onStop
		// uses the same default to keep start and stop paired.
		if (mSettings.getBoolean("prefAnalyticsEnabled",true)) {
			EasyTracker.getInstance().activityStart(this);
		}
		openDropboxFileSystem();
	}

	/**
	 * Opens the shared Dropbox file system while an account is linked and sync is on.
	 */
	private void openDropboxFileSystem() {
		if (mDbxAcctMgr.hasLinkedAccount() && mSettings.getBoolean("prefDropboxConnectionStatus", false)) {
		    try {
				// The file system is shared through NoteContent; the counter is raised whether
				// this activity creates it or it already exists.
				if (NoteContent.mDbxFs == null) {
					NoteContent.mDbxFs = DbxFileSystem.forAccount(mDbxAcctMgr.getLinkedAccount());
				}
				NoteContent.dbxFsIsBound = true;
				NoteContent.mRegisteredComponents++;
			} catch (DbxException.Unauthorized e) {
				e.printStackTrace();
			}
		}
	}
	
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		
		// Change Dropbox Connection Status
	    if (key.equals("prefDropboxConnectionStatus")) {
	    	boolean enabledSync = sharedPreferences.getBoolean(key, false);
	    	
	    	if (enabledSync) {
	    		Log.i(tag, "Enabling Dropbox Sync --> Upsync necessary!");
	    		NoteContent.mItemMap.clear(); // We need to clear the local map first.
				NoteContent.mItems.clear(); // We need to clear the local list first.
				// Sync was off when onStart ran, so the file system is opened here before uploading.
				openDropboxFileSystem();
				NoteContent.upSync(getApplicationContext(), NoteContent.mDbxFs);
	    	}
	    	else {
		    	// We need to clear the local map and list first to prevent them from messing up merge process in loadNote().
		    	NoteContent.mItemMap.clear();
				NoteContent.mItems.clear();
				NoteContent.loadNotes(getApplicationContext(),NoteContent.mDbxFs,true, false);
	    	}
	    }
	    
	    // If ListPreference Dropbox Sync Time has changed, mainly updating the new summary
	    if (key.equals("prefDropboxSyncTime")) {
	    	ListPreference dropboxSyncTime = (ListPreference) findPreference("prefDropboxSyncTime");
        	// getEntry returns the display label of the new value, not the stored minute string.
        	dropboxSyncTime.setSummary(dropboxSyncTime.getEntry());
	    	Log.d(tag, "Setting PreferencesHaveChanged to true");
	    }
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Unregister the listener whenever a key changes
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false; 
		switch (item.getItemId()) {
			case android.R.id.home:
				Intent i = new Intent(this, NoteListActivity.class);
				// CLEAR_TOP returns to an existing NoteListActivity instance instead of stacking a
				// new one above this screen.
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				handled = true;
				break;
			default:
				break;
		}
		return handled;
	}
}
