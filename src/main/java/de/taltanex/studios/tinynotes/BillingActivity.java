/*
 * Sells one premium item and keeps its ownership in the default shared preferences under the key
 * "premium_status". onCreate builds the public key from eight parts, creates the billing helper
 * and starts its asynchronous setup. When setup finishes, queryPremiumStatus checks the stored
 * flag first and, if it is not true, queries the inventory when a network is connected. The two
 * listener fields receive query and purchase results, update the cost label and purchase button,
 * and save the flag. Purchase results reach the helper through onActivityResult, and analytics
 * events are sent only while "prefAnalyticsEnabled" is true, which is also its default.
 */
package de.taltanex.studios.tinynotes;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import de.taltanex.studios.tinynotes.util.IabHelper;
import de.taltanex.studios.tinynotes.util.IabResult;
import de.taltanex.studios.tinynotes.util.Inventory;
import de.taltanex.studios.tinynotes.util.Purchase;

import java.util.ArrayList;
import java.util.List;

public class BillingActivity extends ActionBarActivity {
		
	// Settings
	public SharedPreferences mSettings;

	/**
	 * Created in onCreate and disposed and set to null in onDestroy; every billing call in this
	 * class goes through it.
	 */
	IabHelper mHelper;
	
	/**
	 * Tag used by every Log.d call in this class.
	 */
	String log = "tinyNotesBilling";

	// Base-64 encoded public key of the application, split into parts
	public static String keyPart1 = "YOUR_PUBLIC_KEY_PART_1";
	public static String keyPart2 = "YOUR_PUBLIC_KEY_PART_2";
	public static String keyPart3 = "YOUR_PUBLIC_KEY_PART_3";
	public static String keyPart4 = "YOUR_PUBLIC_KEY_PART_4";
	public static String keyPart5 = "YOUR_PUBLIC_KEY_PART_5";
	public static String keyPart6 = "YOUR_PUBLIC_KEY_PART_6";
	public static String keyPart7 = "YOUR_PUBLIC_KEY_PART_7";
	public static String keyPart8 = "YOUR_PUBLIC_KEY_PART_8";
	
