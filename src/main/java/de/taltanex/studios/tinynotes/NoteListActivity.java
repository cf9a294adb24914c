package de.taltanex.studios.tinynotes;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxException;
import com.dropbox.sync.android.DbxFileSystem;
import com.dropbox.sync.android.DbxPath;
import com.dropbox.sync.android.DbxSyncStatus;
import com.google.analytics.tracking.android.EasyTracker;
import com.inmobi.commons.InMobi;
import com.inmobi.monetization.IMBanner;
import com.inmobi.monetization.IMBannerListener;
import com.inmobi.monetization.IMErrorCode;

import de.taltanex.studios.tinynotes.backend.NoteService;
import de.taltanex.studios.tinynotes.content.NoteCategory;
import de.taltanex.studios.tinynotes.content.NoteContent;
import de.taltanex.studios.tinynotes.content.NoteItem;
import de.taltanex.studios.tinynotes.util.IabHelper;
import de.taltanex.studios.tinynotes.util.IabResult;
import de.taltanex.studios.tinynotes.util.Inventory;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Main screen: the note list, the category drawer, the detail pane in two-pane layouts, the sync
 * bar, ads and the premium check. It registers itself in NoteContent.listActivity between onStart
 * and onStop so that shared code can reach it while it is visible.
 */
public class NoteListActivity extends ActionBarActivity implements NoteListFragment.Callbacks {

