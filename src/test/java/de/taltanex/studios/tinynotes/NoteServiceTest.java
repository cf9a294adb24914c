/*
 * Calls NoteService's private dropboxSyncTick and tryKeepAlive by reflection and reads the outcome
 * from the shared preferences and NoteContent. A sync tick loads notes from the app's "dropbox"
 * folder only with sync on and a usable interval. The keep-alive load runs unless
 * prefCustomKeepAlive is false. A new sync interval replaces the service's timer.
 */
package de.taltanex.studios.tinynotes;

import static org.junit.Assert.*;

import de.taltanex.studios.tinynotes.backend.NoteService;
import de.taltanex.studios.tinynotes.content.NoteContent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Timer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class NoteServiceTest extends AppTest {
	private ServiceController<NoteService> sc;

	/**
	 * Every test must assign sc before it ends, since this runs after each one and dereferences
	 * it.
	 */
	@After
	public void destroy() {
		sc.destroy();
	}

	/**
	 * Looks up a no-argument declared method by name, runs it on the created service and calls
	 * flush() before returning its result, a Boolean for dropboxSyncTick.
	 */
	private Object call(String name) throws Exception {
		Method m = NoteService.class.getDeclaredMethod(name);
		m.setAccessible(true);
		Object r = m.invoke(sc.get());
		flush();
		return r;
	}

	@Test
	public void tickReloadsOnlyWithSyncAndValidInterval() throws Exception {
		link(true);
		// This note shows up in mItems only after a tick that actually syncs.
		note(app.getDir("dropbox", 0), 5, 5, "Remote", false, "");
		sc = Robolectric.buildService(NoteService.class).create();
		// The preferences change after create, and each tick's result follows the values set just
		// before it.
		prefs.edit().putBoolean("prefDropboxConnectionStatus", false).putString("prefDropboxSyncTime", "60").commit();
		assertEquals(false, call("dropboxSyncTick"));
		prefs.edit().putBoolean("prefDropboxConnectionStatus", true).commit();
		// A missing, zero, negative or non-numeric interval each make the tick return false.
		for (String v : new String[] {null, "0", "-5", "abc"}) {
			prefs.edit().putString("prefDropboxSyncTime", v).commit();
			assertEquals(v, false, call("dropboxSyncTick"));
		}
		// Failed ticks record no last-sync time and load nothing.
		assertFalse(prefs.contains("dropboxLastServiceSync"));
		assertTrue(NoteContent.mItems.isEmpty());
		prefs.edit().putString("prefDropboxSyncTime", "60").commit();
		assertEquals(true, call("dropboxSyncTick"));
		assertTrue(prefs.getLong("dropboxLastServiceSync", 0) > 0);
		assertEquals("Remote", NoteContent.mItems.get(0).getTitle());
	}

	@Test
	public void keepAliveLoadsUnlessOffAndIntervalChangeReschedules() throws Exception {
		note(app.getFilesDir(), 5, 5, "Local", false, "");
		sc = Robolectric.buildService(NoteService.class).create();
		// null leaves the preference unset, so only an explicit false must skip the load.
		for (Boolean keep : new Boolean[] {null, false, true}) {
			// Clearing both collections lets each round's load be seen by itself.
			NoteContent.mItems.clear();
			NoteContent.mItemMap.clear();
			if (keep != null) prefs.edit().putBoolean("prefCustomKeepAlive", keep).commit();
			call("tryKeepAlive");
			assertEquals("" + keep, keep != Boolean.FALSE, !NoteContent.mItems.isEmpty());
		}
		Field f = NoteService.class.getDeclaredField("timer");
		f.setAccessible(true);
		Timer old = (Timer) f.get(sc.get());
		// Changing only the interval must put a different Timer into the private field.
		prefs.edit().putString("prefDropboxSyncTime", "15").commit();
		assertNotSame(old, f.get(sc.get()));
	}

	/** A service load with no list open keeps a note whose category is new. */
	@Test
	public void keepAliveLoadsCategorizedNoteWithoutList() throws Exception {
		// The category "Work" is new, since no list screen has been started in this test.
		note(app.getFilesDir(), 5, 5, "Cat", false, "\"Work\"");
		sc = Robolectric.buildService(NoteService.class).create();
		call("tryKeepAlive");
		assertEquals("Cat", NoteContent.mItems.get(0).getTitle());
	}
}
