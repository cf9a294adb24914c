/*
 * Shows one note's detail screen. onCreate hosts a NoteDetailFragment for the note id passed in
 * the "item_id" extra and puts that note's title in the action bar. onStart and onStop bind and
 * release the Dropbox file system shared through NoteContent, using a reference count. The dialog
 * methods and share() act on the static NoteContent.currentItem, which must be set before they
 * run. The confirming button of each dialog, and share(), set it back to null, while the cancel
 * buttons leave it set. Every analytics call here depends on the "prefAnalyticsEnabled"
 * preference, which defaults to on.
 */
package de.taltanex.studios.tinynotes;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxException;
import com.dropbox.sync.android.DbxFileSystem;
import com.google.analytics.tracking.android.EasyTracker;

import de.taltanex.studios.tinynotes.content.NoteCategory;
import de.taltanex.studios.tinynotes.content.NoteContent;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;

public class NoteDetailActivity extends ActionBarActivity {

    /**
     * Log tag used by every Log.d call in this activity.
     */
    public final static String tag = "NoteDetailActivity";
    AlertDialog detailDialog;
    /**
     * Kept as a field because the category dialog's text watcher looks up this dialog's neutral
     * button after create() has assigned it.
     */
    AlertDialog categoryDialog;
    AlertDialog deleteAlertDialog;
    AlertDialog renameNoteDialog;

