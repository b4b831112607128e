package uk.co.solvalia.scorehelper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows each FileBrowserLine in the given item layout, a LinearLayout whose child 0 is the icon's
 * ImageView and child 1 the TextView with the name (FileBrowserActivity reads child 1 back).
 */
class DirectoryAdapter extends ArrayAdapter<FileBrowserLine> {
	
	private int layoutResourceId;

	public DirectoryAdapter(Context context, int layoutResourceId, FileBrowserLine[] data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout row = (LinearLayout)convertView;
		
		if (row == null) {
			row = (LinearLayout)LayoutInflater.from(getContext()).inflate(layoutResourceId, parent, false);
		}
		
		FileBrowserLine line = getItem(position);
		((ImageView)row.getChildAt(0)).setImageResource(line.icon);
		((TextView)row.getChildAt(1)).setText(line.name);
		
		return row;
	}
}
