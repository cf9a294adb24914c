/*
 * Shows a four-page swipeable help screen whose tabs cover synchronization, general use,
 * customization and premium topics. The activity hands a pager adapter to the ViewPager, and the
 * adapter creates one SectionFragment per page, passing a 1-based section number in the fragment's
 * arguments. The fragment picks its layout from that number and sets bundled Roboto fonts on each
 * question and answer text view. On the premium page it reads default shared preferences through
 * the static mContext set in onCreate. For premium users it shows an extra checkbox that writes
 * the premium_status_showanyway preference. Analytics tracking starts and stops with the activity
 * unless prefAnalyticsEnabled is false.
 */
package de.taltanex.studios.tinynotes;

import java.util.Locale;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

public class HelpActivity extends ActionBarActivity {

    public static final String tag = "HelpActivity"; 
	SectionsPagerAdapter mSectionsPagerAdapter;
	/**
	 * Static so that SectionFragment, a static nested class with no outer instance, can reach
	 * shared preferences; it stays null until the first onCreate, and while it is null the premium
	 * page skips its extra option.
	 */
	public static Context mContext = null;
	
    /**
     * Assigned in onCreate, which runs before onStart, so onStart and onStop can read the
     * analytics flag from it.
     */
    public SharedPreferences mSettings;
    
	ViewPager mViewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		
		// The application context is stored, so the static field refers to the application rather
		// than this activity instance.
		mContext = getApplicationContext();
		mSettings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		
		// Set up the ViewPager with the sections adapter.
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		// Index 1 is the General page according to getPageTitle, so help opens there with
		// Synchronization one swipe to the left.
		mViewPager.setCurrentItem(1);
		
		// The up arrow's click reaches onOptionsItemSelected as android.R.id.home.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_help, menu);
		return true;
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true so the up click counts as handled; every other item is passed to the
        // superclass, and its answer is returned instead.
        boolean retval = true;
        switch (item.getItemId()) {
        
            case android.R.id.home: {
                Intent intent = new Intent(this, NoteListActivity.class);
                // With CLEAR_TOP, an existing NoteListActivity in the task is brought forward and
                // the activities above it, this one included, are finished, rather than a second
                // list being stacked on top.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                }
                break;
            default:
                retval = super.onOptionsItemSelected(item);
        }
        return retval;
    }
	
	/**
	 * Supplies the four help pages; page position p maps to section number p + 1, which
	 * onCreateView uses to choose a layout.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// FragmentPagerAdapter calls this only for positions that have no fragment yet, so all
			// per-page setup must travel in the arguments bundle, for example position 3 becomes
			// section 4, the premium page.
			Fragment fragment = new SectionFragment();
			Bundle args = new Bundle();
			args.putInt(SectionFragment.ARG_SECTION_NUMBER, position + 1);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public int getCount() {
			// Must stay equal to the four cases in getPageTitle and in onCreateView; a larger
			// count would produce pages with null titles and the default layout.
			return 4;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Titles are upper-cased with the default locale, so letters outside ASCII follow that
			// locale's rules; any position outside 0 to 3 gets a null title.
			Locale l = Locale.getDefault();
			switch (position) {
			case 0:
				return getString(R.string.title_section_synchronization)
						.toUpperCase(l);
			case 1:
				return getString(R.string.title_section_general).toUpperCase(l);
			case 2:
				return getString(R.string.title_section_customization).toUpperCase(l);
			case 3:
				return getString(R.string.title_section_premium).toUpperCase(l);
			}
			return null;
		}
	}

	/**
	 * Static with an empty public constructor so the framework can recreate it after a restore;
	 * its only input is the section number argument.
	 */
	public static class SectionFragment extends Fragment {

		public static final String ARG_SECTION_NUMBER = "section_number";

