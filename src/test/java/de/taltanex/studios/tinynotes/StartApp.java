package de.taltanex.studios.tinynotes;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The app's start, with Robolectric as the host: launches NoteListActivity as the launcher would,
 * lets the note load finish and prints what the list screen shows.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		PausedExecutorService tasks = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		NoteListActivity activity = Robolectric.buildActivity(NoteListActivity.class).setup().get();
		do {
			shadowOf(Looper.getMainLooper()).idle();
		} while (tasks.runNext());

		System.out.println("Title: " + activity.getSupportActionBar().getTitle());
		NoteListFragment list = (NoteListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.note_list);
		System.out.println("Notes: " + list.listAdapter.getCount());
		for (int i = 0; i < list.listAdapter.getCount(); i++) {
			System.out.println("  " + list.listAdapter.getItem(i).getTitle());
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog: " + shadowOf(dialog).getTitle());
		}
	}
}
