package de.taltanex.studios.tinynotes;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dropbox.sync.android.DbxAccountManager;
import com.google.analytics.tracking.android.EasyTracker;

public class DropboxHandler extends Activity {
	
	/** Constant Keys for Dropbox Link/Auth/etc
	 */
	public static final String TINYNOTES_APP_KEY = "YOUR_DROPBOX_APP_KEY";
	public static final String TINYNOTES_APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
	
	static final int TINYNOTES_REQUEST_LINK_TO_DBX = 31415;
	
	private DbxAccountManager mDbxAcctMgr;
	
	private static final String tag = "DropboxHandler";
	
	// Access to Android preferences
	public SharedPreferences mSettings;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dropbox_handler);
                
        // Retrieve settings
        mSettings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        
        // Initialize the account manager using the API/consumer key we got from Dropbox
        mDbxAcctMgr = DbxAccountManager.getInstance(getApplicationContext(), TINYNOTES_APP_KEY, TINYNOTES_APP_SECRET);
        
        // Check to see if we have a Dropbox account linked to our app
        // If so, unlink, so we can re-authenticate
        if (mDbxAcctMgr.hasLinkedAccount())
        {
        	mDbxAcctMgr.unlink();
        }
        
        // Now start the authentication, since we know we don't have a linked account
        initializeAuthentication();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_dropbox_handler, menu);
		return true;
	}
    
    private void initializeAuthentication()
	{
		// Start link to Dropbox process
    	mDbxAcctMgr.startLink(this, TINYNOTES_REQUEST_LINK_TO_DBX);
	}
    
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == TINYNOTES_REQUEST_LINK_TO_DBX) {
	        if (resultCode == Activity.RESULT_OK) {
	        	// Only mutate the text as appropriate based on link success
	        	TextView textMessage = (TextView) findViewById(R.id.text_dropbox_status);
	        	textMessage.setText(getResources().getString(R.string.dropbox_connection_successful));
	        	
	        	// Save to analytics if enabled
	        	if(mSettings.getBoolean("prefAnalyticsEnabled",true))
				{
					EasyTracker.getTracker().trackEvent("sync_action", "sync_auth", "dropbox_auth_successful", 0L);
				}
	        	
	        	Log.d(tag, "Authentication successful!");
	        	
	        	// Close this activity
	        	finish();
	        } else {
	        	TextView textMessage = (TextView) findViewById(R.id.text_dropbox_status);
	        	Button retryButton = (Button) findViewById(R.id.button_connection_retry);
	        	
	        	// Save to analytics if enabled
	        	if(mSettings.getBoolean("prefAnalyticsEnabled",true))
				{
					EasyTracker.getTracker().trackEvent("sync_action", "sync_auth", "dropbox_auth_failed", 0L);
				}
	        	
	        	Log.d(tag, "Authentication failed!");
	        	
	        	// Authentication failed
	        	textMessage.setText(getResources().getString(R.string.dropbox_connection_failed));
	        	
	        	retryButton.setVisibility(View.VISIBLE);
	        	retryButton.setClickable(true);
	        	retryButton.setOnClickListener(new View.OnClickListener() {
	  	          public void onClick(View v) {
	  	        	  initializeAuthentication();
	  	          }
	  	        });
	        }
			
			
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
    
    /* Start Google Analytics EasyTracker calls */
    @Override
    protected void onStart()
    {
        super.onStart();
        if(mSettings.getBoolean("prefAnalyticsEnabled",true))
		{
        	EasyTracker.getInstance().activityStart(this);
		}
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
        if(mSettings.getBoolean("prefAnalyticsEnabled",true))
		{
        	EasyTracker.getInstance().activityStop(this);
		}
    }
    /* End Google Analytics EasyTracker calls */

}
