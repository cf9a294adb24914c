/*
 * Opens SettingsActivity and checks the listed preferences, the summary of the sync interval as
 * its value changes, and the version title. It also checks how the Dropbox sync checkbox and
 * connect title follow whether an account is linked, before and after a pause and resume.
 */
package de.taltanex.studios.tinynotes;

import static org.junit.Assert.*;

import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SettingsTest extends AppTest {

	@Test
	public void showsPreferencesSummaryVersionAndSyncState() {
		prefs.edit().putBoolean("prefDropboxConnectionStatus", true).commit();
		ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
		SettingsActivity s = c.get();
		for (String k : new String[] {"prefAnalyticsEnabled", "prefCustomKeepAlive", "prefCustomSkipTitle"})
			assertNotNull(k, s.findPreference(k));
		ListPreference time = (ListPreference) s.findPreference("prefDropboxSyncTime");
		// No interval is stored, so the summary shows the default, "1 hour".
		assertEquals("1 hour", time.getSummary());
		time.setValue("15");
		assertEquals("15 minutes", time.getSummary());
		// setValue writes the new interval to the shared preferences.
		assertEquals("15", prefs.getString("prefDropboxSyncTime", null));
		assertEquals("Version: 1.1", s.findPreference("prefAboutVersion").getTitle());

		CheckBoxPreference sync = (CheckBoxPreference) s.findPreference("prefDropboxConnectionStatus");
		// With no account linked, sync is unchecked and disabled although true was stored, and
		// false is written back.
		assertFalse(sync.isChecked() || sync.isEnabled());
		assertFalse(prefs.getBoolean("prefDropboxConnectionStatus", true));
		assertEquals(s.getString(R.string.pref_sync_dropbox_connect), s.findPreference("prefDropboxConnect").getTitle());

		// DbxAccountManager reads the link state from the "linked" flag in the "dropbox_stub"
		// preferences file.
		app.getSharedPreferences("dropbox_stub", 0).edit().putBoolean("linked", true).commit();
		// The link state is read again only on resume, so the test pauses and resumes.
		c.pause().resume();
		assertTrue(sync.isEnabled());
		assertEquals(s.getString(R.string.pref_sync_dropbox_connected), s.findPreference("prefDropboxConnect").getTitle());
	}
}
