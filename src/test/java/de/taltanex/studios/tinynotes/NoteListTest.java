/*
 * Tests the note list from first start through adding notes, setting categories, filtering by the
 * drawer and refreshing from disk. Files go straight into the app's files directory through write
 * or AppTest.note and are read back with read, while byTitle looks notes up in NoteContent.mItems.
 * Options-menu actions go through menu, which builds a fresh MenuBuilder, lets the activity fill
 * it, selects the item and flushes, so the resulting dialogs and tasks are done before the checks.
 */
package de.taltanex.studios.tinynotes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import de.taltanex.studios.tinynotes.backend.NoteService;
import de.taltanex.studios.tinynotes.content.NoteContent;
import de.taltanex.studios.tinynotes.content.NoteItem;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 1, 2, 9 and 10: start, add, categories, refresh and load of the note list. */
public class NoteListTest extends AppTest {

	/**
	 * Writes raw text in the default charset, for files the app did not write itself: legacy text
	 * notes, metadata and broken notes.
	 */
	static void write(String name, String text) throws Exception {
		Files.write(file(name).toPath(), text.getBytes());
	}

	static File file(String name) {
		return new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), name);
	}

	/**
	 * Returns the first note with that title, or null. Titles within each test are unique, so the
	 * first match is the only one.
	 */
	static NoteItem byTitle(String title) {
		for (NoteItem n : NoteContent.mItems) if (n.getTitle().equals(title)) return n;
		return null;
	}

	void menu(NoteListActivity a, int id) {
		MenuBuilder m = new MenuBuilder(a);
		a.onCreateOptionsMenu(m);
		a.onOptionsItemSelected(m.findItem(id));
		flush();
	}

	/**
	 * Unlike NoteActionsTest.dialog, this does not require the dialog to be showing, so the newest
	 * dialog may be one already closed.
	 */
	AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void startLoadsNotesShowsIntroAndInfoDialogs() throws Exception {
		// Built without startList, so the intro is not yet marked seen and the first-run dialog
		// appears.
		NoteListActivity a = Robolectric.buildActivity(NoteListActivity.class).setup().get();
		flush();
		assertEquals(View.VISIBLE, a.findViewById(R.id.empty_layout).getVisibility());
		// Starting the list also starts NoteService.
		assertEquals(NoteService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertEquals(app.getString(R.string.dialog_v11_title), shadowOf(dialog()).getTitle());
		// The neutral button closes the intro and records sp_info_seenIntro11, so the second start
		// shows no intro.
		dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		flush();
		assertTrue(prefs.contains(NoteListActivity.sp_info_seenIntro11));

		note(app.getFilesDir(), 1000, 1000, "Hello", false, "");
		// An install time one minute more than REMINDER_WAIT_TIME in the past makes the second
		// start show the reminder. The shown-dialog count of 2 still includes the intro from the
		// first start.
		prefs.edit().putLong(NoteListActivity.sp_info_installtime,
				System.currentTimeMillis() - NoteListActivity.REMINDER_WAIT_TIME - 60000).commit();
		a = Robolectric.buildActivity(NoteListActivity.class).setup().get();
		flush();
		assertEquals("Hello", list(a).listAdapter.getItem(0).getTitle());
		assertEquals(View.GONE, a.findViewById(R.id.empty_layout).getVisibility());
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		assertEquals(app.getString(R.string.dialog_reminder_title), shadowOf(dialog()).getTitle());
	}

	@Test
	public void addNoteWritesFileAndOpensIt() throws Exception {
		NoteListActivity a = startList();
		menu(a, R.id.menu_add);
		((EditText) dialog().findViewById(R.id.edit_add_dialog_title)).setText("Shopping");
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		flush();
		NoteItem n = byTitle("Shopping");
		assertEquals("Shopping", read(file("tinynotes_" + n.getID() + ".note")).getString("title"));
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(NoteDetailActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(n.getID(), i.getStringExtra("item_id"));

		// The pause moves the clock on so the next note's creation time differs from the last one.
		android.os.SystemClock.sleep(5);
		menu(a, R.id.menu_add);
		// Confirming without a title gives the note the new_note_empty_title text.
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		flush();
		assertNotNull(byTitle(app.getString(R.string.new_note_empty_title)));

		android.os.SystemClock.sleep(5);
		AlertDialog last = dialog();
		// With skiptitle set, Add creates the note at once, so no new dialog appears. The title is
		// the creation time formatted with date_format_time.
		prefs.edit().putBoolean(NoteListActivity.sp_custom_skiptitle, true).commit();
		menu(a, R.id.menu_add);
		assertSame(last, dialog());
		assertEquals(3, NoteContent.mItems.size());
		// The newest note sits at index 0 of mItems.
		n = NoteContent.mItems.get(0);
		String title = new SimpleDateFormat(app.getString(R.string.date_format_time)).format(new Date(n.getCreationTime()));
		assertEquals(title, read(file(n.getFilename())).getString("title"));
	}

	@Test
	public void categoryDialogAndDrawerFilter() throws Exception {
		note(app.getFilesDir(), 1000, 1000, "A", false, "\"Work\"");
		note(app.getFilesDir(), 2000, 2000, "B", false, "");
		NoteListActivity a = startList();
		NoteListFragment list = list(a);
		ListView drawer = (ListView) a.findViewById(R.id.left_drawer);
		// posB = 1 - posA holds only because there are exactly two notes, at positions 0 and 1.
		int posA = NoteContent.mItems.indexOf(byTitle("A")), posB = 1 - posA;

		contextMenu(list, posB, R.id.menu_category);
		// Item 1 of the category dialog toggles Work, which B lacks, on. Typing Home and pressing
		// neutral adds a new category, so B ends with both in that order.
		shadowOf(dialog()).clickOnItem(1);
		((EditText) dialog().findViewById(R.id.edit_add_dialog_category)).setText("Home");
		dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		flush();
		// Home is appended after All Notes and Work, and the drawer lists all three.
		assertEquals("Home", NoteContent.mCategories.get(2).getTitle());
		assertEquals(3, drawer.getAdapter().getCount());
		assertEquals(2, byTitle("B").getCategories().size());
		assertEquals("[\"Work\",\"Home\"]", read(file("tinynotes_2000.note")).getJSONArray("categories").toString());

		contextMenu(list, posA, R.id.menu_category);
		// For A the same item removes Work at once, before the dialog is confirmed.
		shadowOf(dialog()).clickOnItem(1);
		assertTrue(byTitle("A").getCategories().isEmpty());
		dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		flush();
		assertEquals(0, read(file("tinynotes_1000.note")).getJSONArray("categories").length());

		// Drawer row 1 filters on Work. A, now without categories, gets a row with no label view,
		// while B keeps its title label. Row 0 shows A's label again.
		drawer.performItemClick(null, 1, 1);
		flush();
		assertNull(list.listAdapter.getView(posA, null, list.getListView()).findViewById(R.id.label));
		assertEquals("B", label(list, posB));
		drawer.performItemClick(null, 0, 0);
		flush();
		assertEquals("A", label(list, posA));

		// resetApp clears the in-memory notes and categories, so the next start rebuilds them from
		// the files alone and shows that the categories were saved.
		resetApp();
		a = startList();
		assertEquals(3, ((ListView) a.findViewById(R.id.left_drawer)).getAdapter().getCount());
		assertEquals(2, byTitle("B").getCategories().size());
		assertTrue(byTitle("A").getCategories().isEmpty());

		// A title that the drawer already lists is given to the note, not listed again.
		posA = NoteContent.mItems.indexOf(byTitle("A"));
		// Typing Home, which the drawer already lists, gives it to A without adding a category.
		// The detail screen's category action then does the same with Work.
		contextMenu(list(a), posA, R.id.menu_category);
		((EditText) dialog().findViewById(R.id.edit_add_dialog_category)).setText("Home");
		dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		flush();
		assertEquals(3, NoteContent.mCategories.size());
		NoteActionsTest.action(NoteActionsTest.open(a, posA).get(), R.id.menu_category);
		((EditText) dialog().findViewById(R.id.edit_add_dialog_category)).setText("Work");
		dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		flush();
		assertEquals(3, NoteContent.mCategories.size());
		assertEquals(2, byTitle("A").getCategories().size());
	}

	/**
	 * Reads the text of a row's label view. It throws on a row without one, which is why the
	 * filtered row is checked with assertNull instead.
	 */
	static String label(NoteListFragment list, int pos) {
		return ((TextView) list.listAdapter.getView(pos, null, list.getListView()).findViewById(R.id.label)).getText().toString();
	}

	@Test
	public void refreshLoadsNewMigratesLegacyAndSkipsBroken() throws Exception {
		// The list starts before the files exist, so only the refresh can load them.
		NoteListActivity a = startList();
		note(app.getFilesDir(), 1000, 1000, "A", false, "");
		// A legacy text note named by time and title. Refresh turns it into
		// tinynotes_1400000000000.note, with title Old and the text as content, and deletes the
		// original.
		write("1400000000000_Old.txt", "old text");
		// Refresh deletes x.meta. tinynotes_5 is not valid JSON and tinynotes_6 holds only an id
		// and a title, so neither is listed, which leaves A and Old.
		write("x.meta", "m");
		write("tinynotes_5.note", "{broken");
		write("tinynotes_6.note", "[{\"id\":\"6\",\"title\":\"T\"}]");
		menu(a, R.id.menu_refresh);
		assertEquals(2, list(a).listAdapter.getCount());
		assertEquals("text A", byTitle("A").getContent());
		assertFalse(file("1400000000000_Old.txt").exists());
		assertFalse(file("x.meta").exists());
		JSONObject old = read(file("tinynotes_1400000000000.note"));
		assertEquals("Old", old.getString("title"));
		assertEquals("old text", old.getString("content"));
		assertEquals("old text", byTitle("Old").getContent());
	}
}