    /**
     * Default shared preferences, assigned in onCreate before onStart or onStop read them; they
     * hold the analytics and Dropbox connection switches.
     */
    public SharedPreferences mSettings;
    /**
     * Used to ask whether a Dropbox account is linked and to fetch that account when building the
     * file system in onStart.
     */
    public DbxAccountManager mDbxAcctMgr;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note_detail);

        // Both fields must be set here, because onStart and onStop dereference them on every run
        // without a null check.
        mDbxAcctMgr = DbxAccountManager.getInstance(getApplicationContext(),
                "YOUR_DROPBOX_APP_KEY",
                "YOUR_DROPBOX_APP_SECRET");
        mSettings = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());

        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Set the proper title for the window title bar
        try {
            // Looks the note up in NoteContent.mItemMap by the "item_id" extra; if the lookup
            // yields null, getTitle throws and the catch below only prints the trace, leaving the
            // action bar title as it was.
            getSupportActionBar().setTitle(
                    NoteContent.mItemMap.get(getIntent().getStringExtra("item_id"))
                            .getTitle());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity
        // (e.g. when rotating the screen from portrait to landscape).
        // In this case, the fragment will automatically be re-added
        // to its container so we don't need to manually add it.
        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            Bundle arguments = new Bundle();
            // Forwards the same id to the fragment under the same "item_id" key, so the fragment
            // and the title lookup above refer to one note.
            arguments.putString("item_id", getIntent()
                    .getStringExtra("item_id"));
            NoteDetailFragment fragment = new NoteDetailFragment();
            fragment.setArguments(arguments);
            // The fragment is attached to note_detail_container; this runs only on a fresh start,
            // since a restored activity already has the fragment back.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.note_detail_container, fragment).commit();
        }
    }

    @Override
    protected void onStop() {
        Log.d(NoteDetailActivity.tag, "Stopping!");
        super.onStop();

        // This condition must match the one in onStart, or the registration count drifts.
        if (mDbxAcctMgr.hasLinkedAccount() &&
                mSettings.getBoolean("prefDropboxConnectionStatus", false) &&
                NoteContent.mDbxFs != null) {

            // Each stop undoes one start's increment: with two bound components the count goes
            // from 2 to 1 and dbxFsIsBound stays true, and only when it reaches 0 or below is the
            // flag cleared. Resetting to 0 keeps an extra decrement from leaving a negative count.
            // mDbxFs itself is kept, so a later onStart reuses it.
            NoteContent.mRegisteredComponents--;
            if (NoteContent.mRegisteredComponents <= 0) {
                NoteContent.dbxFsIsBound = false;
                NoteContent.mRegisteredComponents = 0;
            }
        }

        // Pairs with activityStart in onStart under the same preference.
        if (mSettings.getBoolean("prefAnalyticsEnabled", true)) {
            EasyTracker.getInstance().activityStop(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (mSettings.getBoolean("prefAnalyticsEnabled", true)) {
            EasyTracker.getInstance().activityStart(this);
        }

        // Binding happens only when an account is linked and the "prefDropboxConnectionStatus"
        // preference is on; that preference defaults to off.
        if (mDbxAcctMgr.hasLinkedAccount() &&
                mSettings.getBoolean("prefDropboxConnectionStatus", false)) {
            try {
                // The file system is created only when none exists yet; the count is raised on
                // every start, since onStop lowers it whenever mDbxFs is set.
                if (NoteContent.mDbxFs == null) {
                    NoteContent.mDbxFs = DbxFileSystem
                            .forAccount(mDbxAcctMgr.getLinkedAccount());
                }
                NoteContent.dbxFsIsBound = true;
                NoteContent.mRegisteredComponents++;

            } catch (DbxException.Unauthorized exception) {
                exception.printStackTrace();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only Up is handled here; the note actions return false so that NoteDetailFragment, which
        // does the work, receives them.
        boolean handled = false;
        // Every note action case below only sends an analytics event and logs before breaking with
        // handled still false.
        switch (item.getItemId()) {
            case R.id.menu_save:
                if (mSettings.getBoolean("prefAnalyticsEnabled", true)) {
                    EasyTracker
                            .getTracker()
                            .trackEvent(
                                    "ui_action",
                                    "button_press",
                                    "activity_menu_save", 0L);
                }
                Log.d(NoteDetailActivity.tag, "Activity save!");
                break;
            case R.id.menu_details:
                if (mSettings.getBoolean("prefAnalyticsEnabled", true)) {
                    EasyTracker
                            .getTracker()
                            .trackEvent(
                                    "ui_action",
                                    "button_press",
                                    "activity_menu_details", 0L);
                }
                Log.d(NoteDetailActivity.tag, "Activity Details!");
                break;
            case R.id.menu_pin:
                if (mSettings.getBoolean("prefAnalyticsEnabled", true)) {
                    EasyTracker
                            .getTracker()
                            .trackEvent(
                                    "ui_action",
                                    "button_press",
                                    "activity_menu_pin", 0L);
                }
                Log.d(NoteDetailActivity.tag, "Activity Pin!");
                break;
            case R.id.menu_share:
                if (mSettings.getBoolean("prefAnalyticsEnabled", true)) {
                    EasyTracker
                            .getTracker()
                            .trackEvent(
                                    "ui_action",
                                    "button_press",
                                    "activity_menu_share",
                                    0L);
                }
                Log.d(NoteDetailActivity.tag, "Activity Share!");
                break;
            case R.id.menu_rename:
                if (mSettings.getBoolean("prefAnalyticsEnabled", true)) {
                    EasyTracker
                            .getTracker()
                            .trackEvent(
                                    "ui_action",
                                    "button_press",
                                    "activity_menu_rename",
                                    0L);
                }
                Log.d(NoteDetailActivity.tag, "Activity Rename!");
                break;
            case R.id.menu_delete:
                if (mSettings.getBoolean("prefAnalyticsEnabled", true)) {
                    EasyTracker
                            .getTracker()
                            .trackEvent(
                                    "ui_action",
                                    "button_press",
                                    "activity_menu_delete",
                                    0L);
                }
                Log.d(NoteDetailActivity.tag, "Activity Delete!");
                break;
            // Up sends the user to NoteListActivity through NavUtils.navigateUpTo and returns
            // true, so the event goes no further.
            case android.R.id.home:
                Log.d(NoteDetailActivity.tag, "Activity NavigateUp!");
                if (mSettings.getBoolean("prefAnalyticsEnabled", true)) {
                    EasyTracker
                            .getTracker()
                            .trackEvent(
                                    "ui_action",
                                    "button_press",
                                    "activity_menu_home", 0L);
                }
                // This ID represents the Home or Up button. In the case of this
                // activity, the Up button is shown. Use NavUtils to allow users
                // to navigate up one level in the application structure.
                NavUtils.navigateUpTo(this, new Intent(this,
                        NoteListActivity.class));
                handled = true;
                break;
            // Unknown item ids return false, leaving them to other menu handlers.
            default:
                handled = false;
        }
        return handled;
    }

    /**
     * Builds a rename dialog whose EditText starts with the current note's title, if a current
     * note is set.
     */
    public void openRenameNoteDialog(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getResources().getString(R.string.dialog_rename_title));

        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        final View alertDialogView = inflater.inflate(R.layout.dialog_rename, null);
        final EditText noteName = (EditText) alertDialogView
                .findViewById(R.id.edit_rename_dialog_title);
        if (NoteContent.currentItem != null) {
            noteName.setText(NoteContent.currentItem.getTitle());
        }
        builder.setView(alertDialogView);
        // Not cancelable, so back presses and outside touches do nothing; only the two buttons
        // close it.
        builder.setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.dialog_rename_button_rename),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                String title = noteName.getText().toString();
                                // An empty entry falls back to the new_note_empty_title string, so
                                // a note never gets a zero-length title here.
                                if (title.length() == 0) {
                                    title = getResources().getString(R.string.new_note_empty_title);
                                }
                                NoteContent.currentItem.setTitle(title);
                                NoteContent.currentItem.setModified(true);
                                // saveData receives the item's own, just-updated title and its
                                // current content; saveToStorage then gets the app context and the
                                // shared mDbxFs, which is still null if onStart never bound
                                // Dropbox.
                                NoteContent.currentItem.saveData(
                                        NoteContent.currentItem.getTitle(),
                                        NoteContent.currentItem.getContent(),
                                        true);
                                NoteContent.currentItem.saveToStorage(getApplicationContext(), NoteContent.mDbxFs);

                                if (mSettings
                                        .getBoolean("prefAnalyticsEnabled",
                                                true)) {
                                    EasyTracker
                                            .getTracker()
                                            .trackEvent("note_action",
                                                    "note_rename",
                                                    "note_rename_dialog",
                                                    0L);
                                }

                                // The action bar is updated before currentItem is cleared on the
                                // next line, since reading the title afterwards would hit null.
                                getSupportActionBar().setTitle(NoteContent.currentItem.getTitle());
                                NoteContent.currentItem = null;

                            }
                        }
                )
                .setNegativeButton(getResources().getString(R.string.dialog_rename_button_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        renameNoteDialog = builder.create();
        Log.d(NoteDetailActivity.tag, "Created RenameNoteDialog");
        renameNoteDialog.show();
    }

    /**
     * Fills a read-only dialog with the current note's title, creation and last-modified times,
     * and pinned state.
     */
    public void openDetailDialog(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getResources().getString(R.string.dialog_detail_title));

        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        final View alertDialogView = inflater.inflate(R.layout.dialog_detail, null);
        TextView title = (TextView) alertDialogView
                .findViewById(R.id.dialog_detail_note_title);
        title.setText(NoteContent.currentItem.getTitle());

        TextView create = (TextView) alertDialogView
                .findViewById(R.id.detail_dialog_create);
        // Date(long) reads the value as milliseconds since the epoch, and the pattern comes from
        // the date_format_time string resource; each time gets its own formatter built from the
        // same pattern.
        Date creationDate = new Date(NoteContent.currentItem.getCreationTime());
        Format createFormatter = new SimpleDateFormat(getApplicationContext()
                .getResources().getString(R.string.date_format_time));
        create.setText(createFormatter.format(creationDate));

        TextView modified = (TextView) alertDialogView
                .findViewById(R.id.detail_dialog_modified);
        Date modificationDate = new Date(NoteContent.currentItem
                .getLastModifiedTime());
        Format modFormatter = new SimpleDateFormat(getApplicationContext()
                .getResources().getString(R.string.date_format_time));
        modified.setText(modFormatter.format(modificationDate));

        ImageView imagePinned = (ImageView) alertDialogView
                .findViewById(R.id.dialog_image_pinned);
        // INVISIBLE rather than GONE keeps the icon's space in the layout, so the dialog looks the
        // same whether or not the note is pinned.
        if (NoteContent.currentItem.isPinned()) {
            imagePinned.setVisibility(View.VISIBLE);
        } else {
            imagePinned.setVisibility(View.INVISIBLE);
        }

        builder.setView(alertDialogView);
        // Close is the only button. It records the detail view in analytics, then closes the
        // dialog and clears currentItem.
        builder.setNeutralButton("Close",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        if (mSettings.getBoolean("prefAnalyticsEnabled", true)) {
                            EasyTracker
                                    .getTracker()
                                    .trackEvent("note_action",
                                            "note_detail",
                                            "note_detail_dialog", 0L);
                        }

                        dialog.cancel();
                        NoteContent.currentItem = null;
                    }
                });
        detailDialog = builder.create();
        detailDialog.show();
    }

    public void openCategoryDialog(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getResources().getString(R.string.dialog_category_title));

        // The first category is not offered in the dialog
        String[] categories = new String[NoteContent.mCategories.size() - 1];
        // With n global categories both arrays hold n-1 entries, and dialog index i maps to
        // mCategories index i+1. For example, when the first listed entry is clicked (which == 0),
        // the code below uses mCategories.get(1).
        final boolean[] checkedCategories = new boolean[NoteContent.mCategories
                .size() - 1];
        boolean skipFirst = true;
        int i = 0;
        for (NoteCategory category : NoteContent.mCategories) {
            if (skipFirst) {
                skipFirst = false;
            } else {
                categories[i] = category.getTitle();
                boolean hasCategory = false;
                // A category counts as checked when the note holds one with an equal title, since
                // matches are by title and not by object. The scan continues after a hit without
                // changing the result.
                for (int n = NoteContent.currentItem.getCategories().size() - 1; n >= 0; n--) {
                    if (NoteContent.currentItem.getCategories().get(n)
                            .getTitle().equals(category.getTitle())) {
                        hasCategory = true;
                    }
                }
                checkedCategories[i] = hasCategory;
                i++;
            }
        }
        builder.setMultiChoiceItems(categories, checkedCategories,
                new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which,
                                        boolean isChecked) {
                        if (isChecked) {
                            if (NoteContent.currentItem != null) {
                                // Checking appends a new NoteCategory built from the global
                                // category's title rather than the shared object, and marks the
                                // note as modified.
                                NoteContent.currentItem
                                        .getCategories()
                                        .add(new NoteCategory(
                                                NoteContent.mCategories.get(
                                                        which + 1)
                                                        .getTitle()));
                                NoteContent.currentItem.setModified(true);
                            }
                        } else {

                            // Checking all Handed over Categories, if any
                            // should be removed
                            for (int i = NoteContent.currentItem
                                    .getCategories().size() - 1; i >= 0; i--) {
                                if (NoteContent.currentItem.getCategories()
                                        .get(i)
                                        .getTitle()
                                        .equals(NoteContent.mCategories.get(
                                                which + 1).getTitle())) {
                                    NoteContent.currentItem
                                            .getCategories()
                                            .remove(i);
                                    NoteContent.currentItem.setModified(true);
                                }

                            }
                        }
                    }
                });

        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        final View alertDialogView = inflater.inflate(R.layout.dialog_category,
                null);
        final EditText edit = (EditText) alertDialogView
                .findViewById(R.id.edit_add_dialog_category);

        // Once the user types, the neutral button is relabelled "OK" to show that pressing it will
        // add the text. categoryDialog has already been assigned by then, because show() runs
        // after create().
        edit.addTextChangedListener(new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                Button button = categoryDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                button.setText("OK");
                button.invalidate();
            }

            public void afterTextChanged(Editable s) {
            }
        });

        builder.setView(alertDialogView);
        // The neutral button both closes the dialog and, when text was entered, adds the typed
        // category.
        builder.setNeutralButton(getResources().getString(R.string.dialog_close),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Empty input skips adding entirely; the dialog still closes below.
                        if (edit.getText().toString().length() > 0) {
                            boolean hasCategory = false;
                            // The duplicate check compares titles against the note's own
                            // categories only, so typing a category the note already has changes
                            // nothing.
                            for (int n = NoteContent.currentItem
                                    .getCategories().size() - 1; n >= 0; n--) {
                                if (NoteContent.currentItem.getCategories()
                                        .get(n).getTitle()
                                        .equals(edit.getText().toString())) {
                                    hasCategory = true;
                                }
                            }
                            if (!hasCategory) {
                                if (mSettings.getBoolean("prefAnalyticsEnabled",
                                        true)) {
                                    EasyTracker.getTracker().trackEvent(
                                            "note_action", "note_category",
                                            "note_category_change", 0L);
                                }

                                // The new category is added to the note before being registered
                                // globally, and the remote list is notified after both changes.
                                NoteContent.currentItem
                                        .getCategories()
                                        .add(new NoteCategory(edit.getText()
                                                .toString()));

                                // A title already in mCategoryMap is not listed a second time.
                                NoteContent.addCategory(edit.getText().toString());

                                NoteContent.remoteListNotify();

                                NoteContent.currentItem.setModified(true);
                            }
                        }
                        // The dialog closes and currentItem is cleared whether or not a category
                        // was added.
                        dialog.cancel();
                        NoteContent.currentItem = null;
                    }
                });
        categoryDialog = builder.create();
        categoryDialog.show();
    }

    @SuppressLint("NewApi")
    public void openDeleteDialog(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.dialog_deleteAlert_text))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.dialog_deleteAlert_yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The note is flagged for deletion before removeNote receives it
                                // along with true, the app context and the shared mDbxFs, which
                                // may be null when Dropbox is unbound.
                                NoteContent.currentItem.setToDelete(true);
                                NoteContent.removeNote(NoteContent.currentItem,
                                        true, getApplicationContext(),
                                        NoteContent.mDbxFs);
                                NoteContent.currentItem = null;

                                if (mSettings.getBoolean("prefAnalyticsEnabled", true)) {
                                    EasyTracker
                                            .getTracker()
                                            .trackEvent(
                                                    "note_action",
                                                    "note_remove",
                                                    "delete_successful", 0L);
                                }

                                // With the note removed, the detail screen closes itself instead
                                // of staying on a deleted note.
                                finish();
                            }
                        })
                .setNegativeButton(getResources().getString(R.string.dialog_deleteAlert_no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Cancelling leaves currentItem set, so the note stays selected.
                                dialog.cancel();
                            }
                        });
        deleteAlertDialog = builder.create();
        deleteAlertDialog.show();
    }

    /**
     * Does nothing when no current note is set. Otherwise it sends the note as plain text, with
     * the title as both EXTRA_TITLE and EXTRA_SUBJECT and the content as EXTRA_TEXT.
     */
    public void share() {
        if (NoteContent.currentItem != null) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TITLE,
                    NoteContent.currentItem.getTitle());
            sendIntent.putExtra(Intent.EXTRA_SUBJECT,
                    NoteContent.currentItem.getTitle());
            sendIntent.putExtra(Intent.EXTRA_TEXT,
                    NoteContent.currentItem.getContent());
            // The chooser makes the system show the app picker on every share instead of reusing a
            // default app; currentItem is cleared right after the chooser starts.
            startActivity(Intent.createChooser(sendIntent, "Share Note"));
            NoteContent.currentItem = null;
        }
    }

}
