/*
 * A screen that shows and edits one note. It looks up the note in NoteContent.mItemMap using the
 * id in its arguments and puts the note's text into an EditText. In two-pane mode it also marks
 * the note's row in the NoteListFragment beside it. Edits are written back through forceSave,
 * which runs whenever the fragment stops and when the save button is pressed. Each other menu
 * action sets NoteContent.currentItem and then calls the matching dialog or share method on the
 * host activity, which is a NoteListActivity when NoteListActivity.mTwoPane is set and a
 * NoteDetailActivity otherwise.
 */
package de.taltanex.studios.tinynotes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import de.taltanex.studios.tinynotes.content.NoteContent;
import de.taltanex.studios.tinynotes.content.NoteItem;

/**
 * A fragment representing a single Note detail screen. This fragment is either
 * contained in a {@link NoteListActivity} in two-pane mode (on tablets) or a
 * {@link NoteDetailActivity} on handsets.
 */
public class NoteDetailFragment extends Fragment {
	/**
	 * The fragment argument representing the item ID that this fragment
	 * represents.
	 */
	public static final String ARG_ITEM_ID = "item_id";

	/**
	 * The note this fragment is presenting.
	 */
	public NoteItem mItem;

	/**
	 * The fragment's debugging tag
	 */
	public static final String tag = "NoteDetailFragment";

	/**
	 * Default shared preferences. They are read only for "prefAnalyticsEnabled", which counts as
	 * true when it has never been set, so analytics events are sent unless the user turns them
	 * off.
	 */
	public SharedPreferences mSettings;

	/**
	 * Text Editor
	 */
	EditText editContent = null;

	private boolean forbidDbxShutDown = false;

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public NoteDetailFragment() {
	}

	/**
	 * Needs an arguments bundle, because getArguments() is used without a null check. mItem stays
	 * null when the key is missing or the id is not in the map, and every later method checks for
	 * that case.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mSettings = PreferenceManager.getDefaultSharedPreferences(getActivity()
				.getApplicationContext());

		if (getArguments().containsKey(ARG_ITEM_ID)) {
			// Load the note specified by the fragment arguments.
			mItem = NoteContent.mItemMap
					.get(getArguments().getString(ARG_ITEM_ID));

		}

		// Without this call, onCreateOptionsMenu and onOptionsItemSelected are never called for
		// this fragment.
		setHasOptionsMenu(true);

		// Marks the current item in the list as activated
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Only the two-pane layout holds a list fragment next to this one.
			if (NoteListActivity.mTwoPane) {
				NoteListFragment listFragment = (NoteListFragment) getActivity()
						.getSupportFragmentManager().findFragmentById(
								R.id.note_list);
				if (listFragment != null) {
					try {
						// Clears the activation, selection and checked state of all rows first, so
						// that only the new row ends up marked.
						listFragment.getListView().dispatchSetActivated(false);
						listFragment.getListView().dispatchSetSelected(false);
						listFragment.getListView().clearChoices();
						// ArrayAdapter.getPosition returns -1 if the note is not in the adapter.
						// For example, a note at position 7 with position 4 as the first visible
						// row is child 7 - 4 = 3.
						int itemPosNew = listFragment.listAdapter.getPosition(mItem);
						// getChildAt indexes only the rows currently laid out, so the first
						// visible position is taken off; a row off screen is null and falls into
						// the catch above.
						int first = listFragment.getListView().getFirstVisiblePosition();
						listFragment.getListView().getChildAt(itemPosNew - first).setActivated(
								true);
						listFragment.getListView().getChildAt(itemPosNew - first).setSelected(
								true);
						// setSelection scrolls the list to the row. setActivatedPosition checks
						// the row and stores its index so it can be saved with the instance state.
						listFragment.setSelection(itemPosNew);
						listFragment.setActivatedPosition(itemPosNew);
					} catch (Exception ex) {
					}
				}
			}
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Create the view

		View rootView = inflater.inflate(
				R.layout.fragment_note_detail, container, false);

		// Must be assigned here, because forceSave later reads the text from this field.
		editContent = (EditText) rootView.findViewById(R.id.note_detail);
		// With no note loaded, the editor keeps the empty text from the layout.
		if (mItem != null)
			editContent.setText(mItem.getContent());
		
		// Show the title in the Action Bar
		try {
			// The note title is appended only in two-pane mode and only when a note is loaded.
			if (NoteListActivity.mTwoPane && mItem != null)
				((ActionBarActivity) getActivity()).getSupportActionBar()
						.setTitle(
								getResources().getString(R.string.app_name)
										+ " - " + mItem.getTitle());
			((ActionBarActivity) getActivity()).getSupportActionBar()
			.setDisplayHomeAsUpEnabled(true);
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}

		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public void onStart() {
		super.onStart();
	}

	/**
	 * Saves with force set to false every time the fragment stops, so edits are kept when the user
	 * leaves the screen without pressing save.
	 */
	public void onStop() {
		Log.d(tag, "Stopping!");
		forceSave(false);
		super.onStop();
	}

