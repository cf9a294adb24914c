/*
 * Binds a list of NoteCategory items to drawer rows, inflating a drawer_list_item row for each
 * position and setting its label to the category's title.
 */
package de.taltanex.studios.tinynotes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.taltanex.studios.tinynotes.content.NoteCategory;

import java.util.List;

public class DrawerAdapter extends ArrayAdapter<NoteCategory> {
	  private final Context context;
	  /**
	   * This is the same list passed to super, so the positions the base adapter reports index
	   * into it.
	   */
	  private final List<NoteCategory> values;

	  public DrawerAdapter(Context context, List<NoteCategory> values) {
	    super(context, R.layout.drawer_list_item, values);
	    this.context = context;
	    this.values = values;
	  }

	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
	    LayoutInflater inflater = (LayoutInflater) context
	        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // Inflating against the parent with false keeps the parent's layout parameters but leaves
	    // the row unattached, because the list attaches the row itself.
	    View rowView = inflater.inflate(R.layout.drawer_list_item, parent, false);
	    TextView textView = (TextView) rowView.findViewById(R.id.drawer_label);
	    // getTitle supplies the drawer label text.
	    textView.setText(values.get(position).getTitle());

	    return rowView;
	  }
	}