	// SKU for our product
	public static String SKU_PREMIUM_STATUS = "premium_status";

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_billing);

		// The Up button is handled in onOptionsItemSelected, which opens SettingsActivity.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Button btn_purchase = (Button) findViewById(R.id.btn_purchase);
		// Stays disabled until the inventory listener finds no premium purchase and enables it.
		btn_purchase.setEnabled(false);
		
		// onStart runs after onCreate, so mSettings is set before the analytics checks in onStart
		// and onStop read it.
		mSettings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		// Assemble the public key from its parts
		String taltanexPK = BillingActivity.keyPart2+BillingActivity.keyPart7;
		taltanexPK += BillingActivity.keyPart4+BillingActivity.keyPart5+BillingActivity.keyPart6;
		// The final order is parts 1, 2, 7, 4, 5, 6, 3, 8, so reordering these statements changes
		// the key the helper uses to verify signatures.
		taltanexPK = BillingActivity.keyPart1+taltanexPK+BillingActivity.keyPart3+BillingActivity.keyPart8;
	
		// Create the helper, passing it our context and the public key to verify signatures with
		mHelper = new IabHelper(this, taltanexPK);
		
		// Start setup. This is asynchronous and the specified listener will be called once setup completes.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				// A setup failure is only logged; queryPremiumStatus still runs, so a stored true
				// flag still shows premium status.
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					Log.d(log, "Problem setting up In-app Billing: " + result);
				} 
				
				// Query if premium status already exists:
				queryPremiumStatus();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_billing, menu);
		return true;
	}

	@Override
	public void onDestroy() {
	    if (mHelper != null) mHelper.dispose();
	    mHelper = null;
	    super.onDestroy();
	} 
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(log, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
	    // A false return means the result does not belong to the helper's purchase flow, so the
	    // default handling runs instead.
	    if (!mHelper.handleActivityResult(requestCode,resultCode, data)) {
	        super.onActivityResult(requestCode, resultCode, data);
	    }
	    else {
	        Log.d(log, "onActivityResult handled by IABUtil.");
	    }
	}
	
	/**
	 * Runs when the inventory query from queryPremiumStatus completes; on success it shows the
	 * price and then shows either the owner state or the purchase button.
	 */
	public IabHelper.QueryInventoryFinishedListener mPremiumQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
	    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
	        if (result.isFailure()) {
	        	// Handle failure here
	        	Log.d(log, "Failure querying the inventory for premium status");
	        } 
	        else {
	            // The price comes from the SKU details that the query requested with its true
	            // argument; the label is overwritten below if the item is already owned.
	            String premiumPrice = inv.getSkuDetails(SKU_PREMIUM_STATUS).getPrice();
	            Log.d(log, "Premium Price: " + premiumPrice);
	            
	            TextView label_cost = (TextView) findViewById(R.id.label_cost);
	        	Button btn_purchase = (Button) findViewById(R.id.btn_purchase);
	        	
	        	label_cost.setText("Premium Cost: "+premiumPrice);
	            
	            // Storing the flag here lets later calls to queryPremiumStatus skip the network
	            // query.
	            if(inv.hasPurchase(SKU_PREMIUM_STATUS)) {
	            	Log.d(log, "Query says user has already bought premium status --> Save!");
	            	
	            	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	    			SharedPreferences.Editor editor = settings.edit();
	    			// The same key is read in queryPremiumStatus and removed in
	    			// removeLocalPremiumStatus.
	    			editor.putBoolean("premium_status", true);
	        		editor.commit();
	        		
	            	label_cost.setText("You are a premium member! Thank you!");
	            	
	            	btn_purchase.setEnabled(false);
	            	btn_purchase.setVisibility(View.INVISIBLE);
	            } else {
	            	Log.d(log, "Query says user has no premium status yet!");
	            	
	            	// This is the only place the purchase button is enabled.
	            	btn_purchase.setEnabled(true);
	            	btn_purchase.setVisibility(View.VISIBLE);
	            }
	        }
	    }
	};

	/**
	 * Handles the outcome of purchasePremium in one of three branches, failure, the premium SKU,
	 * or another SKU, and each branch sends its own analytics label.
	 */
	public IabHelper.OnIabPurchaseFinishedListener mPremiumPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
	    public void onIabPurchaseFinished(IabResult result, Purchase info) {
	        Log.d(log, "Purchase has finished!");
	        
	        if (result.isFailure()) {
	            if(mSettings.getBoolean("prefAnalyticsEnabled",true)) {
	        		EasyTracker.getInstance();
	 				EasyTracker.getTracker().trackEvent("purchase_action", "purchase", "purchase_error", 0L);
	        	}
	            
	        	// User cancelled or an error occurred
	        	Log.d(log, "Error purchasing: " + result);
	        } 
	        else if (info.getSku().equals(SKU_PREMIUM_STATUS)) {
	        	// Success path: it stores the flag and hides the button in the same way as the
	        	// already-owned case in the query listener.
	        	if(mSettings.getBoolean("prefAnalyticsEnabled",true)) {
	        		EasyTracker.getInstance();
	 				EasyTracker.getTracker().trackEvent("purchase_action", "purchase", "purchase_successful", 0L);
	        	}
	        	Log.d(log, "Successfully purchased item --> storing!");
	        	
	        	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
   				SharedPreferences.Editor editor = settings.edit();
   				editor.putBoolean("premium_status", true);
       			editor.commit();
       			
       			Toast.makeText(getApplicationContext(), "Successfully Purchased Premium Status!", 
       				Toast.LENGTH_SHORT).show();
       			
       			TextView label_cost = (TextView) findViewById(R.id.label_cost);
            	Button btn_purchase = (Button) findViewById(R.id.btn_purchase);
       			
       			label_cost.setText("You are a premium member! Thank you!");
            	
            	btn_purchase.setEnabled(false);
            	btn_purchase.setVisibility(View.INVISIBLE);
	        }
	        else {
	        	// The purchase succeeded, but its SKU is not the premium one, so nothing is
	        	// stored.
	        	if(mSettings.getBoolean("prefAnalyticsEnabled",true)) {
	        		EasyTracker.getInstance();
	 				EasyTracker.getTracker().trackEvent("purchase_action", "purchase", "purchase_unknown_product", 0L);
	        	}
	        	Log.d(log, "Purchase has finished with unknown product!");
	        }
	    }
	};

	/**
	 * Shows premium status from the stored flag if possible; otherwise it starts an asynchronous
	 * inventory query whose result arrives in mPremiumQueryFinishedListener.
	 */
	public void queryPremiumStatus() {

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Only a stored true counts; a missing key or a stored false falls through to the network
		// check.
		if(settings.contains("premium_status") && settings.getBoolean("premium_status", false)) {
			Log.d(log, "User is already a premium member! (Shared Preference Check)");
			
			TextView label_cost = (TextView) findViewById(R.id.label_cost);
        	Button btn_purchase = (Button) findViewById(R.id.btn_purchase);
        	
        	label_cost.setText("You are a premium member! Thank you!");
        	
        	btn_purchase.setEnabled(false);
        	btn_purchase.setVisibility(View.INVISIBLE);
		} else {
			Log.d(log, "User is no premium member yet! (No Preference)");
			
			// Check for internet connection
			try
			{
				// Is internet turned on?
				ConnectivityManager connection = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				// getActiveNetworkInfo returns null when no network is active, so the null check
				// comes before isConnected.
				if (connection != null && connection.getActiveNetworkInfo() != null && 
					connection.getActiveNetworkInfo().isConnected())
				{

					// Query the inventory for the premium SKU
					List<String> skuList = new ArrayList<String> ();
					skuList.add(SKU_PREMIUM_STATUS);
					// The true argument asks for SKU details as well, and the listener needs them
					// to read the price.
					mHelper.queryInventoryAsync(true, skuList, mPremiumQueryFinishedListener);

				}
				else
				{
					Log.d(log, "No internet connection!");
					
					TextView label_cost = (TextView) findViewById(R.id.label_cost);
		        	Button btn_purchase = (Button) findViewById(R.id.btn_purchase);
		        	
		        	// Offline, the button is hidden as well as disabled, so a purchase can only
		        	// start after a later query succeeds.
		        	label_cost.setText("You need to be connected to the internet to become a premium member!");
		        	
		        	btn_purchase.setEnabled(false);
		        	btn_purchase.setVisibility(View.INVISIBLE);
				}
			}
			catch (Exception e)
			{
				// Exceptions are only printed, and the label and button keep their current state.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Takes a View, so it serves as a click handler; analytics records the launch before the flow
	 * starts.
	 */
	public void purchasePremium(View v) {
		if(mSettings.getBoolean("prefAnalyticsEnabled",true)) {
    		EasyTracker.getInstance();
 			EasyTracker.getTracker().trackEvent("purchase_action", "purchase", "purchase_launched", 0L);
    	}
		
		Log.d(log, "Launching Purchase");
		
        // This fixed payload and request code 12345 go to launchPurchaseFlow; the result comes
        // back through onActivityResult and then mPremiumPurchaseFinishedListener.
        String payload = "tinyNotesPayload";
        
		// Launch the purchase flow
		mHelper.launchPurchaseFlow(this, SKU_PREMIUM_STATUS, 12345, mPremiumPurchaseFinishedListener, payload);
	}

	/**
	 * Removes only the local flag and leaves the label and button unchanged; the next
	 * queryPremiumStatus call asks the inventory again, which stores the flag again if the item is
	 * owned.
	 */
	public void removeLocalPremiumStatus(View v) {
		if(mSettings.getBoolean("prefAnalyticsEnabled",true)) {
    		EasyTracker.getInstance();
 			EasyTracker.getTracker().trackEvent("purchase_action", "purchase", "removelocalpremiumstatus", 0L);
    	}
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		if(settings.contains("premium_status")) {
			SharedPreferences.Editor editor = settings.edit();
			editor.remove("premium_status");
    		editor.commit();
    		
    		Log.d(log, "Removed local premium status!");
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the home item is handled; every other item returns false.
		switch (item.getItemId()) {
	         // Respond to the action bar's Up/Home button
	         case android.R.id.home:
	            Intent upIntent = new Intent(this, SettingsActivity.class);
	            // CLEAR_TOP means that an existing SettingsActivity in the task is reused and the
	            // activities above it are closed.
	            upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            
	            startActivity(upIntent);
	            return true;
	        }
	        return false;
	}
	
	@Override
    protected void onStop()
    {
        super.onStop();
        // Uses the same preference check as onStart, so start and stop calls to the tracker come
        // in pairs while the setting stays unchanged.
        if(mSettings.getBoolean("prefAnalyticsEnabled",true)) {
        	EasyTracker.getInstance().activityStop(this);
        }
    }
	
	@Override
    protected void onStart()
    {
        super.onStart();
        if(mSettings.getBoolean("prefAnalyticsEnabled",true)) {
        	EasyTracker.getInstance().activityStart(this);
        }
    }
}
