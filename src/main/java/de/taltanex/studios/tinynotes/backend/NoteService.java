package de.taltanex.studios.tinynotes.backend;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxException;
import com.dropbox.sync.android.DbxFileSystem;

import de.taltanex.studios.tinynotes.content.NoteContent;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Background service that reloads notes on a timer and accepts Messenger clients; START_STICKY has
 * the system recreate it after it is killed.
 */
public class NoteService extends Service {
	
	private static final String tag = "NoteService";
	private static boolean isRunning = false;
	
	// Objects references:
	SharedPreferences mSettings;
	DbxAccountManager mDbxAcctMgr;
	
	/* 
	 * Timer related:
	 */
	private Timer timer = new Timer();
	private int counter = 0, incrementby = 1;
	
	// Messengers:
	ArrayList<Messenger> mClients = new ArrayList<Messenger>(); // Keeps track of all current registered clients.
    int mValue = 0; // Holds last value set by a client.
    public static final int MSG_REGISTER_CLIENT = 1;
    public static final int MSG_UNREGISTER_CLIENT = 2;
    public static final int MSG_SET_INT_VALUE = 3;
    public static final int MSG_SET_STRING_VALUE = 4;
    final Messenger mMessenger = new Messenger(new IncomingHandler()); // Target we publish for clients to send messages to IncomingHandler.
	
	
	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}
	
	/*
	 * This is the starting point of the service. The first thing we do is registering the SharedPreferences
	 * and creating a DbxAccountManager.
	 * After that, if dropbox sync is enabled (and we have a linked account), we register the DbxFileSystem.
	 * We register the PrefChangeListener and initialize the local note load.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(tag,"NoteService Created");
		
		mSettings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		mDbxAcctMgr = DbxAccountManager.getInstance(this.getApplicationContext(), "YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
		
		if (mDbxAcctMgr.hasLinkedAccount() && mSettings.getBoolean("prefDropboxConnectionStatus", false)) {
			try {
				if (NoteContent.mDbxFs == null) {
					NoteContent.mDbxFs = DbxFileSystem.forAccount(mDbxAcctMgr.getLinkedAccount());
				}
				NoteContent.dbxFsIsBound = true;
				// Counts the service as a user of the shared file system, the same way
				// SettingsActivity does.
				NoteContent.mRegisteredComponents++;
			} catch (DbxException.Unauthorized e) {
				e.printStackTrace();
			}
		}
		
		mSettings.registerOnSharedPreferenceChangeListener(prefChangeListener);
		
		// Schedules the first run 300000 ms (5 min) after creation.
		this.initializeServiceNoteLoad();
		
		isRunning = true;
	}
	
	 public SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		 	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		 		
		 		// A cancelled Timer cannot schedule again, so a new one is created before
		 		// rescheduling; this also drops the old pending tick chain.
		 		if (key.equals("prefDropboxSyncTime")) {
		 			timer.cancel();
		 			timer = new Timer();
		 			initializeServiceNoteLoad();
		 		}
		 	}
	 };
	 
	 public void initializeServiceNoteLoad() {
		// We use a Timertask to execute the keep alive run, first call after 5 min = 300.000 ms
		 timer.schedule(new TimerTask() {
			@Override
			public void run() {
			    // Try an loading notes...
				if (!dropboxSyncTick()) {
					tryKeepAlive();
				}
			}}, 300000);
	 }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(tag,"NoteService Destroyed");
		
		// Stop any existing timers
		if (timer != null) timer.cancel();
		mSettings.unregisterOnSharedPreferenceChangeListener(prefChangeListener);
		
		// Reset Variables
		counter=0;
		isRunning = false;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}
	
	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}
	
	
	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}
	
	 
	 /**
	  * Returns false when sync is off, unlinked, has no interval set, has an interval of zero or
	  * less, or throws; on success it loads, records the time and schedules itself again.
	  */
	 private boolean dropboxSyncTick() {
		 // Return true if every thing works as expected. 
		 
		 boolean tick = true; // Lets be optimistic...
		 
		 try {
			 // Scheduled Sync for Dropbox is enabled
			 if (mSettings.getBoolean("prefDropboxConnectionStatus", false)) {
				 
				 // Timer Configurations
				 if (mDbxAcctMgr.hasLinkedAccount() && mSettings.contains("prefDropboxSyncTime")) {
					 // The list preference stores minutes as a string; a non-numeric value throws,
					 // and the catch below turns that into false.
					 long minutes = Long.valueOf(mSettings.getString("prefDropboxSyncTime","60"));
					 
					 // Check for manual minutes = 0 or another error in settings
					 if (minutes > 0) {
						 // Set up the load notes task
						 NoteContent.loadNotes(getApplicationContext(),NoteContent.mDbxFs,true, false);
						 
						 // Save the current sync time into the preferences
						 SharedPreferences.Editor editor = mSettings.edit();
				         // Records the epoch millis of this run under "dropboxLastServiceSync".
				         editor.putLong("dropboxLastServiceSync", System.currentTimeMillis());
				         editor.commit();
				         
				         // Set up timer to try a sync with given minutes
						 long delay=1000*60*minutes; // Java uses milliseconds for timer management
								
						 timer.schedule(new TimerTask() {
						 @Override
				         public void run() {
							 dropboxSyncTick();
						 }
						 }, delay);
					 }
					 else {
						 tick=false;
					 }
				 } else {
					 tick=false;
				 }
			 } else {
				 tick=false;
			 }
		 } catch (Throwable t) {
			 tick=false;
			 Log.e("TimerTick", "Timer Tick Failed.", t);
		 }
		 
		 return tick;
	 }
	 
	 private void tryKeepAlive() {
		 // Get the shared preferences
		 SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		 
		 // Check if custom preference is used
		 if (!settings.contains("prefCustomKeepAlive") || settings.getBoolean("prefCustomKeepAlive", false))
		 {
	         NoteContent.loadNotes(getApplicationContext(),NoteContent.mDbxFs,true, false);
		} 
	 }
	 
	 
	 
	/**
     *  Handler of incoming messages from clients.
     */
    class IncomingHandler extends Handler {
    	@Override
        public void handleMessage(Message msg) {
            // MSG_SET_STRING_VALUE has no case here and goes to the default handler; the value
            // stored by MSG_SET_INT_VALUE is not read anywhere in this class.
            switch (msg.what) {
                case MSG_REGISTER_CLIENT:
                    mClients.add(msg.replyTo);
                    break;
                case MSG_UNREGISTER_CLIENT:
                    mClients.remove(msg.replyTo);
                    break;
                case MSG_SET_INT_VALUE:
                    incrementby = msg.arg1;
                    break;
                default:
                	super.handleMessage(msg);
            }
        }
    }
	 
	public static boolean isRunning() {
		return isRunning;
	}
}
