package de.taltanex.studios.tinynotes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import de.taltanex.studios.tinynotes.content.NoteContent;
import de.taltanex.studios.tinynotes.content.NoteItem;

/**
 * A list fragment representing a list of notes. This fragment also supports
 * tablet devices by allowing list items to be given an 'activated' state upon
 * selection. This helps indicate which item is currently being viewed in a
 * {@link NoteDetailFragment}.
 * <p>
 * Activities containing this fragment MUST implement the {@link Callbacks}
 * interface.
 */
public class NoteListFragment extends ListFragment {

	/**
	 * The fragment's debugging tag
	 */
	public static final String tag = "NoteListFragment";

	/**
	 * The fragment's current callback object, which is notified of list item
	 * clicks.
	 */
	public Callbacks mCallbacks = sDummyCallbacks;

	public SharedPreferences mSettings;

	/**
	 * The current activated item position. Only used on tablets.
	 */
	public int mActivatedPosition = ListView.INVALID_POSITION;

	/**
	 * Shared with NoteDetailFragment, which sorts it and looks up note positions after saves.
	 */
	public NoteArrayAdapter listAdapter = null;

	/**
	 * A callback interface that all activities containing this fragment must
	 * implement. This mechanism allows activities to be notified of item
	 * selections.
	 */
	public interface Callbacks {
		/**
		 * Callback for when an item has been selected.
		 */
		public void onItemSelected(String id);
	}

	/**
	 * A dummy implementation of the {@link Callbacks} interface that does
	 * nothing. Used only when this fragment is not attached to an activity.
	 */
	private static Callbacks sDummyCallbacks = new Callbacks() {
		@Override
		public void onItemSelected(String id) {
		}
	};

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public NoteListFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The adapter wraps NoteContent.mItems directly, so sorting the adapter also reorders that
		// list, and click positions index into it.
		listAdapter = new NoteArrayAdapter( getActivity(), NoteContent.mItems);
		setListAdapter(listAdapter);
		
		

