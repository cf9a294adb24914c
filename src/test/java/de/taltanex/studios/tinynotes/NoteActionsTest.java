/*
 * Tests the note actions a user reaches from a list row's long-press menu and from the phone
 * detail screen's action bar: rename, pin, delete, details and share, plus a rename with Dropbox
 * sync on. Helpers open the detail screen from the intent the list fires, press action bar items
 * through onMenuItemSelected, and fetch the newest dialog or the shared intent. Results are
 * checked in the note files written by AppTest.note and read back with read, after flush lets the
 * save tasks run.
 */
package de.taltanex.studios.tinynotes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4-8: the list's long-press menu and the phone detail screen's action bar. */
public class NoteActionsTest extends AppTest {

	/** Clicks a list row on a phone and starts the detail screen it asks for. */
	static ActivityController<NoteDetailActivity> open(NoteListActivity a, int pos) {
		// Building the detail screen from the intent the list started gives it exactly the extras
		// the row click put in.
		list(a).getListView().performItemClick(null, pos, pos);
		return Robolectric.buildActivity(NoteDetailActivity.class, shadowOf(a).getNextStartedActivity()).setup();
	}

	/** Presses a detail action bar item through the activity's menu dispatch. */
	static void action(Activity a, int id) {
		// A fresh menu inflated from detail_actionbar supplies real items. Taking Activity lets
		// the same helper press actions on NoteDetailActivity and on NoteListActivity in two-pane
		// tests.
		RoboMenu menu = new RoboMenu(a);
		a.getMenuInflater().inflate(R.menu.detail_actionbar, menu);
		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
	}

	static AlertDialog dialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Fails when the newest dialog is already dismissed, so a dialog left from an earlier step
		// is not mistaken for the new one.
		assertTrue(d.isShowing());
		return d;
	}

	static Intent shared(Activity a) {
		// Share goes through a chooser whose EXTRA_INTENT holds the actual ACTION_SEND intent
		// carrying the note text.
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send;
	}

	@Test
	public void renameFromList() throws Exception {
		File f = note(app.getFilesDir(), 1000, 1000, "A", false, "");
		NoteListActivity a = startList();
		contextMenu(list(a), 0, R.id.menu_context_rename);
		AlertDialog d = dialog();
		((TextView) d.findViewById(R.id.edit_rename_dialog_title)).setText("B");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		flush();
		// The rename is saved back into the same file, whose name keeps the note id 1000.
		assertEquals("B", read(f).getString("title"));
	}

	@Test
	public void pinSortsFirstAndUnpins() throws Exception {
		File old = note(app.getFilesDir(), 1000, 1000, "Old", false, "");
		note(app.getFilesDir(), 2000, 2000, "New", false, "");
		NoteListActivity a = startList();
		// Row 1 is Old because the list shows the newer note, 2000, first. Pinning Old moves it to
		// row 0.
		contextMenu(list(a), 1, R.id.menu_context_pin);
		NoteListFragment l = list(a);
		assertEquals("Old", l.listAdapter.getItem(0).getTitle());
		assertEquals(View.VISIBLE, l.listAdapter.getView(0, null, l.getListView()).findViewById(R.id.image_pinned).getVisibility());
		assertTrue(read(old).getBoolean("pin"));
		// Row 0 is now Old, so the detail screen opened from it switches the same note's pin back
		// off.
		action(open(a, 0).get(), R.id.menu_pin);
		flush();
		assertFalse(read(old).getBoolean("pin"));
	}

	@Test
	public void deleteFromList() throws Exception {
		File f = note(app.getFilesDir(), 1000, 1000, "A", false, "");
		NoteListActivity a = startList();
		contextMenu(list(a), 0, R.id.menu_context_delete);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		flush();
		assertFalse(f.exists());
		assertEquals(0, list(a).listAdapter.getCount());
		// The delete removes the file, empties the adapter and shows a toast that quotes the
		// title.
		assertEquals("Note \"A\" deleted", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void details() throws Exception {
		note(app.getFilesDir(), 1000, 1000, "A", true, "");
		NoteListActivity a = startList();
		contextMenu(list(a), 0, R.id.menu_context_details);
		AlertDialog d = dialog();
		assertEquals("A", ((TextView) d.findViewById(R.id.dialog_detail_note_title)).getText().toString());
		// Creation time 1000 ms is formatted with the same pattern and default time zone the
		// dialog uses, so the check holds in any zone.
		assertEquals(new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(1000)),
				((TextView) d.findViewById(R.id.detail_dialog_create)).getText().toString());
		assertEquals(View.VISIBLE, d.findViewById(R.id.dialog_image_pinned).getVisibility());
		// The detail screen's Details action shows the same dialog layout for the same note.
		action(open(a, 0).get(), R.id.menu_details);
		assertEquals("A", ((TextView) dialog().findViewById(R.id.dialog_detail_note_title)).getText().toString());
	}

	@Test
	public void share() throws Exception {
		note(app.getFilesDir(), 1000, 1000, "A", false, "");
		NoteListActivity a = startList();
		contextMenu(list(a), 0, R.id.menu_context_share);
		// The shared text is the note content, text A, not its title.
		assertEquals("text A", shared(a).getStringExtra(Intent.EXTRA_TEXT));
		NoteDetailActivity d = open(a, 0).get();
		action(d, R.id.menu_share);
		assertEquals("text A", shared(d).getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void renameOnPhoneWithDropboxSync() throws Exception {
		// With sync on, the note lives only in the dropbox directory, and the rename must write it
		// back there with a saved toast.
		link(true);
		File f = note(app.getDir("dropbox", 0), 1000, 1000, "A", false, "");
		NoteDetailActivity d = open(startList(), 0).get();
		action(d, R.id.menu_rename);
		AlertDialog r = dialog();
		((TextView) r.findViewById(R.id.edit_rename_dialog_title)).setText("B");
		r.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		flush();
		assertEquals("B", read(f).getString("title"));
		assertEquals("Note \"B\" saved", ShadowToast.getTextOfLatestToast());
	}
}