	/**
	 * Saves the edited content of the current note, refreshes the list in
	 * two-pane mode, writes the note to storage and closes the keyboard.
	 */
	@SuppressLint("NewApi")
	public void forceSave(boolean force) {
		// Does nothing when there is no note or the note is marked for deletion. The result of
		// saveData controls only the analytics event and the list refresh. saveToStorage and
		// closing the keyboard run whether or not saveData returns true.
		if (mItem != null && !mItem.isToDelete()) {
			// The title is passed through unchanged, so only the content comes from the editor.
			if (mItem.saveData(mItem.getTitle(), editContent.getText()
					.toString(), force)) {
				if (mSettings.getBoolean("prefAnalyticsEnabled", true)) {
					EasyTracker.getTracker().trackEvent("note_action",
							"note_save", "fragment_save", 0L);
				}

				if (NoteListActivity.mTwoPane) {
					// Update arraylist when changes are forced

					NoteListFragment listFragment = (NoteListFragment) getActivity()
							.getSupportFragmentManager().findFragmentById(
									R.id.note_list);

					// The note is sorted again because saving can change where it falls under
					// NoteItem.comparator. Its position is therefore looked up only after the
					// sort.
					listFragment.listAdapter.notifyDataSetChanged();
					listFragment.listAdapter.sort(NoteItem.comparator);

					try {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							if (listFragment != null
									&& listFragment.getListView() != null) {
								listFragment.getListView()
										.dispatchSetActivated(false);
								listFragment.getListView().dispatchSetSelected(
										false);
								listFragment.getListView().clearChoices();
							}

							int itemPosNew = listFragment.listAdapter
									.getPosition(mItem);

							// getChildAt covers only the rows on screen. For a note at position 10
							// while rows 2 to 8 are visible, the index is 8 and the result is
							// null, so no row is marked and the list is not scrolled.
							View v = listFragment.getListView().getChildAt(
									itemPosNew - listFragment.getListView().getFirstVisiblePosition());
							if (v != null) {
								v.setActivated(true);
								v.setSelected(true);
								listFragment.setSelection(itemPosNew);
								listFragment.setActivatedPosition(itemPosNew);
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}

				}
			}
			// Writes the note through NoteContent.mDbxFs.
			mItem.saveToStorage(getActivity().getApplicationContext(),
					NoteContent.mDbxFs);

			// closes the keyboard
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Activity.INPUT_METHOD_SERVICE);
			// Uses the editor's window token to close the soft keyboard that belongs to that
			// window.
			imm.hideSoftInputFromWindow(editContent.getWindowToken(), 0);
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@SuppressLint("NewApi")
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * Custom MenuInflater
	 */
	@SuppressLint("NewApi")
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Removes whatever the activity has already added, so the menu holds only the items
		// inflated below. In two-pane mode the list menu comes first and its add button is always
		// shown in the action bar.
		menu.clear();
		if (NoteListActivity.mTwoPane) {
			getActivity().getMenuInflater().inflate(R.menu.list_menu, menu);
			menu.findItem(R.id.menu_add).setShowAsAction(
					MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		
		getActivity().getMenuInflater().inflate(R.menu.detail_actionbar,
				menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * The function is called if a MenuItem is pressed.
	 */
	@SuppressLint("NewApi")
	public boolean onOptionsItemSelected(MenuItem item) {
		// With no note loaded, every action is ignored and the item is passed to the superclass.
		if (mItem == null) {
			Log.e(tag,
					"Can't react to OptionsMenu, since Item doesn't exist!");
			return super.onOptionsItemSelected(item);
		}


		// On selects the correct function based on the pressed button
		switch (item.getItemId()) {
		// Saves with force set to true. This is the only call here that does not pass false.
		case R.id.menu_save:
			if (mSettings.getBoolean("prefAnalyticsEnabled", true)) {
				EasyTracker.getTracker().trackEvent("ui_action",
						"button_press", "fragment_menu_save", 0L);
			}
			Log.d(tag, "Fragment save!");
			forceSave(true);
			break;

		// NoteContent.currentItem tells the dialog in the host activity which note to act on. It
		// must be set before the dialog opens, and the rename, details, share and delete cases
		// below use it the same way.
		case R.id.menu_category:
			if (mSettings.getBoolean("prefAnalyticsEnabled", true)) {
				EasyTracker.getTracker().trackEvent("ui_action",
						"button_press", "fragment_menu_category", 0L);
			}
			Log.d(tag, "Fragment Category!");
			if (NoteListActivity.mTwoPane) {
				NoteContent.currentItem = mItem;
				((NoteListActivity) getActivity()).openCategoryDialog(null);
			} else {
				NoteContent.currentItem = mItem;
				((NoteDetailActivity) getActivity())
						.openCategoryDialog(null);
			}
			break;
		case R.id.menu_details:
			if (mSettings.getBoolean("prefAnalyticsEnabled", true)) {
				EasyTracker.getTracker().trackEvent("ui_action",
						"button_press", "fragment_menu_details", 0L);
			}
			Log.d(tag, "Fragment Details!");
			if (NoteListActivity.mTwoPane) {
				NoteContent.currentItem = mItem;
				((NoteListActivity) getActivity()).openDetailDialog(null);
			} else {
				NoteContent.currentItem = mItem;
				((NoteDetailActivity) getActivity()).openDetailDialog(null);
			}
			break;
		// Flips the pinned flag and marks the note as modified. It then saves and sorts the list
		// again, because the pinned state can change where the note falls in the sorted order.
		case R.id.menu_pin:
			if (mSettings.getBoolean("prefAnalyticsEnabled", true)) {
				EasyTracker.getTracker().trackEvent("ui_action",
						"button_press", "fragment_menu_pin", 0L);
			}
			Log.d(tag, "Fragment Pin");
			mItem.setPinned(!mItem.isPinned());
			mItem.setModified(true);
			if (mItem.isPinned())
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

			// Saves the content already stored in the note, not the text in the editor, so unsaved
			// edits are not written here.
			mItem.saveData(mItem.getTitle(), mItem.getContent(), false);

			mItem.saveToStorage(getActivity().getApplicationContext(),
					NoteContent.mDbxFs);

			// If device has Android Honeycomb or greater, the current
			// item in the list will be activated
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				if (NoteListActivity.mTwoPane) {
					NoteListFragment listFragment = (NoteListFragment) getActivity()
							.getSupportFragmentManager().findFragmentById(
									R.id.note_list);
					listFragment.listAdapter.notifyDataSetChanged();
					listFragment.listAdapter.sort(NoteItem.comparator);

					if (listFragment != null && listFragment.getListView() != null) {
						listFragment.getListView().dispatchSetActivated(false);
						listFragment.getListView().dispatchSetSelected(false);
						listFragment.getListView().clearChoices();
					}
					int itemPosNew = listFragment.listAdapter.getPosition(mItem);
					Log.d(tag, "ItemPosNew: " + itemPosNew);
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
			break;
		case R.id.menu_share:
			if (mSettings.getBoolean("prefAnalyticsEnabled", true)) {
				EasyTracker.getTracker().trackEvent("ui_action",
						"button_press", "fragment_menu_share", 0L);
			}
			Log.d(tag, "Fragment Share!");
			if (NoteListActivity.mTwoPane) {
				NoteContent.currentItem = mItem;
				((NoteListActivity) getActivity()).share();
			} else {
				NoteContent.currentItem = mItem;
				((NoteDetailActivity) getActivity()).share();
			}
			break;

		case R.id.menu_rename:
			if (mSettings.getBoolean("prefAnalyticsEnabled", true)) {
				EasyTracker.getTracker().trackEvent("ui_action",
						"button_press", "fragment_menu_rename", 0L);
			}
			Log.d(tag, "Fragment Rename!");
			if (NoteListActivity.mTwoPane) {
				NoteContent.currentItem = mItem;
				((NoteListActivity) getActivity())
						.openRenameNoteDialog(null);
			} else {
				NoteContent.currentItem = mItem;
				((NoteDetailActivity) getActivity())
						.openRenameNoteDialog(null);
			}
			break;

		case R.id.menu_delete:
			if (mSettings.getBoolean("prefAnalyticsEnabled", true)) {
				EasyTracker.getTracker().trackEvent("ui_action",
						"button_press", "fragment_menu_delete", 0L);
			}
			Log.d(tag, "Fragment Delete!");
			if (NoteListActivity.mTwoPane) {
				NoteContent.currentItem = mItem;
				((NoteListActivity) getActivity()).openDeleteDialog(null);
			} else {
				NoteContent.currentItem = mItem;
				((NoteDetailActivity) getActivity()).openDeleteDialog(null);

			}
			break;
		// In two-pane mode this goes back to the intro fragment. In single-pane mode nothing
		// happens here, and the item is passed on to the superclass.
		case android.R.id.home:
			if (mSettings.getBoolean("prefAnalyticsEnabled", true)) {
				EasyTracker.getTracker().trackEvent("ui_action",
						"button_press", "fragment_menu_home", 0L);
			}
			Log.d(tag, "Fragment NavigateUp!");
			if (NoteListActivity.mTwoPane)
				((NoteListActivity) getActivity()).returnToIntroFragment();
			break;
		default:
			break;
		}
		// Every case ends here, so the result is always what the superclass returns, even for
		// items handled above.
		return super.onOptionsItemSelected(item);

	}

	/**
	 * Converts only values that fit in an int. For example, 42L becomes 42, while 3000000000L is
	 * larger than 2147483647 and throws IllegalArgumentException.
	 */
	public static int safeLongToInt(long l) {
		if (l < Integer.MIN_VALUE || l > Integer.MAX_VALUE) {
			throw new IllegalArgumentException(l
					+ " cannot be cast to int without changing its value.");
		}
		return (int) l;
	}

}
