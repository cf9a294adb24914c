/*
 * Tests opening, editing and deleting a note on a phone and in the large-screen two-pane layout.
 * On a phone the detail activity comes from the intent of the row click. In two-pane mode the
 * note_detail_container pane, read with pane(), swaps between NoteDetailIntroFragment and
 * NoteDetailFragment. Edits reach the note file through the Save action and also when the screen
 * is paused and stopped.
 */
package de.taltanex.studios.tinynotes;

import static de.taltanex.studios.tinynotes.NoteActionsTest.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.view.Window;
import android.widget.EditText;
import de.taltanex.studios.tinynotes.content.NoteContent;
import java.io.File;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

/** Job 3 (open and edit a note) and the detail screen's delete, on a phone and in two-pane mode. */
public class NoteDetailTest extends AppTest {

	@Test
	public void openSaveAndLeaveOnPhone() throws Exception {
		File f = note(app.getFilesDir(), 1000, 1000, "A", false, "");
		ActivityController<NoteDetailActivity> c = open(startList(), 0);
		NoteDetailActivity d = c.get();
		// The row click passes the note id as the item_id extra.
		assertEquals("1000", d.getIntent().getStringExtra("item_id"));
		EditText edit = (EditText) d.findViewById(R.id.note_detail);
		assertEquals("text A", edit.getText().toString());
		edit.setText("saved");
		action(d, R.id.menu_save);
		flush();
		assertEquals("saved", read(f).getString("content"));
		// Text changed after the save is written again on pause and stop, without pressing Save.
		edit.setText("left");
		c.pause().stop();
		flush();
		assertEquals("left", read(f).getString("content"));
	}

	@Test
	public void deleteOnPhone() throws Exception {
		File f = note(app.getFilesDir(), 1000, 1000, "A", false, "");
		NoteDetailActivity d = open(startList(), 0).get();
		action(d, R.id.menu_delete);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		flush();
		assertFalse(f.exists());
		// Deleting from the phone detail screen also finishes it.
		assertTrue(d.isFinishing());
	}

	// NoteListActivity passes Up and the note's actions on to the NoteDetailFragment beside the list.
	@Test
	@Config(qualifiers = "large")
	public void twoPaneOpenAndUp() throws Exception {
		note(app.getFilesDir(), 1000, 1000, "A", false, "");
		NoteListActivity a = startList();
		// Before any row is clicked, the pane holds the intro fragment.
		assertTrue(pane(a) instanceof NoteDetailIntroFragment);
		list(a).getListView().performItemClick(null, 0, 0);
		flush();
		assertEquals("text A", ((EditText) a.findViewById(R.id.note_detail)).getText().toString());
		// android.R.id.home is the Up action. In two-pane mode it closes the note and puts the
		// intro fragment back.
		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
		flush();
		assertTrue(pane(a) instanceof NoteDetailIntroFragment);
	}

	@Test
	@Config(qualifiers = "large")
	public void twoPaneDelete() throws Exception {
		File f = note(app.getFilesDir(), 1000, 1000, "A", false, "");
		NoteListActivity a = startList();
		list(a).getListView().performItemClick(null, 0, 0);
		flush();
		// Delete pressed on the list activity's action bar acts on the note open in the pane, and
		// the intro returns once it is gone.
		action(a, R.id.menu_delete);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		flush();
		assertFalse(f.exists());
		assertTrue(pane(a) instanceof NoteDetailIntroFragment);
	}

	/** A pane restored before the notes are loaded again opens without its note. */
	@Test
	@Config(qualifiers = "large")
	public void twoPaneRestoredBeforeNotesLoad() throws Exception {
		note(app.getFilesDir(), 1000, 1000, "A", false, "");
		ActivityController<NoteListActivity> c = startListController();
		list(c.get()).getListView().performItemClick(null, 0, 0);
		flush();
		// Clearing the loaded notes before recreate makes the pane restore while NoteContent is
		// empty. It must still come back as a detail fragment, and the list must load A again.
		NoteContent.mItems.clear();
		NoteContent.mItemMap.clear();
		c.recreate();
		flush();
		assertTrue(pane(c.get()) instanceof NoteDetailFragment);
		assertEquals("A", list(c.get()).listAdapter.getItem(0).getTitle());
	}

	/**
	 * Returns null when the layout has no detail container.
	 */
	static Fragment pane(NoteListActivity a) {
		return a.getSupportFragmentManager().findFragmentById(R.id.note_detail_container);
	}
}
