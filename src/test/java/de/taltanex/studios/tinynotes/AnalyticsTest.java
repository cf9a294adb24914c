/*
 * Checks that choosing Refresh from the options menu logs an EasyTracker event labelled
 * activity_menu_refresh. Once prefAnalyticsEnabled is false, the same choice logs no trackEvent.
 */
package de.taltanex.studios.tinynotes;

import static org.junit.Assert.*;

import android.widget.PopupMenu;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class AnalyticsTest extends AppTest {
	@Test
	public void eventsOnlyWhileEnabled() {
		NoteListActivity a = startList();
		// The PopupMenu supplies a real Menu for onCreateOptionsMenu to fill, so findItem can
		// return the refresh item.
		PopupMenu menu = new PopupMenu(a, a.findViewById(R.id.list_layout));
		a.onCreateOptionsMenu(menu.getMenu());
		ShadowLog.clear();
		a.onOptionsItemSelected(menu.getMenu().findItem(R.id.menu_refresh));
		assertTrue(ShadowLog.getLogsForTag("EasyTracker").toString().contains("label=activity_menu_refresh"));

		prefs.edit().putBoolean("prefAnalyticsEnabled", false).commit();
		ShadowLog.clear();
		a.onOptionsItemSelected(menu.getMenu().findItem(R.id.menu_refresh));
		assertFalse(ShadowLog.getLogsForTag("EasyTracker").toString().contains("trackEvent"));
	}
}
