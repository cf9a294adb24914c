package de.taltanex.studios.tinynotes.content;

/**
 * A category of notes, known by its title; notes and the drawer match categories by title.
 */
public class NoteCategory {
	private String mTitle;

	public NoteCategory(String title) {
		mTitle = title;
	}

	public String getTitle() {
		return mTitle;
	}
}
