/*
 * Shows a list of File objects as rows with an icon and a name. The constructor decodes the three
 * icons once, and every row shares them. getView reuses recycled rows through a holder kept in the
 * view tag, then binds the name and chooses an icon for each position.
 */
package de.calbeto.musicfolderplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.File;
import java.util.List;

public class FileListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<File> files;
	private Bitmap folderIcon;
	private Bitmap parentIcon;
	private Bitmap fileIcon;

	public FileListAdapter(Context context, List<File> files) {
		this.inflater = LayoutInflater.from(context);
		// The list is kept by reference, so getCount reads its current size on each call.
		this.files = files;
		this.folderIcon = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.folder);
		this.parentIcon = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.arrow_up1);
		this.fileIcon = BitmapFactory.decodeResource(context.getResources(), 
				R.drawable.file_document);
	}

	@Override
	public int getCount() {
		return this.files.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the boxed position, not the File at that position.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		View currentRow = convertView;
		if (convertView == null) {
			// The row is inflated without a parent view group.
			currentRow = this.inflater.inflate(R.layout.file_list_item, null);

			holder = new ViewHolder();

			holder.nameView = currentRow
					.findViewById(R.id.file_list_item_name);
			// Set once, when the row is first created; recycled rows keep the value.
			holder.nameView.forceFocus = true;
			holder.iconView = currentRow
					.findViewById(R.id.file_list_item_icon);
			currentRow.setTag(holder);
		} else {
			holder = (ViewHolder) currentRow.getTag();
		}

		// The parent icon is shown only for a ".." entry at position 0. A ".." entry anywhere else
		// gets the folder or file icon, depending on isDirectory.
		if (position == 0 && this.files.get(position).getName().equals("..")) {
			holder.iconView.setImageBitmap(this.parentIcon);
		} else if(this.files.get(position).isDirectory()){
			holder.iconView.setImageBitmap(this.folderIcon);
		} else {
			holder.iconView.setImageBitmap(this.fileIcon);
		}

		holder.nameView.setText(this.files.get(position).getName());

		return currentRow;
	}

	/**
	 * Caches the row's two child views so that rebinding a recycled row skips the view lookups.
	 */
	static class ViewHolder {
		ScrollTextView nameView;
		ImageView iconView;
	}
}
