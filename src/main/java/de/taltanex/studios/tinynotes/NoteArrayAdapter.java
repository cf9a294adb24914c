/*
 * Turns the list of notes into list rows, showing only notes filed under the category named in
 * NoteListActivity.currentCategory, or every note when that value is "All Notes". A visible row
 * shows the title, the creation date formatted with the date_format string resource, a pin marker
 * and an icon. A note outside the selected category is returned as an empty plain View.
 */
package de.taltanex.studios.tinynotes;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.taltanex.studios.tinynotes.content.NoteCategory;
import de.taltanex.studios.tinynotes.content.NoteItem;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class NoteArrayAdapter extends ArrayAdapter<NoteItem> {
    private final Context context;
    private final List<NoteItem> values;

    public NoteArrayAdapter(Context context, List<NoteItem> items) {
        super(context, R.layout.row_layout, items);
        this.context = context;
        this.values = items;
    }

    @SuppressLint("NewApi")
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	
    	// First check if the current note contains a selected Category
    	boolean showMe = false;
    	
    	// Matching compares category titles with the static currentCategory by equals, so a note
    	// with no categories appears only under "All Notes".
    	for (NoteCategory cat : values.get(position).getCategories()) {
    		if (cat.getTitle().equals(NoteListActivity.currentCategory)) {
    			showMe = true;
    			break;
    		}
    	}
    	if ("All Notes".equals(NoteListActivity.currentCategory)) {
    		showMe = true;
    	}
    	
        LayoutInflater inflater = (LayoutInflater) context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is not consulted, so every call inflates a fresh row.
        View rowView = inflater.inflate(R.layout.row_layout, parent, false);

        if (showMe) {
	        rowView.setVisibility(View.VISIBLE);
	        TextView textView = (TextView) rowView.findViewById(R.id.label);
	        ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
	        ImageView imagePinned = (ImageView) rowView.findViewById(R.id.image_pinned);
	        
	        textView.setText(values.get(position).getTitle());
	
	        TextView tvCreationDate = (TextView) rowView.findViewById(R.id.creationDate);
	        // The creation time is passed to Date as milliseconds since the epoch.
	        Date date = new Date(values.get(position).getCreationTime());
	        
	        // The pattern comes from resources, so it can differ by locale; for example the
	        // pattern dd.MM.yyyy would render a date as 05.03.2014.
	        Format formatter = new SimpleDateFormat( getContext().getResources().getString(R.string.date_format)); 
	        tvCreationDate.setText(formatter.format(date));
	        
	        // Show the pin marker only for pinned notes
	        if (values.get(position).isPinned()) {
	            imagePinned.setVisibility(View.VISIBLE);
	        } else {
	            // INVISIBLE rather than GONE keeps the marker's space, so rows line up whether or
	            // not a note is pinned.
	            imagePinned.setVisibility(View.INVISIBLE);
	        }
	        if (values.get(position).getType() == 0) {
	            imageView.setImageResource(R.drawable.note_icon);
	        } else {
	            imageView.setImageResource(R.drawable.note_icon);
	        }
        }
        else {
        	// Rows for notes outside the selected category end up as a bare View with no content.
        	rowView.setVisibility(View.GONE);
        	rowView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
        	rowView = new View(context);
        }
        
        return rowView;
    }
}