		public SectionFragment() {
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			
			View rootView = null;
            
			// The fonts are loaded from assets each time a page view is created; questions get the
			// bold face, answers the Regular face held in light, and the general intro gets
			// italic.
			Typeface bold  = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Bold.ttf");
			Typeface light = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Regular.ttf");
			Typeface italic = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Italic.ttf");
			
			// Sections 1 to 4 map to synchronization, general, customization and premium; any
			// other number falls through to the general layout without font styling.
			switch (getArguments().getInt(ARG_SECTION_NUMBER)) {
			case 1:
				rootView = inflater.inflate(R.layout.help_fragment_synchronization,
						container, false);
				
				TextView help_sync_q_howenable = (TextView) rootView.findViewById(R.id.help_sync_q_howenable);
				help_sync_q_howenable.setTypeface(bold);
				TextView help_sync_a_howenable = (TextView) rootView.findViewById(R.id.help_sync_a_howenable);
				help_sync_a_howenable.setTypeface(light);
				
				TextView help_sync_q_whensync = (TextView) rootView.findViewById(R.id.help_sync_q_whensync);
				help_sync_q_whensync.setTypeface(bold);
				TextView help_sync_a_whensync = (TextView) rootView.findViewById(R.id.help_sync_a_whensync);
				help_sync_a_whensync.setTypeface(light);
				
				TextView help_sync_q_secure = (TextView) rootView.findViewById(R.id.help_sync_q_secure);
				help_sync_q_secure.setTypeface(bold);
				TextView help_sync_a_secure = (TextView) rootView.findViewById(R.id.help_sync_a_secure);
				help_sync_a_secure.setTypeface(light);
				
				TextView help_sync_q_access = (TextView) rootView.findViewById(R.id.help_sync_q_access);
				help_sync_q_access.setTypeface(bold);
				TextView help_sync_a_access = (TextView) rootView.findViewById(R.id.help_sync_a_access);
				help_sync_a_access.setTypeface(light);
				
				TextView help_sync_q_howrestore = (TextView) rootView.findViewById(R.id.help_sync_q_howrestore);
				help_sync_q_howrestore.setTypeface(bold);
				TextView help_sync_a_howrestore = (TextView) rootView.findViewById(R.id.help_sync_a_howrestore);
				help_sync_a_howrestore.setTypeface(light);
				break;
			case 2:
				rootView = inflater.inflate(R.layout.help_fragment_general, container,
						false);
				TextView help_gen_intro = (TextView) rootView.findViewById(R.id.help_gen_intro);
				help_gen_intro.setTypeface(italic);
				
				TextView help_gen_q_howtosave = (TextView) rootView.findViewById(R.id.help_gen_q_howtosave);
				help_gen_q_howtosave.setTypeface(bold);
				TextView help_gen_a_howtosave = (TextView) rootView.findViewById(R.id.help_gen_a_howtosave);
				help_gen_a_howtosave.setTypeface(light);
				
				TextView help_gen_q_pinned = (TextView) rootView.findViewById(R.id.help_gen_q_pinned);
				help_gen_q_pinned.setTypeface(bold);
				TextView help_gen_a_pinned = (TextView) rootView.findViewById(R.id.help_gen_a_pinned);
				help_gen_a_pinned.setTypeface(light);
				
				TextView help_gen_q_share = (TextView) rootView.findViewById(R.id.help_gen_q_share);
				help_gen_q_share.setTypeface(bold);
				TextView help_gen_a_share = (TextView) rootView.findViewById(R.id.help_gen_a_share);
				help_gen_a_share.setTypeface(light);
				break;
			case 3:
				rootView = inflater.inflate(R.layout.help_fragment_customization, container, false);
				
				TextView help_cust_q_notetitle = (TextView) rootView.findViewById(R.id.help_cust_q_notetitle);
				help_cust_q_notetitle.setTypeface(bold);
				TextView help_cust_a_notetitle = (TextView) rootView.findViewById(R.id.help_cust_a_notetitle);
				help_cust_a_notetitle.setTypeface(light);
				
				TextView help_cust_q_keepalive = (TextView) rootView.findViewById(R.id.help_cust_q_keepalive);
				help_cust_q_keepalive.setTypeface(bold);
				TextView help_cust_a_keepalive = (TextView) rootView.findViewById(R.id.help_cust_a_keepalive);
				help_cust_a_keepalive.setTypeface(light);
				
				TextView help_cust_q_date = (TextView) rootView.findViewById(R.id.help_cust_q_date);
				help_cust_q_date.setTypeface(bold);
				TextView help_cust_a_date = (TextView) rootView.findViewById(R.id.help_cust_a_date);
				help_cust_a_date.setTypeface(light);
				break;
			case 4:
				rootView = inflater.inflate(R.layout.help_fragment_premium, container, false);
				TextView help_prem_q_advantage = (TextView) rootView.findViewById(R.id.help_prem_q_advantage);
				help_prem_q_advantage.setTypeface(bold);
				TextView help_prem_a_advantage = (TextView) rootView.findViewById(R.id.help_prem_a_advantage);
				help_prem_a_advantage.setTypeface(light);
				
				TextView help_prem_q_expire = (TextView) rootView.findViewById(R.id.help_prem_q_expire);
				help_prem_q_expire.setTypeface(bold);
				TextView help_prem_a_expire = (TextView) rootView.findViewById(R.id.help_prem_a_expire);
				help_prem_a_expire.setTypeface(light);
				
				// Add an extra option to premium users
				
				if (mContext != null) {
					SharedPreferences settings = PreferenceManager
							.getDefaultSharedPreferences(mContext);
					
					// The key must exist and hold true; an absent key reads as not premium because
					// of the false default.
					if (settings.contains("premium_status")
							&& (settings.getBoolean("premium_status", false))) {
						// These question, answer and checkbox views are made visible only on this
						// premium branch; for everyone else they keep the visibility declared in
						// the layout.
						TextView help_prem_q_showAds = (TextView) rootView.findViewById(R.id.help_prem_q_showAds);
						help_prem_q_showAds.setTypeface(bold);
						help_prem_q_showAds.setVisibility(View.VISIBLE);
						TextView help_prem_a_showAds = (TextView) rootView.findViewById(R.id.help_prem_a_showAds);
						help_prem_a_showAds.setTypeface(light);
						help_prem_a_showAds.setVisibility(View.VISIBLE);
						CheckBox help_prem_c_showAds = (CheckBox) rootView.findViewById(R.id.checkBox_showAds);
						help_prem_c_showAds.setVisibility(View.VISIBLE);
						// The checkbox mirrors the stored flag, and a missing key leaves it
						// unchecked.
						if (settings.contains("premium_status_showanyway") && (settings.getBoolean("premium_status_showanyway", false))) {
							help_prem_c_showAds.setChecked(true);
						}
						else {
							help_prem_c_showAds.setChecked(false);
						}
						// The listener is attached after setChecked, so setting the initial state
						// does not fire it and write the preference back.
						help_prem_c_showAds.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					        @Override
					        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					        	// Fetches preferences through the static mContext again; commit
					        	// writes synchronously, so the next reader sees the new value at
					        	// once.
					        	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
					        	SharedPreferences.Editor edit = settings.edit();
					        	edit.putBoolean("premium_status_showanyway", isChecked);
					        	edit.commit();
					        }
						});
					}
					
				}   
			    
				break;
			// Fallback for unexpected section numbers: the general layout with no font changes.
			default:
				rootView = inflater.inflate(R.layout.help_fragment_general, container,
						false);
			}
			
			return rootView;
		}
	}

	@Override
    protected void onStop(){
       super.onStop();
       // A missing prefAnalyticsEnabled counts as enabled because the default is true; onStart
       // checks the same key before starting tracking.
       if (mSettings.getBoolean("prefAnalyticsEnabled", true)) {
    	   EasyTracker.getInstance().activityStop(this);
       }
    }

    @Override
    protected void onStart() {
       super.onStart();
       if (mSettings.getBoolean("prefAnalyticsEnabled", true)) {
    	   
    	   EasyTracker.getInstance().activityStart(this);
           
       }
    }
    
}
