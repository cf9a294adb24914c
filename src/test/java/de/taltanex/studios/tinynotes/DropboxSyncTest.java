/*
 * Exercises the Dropbox path of the app. It covers linking through DropboxHandler from settings,
 * uploading local notes when sync is ticked, and loading, migrating, adding and deleting notes in
 * the app's dropbox directory. It also covers the sync bar and the file-system binding as screens
 * start and stop. link() sets the linked flag in the dropbox_stub preferences and the sync switch
 * in prefDropboxConnectionStatus. Tests call flush() after each action so the queued AsyncTasks
 * finish before files or NoteContent are checked.
 */
package de.taltanex.studios.tinynotes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.widget.TextView;

import com.dropbox.sync.android.DbxLinkActivity;

import de.taltanex.studios.tinynotes.content.NoteContent;
import de.taltanex.studios.tinynotes.content.NoteItem;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class DropboxSyncTest extends AppTest {

	/**
	 * The app's private dropbox directory, which these tests write notes into and inspect as the
	 * synced folder.
	 */
	private File dbx() {
		return app.getDir("dropbox", 0);
	}

	/**
	 * Titles in mItems order, so a note loaded twice shows up as a repeated entry.
	 */
	private List<String> titles() {
		List<String> l = new ArrayList<String>();
		for (NoteItem n : NoteContent.mItems) l.add(n.getTitle());
		return l;
	}

	@Test
	public void connectOpensHandlerThatLinksOrOffersRetry() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Clicking settings list item 1 must start DropboxHandler, which in turn starts
		// DbxLinkActivity for a result.
		settings.getListView().performItemClick(null, 1, 1);
		Intent connect = shadowOf(settings).getNextStartedActivity();
		assertEquals(DropboxHandler.class.getName(), connect.getComponent().getClassName());
		DropboxHandler handler = Robolectric.buildActivity(DropboxHandler.class, connect).setup().get();
		assertEquals(DbxLinkActivity.class.getName(),
				shadowOf(handler).getNextStartedActivityForResult().intent.getComponent().getClassName());

		// The cancelled result shows the failure text and the retry button. The retry must start
		// the link activity again with the same request code, 31415.
		handler.onActivityResult(31415, Activity.RESULT_CANCELED, null);
		TextView status = handler.findViewById(R.id.text_dropbox_status);
		View retry = handler.findViewById(R.id.button_connection_retry);
		assertEquals(app.getString(R.string.dropbox_connection_failed), status.getText().toString());
		assertEquals(View.VISIBLE, retry.getVisibility());
		retry.performClick();
		assertEquals(31415, shadowOf(handler).getNextStartedActivityForResult().requestCode);

		// The link activity runs before the OK result is delivered. After that the handler shows
		// success, finishes, and the linked flag is true.
		Robolectric.buildActivity(DbxLinkActivity.class).setup();
		handler.onActivityResult(31415, Activity.RESULT_OK, null);
		assertEquals(app.getString(R.string.dropbox_connection_successful), status.getText().toString());
		assertTrue(handler.isFinishing());
		assertTrue(app.getSharedPreferences("dropbox_stub", 0).getBoolean("linked", false));
	}

	@Test
	public void tickingSyncUploadsLocalNotesAndKeepsThem() throws IOException {
		note(app.getFilesDir(), 1000, 1000, "Local", false, "");
		ActivityController<NoteListActivity> list = startListController();
		// The list is paused and stopped as when the user leaves it for settings, then restarted
		// later so its reload can be checked.
		list.pause().stop();
		link(false);
		ActivityController<SettingsActivity> sc = Robolectric.buildActivity(SettingsActivity.class).setup();
		((CheckBoxPreference) sc.get().findPreference("prefDropboxConnectionStatus")).setChecked(true);
		// Ticking the box starts the upload, and flushing runs it so the file is in the dropbox
		// folder before the check.
		flush();
		assertTrue(new File(dbx(), "tinynotes_1000.note").exists());
		sc.pause().stop().destroy();
		// The local file must still exist and the reloaded list must still show the note, so
		// switching sync on copies local notes rather than moving them.
		list.restart().resume();
		flush();
		assertTrue(titles().contains("Local"));
		assertTrue(new File(app.getFilesDir(), "tinynotes_1000.note").exists());
	}

	@Test
	public void withSyncNotesLoadSaveAndDeleteInDropbox() throws IOException {
		link(true);
		note(dbx(), 2000, 2000, "Remote", false, "");
		// A legacy file named by time and title. Loading turns it into a note titled Old and
		// replaces the text file with tinynotes_3000.note.
		Files.writeString(new File(dbx(), "3000_Old.txt").toPath(), "old");
		NoteListActivity list = startList();
		assertTrue(titles().containsAll(List.of("Remote", "Old")));
		assertFalse(new File(dbx(), "3000_Old.txt").exists());
		assertTrue(new File(dbx(), "tinynotes_3000.note").exists());

		list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add));
		AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) add.findViewById(R.id.edit_add_dialog_title)).setText("New");
		add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		flush();
		// Three files: Remote, the migrated Old note and the new note, so the add wrote straight
		// into the dropbox folder.
		assertEquals(3, dbx().list().length);

		// openDeleteDialog is called without a view, so the test first sets currentItem to the
		// Remote note it should delete.
		NoteContent.currentItem = NoteContent.mItemMap.get("2000");
		list.openDeleteDialog(null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		flush();
		assertFalse(new File(dbx(), "tinynotes_2000.note").exists());
		assertEquals(app.getString(R.string.toast_notedeleted, "Remote"), ShadowToast.getTextOfLatestToast());
	}

	/** NoteLoadTask reads the Dropbox folder before and after the sync; each note is listed once. */
	@Test
	public void dropboxLoadListsEachNoteOnce() throws IOException {
		link(true);
		note(dbx(), 2000, 2000, "Remote", false, "");
		startList();
		// Comparing with a one-element list fails if the loads before and after the sync both add
		// Remote.
		assertEquals(List.of("Remote"), titles());
	}

	/** Each screen counts itself as a user of the shared file system and listens for syncs only while shown. */
	@Test
	public void screensHoldFileSystemAndSyncListenerWhileShown() throws Exception {
		link(true);
		note(dbx(), 2000, 2000, "Remote", false, "");
		ActivityController<NoteListActivity> list = startListController();
		// Settings starts and is stopped again, yet the binding stays because the list is still
		// using the file system.
		Robolectric.buildActivity(SettingsActivity.class).setup().pause().stop();
		assertTrue(NoteContent.dbxFsIsBound);
		// Opening and leaving a detail screen must likewise leave the binding in place.
		NoteActionsTest.open(list.get(), 0).pause().stop();
		flush();
		assertTrue(NoteContent.dbxFsIsBound);

		View bar = list.get().findViewById(R.id.sync_layout);
		list.pause();
		bar.setVisibility(View.VISIBLE);
		// While the list is only paused its sync listener is gone, so a finished sync leaves the
		// bar the test made visible.
		NoteContent.mDbxFs.syncNowAndWait();
		assertEquals(View.VISIBLE, bar.getVisibility());
		// Stopping the list releases the last user of the file system, which unbinds it.
		list.stop();
		assertFalse(NoteContent.dbxFsIsBound);
		list.restart().resume();
		flush();
		assertTrue(NoteContent.dbxFsIsBound);
		// After restart the bar is hidden again once the resumed list has loaded.
		assertEquals(View.GONE, bar.getVisibility());
	}

	@Test
	public void syncBarShowsSyncingAndNoConnection() throws Exception {
		link(true);
		NoteListActivity list = startList();
		View bar = list.findViewById(R.id.sync_layout);
		TextView text = (TextView) list.findViewById(R.id.text_syncing);
		String[] seen = new String[1];
		// This listener records the bar text only while the bar is visible. seen[0] therefore
		// proves the syncing text was on screen during the sync, not just after it.
		NoteContent.mDbxFs.addSyncStatusListener(fs -> {
			if (bar.getVisibility() == View.VISIBLE) seen[0] = text.getText().toString();
		});
		NoteContent.mDbxFs.syncNowAndWait();
		assertEquals(app.getString(R.string.text_synchronizing), seen[0]);
		assertEquals(View.GONE, bar.getVisibility());

		// With no active network, a refresh shows the bar with the no-connection text and the
		// no-connection colour.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
		flush();
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(app.getString(R.string.text_synchronizing_noconnection), text.getText().toString());
		assertEquals(app.getColor(R.color.color_noconecction), ((ColorDrawable) bar.getBackground()).getColor());
	}
}
