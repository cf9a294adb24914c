/*
 * Checks rules of NoteItem and NoteContent that the note jobs depend on, each test on its own
 * objects or files: which saveData calls report and set a change and move the modification time,
 * the order the shared comparator gives, that reloading a file for a note already in
 * NoteContent.mItemMap changes that instance only for a strictly larger time, and that one
 * category named in two files is counted once.
 */
package de.taltanex.studios.tinynotes;

import static org.junit.Assert.*;

import de.taltanex.studios.tinynotes.content.NoteContent;
import de.taltanex.studios.tinynotes.content.NoteItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** Rules the note jobs rest on: saveData's modified flag, list order, reload of a known note. */
public class NoteRulesTest extends AppTest {

	@Test
	public void saveDataSetsModifiedOnlyForChangeOrForce() {
		NoteItem n = new NoteItem("t", "c", "f", 1, 1);
		// Clearing the flag first lets each later saveData show its own effect on isModified.
		n.setModified(false);
		// Same title and content without force returns false and leaves both the flag and the time
		// of 1 unchanged.
		assertFalse(n.saveData("t", "c", false));
		assertFalse(n.isModified());
		assertEquals(1, n.getLastModifiedTime());
		assertTrue(n.saveData("t2", "c", false));
		assertTrue(n.isModified());
		assertEquals("t2", n.getTitle());
		n.setModified(false);
		assertTrue(n.saveData("t2", "c2", false));
		assertTrue(n.isModified());
		assertTrue(n.getLastModifiedTime() > 1);
		assertEquals("c2", n.getContent());
		n.setModified(false);
		// Setting the time back to 1 lets the check below show that a forced save with unchanged
		// text still moves the time forward.
		n.setLastModifiedTime(1);
		assertTrue(n.saveData("t2", "c2", true));
		assertTrue(n.isModified());
		assertTrue(n.getLastModifiedTime() > 1);
		// The flag is still set from the forced save, so this unchanged save returns true, unlike
		// the first call, where the flag was off.
		assertTrue(n.saveData("t2", "c2", false));
	}

	@Test
	public void comparatorPutsPinnedFirstThenNewest() {
		// The numbers 1 to 4 are the modification times, so a larger number means a newer note.
		NoteItem oldPin = item(1, true), newPin = item(2, true), oldNote = item(3, false), newNote = item(4, false);
		List<NoteItem> l = new ArrayList<>(Arrays.asList(oldNote, oldPin, newNote, newPin));
		Collections.sort(l, NoteItem.comparator);
		// Pinned notes come first, then within each group the larger time, e.g. newPin (2) before
		// oldPin (1) and newNote (4) before oldNote (3).
		assertEquals(Arrays.asList(newPin, oldPin, newNote, oldNote), l);
		// Equal pin state and time compare as 0, so the stable Collections.sort keeps such notes
		// in their input order.
		assertEquals(0, NoteItem.comparator.compare(item(5, true), item(5, true)));
		assertEquals(0, NoteItem.comparator.compare(item(5, false), item(5, false)));
	}

	/**
	 * Passes mod to both number arguments of the constructor, which the comparator then sees as
	 * the modification time.
	 */
	static NoteItem item(long mod, boolean pin) {
		NoteItem n = new NoteItem("t" + mod, "", "f", mod, mod);
		n.setPinned(pin);
		return n;
	}

	@Test
	public void onlyStrictlyNewerFileUpdatesLoadedNote() throws Exception {
		note(app.getFilesDir(), 1000, 5000, "A", false, "");
		NoteItem n = NoteContent.loadFromLocalFile("tinynotes_1000.note", app, null);
		// Only once the note is in mItemMap do later loads of the same file go to this instance.
		NoteContent.mItemMap.put(n.getID(), n);
		// An equal time (5000) and an older one (4000) must both leave the title "A".
		note(app.getFilesDir(), 1000, 5000, "same", false, "");
		NoteContent.loadFromLocalFile("tinynotes_1000.note", app, null);
		note(app.getFilesDir(), 1000, 4000, "older", false, "");
		NoteContent.loadFromLocalFile("tinynotes_1000.note", app, null);
		assertEquals("A", n.getTitle());
		note(app.getFilesDir(), 1000, 5001, "newer", false, "");
		// At 5001 the load returns the same instance, updated in place instead of replaced.
		assertSame(n, NoteContent.loadFromLocalFile("tinynotes_1000.note", app, null));
		assertEquals("newer", n.getTitle());
		assertEquals(5001, n.getLastModifiedTime());
	}

	/** A new category read from two files is listed in the drawer once. */
	@Test
	public void categoryOfSeveralFilesListedOnce() throws Exception {
		note(app.getFilesDir(), 1000, 1000, "A", false, "\"Work\"");
		note(app.getFilesDir(), 2000, 2000, "B", false, "\"Work\"");
		startList();
		// If "Work" were listed twice, the size would be 3.
		assertEquals(2, NoteContent.mCategories.size());
	}
}