	/**
	 * Tag for Log
	 */
	private static final String tag = "NoteListActivity";

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_note_list);
		Log.d(tag, "Created");
		// The account manager is needed before checkForPremiumStatus, showSyncStatus and onStart,
		// all of which read mDbxAcctMgr, so it must stay ahead of them.
		mDbxAcctMgr = DbxAccountManager.getInstance(getApplicationContext(), "YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
		mSettings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// This must run before showAdvertisements and showIntroLayout, because both branch on
		// mTwoPane, which is set here.
		initializeDetailFragment(savedInstanceState);
		checkForPremiumStatus();
		showAdvertisements();
		checkInfoData();
		// The intro layout starts out visible. onResume and the delete dialog hide it again once
		// notes are known to exist.
		showIntroLayout(true);
		checkIfServiceIsRunning();
		
		// The drawer is built after the helper calls above. Those calls only touch views that are
		// already inflated by setContentView, so this order works.
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.drawable.ic_drawer, R.string.drawer_open,
				R.string.drawer_close) {
			public void onDrawerClosed(View view) {
				getSupportActionBar().setTitle(
						getResources().getString(R.string.app_name));
				// Analytics default to on. A missing preference counts as enabled, and the same
				// rule holds at every tracking call in this class.
				if (mSettings.getBoolean(sp_analytics_enabled, true)) {
					EasyTracker.getTracker().trackEvent("ui_action", "drawer", "drawer_closed", Long.valueOf(0));
				}
			}

			public void onDrawerOpened(View drawerView) {
				getSupportActionBar().setTitle(
						getResources().getString(R.string.categories));
				if (mSettings.getBoolean(sp_analytics_enabled, true)) {
					EasyTracker.getTracker().trackEvent("ui_action", "drawer", "drawer_opened", Long.valueOf(0));
				}
			}
		};
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);
		// The adapter shares NoteContent.mCategories itself, so categories added in
		// openCategoryDialog appear after notifyDataSetChanged without a new adapter.
		mDrawerAdapter = new DrawerAdapter(this, NoteContent.mCategories);
		mDrawerList.setAdapter(mDrawerAdapter);
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
	}

	/**
	 * Syncs the state of the drawer toggle after creation
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The toggle's indicator is synced only after onCreate, once the drawer has restored its
		// open or closed state.
		mDrawerToggle.syncState();
	}

	/**
	 * Passes configuration changes (e.g. device orientation) to the drawer toggle
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * Called when the activity is destroyed
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(tag, "Destroyed");

		//Destroy Ads if existing
		if(imbanner != null) {
			imbanner.destroy();
		}
	}

	/**
	 * The activity pauses
	 */
	@Override
	protected void onPause() {
		super.onPause();
		Log.d(tag, "Paused");
		// The sync listener is removed while the activity is not in the foreground; onResume adds
		// it again.
		showSyncStatus(false);
	}

	/**
	 * On Resum load notes, because we may have retrieved anything in the meantime!
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Notes are reloaded on every resume because the background service or a remote sync may
		// have changed them while the activity was hidden.
		showSyncStatus(true); 
		//Load notes from autosync storage
		NoteContent.loadNotes(this.getApplicationContext(), NoteContent.mDbxFs, true, false);
		//Check if intro can be disabled
		NoteContent.checkRemoteShowIntroLayout();
		//Notify of changes from Remote
		NoteContent.remoteListNotify();
		Log.d(tag, "Resumed");
	}
	
	/**
	 * When an instance is saved
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Prepare an activity to be started
	 */
	@Override
	protected void onStart() {
		super.onStart();
		Log.d(tag, "Started");
		// Shared code reaches the visible list through this static reference. It is cleared again
		// in onStop.
		NoteContent.listActivity = this;
		//Start Analytics
		if (mSettings.getBoolean(sp_analytics_enabled, true)) {
			EasyTracker.getInstance().activityStart(this);
		}
		//Connect to backend service
		if(mDbxAcctMgr.hasLinkedAccount() && mSettings.getBoolean(sp_dropbox_syncEnabled, false)) {
			try {
				// The file system is opened only once and shared through NoteContent. The
				// registration count goes up on every start, and onStop lowers it whenever
				// mDbxFs is set.
				if(NoteContent.mDbxFs == null) {
					NoteContent.mDbxFs = DbxFileSystem.forAccount(mDbxAcctMgr.getLinkedAccount());
				}
				NoteContent.dbxFsIsBound = true;
				// Reference count for components using the shared file system; onStop
				// decrements it.
				NoteContent.mRegisteredComponents++;
			} catch (DbxException.Unauthorized e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Called when the app will be stopped
	 */
	@Override
	protected void onStop() {
		super.onStop();
		Log.d(tag, "Stopped");
		if (mDbxAcctMgr.hasLinkedAccount() && mSettings.getBoolean(sp_dropbox_syncEnabled, false)) {
			if (NoteContent.mDbxFs != null) {
				// When the count drops to zero or below, the file system is marked unbound and the
				// count is clamped to zero, so it never stays negative. mDbxFs itself is kept.
				NoteContent.mRegisteredComponents--;
				if (NoteContent.mRegisteredComponents <= 0) {
					NoteContent.dbxFsIsBound = false;
					NoteContent.mRegisteredComponents = 0;
				}
			}
		}
		// This must be cleared before the activity goes away, so that shared code never calls into
		// a stopped activity.
		NoteContent.listActivity = null;
		if (mSettings.getBoolean(sp_analytics_enabled, true)) {
			EasyTracker.getInstance().activityStop(this);
		}
	}

	/** The strings for the shared preferences keys */
	public static final String sp_dropbox_key = "dropboxKey";
	public static final String sp_dropbox_secret = "dropboxSecret";
	public static final String sp_dropbox_syncEnabled = "prefDropboxConnectionStatus";
	public static final String sp_custom_keepalive = "prefCustomKeepAlive";
	public static final String sp_custom_skiptitle = "prefCustomSkipTitle";
	public static final String sp_dropbox_syncTime = "prefDropboxSyncTime";
	public static final String sp_premium_status = "premium_status";
	public static final String sp_premium_status_showanyway = "premium_status_showanyway";
	public static final String sp_info_installtime = "info_installtime";
	public static final String sp_info_lastusedversion = "info_lastusedversion";
	public static final String sp_info_seenIntro11 = "info_seenIntro11";
	public static final String sp_info_seenRatingReminder = "info_seenRatingReminder";
	public static final String sp_dropbox_lastServiceSync = "dropboxLastServiceSync";
	public static final String sp_analytics_enabled = "prefAnalyticsEnabled";
	/**
	 * The wait before the rating reminder, in milliseconds: 14 days × 24 × 60 × 60 × 1000 =
	 * 1209600000.
	 */
	public static final long REMINDER_WAIT_TIME = 1209600000;

	/** This boolean decides checks if the DetailActivity or the DetailFragment is added to an activity! */
	public static boolean mTwoPane = false;

	/** This string says which category is active */
	public static String currentCategory = "All Notes";
	
	/** A reference to the current detailFragment which is hold */
	public NoteDetailFragment detailFragment = null;

	/** The Shared Preferences for info data */
	public SharedPreferences mSettings;
	/** The dropbox account manager instance */
	public DbxAccountManager mDbxAcctMgr;
	/** The instance of IAP Helper */
	IabHelper mHelper;
	/** The Drawer Layout for the app categories */
	private DrawerLayout mDrawerLayout;
	/** And the corresponding List View */
	private ListView mDrawerList;
	/** Of course we need an Adapter for it */
	public DrawerAdapter mDrawerAdapter;
	/** Action Bar Drawer Toggle to show if something is hold down or so */
	private ActionBarDrawerToggle mDrawerToggle;

	/** The dialogs shown by this activity */
	AlertDialog addNoteDialog;
	AlertDialog categoryDialog;
	AlertDialog deleteAlertDialog;
	AlertDialog detailDialog;
	AlertDialog reminderDialog;
	AlertDialog renameNoteDialog;
	AlertDialog version11Dialog;

	/**
	 * Extended Callbacks for the expanded note list fragment, implementing
	 * {@link NoteListFragment.Callbacks#onItemSelected(String)} 
	 */
	@SuppressLint("NewApi")
	@Override
	public void onItemSelected(String id) {
		//On a two panel device, replace the current detailsFragment with a new one
		if (mTwoPane) {
			// In two-pane mode the detail fragment is replaced in place under the key "item_id".
			// On phones the same key is passed to NoteDetailActivity, so both paths must use the
			// same key.
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			// Up now closes the note (NoteDetailFragment), so the drawer toggle lets it pass.
			mDrawerToggle.setDrawerIndicatorEnabled(false);
			//As always, pass the item id as parameter
			Bundle arguments = new Bundle();
			arguments.putString("item_id", id);
			detailFragment = new NoteDetailFragment();
			detailFragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction().replace(R.id.note_detail_container, detailFragment).commit();
		} else {
			//Otherwise start a new detail activity
			Intent detailIntent = new Intent(this, NoteDetailActivity.class);
			detailIntent.putExtra("item_id", id);
			startActivity(detailIntent);
		}
	}

	/**
	 * This method initializes the detail fragment depending on the context
	 * @param savedInstanceState
	 */
	private void initializeDetailFragment (Bundle savedInstanceState) {
		//If R.id.note_detail_container was found as a node ID, we know we're on a tablet
		if (findViewById(R.id.note_detail_container) != null) {
			// The two-pane layout is detected by the presence of the detail container in the
			// inflated layout.
			mTwoPane = true;
			//In case of being in a two pane layout (big screen), there should be an activated item in the list --> NoteListFragment should know about this!
			((NoteListFragment) getSupportFragmentManager().findFragmentById(R.id.note_list)).setActivateOnItemClick(true);
			//Hey, the savedInstanceState is null, so this is a fresh load of the fragment
			if (savedInstanceState == null) {
				//Empty intro fragment which shows the user that he can click on a note
				NoteDetailIntroFragment fragment = new NoteDetailIntroFragment();
				getSupportFragmentManager().beginTransaction().replace(R.id.note_detail_container, fragment).commit();
			} else {
				// detailFragment is an instance field, so on a recreated activity it is normally
				// still null here and this branch is skipped.
				if(detailFragment != null) {
					// If the shown note has been deleted meanwhile, the intro fragment is shown
					// again in place of a detail view for a missing item.
					if(!NoteContent.mItemMap.containsKey(detailFragment.mItem.getID())) {
						//I only have to check if the item is removed and then display that empty intro fragment. I already know about a possible detailFragment
						NoteDetailIntroFragment fragment = new NoteDetailIntroFragment();
						getSupportFragmentManager().beginTransaction().replace(R.id.note_detail_container, fragment).commit();
					}
				}
			}
		}
		//If R.id.note_detail_container was not found as node ID, we know we're on a smartphone				
		//If a NoteListFragment is only on a smartphone there will be no internal detail fragments, so we just switch between the note_list_fragment.xml and themain_activity.xml
	}

	/**
	 * This method returns the optimal banner size for the current screen
	 * @return the slotId
	 */
	public Integer getOptimalSlotSize() {
		// Picks the first banner slot, ordered from largest to smallest, whose size in
		// density-scaled pixels fits the screen. For example, at density 2 on a 1080×1920 screen,
		// 728×2 = 1456 is wider than 1080 and 468×2 = 936 fits, so slot 12 is chosen.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);
		double density = displayMetrics.density;
		double width = displayMetrics.widthPixels;
		double height = displayMetrics.heightPixels;
		int maparray[][] = {
				{11,728,90},           // 728X90
				{12,468,60},           // 468X60
				{15,320,50}            // 320X50
		};

		// The fallback applies when no size fits. It is the same id as the last row of the table.
		int slot = 15; //default is this size
		for (int i = 0; i < maparray.length; i++) {
			if (((maparray[i][1] * density) <= width) && ((maparray[i][2] * density) <= height)) {
				slot = maparray[i][0];
				break;
			}
		}
		return slot;
	}
	
	/** The Banner which may be shown */
	private IMBanner imbanner;

	/**
	 * This method displays the advertisements if the user does not have premium status enabled.
	 */
	public void showAdvertisements() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Ads are skipped only for premium users who have never written the show-anyway key. If
		// the key is present, even with the value false, the premium branch is bypassed.
		if (settings.contains(sp_premium_status) && settings.getBoolean(sp_premium_status, false) && !settings.contains(sp_premium_status_showanyway)) {
			//If this if is active, the user is a premium user and doesn't get ads
			Log.d("tinyNotes", "You are a Premium User, so you don't get ads :D Thank you!");
		} else if (!settings.contains(sp_premium_status_showanyway) || settings.getBoolean(sp_premium_status_showanyway, false)) {
			//We're either a not premium user or he has premium and enabled "forceshowads"
			try {
				ConnectivityManager connection = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
				// Ads are set up only while a connection is active.
				if (connection != null) {
					if (connection.getActiveNetworkInfo() != null) {
						if (connection.getActiveNetworkInfo().isConnected()) {
							InMobi.initialize(this, "YOUR_INMOBI_APP_ID");
							//Convert dp TO px conversion
							final float scale = getResources().getDisplayMetrics().density;
							// dp to px conversion, rounded to nearest. For example, at scale 1.5:
							// 320 × 1.5 + 0.5 = 480.5, which truncates to 480.
							int pixels_width = (int) (320 * scale + 0.5f); //-> 320dp
							int pixels_height = (int) (50 * scale + 0.5f); //-> 50dp
							// The slot is fixed at 15 (320×50). getOptimalSlotSize is not used
							// here.
							imbanner = new IMBanner(this, "YOUR_INMOBI_APP_ID", 15);

							if (mTwoPane) {
								TableLayout.LayoutParams param = new TableLayout.LayoutParams(pixels_width, pixels_height);
								param.setMargins(0, 8, 0, 0);
								// The width is overridden to fill the parent, so only
								// pixels_height from the constructor has any effect.
								param.width = TableLayout.LayoutParams.FILL_PARENT;
								param.gravity = Gravity.CENTER_HORIZONTAL;
								imbanner.setLayoutParams(param);
								LinearLayout layout;
								// The ad container switches between the right and left pane
								// columns depending on orientation.
								if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
									layout = (LinearLayout) findViewById(R.id.twopane_rightlayout);
								} else {
									layout = (LinearLayout) findViewById(R.id.twopane_leftlayout);
								}
								// Math.round(Math.random()) is 0 or 1 with roughly equal odds, so
								// the "remove ads" row is added about half the time.
								int showRemove = (int) Math.round(Math.random());
								View child = LayoutInflater.from(this).inflate(R.layout.adremove_layout, null);
								if (showRemove == 1) {
									// The listener, which makes the remove-ads row visible on a
									// successful load, is attached only when that row has been
									// added. Otherwise findViewById in the listener would find
									// nothing.
									imbanner.setIMBannerListener(bannerListener);
									layout.addView(child);
								}
								layout.addView(imbanner);
								imbanner.loadBanner();
							} else {
								int showRemove = (int) Math.round(Math.random());
								boolean showButton = false;
								// On phones the remove-ads row appears only in portrait, and then
								// on a coin flip.
								if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && showRemove == 1) {
									showButton = true;
								}
								View child = LayoutInflater.from(this).inflate(R.layout.adremove_layout, null);
								TableLayout.LayoutParams param = new TableLayout.LayoutParams();
								// With the button present, the banner sits flush against it.
								// Otherwise it gets an 8px top margin.
								if (showButton) {
									param.setMargins(0, 0, 0, 0);
								} else {
									param.setMargins(0, 8, 0, 0);
								}
								param.width = TableLayout.LayoutParams.FILL_PARENT;
								param.gravity = Gravity.CENTER_HORIZONTAL;
								imbanner.setLayoutParams(param);
								LinearLayout layout = ((LinearLayout) findViewById(R.id.list_layout));
								if (showButton) {
									imbanner.setIMBannerListener(bannerListener);
									layout.addView(child);
								}
								layout.addView(imbanner);
								imbanner.loadBanner();
							}
						}
					}
				} 
			} catch(Exception e) {
				// Any failure during ad setup is logged and swallowed, so an ad problem never
				// blocks the screen from starting.
				e.printStackTrace();
			}
		}
	}

	/** The IMBanner Listener for the Ads */
	private IMBannerListener bannerListener = new IMBannerListener() {
		@Override
		public void onShowBannerScreen(IMBanner banner) {

		}
		@Override
		public void onLeaveApplication(IMBanner banner) {

		}
		@Override
		public void onDismissBannerScreen(IMBanner banner) {

		}
		@Override
		public void onBannerRequestSucceeded(IMBanner banner) {
			// The row is looked up in the whole activity. It exists only if showAdvertisements
			// added the adremove layout before loading.
			RelativeLayout removeLayout = (RelativeLayout) findViewById(R.id.adremove_layout);
			removeLayout.setVisibility(View.VISIBLE);
		}
		@Override
		public void onBannerRequestFailed(IMBanner banner, IMErrorCode errorCode) {

		}
		@Override
		public void onBannerInteraction(IMBanner banner, Map<String, String> params) {

		}
	};

	/** Method to check the premium status */
	public void checkForPremiumStatus() {
		//Concat the strings to retrieve the public key
		String taltanexPK = new StringBuilder().append(BillingActivity.keyPart2).append(BillingActivity.keyPart7).toString();
		taltanexPK = new StringBuilder().append(taltanexPK).append(BillingActivity.keyPart4).append(BillingActivity.keyPart5).append(BillingActivity.keyPart6).toString();
		taltanexPK = new StringBuilder().append(BillingActivity.keyPart1).append(taltanexPK).append(BillingActivity.keyPart3).append(BillingActivity.keyPart8).toString();

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// A stored premium flag skips billing setup entirely, so mHelper stays null on that path.
		if(settings.contains(sp_premium_status) && settings.getBoolean(sp_premium_status, false)) {
			//The user has already done the premium purchase, fine! :)
			Log.d("tinyNotes", "You are a Premium User, Thank you!");
		} else {
			//Starting with the premium purchase
			mHelper = new IabHelper(this, taltanexPK);
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					//The query is started regardless of the setup result
					queryPremiumStatus();
				}
			});
		}
	}

	/** Queries the inventory for the premium status if an internet connection is available */
	void queryPremiumStatus() {
		try {
			ConnectivityManager connection = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			// Without a connection the query is skipped and premium status stays unknown until a
			// later start.
			if (connection != null && connection.getActiveNetworkInfo() != null && connection.getActiveNetworkInfo().isConnected()) {
				List<String> skuList = new ArrayList<String>();
				skuList.add(BillingActivity.SKU_PREMIUM_STATUS);
				// The first argument, true, asks for SKU details as well. Only SKU_PREMIUM_STATUS
				// is requested.
				mHelper.queryInventoryAsync(true, skuList, mPremiumQueryFinishedListener);
			} else {
				Log.d(tag, "No internet connection!");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Listener that's called when we finish querying the items we own
	 */
	public IabHelper.QueryInventoryFinishedListener mPremiumQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inv) {
			if (result.isFailure()) {
				Log.d(tag, "Failure querying the inventory for premium status");
			} else {
				// Only a positive result is written. A query without the purchase never clears an
				// existing premium flag.
				if(inv.hasPurchase(BillingActivity.SKU_PREMIUM_STATUS)) {
					Log.d(tag, "Query says user has already bought premium status --> Save!");
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					SharedPreferences.Editor editor = settings.edit();
					//The user has bought premium status - SAVE IT
					editor.putBoolean(sp_premium_status, true);
					// commit writes synchronously, so showAdvertisements sees the flag on the next
					// launch. Ads already shown in this session stay.
					editor.commit();
					Toast.makeText(getApplicationContext(), "You are a premium user! Thank you for supporting tinyNotes!", Toast.LENGTH_SHORT).show();
				} else {
					Log.d(tag, "Query says user has no premium status yet!");
				}
			}
		}
	};

	/**
	 * This method checks if the service is running
	 */
	private void checkIfServiceIsRunning() {
		// Starts the background service only if it does not already report itself as running.
		// startService on a running service would also be harmless.
		if(!NoteService.isRunning()) {
			//Start the note service because he is not running
			Intent intent = new Intent(this, NoteService.class);
			startService(intent);
		}
	}

	/**
	 * The method checks what kind of info data should be displayed to the user.
	 */
	public void checkInfoData() {
		// The first launch records the install time. Later launches never overwrite it, so the
		// reminder delay counts from first use.
		if(!mSettings.contains(sp_info_installtime)) {
			//Save the install time if we don't have it yet
			SharedPreferences.Editor edit = mSettings.edit();
			edit.putLong(sp_info_installtime, System.currentTimeMillis());
			edit.commit();
		}
		try {
			int versionCode = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionCode;
			//Check the last used version and compare it with the current one
			int lastUsedVersion = mSettings.getInt(sp_info_lastusedversion, -1);
			// The stored version only moves forward. The default of -1 makes the first run always
			// record the current code.
			if(lastUsedVersion < versionCode) {
				SharedPreferences.Editor setVersion = mSettings.edit();
				setVersion.putInt(sp_info_lastusedversion, versionCode);
				setVersion.commit();
			}
		} catch (PackageManager.NameNotFoundException e) {
			//Could not get package info :/
		}
		if(mSettings.contains(sp_info_installtime) && !mSettings.contains(sp_info_seenRatingReminder)) {
			// The fallback of now would give a difference of 0, which is below the wait, but the
			// contains check above already guarantees the key exists.
			long installTime = mSettings.getLong(sp_info_installtime, System.currentTimeMillis());
			if((System.currentTimeMillis()-installTime)>NoteListActivity.REMINDER_WAIT_TIME) {
				//Display rate app reminder
				openReminderDialog(null);
			}
		}
		// Both dialogs can open on the same launch. The version intro is created last.
		if(!mSettings.contains(sp_info_seenIntro11)) {
			//Display version 1.1 intro
			openVersionDialog(null);
		}
	}
	
	/** This method opens the version 1.1 intro */
	public void openVersionDialog(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.dialog_v11_title));
		View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.dialog_version11, null);
		final Button premiumButton = (Button) view.findViewById(R.id.button_buypremium);
		premiumButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(tag, "Opening Billing Activity!");
				Intent intent = new Intent(NoteListActivity.this, BillingActivity.class);
				startActivity(intent);
			}
		});
		builder.setView(view);
		builder.setNeutralButton(getResources().getString(R.string.dialog_close), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor edit = settings.edit();
				long timeNow = System.currentTimeMillis();
				// The key records the time of dismissal, but only its presence is checked in
				// checkInfoData.
				edit.putLong(sp_info_seenIntro11, timeNow);
				edit.commit();
				// Only the Close button sets the flag. Dismissing the dialog by other means leaves
				// it unset, so it shows again on the next launch.
				dialog.cancel();
			}
		});
		version11Dialog = builder.create();
		version11Dialog.show();

	}
	
	/** This method opens the rating reminder */
	public void openReminderDialog(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.dialog_reminder_title));
		View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.dialog_reminder, null);
		final Button premiumButton = (Button) view.findViewById(R.id.dialog_reminder_button_premium);
		premiumButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(tag, "Opening Billing Activity!");
				Intent intent = new Intent(NoteListActivity.this, BillingActivity.class);
				startActivity(intent);
			}
		});
		final Button rateButton = (Button) view.findViewById(R.id.dialog_reminder_button_ratenow);
		rateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(tag, "Opening Play Store for rating!");
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("market://details?id=de.taltanex.studios.tinynotes"));
				startActivity(i);
			}
		});
		builder.setView(view);
		builder.setNeutralButton(getResources().getString(R.string.dialog_close), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor edit = settings.edit();
				long timeNow = System.currentTimeMillis();
				// As with the version dialog, only Close stores the flag that stops further
				// reminders.
				edit.putLong(sp_info_seenRatingReminder, timeNow);
				edit.commit();
				dialog.cancel();
			}
		});
		reminderDialog = builder.create();
		reminderDialog.show();
	}

	/** This method is used to display an Add Note Dialog */
	public void openAddNoteDialog(View v) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// With skip-title enabled, the note is created at once and titled with the current time in
		// the format string taken from resources.
		if (settings.contains(sp_custom_skiptitle) && settings.getBoolean(sp_custom_skiptitle, false)) {
			Log.d(tag,"You have enabled automatic title. The title will be set automatically!");
			if (mSettings.getBoolean(sp_analytics_enabled, true)) {
				EasyTracker.getTracker().trackEvent("note_action", "note_add", "note_add_skiptitle", Long.valueOf(0));
			}
			
			Date creationDate = new Date(System.currentTimeMillis());
			Format formatter = new SimpleDateFormat(getResources().getString(R.string.date_format_time));
			String title = formatter.format(creationDate);
			// This guards against a date format resource that formats to an empty string.
			if (title.length() == 0) {
				title = getResources().getString(R.string.new_note_empty_title);
			}
			// The empty title falls back to a resource string, so notes are never stored with an
			// empty title.
			NoteItem newNote = NoteContent.addNote(title, "");
			newNote.setModified(true);
			// The sequence is: mark as modified, save the data, then write to storage with the
			// shared file system (which may be null when sync is off), notify the lists, and
			// finally open the new note.
			newNote.saveData(newNote.getTitle(),"",true);
			newNote.saveToStorage(getApplicationContext(), NoteContent.mDbxFs);
			NoteContent.remoteListNotify();
			onItemSelected(newNote.getID());
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.dialog_add_title));
			final View vi = LayoutInflater.from(getApplicationContext()).inflate(R.layout.dialog_add, null);
			final EditText noteName = ((EditText) vi.findViewById(R.id.edit_add_dialog_title));
			builder.setView(vi);
			// setCancelable(false) means only the two buttons can close the dialog.
			builder.setCancelable(false)
			.setPositiveButton(getResources().getString(R.string.dialog_add_button_create), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					String title = noteName.getText().toString();
					if (title.length() == 0) {
						title = getResources().getString(R.string.new_note_empty_title);
					}
					NoteItem newNote = NoteContent.addNote(title, "");
					
					newNote.setModified(true);
					newNote.saveData(newNote.getTitle(),"",true);
					newNote.saveToStorage(getApplicationContext(), NoteContent.mDbxFs);
					NoteContent.remoteListNotify();
					if (mSettings.getBoolean(sp_analytics_enabled, true)) {
						EasyTracker.getTracker().trackEvent("note_action", "note_add", "note_add_dialog", Long.valueOf(0));
					}
					
					onItemSelected(newNote.getID());
				}
			})
			.setNegativeButton(getResources().getString(R.string.dialog_add_button_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}

			});
			addNoteDialog = builder.create();
			Log.d(tag,"Created AddNoteDialog");
			addNoteDialog.show();
		}
	}

	/** This method is used to open an interface for renaming an item */
	public void openRenameNoteDialog(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.dialog_rename_title));
		final View vi = LayoutInflater.from(getApplicationContext()).inflate(R.layout.dialog_rename, null);
		final EditText noteName = ((EditText) vi.findViewById(R.id.edit_rename_dialog_title));
		// The field is prefilled only when an item is current, but the positive button below
		// dereferences currentItem without a check.
		if(NoteContent.currentItem != null) {
			noteName.setText(NoteContent.currentItem.getTitle());
		}
		builder.setView(vi);
		builder.setCancelable(false)
		.setPositiveButton(getResources().getString(R.string.dialog_rename_button_rename), new DialogInterface.OnClickListener() {
			@SuppressLint("NewApi")
			public void onClick(DialogInterface dialog, int id) {
				String title = noteName.getText().toString();
				if (title.length() == 0) {
					title = getResources().getString(R.string.new_note_empty_title);
				}
				if (mSettings.getBoolean(sp_analytics_enabled, true)) {
					EasyTracker.getTracker().trackEvent("note_action", "note_rename", "note_rename", Long.valueOf(0));
				}

				NoteContent.currentItem.setTitle(title);
				NoteContent.currentItem.setModified(true);
				NoteContent.currentItem.saveData(NoteContent.currentItem.getTitle(), 
						NoteContent.currentItem.getContent(), false);
				
				NoteListFragment listFragment = (NoteListFragment) getSupportFragmentManager().findFragmentById(R.id.note_list);
				try {
					// setActivated needs API 11. The re-highlight is done only in two-pane mode,
					// and any failure, such as a position that is not on screen, is ignored.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && mTwoPane) {
						if (listFragment != null && listFragment.getListView() != null) {
							listFragment.getListView().dispatchSetActivated(false);
							listFragment.getListView().dispatchSetSelected(false);
							listFragment.getListView().clearChoices();
							int itemPosNew = listFragment.listAdapter.getPosition(NoteContent.currentItem);
							Log.d(tag,"ItemPosNew: "+itemPosNew);
							// getChildAt takes an index among visible rows, so the first visible
							// position is taken off; a row off screen is null, which the
							// surrounding catch swallows.
							int first = listFragment.getListView().getFirstVisiblePosition();
							listFragment.getListView().getChildAt(itemPosNew - first).setActivated(true);
							listFragment.getListView().getChildAt(itemPosNew - first).setSelected(true);
							listFragment.setSelection(itemPosNew);
							listFragment.setActivatedPosition(itemPosNew);
						}
					}
				} catch (Exception e) {}
				
				// The note is written to storage only after the highlight attempt.
				NoteContent.currentItem.saveToStorage(getApplicationContext(), NoteContent.mDbxFs);
				
				listFragment.listAdapter.notifyDataSetChanged();
				mDrawerAdapter.notifyDataSetChanged();
				// Sorting after the rename can move the note to a new position.
				listFragment.listAdapter.sort(NoteItem.comparator);
				onItemSelected(NoteContent.currentItem.getID());
				// currentItem is cleared last, because onItemSelected and the adapter calls above
				// still read it.
				NoteContent.currentItem = null;
			}
		})
		.setNegativeButton(getResources().getString(R.string.dialog_rename_button_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		renameNoteDialog = builder.create();
		Log.d(tag,"Created RenameNoteDialog");
		renameNoteDialog.show();
	}

	/** This method shows the detail dialog which shows some information about the current item */
	public void openDetailDialog(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.dialog_detail_title));
		View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.dialog_detail, null);
		TextView title = (TextView) view.findViewById(R.id.dialog_detail_note_title);
		// The dialog requires NoteContent.currentItem to be set by the caller. It is cleared when
		// the dialog closes.
		title.setText(NoteContent.currentItem.getTitle());
		TextView create = (TextView) view.findViewById(R.id.detail_dialog_create);
		Date creationDate = new Date(NoteContent.currentItem.getCreationTime());
		// Both dates use the same format resource as automatic note titles.
		Format createFormatter = new SimpleDateFormat(getApplicationContext().getResources().getString(R.string.date_format_time));
		create.setText(createFormatter.format(creationDate));
		TextView modified = (TextView) view.findViewById(R.id.detail_dialog_modified);
		Date modificationDate = new Date(NoteContent.currentItem.getLastModifiedTime());
		Format modFormatter = new SimpleDateFormat(getApplicationContext().getResources().getString(R.string.date_format_time));
		modified.setText(modFormatter.format(modificationDate));
		ImageView imagePinned = (ImageView) view.findViewById(R.id.dialog_image_pinned);
		if (NoteContent.currentItem.isPinned()) {
			imagePinned.setVisibility(View.VISIBLE);
		} else {
			imagePinned.setVisibility(View.INVISIBLE);
		}
		builder.setView(view);
		builder.setNeutralButton(getResources().getString(R.string.dialog_close), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (mSettings.getBoolean(sp_analytics_enabled, true)) {
					EasyTracker.getTracker().trackEvent("note_action", "note_details", "note_detail_dialog", Long.valueOf(0));
				}
				dialog.cancel();
				NoteContent.currentItem = null;
			}
		});
		detailDialog = builder.create();
		detailDialog.show();
	}

	/** This method creates a new dialog which lets the user select additional entries in the category list. */
	public void openCategoryDialog(View v) {
		//Add Category
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.dialog_category_title));
		//The strings that are in all categories
		String[] categories = new String[NoteContent.mCategories.size()];
		//Here it's the current item that has them, so check which are true
		final boolean checkedCategories[] = new boolean[NoteContent.mCategories.size()];

		int i = 0;
		boolean hasCategory = false;
		//Get each category and place the "exists" boolean on the corresponding i-Position
		for(NoteCategory cat:NoteContent.mCategories) {
			categories[i] = cat.getTitle();
			hasCategory = false;
			// A category counts as checked if any category of the item has the same title.
			for(int n=NoteContent.currentItem.getCategories().size()-1;n>=0;n--) {
				if (NoteContent.currentItem.getCategories().get(n).getTitle().equals(cat.getTitle())) {
					hasCategory = true;
				}
			}
			checkedCategories[i] = hasCategory;
			i++;
		}
		//Use them the select all checked category fields
		builder.setMultiChoiceItems(categories, checkedCategories,
				new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface dialog, int which,
							boolean isChecked) {
						if (isChecked) {
							if (NoteContent.currentItem != null) {
								// Checking adds a new NoteCategory copy with the same title, not
								// the shared instance from mCategories.
								NoteContent.currentItem.getCategories().add(new NoteCategory(NoteContent.mCategories.get(which).getTitle()));
								NoteContent.currentItem.setModified(true);
							}
						} else {
							// Unchecking removes every entry with that title. Iterating backwards
							// keeps the indices valid during removal.
							for(int n=NoteContent.currentItem.getCategories().size()-1;n>=0;n--) {
								if (NoteContent.currentItem.getCategories().get(n).getTitle().equals(NoteContent.mCategories.get(which).getTitle())) {
									NoteContent.currentItem.getCategories().remove(n);
									NoteContent.currentItem.setModified(true);
								}
							}
						}
					}
				});

		//Build the new category text field
		View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.dialog_category, null);
		final EditText edit = (EditText) view.findViewById(R.id.edit_add_dialog_category);
		edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Typing relabels the neutral button to "OK". It is the same button, which also
				// creates the category.
				Button button = categoryDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
				button.setText("OK");
				button.invalidate();
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
		builder.setView(view);
		builder.setNeutralButton(getResources().getString(R.string.dialog_close), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				//If the field is > 0 characters a new category is needed
				if (edit.getText().toString().length() > 0) {
					boolean hasCategory = false;
					//Check if it already exists somehow
					for(int n=NoteContent.currentItem.getCategories().size()-1;n>=0;n--) {
						if (NoteContent.currentItem.getCategories().get(n).getTitle().equals(edit.getText().toString())) {
							hasCategory = true;
						}
					}
					// The note gets the category unless it has it; the global list gets it only
					// when mCategoryMap does not hold the title yet.
					if(!hasCategory) {
						NoteContent.currentItem.getCategories().add(new NoteCategory(edit.getText().toString()));
						NoteContent.addCategory(edit.getText().toString());
						NoteContent.remoteListNotify();
						NoteContent.currentItem.setModified(true);
						if (mSettings.getBoolean(sp_analytics_enabled, true)) {
							EasyTracker.getTracker().trackEvent("note_action", "note_category", "category_changed", Long.valueOf(0));
						}
					}
				}
				dialog.cancel();
				// A note whose categories changed is written, as the list's other actions do.
				NoteContent.currentItem.saveToStorage(getApplicationContext(), NoteContent.mDbxFs);
				// currentItem is cleared whenever the dialog is closed through this button, so the
				// caller must set it again before reopening.
				NoteContent.currentItem = null;
			}
		});
		categoryDialog = builder.create();
		categoryDialog.show();
	}

	/** This method shows a dialog where the user has to confirm the deletion of an item */
	@SuppressLint("NewApi")
	public void openDeleteDialog(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.dialog_deleteAlert_text))
		.setCancelable(false)
		.setPositiveButton(getResources().getString(R.string.dialog_deleteAlert_yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Marked before removal. In two-pane mode the detail view is reset first, so it
				// never shows the deleted note.
				NoteContent.currentItem.setToDelete(true);
				if(mTwoPane) {
					returnToIntroFragment();
				}
				NoteContent.removeNote(NoteContent.currentItem, true, getApplicationContext(), NoteContent.mDbxFs);
				NoteContent.currentItem = null;
				if (mSettings.getBoolean(sp_analytics_enabled, true)) {
					EasyTracker.getTracker().trackEvent("note_action", "note_remove", "delete_successful", Long.valueOf(0));
				}
				
				NoteListFragment listFragment = (NoteListFragment) getSupportFragmentManager().findFragmentById(R.id.note_list);
				// After a delete, the empty-list intro is shown or hidden based on the adapter's
				// contents.
				if(listFragment.listAdapter.isEmpty()) {
					showIntroLayout(true);
				} else {
					showIntroLayout(false);
				}
			}
		})
		.setNegativeButton(getResources().getString(R.string.dialog_deleteAlert_no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (mSettings.getBoolean(sp_analytics_enabled, true)) {
					EasyTracker.getTracker().trackEvent("note_action", "note_remove", "delete_cancel", Long.valueOf(0));
				}
				dialog.cancel();
			}
		});
		deleteAlertDialog = builder.create();
		deleteAlertDialog.show();
	}

	/** Handle the actionbar clicks */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d(tag,"OptionsItemSelected!");
		// Pass the event to ActionBarDrawerToggle, if it returns
		// true, then it has handled the app icon touch event
		if (!mDrawerToggle.onOptionsItemSelected(item)) {
			// Handle your other action bar items...
			switch (item.getItemId()) {
			case R.id.menu_refresh:
				if (mSettings.getBoolean(sp_analytics_enabled, true)) {
					EasyTracker.getTracker().trackEvent("ui_action", "button_press", "activity_menu_refresh", Long.valueOf(0));
				}
				refresh(null);
				break;
			case R.id.menu_add:
				if (mSettings.getBoolean(sp_analytics_enabled, true)) {
					EasyTracker.getTracker().trackEvent("ui_action", "button_press", "activity_menu_add", Long.valueOf(0));
				}
				openAddNoteDialog(null);
				break;
			case R.id.menu_settings:
				if (mSettings.getBoolean(sp_analytics_enabled, true)) {
					EasyTracker.getTracker().trackEvent("ui_action", "button_press", "activity_menu_settings", Long.valueOf(0));
				}
				openPreferences(null);
				break;
			case R.id.menu_help:
				if (mSettings.getBoolean(sp_analytics_enabled, true)) {
					EasyTracker.getTracker().trackEvent("ui_action", "button_press", "activity_menu_help", Long.valueOf(0));
				}
				openHelp(null);
				break;
			default:
				// Not handled here: the open NoteDetailFragment gets the note's actions.
				return false;
			}
		}
		return true;
	}

	/** This method creates the menu with the actionbar */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.list_menu, menu);
		return true;
	}

	/** This more or less self-explanatory method opens the preferences */
	public void openPreferences(View v) {
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivity(intent);
	}

	/** And this method directly opens the billing activity */
	public void openBillingActivity(View v) {
		Log.i(tag, "Opening Billing Activity!");
		Intent intent = new Intent(this, BillingActivity.class);
		startActivity(intent);
	}

	/** This method opens the help interface */
	public void openHelp(View v) {
		Intent intent = new Intent(this, HelpActivity.class);
		startActivity(intent);
	}

	/** If the User presses the refresh button in the ActionBar */
	public void refresh(View v) {
		if (mSettings.getBoolean(sp_analytics_enabled, true)) {
			EasyTracker.getTracker().trackEvent("sync_action", "app_sync", "refresh", Long.valueOf(0));
		}
		NoteContent.loadNotes(getApplicationContext(), NoteContent.mDbxFs, true, false);
	}

	/** This method shares the current item as plain text */
	public void share() {
		// Does nothing unless an item has been chosen. currentItem is cleared after the chooser
		// starts.
		if(NoteContent.currentItem != null) {
			if (mSettings.getBoolean(sp_analytics_enabled, true)) {
				EasyTracker.getTracker().trackEvent("note_action", "note_share", "share_note", Long.valueOf(0));
			}
			Intent share = new Intent(android.content.Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(android.content.Intent.EXTRA_TITLE, NoteContent.currentItem.getTitle());
			share.putExtra(android.content.Intent.EXTRA_SUBJECT, NoteContent.currentItem.getTitle());
			share.putExtra(android.content.Intent.EXTRA_TEXT, NoteContent.currentItem.getContent());
			startActivity(Intent.createChooser(share, "Share Note"));
			NoteContent.currentItem = null;
		}
	}

	/**
	 * This method returns the active detail fragment to the default one
	 */
	@SuppressLint("NewApi")
	public void returnToIntroFragment() {
		//Close currently active list views (very, very tough)
		NoteListFragment listFragment = (NoteListFragment) getSupportFragmentManager().findFragmentById(R.id.note_list);
		// Activation is switched off while clearing the highlight and switched on again at the
		// end, so the list keeps single-choice behaviour.
		listFragment.setActivateOnItemClick(false);
		listFragment.mActivatedPosition = ListView.INVALID_POSITION;
		listFragment.setActivatedPosition(ListView.INVALID_POSITION);
		listFragment.setSelection(ListView.INVALID_POSITION);
		listFragment.setSelection(0);
		listFragment.listAdapter.notifyDataSetChanged();
		mDrawerAdapter.notifyDataSetChanged();
		//Deselect old item etc.
		if(detailFragment != null) {
			// This runs before the null check on listFragment below, so a missing list fragment
			// fails here first.
			int itemPos = listFragment.listAdapter.getPosition(detailFragment.mItem);
			listFragment.getListView().setItemChecked(itemPos, false);
		}
		if (listFragment != null && listFragment.getListView() != null) {
			try {
				listFragment.getListView().dispatchSetActivated(false);
				listFragment.getListView().dispatchSetSelected(false);
				listFragment.getListView().clearChoices();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		listFragment.setActivateOnItemClick(true);
		//Replace
		NoteDetailIntroFragment fragment = new NoteDetailIntroFragment();
		// detailFragment is cleared so later callers know no note is shown.
		getSupportFragmentManager().beginTransaction().replace(R.id.note_detail_container, fragment).commit();
		detailFragment = null;
		mDrawerToggle.setDrawerIndicatorEnabled(true);
	}

	/**
	 * This method hides or shows the intro layout
	 * @param visible
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void showIntroLayout(boolean visible) {
		try {
			// The intro layout exists only in the single-pane layout. Two-pane mode shows
			// NoteDetailIntroFragment instead.
			if(!mTwoPane) {
				LinearLayout introLayout = (LinearLayout) findViewById(R.id.empty_layout);
				if(!visible) {
					introLayout.setVisibility(View.GONE);
				} else {
					introLayout.setVisibility(View.VISIBLE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** The sync listener for syncing events */
	private DbxFileSystem.SyncStatusListener syncListener = new DbxFileSystem.SyncStatusListener() {
		@Override
		public void onSyncStatusChange(DbxFileSystem fs) {
			try {
				DbxSyncStatus status = fs.getSyncStatus();
				// Sync callbacks may arrive off the main thread, so view changes are posted with
				// runOnUiThread.
				if (status.anyInProgress()) {
					runOnUiThread(new Runnable() {
						public void run() {
							Log.d(tag, "SYNC STATUS HAS CHANGED! BUSY!");
							showSyncBar(true, false);
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						public void run() {
							Log.d(tag, "SYNC STATUS HAS CHANGED! DONE!");
							showSyncBar(false, false);
						}
					});
				}
				// On failure the bar is hidden. The failure is not shown to the user.
				if (status.anyFailure() != null) {
					runOnUiThread(new Runnable() {
						public void run() {
							Log.d(tag, "SYNC STATUS HAS CHANGED! FAILURE!");
							showSyncBar(false, false);
						}
					});
				}
			} catch (DbxException e) {
				e.printStackTrace();
			}
			try {
				ConnectivityManager connection = (ConnectivityManager) NoteListActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE);
				// Without a connection the no-connection state wins. This call runs on the
				// callback thread, not through runOnUiThread.
				if (connection == null || connection.getActiveNetworkInfo() == null || !connection.getActiveNetworkInfo().isConnected()) {
					showSyncBar(true,true);
				}
			} catch(Exception e) {
			}
		}
	};

	/**
	 * Method to add or remove the sync status listener
	 * @param enabled
	 */
	public void showSyncStatus(boolean enabled) {
		if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(sp_dropbox_syncEnabled, false)
				&& mDbxAcctMgr.hasLinkedAccount()) {
			try {
				// forAccount is called every time. It is expected to return the same file system
				// as NoteContent.mDbxFs, so the listener lands on the shared instance.
				DbxFileSystem dbxFs = DbxFileSystem.forAccount(mDbxAcctMgr.getLinkedAccount());
				if (enabled) {
					//If yes = true, add a listener for the sync status
					dbxFs.addSyncStatusListener(syncListener);
				} else {
					//If yes = false, remove the sync listener
					dbxFs.removeSyncStatusListener(syncListener);
				}
				try {
					ConnectivityManager connection = (ConnectivityManager) NoteListActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE);
					if (connection == null || connection.getActiveNetworkInfo() == null || !connection.getActiveNetworkInfo().isConnected()) {
						showSyncBar(true,true);
					}
				} catch(Exception e) {
				}
			} catch (DbxException.Unauthorized e) {
				e.printStackTrace();
			} catch (DbxPath.InvalidPathException e) {
				e.printStackTrace();
			} catch (DbxException e) {
				e.printStackTrace();
			} catch (RuntimeException e) {
			}
		}
	}

	/**
	 * Method to show or hide the sync status text
	 * @param enabled
	 */
	public void showSyncBar(boolean enabled, boolean noInternet) {
		// The connectivity state overrides the arguments. Offline with sync set up means
		// no-connection is shown. Offline without sync means the bar is hidden.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		try {
			ConnectivityManager connection = (ConnectivityManager) NoteListActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connection == null || connection.getActiveNetworkInfo() == null || !connection.getActiveNetworkInfo().isConnected()) {
				if (settings.getBoolean(sp_dropbox_syncEnabled, false) && mDbxAcctMgr.hasLinkedAccount()) {
					//Show indicator so the user knows the app is waiting for an internet connection
					enabled = true;
					noInternet = true;
				} else {
					//Remove indicator, bc there is no account to sync
					enabled = false;
					noInternet = false;
				}
			}
		} catch(Exception e) {

		}
		//if enabled: display the "synchronizing..." text, else hide it
		if (enabled) {
			final RelativeLayout syncLayout = (RelativeLayout) findViewById(R.id.sync_layout);
			syncLayout.setVisibility(View.VISIBLE);
			TextView syncText = (TextView) syncLayout.findViewById(R.id.text_syncing);
			ProgressBar syncBar = (ProgressBar) syncLayout.findViewById(R.id.sync_progressbar);
			syncText.setText(getResources().getString(R.string.text_synchronizing));
			syncLayout.setBackgroundColor(getResources().getColor(R.color.color_highlight));
			syncBar.setVisibility(View.VISIBLE);
			// The no-connection look replaces the normal text and colour and hides the spinner.
			if (noInternet) {
				syncText.setText(getResources().getString(R.string.text_synchronizing_noconnection));
				syncLayout.setBackgroundColor(getResources().getColor(R.color.color_noconecction));
				syncBar.setVisibility(View.GONE);
			}
		} else {
			final RelativeLayout syncLayout = (RelativeLayout) findViewById(R.id.sync_layout);
			syncLayout.setVisibility(View.GONE);
		}
	}
	
	/** Click listener for the entries of the category drawer */
	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			selectItem(position);
		}
	}

	/**
	 * This method sets only the selected category and updates the list and the detail view
	 */
	private void selectItem(int position) {
		if (mSettings.getBoolean(sp_analytics_enabled, true)) {
			EasyTracker.getTracker().trackEvent("ui_action", "drawer", "drawer_selected", (long) position);
		}

		// The category is selected by its title in the shared list. The drawer position must match
		// its index in NoteContent.mCategories.
		currentCategory = NoteContent.mCategories.get(position).getTitle();
		Log.e(tag, "Selected: "+currentCategory);
		mDrawerList.setItemChecked(position, true);
		mDrawerLayout.closeDrawer(mDrawerList);
		if(mTwoPane) {
			returnToIntroFragment();
		}
		NoteContent.remoteListNotify();
	}

}
