/*
 * Shows search result rows, read by their PATH and TYPE columns, as list items with an icon, a
 * display name and the path. newView inflates the item and stores its views in a ViewHolder tag
 * that bindView reads back, while FileHolder objects are cached per path and both icons are
 * decoded once in the constructor.
 */
package search;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.R;

import de.calbeto.musicfolderplayer.search.FileHolder;

import java.io.File;
import java.util.HashMap;

public class SearchResultsAdapter extends CursorAdapter {
	private BitmapDrawable folderIcon;
	private BitmapDrawable fileIcon;

	private HashMap<String, FileHolder> holders = new HashMap<String, FileHolder>();

	public SearchResultsAdapter(Context context, Cursor c) {
		// true turns on auto-requery, so the list reloads when the cursor's data changes.
		super(context, c, true);
		folderIcon = new BitmapDrawable(context.getResources(),
				loadBitmap(context, 2131230900));
		fileIcon = new BitmapDrawable(context.getResources(),
				loadBitmap(context, 2131230967));
	}

	private Bitmap loadBitmap(Context context, int resId) {
		Bitmap bitmap = null;
		// Any decode error leaves the bitmap null, so that icon draws nothing instead of failing
		// the constructor.
		try {
			bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
		} catch (Throwable e) {
		}
		return bitmap;
	}

	@Override
	public void bindView(View layout, Context context, Cursor c) {
		String path = c.getString(c
				.getColumnIndex("PATH"));
		// The cache is keyed by path and grows with each distinct path shown.
		FileHolder holder = this.holders.get(path);
		if (holder == null) {
			holder = new FileHolder(new File(path), context);
			holders.put(path, holder);
		}

		ViewHolder vHolder = (ViewHolder) layout.getTag();

		vHolder.title.setText(holder.getName());

		vHolder.path.setText(path);

		int fileType = c.getInt(c
				.getColumnIndex("TYPE"));

		// TYPE 0 marks a directory, as written by SearchCore; any other value gets the file icon.
		vHolder.icon.setImageDrawable(fileType == 0 ? this.folderIcon
				: this.fileIcon);

	}

	private class ViewHolder {
		public ImageView icon;
		public TextView title;
		public TextView path;
	}

	@Override
	public View newView(Context context, Cursor c, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// No parent is passed, so the item root's layout params are not applied by the inflater.
		ViewGroup layout = (ViewGroup) inflater.inflate(2131492928,
				null);
		ViewHolder vHolder = new ViewHolder();
		vHolder.icon = (ImageView) layout.findViewById(R.id.icon);
		vHolder.title = (TextView) layout.findViewById(2131296857);
		vHolder.path = (TextView) layout.findViewById(2131296937);
		layout.setTag(vHolder);
		return layout;
	}
}
