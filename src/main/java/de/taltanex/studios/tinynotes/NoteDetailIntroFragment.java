package de.taltanex.studios.tinynotes;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shown in the detail pane of the two-pane layout while no note is open.
 */
public class NoteDetailIntroFragment extends Fragment {

	public NoteDetailIntroFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_note_detail_intro, container, false);
	}
}
