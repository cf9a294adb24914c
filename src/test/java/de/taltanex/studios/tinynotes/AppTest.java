package de.taltanex.studios.tinynotes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.AdapterView.AdapterContextMenuInfo;

import com.android.internal.view.menu.ContextMenuBuilder;

import de.taltanex.studios.tinynotes.content.NoteCategory;
import de.taltanex.studios.tinynotes.content.NoteContent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Assert;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Base of the app's tests: resets the static state that NoteContent and NoteListActivity keep
 * between tests, and runs the app's AsyncTasks one at a time on the test thread.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected PausedExecutorService tasks;
	protected Application app;
	protected SharedPreferences prefs;

	@Before
	public void resetApp() {
		tasks = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		NoteContent.mItems.clear();
		NoteContent.mItemMap.clear();
		NoteCategory all = NoteContent.mCategories.get(0);
		NoteContent.mCategories.clear();
		NoteContent.mCategories.add(all);
		NoteContent.mCategoryMap.clear();
		NoteContent.currentItem = null;
		NoteContent.listActivity = null;
		NoteContent.mDbxFs = null;
		NoteContent.dbxFsIsBound = false;
		NoteContent.mRegisteredComponents = 0;
		NoteContent.localAccess = false;
		NoteListActivity.mTwoPane = false;
		NoteListActivity.currentCategory = "All Notes";
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	/** Writes a note file as the app stores it, with the content "text <title>"; cats is the JSON list body. */
	static File note(File dir, long id, long mod, String title, boolean pin, String cats) throws IOException {
		File f = new File(dir, "tinynotes_" + id + ".note");
		Files.writeString(f.toPath(), "[{\"id\":\"" + id + "\",\"type\":0,\"creationTime\":" + id
				+ ",\"lastModificationTime\":" + mod + ",\"title\":\"" + title + "\",\"content\":\"text " + title
				+ "\",\"pin\":" + pin + ",\"categories\":[" + cats + "]}]");
		return f;
	}

	static JSONObject read(File f) throws Exception {
		return new JSONArray(Files.readString(f.toPath())).getJSONObject(0);
	}

	static NoteListFragment list(NoteListActivity a) {
		return (NoteListFragment) a.getSupportFragmentManager().findFragmentById(R.id.note_list);
	}

	/** Links the Dropbox stand-in's account and sets the "sync" preference. */
	protected void link(boolean sync) {
		app.getSharedPreferences("dropbox_stub", 0).edit().putBoolean("linked", true).commit();
		prefs.edit().putBoolean("prefDropboxConnectionStatus", sync).commit();
	}

	/** Long-presses row pos of the list and picks item id of the list's own context menu. */
	protected void contextMenu(NoteListFragment list, int pos, int id) {
		ContextMenuBuilder m = new ContextMenuBuilder(list.getActivity());
		AdapterContextMenuInfo info = new AdapterContextMenuInfo(null, pos, pos);
		m.setCurrentMenuInfo(info);
		list.onCreateContextMenu(m, list.getListView(), info);
		Assert.assertTrue(list.onContextItemSelected(m.findItem(id)));
		flush();
	}

	/** Runs the queued AsyncTasks and the main looper until both are idle. */
	protected void flush() {
		do {
			shadowOf(Looper.getMainLooper()).idle();
		} while (tasks.runNext());
	}

	/** Starts the note list as the launcher does, past the first-run dialog, and lets the load finish. */
	protected NoteListActivity startList() {
		return startListController().get();
	}

	/** startList, for tests that take the list through its lifecycle. */
	protected ActivityController<NoteListActivity> startListController() {
		prefs.edit().putLong(NoteListActivity.sp_info_seenIntro11, 1L).commit();
		ActivityController<NoteListActivity> list = Robolectric.buildActivity(NoteListActivity.class).setup();
		flush();
		return list;
	}
}
