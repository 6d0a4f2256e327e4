/*
 * Backs the chooser list with a fixed array of FileItem rows. Each row is drawn as a single-line
 * TextView, disabled when its item is not selectable. setItems replaces the whole array and
 * notifies the list to redraw.
 */
package app.filebrowser;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import lib.widget.ViewUtils;

import app.stringkeys.ResourceUtils;

import app.resources3.DimenIds;
import app.resources3.DrawableIds;

public class FileListAdapter extends RecyclingAdapter {

	private FileItem items[] = new FileItem[] {};

	/**
	 * Copies the list into a new array, so later changes to the caller's list do not affect the
	 * rows until setItems runs again.
	 */
	public void setItems (ArrayList list) {
		items = new FileItem[list.size()];
		list.toArray(items);
		notifyDataSetChanged();
	}

	@Override
	public int getCount () { return items.length; }

	@Override
	public Object getItem (int position) { return items[position]; }

	@Override
	public long getItemId (int position) { return position; }

	/**
	 * A row reported as disabled is not clickable, so onItemClick never sees it.
	 */
	@Override
	public boolean isEnabled (int position) {
		return items[position].selectable;
	}

	@Override
	public View getView (int position, View convertView, ViewGroup parent) {
		TextView view;
		// Styling is applied only when a new view is built; a recycled view already has it.
		if (convertView == null) {
			Context ctx = parent.getContext();

			view = ViewUtils.createGravityTextView(ctx, Gravity.CENTER_VERTICAL);
			view.setSingleLine(true);
			// Middle ellipsis keeps both the start of a long name and its extension in view.
			view.setEllipsize(TextUtils.TruncateAt.MIDDLE);
			view.setBackgroundResource(DrawableIds.listItemBackground);

			int padding = ResourceUtils.getDimensionPixelSize(ctx, DimenIds.list_item_padding);
			view.setPadding(padding, padding, padding, padding);
			view.setMinimumHeight(ResourceUtils.getDimensionPixelSize(ctx, DimenIds.listItemMinHeight));
		} else {
			view = (TextView) convertView;
		}

		// Text and enabled state are set on every call, because a recycled view still shows its
		// previous row.
		FileItem item = (FileItem) getItem(position);
		view.setText(item.name);

		view.setEnabled(item.selectable);
		return view;
	}
}