		mSettings = PreferenceManager.getDefaultSharedPreferences(getActivity()
				.getApplicationContext());
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Restore the previously serialized activated item position.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
			// Reapplies the checked row after recreation; it must run after the view exists
			// because it reaches the ListView.
			setActivatedPosition(savedInstanceState
					.getInt(STATE_ACTIVATED_POSITION));
		}

		// Long-press opens the context menu handled in onContextItemSelected.
		registerForContextMenu(getListView());
		getListView().setLongClickable(true);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Activities containing this fragment must implement its callbacks.
		if (!(activity instanceof Callbacks)) {
			// Fails early at attach time so a host without the callback is found at once and not
			// at the first click.
			throw new IllegalStateException(
					"Activity must implement fragment's callbacks.");
		}

		mCallbacks = (Callbacks) activity;

	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Reset the active callbacks interface to the dummy implementation.
		mCallbacks = sDummyCallbacks;

	}

	@Override
	public void onListItemClick(ListView listView, View view, int position,
			long id) {
		super.onListItemClick(listView, view, position, id);

		// Notify the active callbacks interface (the activity, if the
		// fragment is attached to one) that an item has been selected.
		mCallbacks.onItemSelected(NoteContent.mItems.get(position)
				.getID());
	}

	private static final String STATE_ACTIVATED_POSITION = "activated_position";

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Serialize and persist the activated item position.
		outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
	}

	/**
	 * Turns on activate-on-click mode. When this mode is on, list items will be
	 * given the 'activated' state when touched.
	 */
	public void setActivateOnItemClick(boolean activateOnItemClick) {
		// When setting CHOICE_MODE_SINGLE, ListView will automatically
		// give items the 'activated' state when touched.
		getListView().setChoiceMode(
				activateOnItemClick ? ListView.CHOICE_MODE_SINGLE
						: ListView.CHOICE_MODE_NONE);
	}

	public void setActivatedPosition(int position) {
		// INVALID_POSITION clears the check on the previously activated row, because there is no
		// new row to check.
		if (position == ListView.INVALID_POSITION) {
			getListView().setItemChecked(mActivatedPosition, false);
		} else {
			getListView().setItemChecked(position, true);
		}

		mActivatedPosition = position;
	}

	/**
	 * Custom ContextMenuInflater
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getActivity().getMenuInflater().inflate(R.menu.listview_context_menu,
				menu);
	}

	/**
	 * The function is called if a ContextItem is pressed.
	 */
	@SuppressLint("NewApi")
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		
		// For an array-backed adapter the context menu id is the row position, so it is narrowed
		// and used as an index into NoteContent.mItems.
		NoteItem menuItem = NoteContent.mItems.get(safeLongToInt(info.id));
		if (menuItem == null) {
			Log.e(tag, "Can't react to ContextMenu, since ID doesn't exist!");
			return super.onContextItemSelected(item);
		}


		
		
		
		// Returning false for unknown ids lets other handlers see the menu item.
		boolean success = false;

		switch (item.getItemId()) {
		case R.id.menu_category:
			if (mSettings.getBoolean("prefAnalyticsEnabled", true)) {
				EasyTracker.getTracker().trackEvent("ui_action",
						"button_press", "fragment_context_menu_category",
						0L);
			}
			Log.d(tag, "Starting OpenCategoryDialog");
			NoteContent.currentItem = menuItem;
			((NoteListActivity) getActivity()).openCategoryDialog(null);
			success = true;
			break;
		case R.id.menu_context_share:
			if (mSettings.getBoolean("prefAnalyticsEnabled", true)) {
				EasyTracker.getTracker().trackEvent("ui_action",
						"button_press", "fragment_context_menu_share",
						0L);
			}
			Log.d(tag, "Starting Share");
			NoteContent.currentItem = menuItem;
			((NoteListActivity) getActivity()).share();
			success = true;
			break;
		case R.id.menu_context_details:
			if (mSettings.getBoolean("prefAnalyticsEnabled", true)) {
				EasyTracker.getTracker().trackEvent("ui_action",
						"button_press", "fragment_context_menu_details",
						0L);
			}
			Log.d(tag, "Starting OpenDetailDialog");
			NoteContent.currentItem = menuItem;
			((NoteListActivity) getActivity()).openDetailDialog(null);
			success = true;
			break;
		case R.id.menu_context_rename:
			if (mSettings.getBoolean("prefAnalyticsEnabled", true)) {
				EasyTracker.getTracker().trackEvent("ui_action",
						"button_press", "fragment_context_menu_rename",
						0L);
			}
			Log.d(tag, "Starting OpenRenameDialog");
			NoteContent.currentItem = menuItem;
			((NoteListActivity) getActivity()).openRenameNoteDialog(null);
			success = true;
			break;
		case R.id.menu_context_pin:
			if (mSettings.getBoolean("prefAnalyticsEnabled", true)) {
				EasyTracker.getTracker().trackEvent("ui_action",
						"button_press", "fragment_context_menu_pin",
						0L);
			}
			// Same pin toggle as in the detail fragment; here the list is re-sorted because the
			// pin may move the note.
			menuItem.setPinned(!menuItem.isPinned());
			menuItem.setModified(true);
			if (menuItem.isPinned())
				Toast.makeText(
						getActivity().getApplicationContext(),
						getResources().getString(R.string.toast_note_pinned),
						Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(
						getActivity().getApplicationContext(),
						getResources()
								.getString(R.string.toast_note_unpinned),
						Toast.LENGTH_SHORT).show();
			menuItem.saveData(menuItem.getTitle(), menuItem.getContent(),
					false);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				if (NoteListActivity.mTwoPane) {
					// Fetched from the fragment manager, which in two-pane mode yields this same
					// fragment.
					NoteListFragment listFragment = (NoteListFragment) getActivity()
							.getSupportFragmentManager().findFragmentById(
									R.id.note_list);
					listFragment.listAdapter.notifyDataSetChanged();
					listFragment.listAdapter.sort(NoteItem.comparator);

					listFragment.getListView().dispatchSetActivated(false);
					listFragment.getListView().dispatchSetSelected(false);
					listFragment.getListView().clearChoices();
					int itemPosNew = listFragment.listAdapter
							.getPosition(menuItem);

					// The row view is only present while it is on screen
					View v = listFragment.getListView().getChildAt(itemPosNew - listFragment.getListView().getFirstVisiblePosition());
					if (v != null) {
						v.setActivated(true);
						v.setSelected(true);
					}
					listFragment.setSelection(itemPosNew);
					listFragment.setActivatedPosition(itemPosNew);
				}
			}

			menuItem.saveToStorage(
					getActivity().getApplicationContext(),
					NoteContent.mDbxFs);

			// Runs after the local write so others are told once the note is stored.
			NoteContent.remoteListNotify();

			success = true;
			break;
		case R.id.menu_context_delete:
			if (mSettings.getBoolean("prefAnalyticsEnabled", true)) {
				EasyTracker.getTracker().trackEvent("ui_action",
						"button_press", "fragment_context_menu_delete",
						0L);
			}
			NoteContent.currentItem = menuItem;
			((NoteListActivity) getActivity()).openDeleteDialog(null);
			success = true;
			break;
		}
		return success;

	}
	
	/**
	 * Throws for ids outside the int range, so an oversized id fails instead of wrapping to some
	 * other note.
	 */
	public static int safeLongToInt(long l) {
	    if (l < Integer.MIN_VALUE || l > Integer.MAX_VALUE) {
	        throw new IllegalArgumentException
	            (l + " cannot be cast to int without changing its value.");
	    }
	    return (int) l;
	}
}
