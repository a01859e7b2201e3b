/*
 * Binds the entries of appState's current folder entry into recycled FolderViewHolder rows. The
 * constructor turns appState settings and theme attributes into colours, paddings, drawable ids, a
 * cover size and two sets of image-loader options. onBindViewHolder then resolves each position to
 * a FileItem through currentFolder and appState, picks a cover, subtitle, icons and highlight, and
 * starts asynchronous cover loads. Binding records highlightedPosition, pinnedPosition and
 * positionByFile, which refreshRange and refreshFile later use to notify only rows that need
 * redrawing. Cover and checkbox taps edit appState.selectedPositions, and reloadFolder(true)
 * switches to a new current folder entry.
 */
package de.calbeto.musicfolderplayer;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.rey.material.widget.CheckBox;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class FolderAdapter2 extends RecyclerView.Adapter<FolderAdapter2.FolderViewHolder> implements ImageLoadingListener,
View.OnClickListener {
	
	/**
	 * Looks up the row's child views once per inflated row. The cover view carries the checkbox as
	 * its tag, so the adapter's onClick can toggle it from a cover tap. A tap on the row forwards
	 * the view and adapter position to clickListener, which onBindViewHolder sets; while it is
	 * null, taps do nothing.
	 */
	public static class FolderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		public View rowView, thumbnailContainer, bottomBar;
		public CheckBox checkBox;
		public ScrollTextView titleView, subtitleView;
		public ImageView coverView, queueIndicator, pinIcon, favoriteIcon, indicatorIcon;
		public File currentFile;
		public ActionListener clickListener;

		public FolderViewHolder(View v) {
			super(v);
			rowView = v.findViewById(R.id.row_item_folder_root);
			thumbnailContainer = v.findViewById(R.id.container_item_folder_thumbnail);
			checkBox = v.findViewById(R.id.checkBox_item_folder);
			queueIndicator = v.findViewById(R.id.imageView_item_folder_queue_indicator);
			titleView = v.findViewById(R.id.title_item_folder_text);
			subtitleView = v.findViewById(R.id.subtitle_item_folder_text);
			coverView = v.findViewById(R.id.imageView_item_folder_cover);
			coverView.setTag(checkBox);
			pinIcon = v.findViewById(R.id.imageView_item_folder_pin);
			favoriteIcon = v.findViewById(R.id.imageView_item_folder_favorite);
			indicatorIcon = v.findViewById(R.id.imageView_item_folder_indicator);
			bottomBar = v.findViewById(R.id.container_item_folder_bottom);
			v.setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition can return RecyclerView.NO_POSITION (-1) when the row has no
			// current position, and the listener receives that value as is.
			if (clickListener != null)
				clickListener.onItemClick(view, getAdapterPosition());
		}
	}

	/**
	 * Chosen from appState.showCoverForTracks in the constructor. It selects the displayer in
	 * trackCoverOptions and decides whether per-file covers are loaded at all.
	 */
	private enum CoverShape {none, circular, rounded, square};

	/**
	 * Position of the last row bound with a pin icon, or -1 before any is bound; refreshRange
	 * re-notifies that row.
	 */
	private int pinnedPosition = -1;
	private FileItem currentFolder;
	private AppState appState;
	private int emptyIconRes, missingCoverRes;
	private int playlistIconRes, defaultCoverRes, selectedCoverRes, circleNormalBgRes, circleSelectedBgRes, itemLayout;
	private int itemBackgroundRes, highlightBackgroundColor, normalBackgroundColor, cornerPadding, circlePadding,
			highlightSecondaryColor, normalSecondaryColor;
	private CoverShape coverShape = CoverShape.none;
	private boolean showSaveIcon = true, fixedCoverSize;
	private int coverSize = 10;
	private ActionListener itemClickListener;
	/**
	 * Position of the most recently bound highlighted row. It stays Integer.MIN_VALUE until one is
	 * bound, which refreshRange treats as none because it is negative.
	 */
	private int highlightedPosition = Integer.MIN_VALUE;
	private ImageLoader imageLoader;
	private DisplayImageOptions trackCoverOptions, folderCoverOptions;
	private int titleTextSize;
	/**
	 * Maps a FileItem's folder to the row it was last bound at, so refreshFile can redraw that
	 * row. Only items without metadata are recorded, and reloadFolder(true) clears the map.
	 */
	private Map<File, Integer> positionByFile;
	private String placeholderText, embeddedCoverText, folderTypeText, emptyFolderTitle;

	public FolderAdapter2(Activity activity, AppState appState, ImageLoader imageLoader, int itemLayout,
	                     ActionListener itemClickListener) {
		this.itemLayout = itemLayout;
		this.itemClickListener = itemClickListener;
		positionByFile = new HashMap<File, Integer>(50);
		if (appState != null) {
			this.currentFolder = appState.currentFolderEntry;
			// Any value not listed falls back to none, which makes onBindViewHolder show static
			// icons instead of loading per-file covers.
			switch (appState.showCoverForTracks) {
			case "circular":
				coverShape = CoverShape.circular;
				break;
			case "square":
				coverShape = CoverShape.square;
				break;
			case "rounded":
				coverShape = CoverShape.rounded;
				break;
			default:
				coverShape = CoverShape.none;
				break;
			}
		}
		// Both listed progress settings hide the pin icon that marks saved progress; any other
		// value shows it.
		if (appState.folderProgress.equals("do_not_save") || appState.folderProgress.equals("save_and_hide_dot"))
			showSaveIcon = false;
		else
			showSaveIcon = true;
		// Attributes are read from the light or dark app style rather than from the activity's
		// current theme. The TypedArray indices 0 to 8 below follow the order of this attribute
		// array, so the two must change together.
		int themeResId = appState.isDarkTheme(activity.getResources()) ? R.style.AppTheme_Dark : R.style.AppTheme_Light;
		android.content.res.Resources.Theme theme = activity.getTheme();
		TypedArray themeArray = theme.obtainStyledAttributes(themeResId, new int[] {
			R.attr.mainListBackground,
			R.attr.rootListBackground,
			R.attr.rowItemFolderHighlightColor,
			R.attr.rowItemHighlightSecondaryColor,
			R.attr.rowItemSecondaryInfoColor,
			R.attr.iconMoveUp,
			R.attr.rowItemFolderBackground,
			R.attr.iconCircleNormal,
			R.attr.iconCircleSelected
		});
		// Indices 0 to 4 are resource ids that are turned into colours further down; getResourceId
		// yields 0 when an attribute is not defined.
		int normalBackgroundAttr = themeArray.getResourceId(0, 0),
		    altNormalBackgroundAttr = themeArray.getResourceId(1, 0),
		    highlightPrimaryAttr = themeArray.getResourceId(2, 0),
		    highlightSecondaryAttr = themeArray.getResourceId(3, 0),
		    normalSecondaryAttr = themeArray.getResourceId(4, 0);
		emptyIconRes = themeArray.getResourceId(5, 0);
		itemBackgroundRes = themeArray.getResourceId(6, 0);
		circleNormalBgRes = themeArray.getResourceId(7, 0);
		circleSelectedBgRes = themeArray.getResourceId(8, 0);
		// The TypedArray must be recycled after the last read and not touched afterwards.
		themeArray.recycle();
		missingCoverRes = R.drawable.icon_folder_missing;
		playlistIconRes = R.drawable.ic_playlist;
		highlightBackgroundColor = activity.getResources().getColor(highlightPrimaryAttr);
		// Compact lists take the second (root list) background attribute for normal rows; other
		// lists take the first.
		if (appState.compactList)
			normalBackgroundColor = activity.getResources().getColor(altNormalBackgroundAttr);
		else
			normalBackgroundColor = activity.getResources().getColor(normalBackgroundAttr);
		highlightSecondaryColor = activity.getResources().getColor(highlightSecondaryAttr);
		normalSecondaryColor = activity.getResources().getColor(normalSecondaryAttr);
		// Four dp scaled by density: at density 2.0 this is 8 px. It pads folder covers once they
		// finish loading with folderCoverOptions.
		cornerPadding = (int) (4 * activity.getResources().getDisplayMetrics().density);
		// At densityDpi 480 the factor is 3, so 3.6 dp gives 10.8, truncated to 10 px. It is used
		// around circular covers and the placeholder icon.
		circlePadding = dpToPx(3.6f, activity);
		// Folder covers are cached in memory and on disk, decoded as RGB_565 and scaled exactly.
		// An empty URI or a failed load shows the folder cover drawable.
		folderCoverOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).
				bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.EXACTLY).
				showImageForEmptyUri(R.drawable.icon_folder_cover).
				showImageOnFail(R.drawable.icon_folder_cover).build();
		// Per-file covers share the same caching and decode settings. Only the displayer differs
		// by shape, and square and none use the library's default displayer.
		if (coverShape == CoverShape.circular) {
			trackCoverOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).
					bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.EXACTLY).
					displayer(new CircleBitmapDisplayer()).
					build();
		}
		else if (coverShape == CoverShape.rounded) {
			// At densityDpi 320 a compact list gets 5 * 2 = 10 px corners and a normal list gets
			// 20 px.
			int cornerRadius = dpToPx(appState.compactList ? 5 : 10, activity);
			trackCoverOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).
					bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.EXACTLY).
					displayer(new RoundedBitmapDisplayer(cornerRadius)).
					 build();
	    }
		else {
			trackCoverOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).
					bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.EXACTLY).build();
		}
	    titleTextSize = appState.fontSize;
		fixedCoverSize = appState.compactList;
		if (fixedCoverSize) {
			// Grid cover edge scales with text size: with text size 16, 16 * 2.2 = 35.2 dp, or 16
			// * 1.5 = 24 dp when folder or track details are hidden. Clamped below to at least
			// 10 px.
			float displayFactor = appState.hideFolderDetails || appState.hideTrackDetails ? 1.5f : 2.2f;
			// At densityDpi 320, the 35.2 dp case gives 70.4, truncated to 70 px. onBindViewHolder
			// applies this value to both sides of the thumbnail container.
			coverSize = dpToPx(titleTextSize * displayFactor, activity);
			if (coverSize < 10)
				coverSize = 10;
		}
		placeholderText = activity.getString(R.string.folder_placeholder);
		embeddedCoverText = activity.getString(R.string.embedded_cover_placeholder);
		emptyFolderTitle = activity.getString(R.string.folder_empty);
		folderTypeText = activity.getString(R.string.folder_type_folder);
		// The alternative dark cover drawables apply only when the dark theme is active and
		// appState.darkFileIcon is set; otherwise the default pair is used.
		if (appState.isDarkTheme(activity.getResources()) && appState.darkFileIcon) {
			defaultCoverRes = R.drawable.icon_folder_cover_dark_alt;
			selectedCoverRes = R.drawable.icon_folder_cover_selected_dark_alt;
		}
		else {
			defaultCoverRes = 2131230967;
			selectedCoverRes = R.drawable.icon_folder_cover_selected;

		}
		// These fields are assigned last; everything above reads the appState parameter directly.
		this.appState = appState;
		this.imageLoader = imageLoader;
	}

	/**
	 * Scales by densityDpi / DENSITY_DEFAULT (160) and truncates toward zero. For example, 10 dp
	 * at 240 dpi is 10 * 1.5 = 15 px, and 0.5 dp at 160 dpi becomes 0.
	 */
	public static int dpToPx(float dp, Context c) {
		return (int) (dp * ((float) c.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT));
	}

	@Override
	public void onBindViewHolder(final FolderViewHolder holder, final int position) {
		// Without appState or a current folder, the row is only blanked, in the final else.
		if (appState != null && currentFolder != null) {
			// Compact lists force a square thumbnail container with coverSize pixels per side.
			if (fixedCoverSize && holder.thumbnailContainer != null) {
				ViewGroup.LayoutParams layoutParams = holder.thumbnailContainer.getLayoutParams();
	            layoutParams.height = layoutParams.width = coverSize;
	            holder.thumbnailContainer.setLayoutParams(layoutParams);
			}
			// Holders are reused for other positions, so background, icons, text size and line
			// mode are reset before anything position-specific is applied.
			holder.rowView.setBackgroundColor(normalBackgroundColor);
			holder.itemView.setLongClickable(true);
			holder.favoriteIcon.setVisibility(View.GONE);
			holder.indicatorIcon.setVisibility(View.GONE);
			holder.pinIcon.setVisibility(View.GONE);
			holder.titleView.setTextSize(titleTextSize);
			// setTextSize takes scaled pixels, so a title size of 16 gives a 10 sp subtitle.
			holder.subtitleView.setTextSize(titleTextSize - 6);
			holder.titleView.setSingleLine(!appState.multipleLines);
			holder.subtitleView.setSingleLine(!appState.multipleLines);
			// The second queue check below runs for every row and overwrites this one. The net
			// rule is that the indicator is visible only when the queue is shown, the position is
			// not 0, and the position is at least queueLength(). With a queue length of 3, rows 3
			// and up show it and rows 0 to 2 do not.
			if (appState.queueVisible) {
				if (position >= appState.queueLength())
					holder.queueIndicator.setVisibility(View.VISIBLE);
				else
					holder.queueIndicator.setVisibility(View.GONE);
			}
			else
				holder.queueIndicator.setVisibility(View.GONE);
			if (position != 0) {
				if (appState.queueVisible) {
					if (appState.queueVisible) {
						if (position < appState.queueLength())
							holder.queueIndicator.setVisibility(View.GONE);
						else
							holder.queueIndicator.setVisibility(View.VISIBLE);
					}
				}
				else
					holder.queueIndicator.setVisibility(View.GONE);
			}
			else
				holder.queueIndicator.setVisibility(View.GONE);
			// The position is stored as the checkbox tag so onClick can add it to, or remove it
			// from, appState.selectedPositions.
			holder.checkBox.setTag(Integer.valueOf(position));
			holder.clickListener = itemClickListener;
			// only a row that shows its checkbox below takes cover taps; on others they reach the row
			holder.coverView.setOnClickListener(null);
			holder.coverView.setClickable(false);
			// every row except a leading entry for the parent folder shows an item of the current folder
			if (currentFolder.mode != 0 && appState.viewMode != 1 && !currentFolder.isPlaylist &&
					!currentFolder.isChecked && !currentFolder.hideFlat && !currentFolder.isPlaylists
							|| position != 0 || currentFolder.parentFolder == null) {
				// Resolves the position to a File for the current viewMode, then to the FileItem
				// that appState holds for it.
				File sub = currentFolder.getFileAt(position, appState.viewMode, appState);
				final FileItem currentItem = appState.findFolderItem(sub, currentFolder.locked, true);
				// With no FileItem, the row is blanked and the method returns before checkbox,
				// cover, icons and highlight are set.
				if (currentItem == null) {
					holder.currentFile = null;
					holder.coverView.setImageBitmap(null);
					holder.titleView.setText("");
					holder.subtitleView.setText("");
					return;
				}
				// Records the row so refreshFile can redraw it later; items that already have
				// metadata are left out.
				if (currentItem.folder != null && !currentItem.hasMetadata)
					positionByFile.put(currentItem.folder, position);
				holder.titleView.setText(currentItem.displayName);
				// Mode 2 items show summary. Other items show relativePath, except in viewMode 1
				// or for checked, favorites or playlists entries, which show subtitle.
				if (currentItem.mode == 2)
					holder.subtitleView.setText(currentItem.summary);
				else if (appState.viewMode != 1 &&
						!currentItem.isChecked && !currentItem.isFavorites && !currentItem.isPlaylists)
					holder.subtitleView.setText(currentItem.relativePath);
				else
					holder.subtitleView.setText(currentItem.subtitle);
				// Clears a circular frame left from an earlier binding; the branches below set it
				// again when needed.
				holder.coverView.setBackgroundDrawable(null);
				// The checkbox appears only in multiselect mode and only for mode 2 items. Its
				// checked state comes from appState.selectedPositions, and both the checkbox and
				// the cover then send taps to onClick.
				if (!appState.multiselectActive || currentItem.mode != 2) {
					holder.checkBox.setVisibility(View.GONE);
				}
				else {
					holder.checkBox.setVisibility(View.VISIBLE);
					holder.checkBox.setCheckedImmediately(appState.selectedPositions.contains(position));
					holder.checkBox.setOnClickListener(this);
					holder.coverView.setOnClickListener(this);
				}
				// Mode 1 items: playlists get the playlist icon, items with media load a cover
				// asynchronously with the adapter as listener, and the rest get a fixed drawable.
				// holder.currentFile is cleared so that a later per-file binding of this holder
				// reloads its cover.
				if (currentItem.mode == 1) {
					holder.currentFile = null;
					imageLoader.cancelDisplayTask(holder.coverView);
					if (currentItem.isPlaylist)
						holder.coverView.setImageResource(playlistIconRes);
					else if (currentItem.hasMedia()) {
						imageLoader.displayImage(currentItem.getSourceUri(true), holder.coverView, folderCoverOptions, this);
					}
					else
						holder.coverView.setImageResource(2131230898);
					if (appState.hideFolderDetails) {
						holder.subtitleView.setVisibility(View.GONE);
						holder.bottomBar.setVisibility(View.GONE);
					}
					else {
						holder.subtitleView.setVisibility(View.VISIBLE);
						holder.bottomBar.setVisibility(View.VISIBLE);
					}
				}
				else if (currentItem.mode != 0 && currentItem.mode != 3) {
					boolean coverUpdated = true;
					if (coverShape == CoverShape.none || currentItem.coverState == FileItem.CoverState.EMBEDDED_COVER_NOT_FOUND) {
						holder.currentFile = null;
						imageLoader.cancelDisplayTask(holder.coverView);
						holder.coverView.setPadding(0, 0, 0, 0);
						holder.coverView.setImageResource(currentItem.selected ? selectedCoverRes : defaultCoverRes);
						coverUpdated = false;
					}
					else if (holder.currentFile != null && holder.currentFile.equals(currentItem.folder)) {
						if (coverShape == CoverShape.circular) {
							holder.coverView.setBackgroundResource(currentItem.selected ?
								circleSelectedBgRes : circleNormalBgRes);
							holder.coverView.setPadding(circlePadding, circlePadding, circlePadding, circlePadding);
						}
						coverUpdated = false;
					}
					// The static icon is set first as a placeholder. holder.currentFile is set so
					// that a rebind with the same file skips the reload.
					if (coverUpdated) {
						holder.currentFile = currentItem.folder;
						imageLoader.cancelDisplayTask(holder.coverView);
						holder.coverView.setPadding(0, 0, 0, 0);
						holder.coverView.setImageResource(currentItem.selected ? selectedCoverRes : defaultCoverRes);
						imageLoader.displayImage(currentItem.getSourceUri(false),
								holder.coverView, trackCoverOptions, new ImageLoadingListener() {
									@Override
									public void onLoadingStarted(String imageUri, View view) {
									}

									@Override
									public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
										// Circular covers get their ring background and padding
										// only after a bitmap arrives.
										currentItem.coverState = FileItem.CoverState.EMBEDDED_COVER_FOUND;
										if (view != null && coverShape == CoverShape.circular) {
											view.setBackgroundResource(currentItem.selected ?
												circleSelectedBgRes : circleNormalBgRes);
											view.setPadding(circlePadding, circlePadding, circlePadding, circlePadding);
										}
									}

									@Override
									public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
										// Marking the file as having no embedded cover makes later
										// bindings show the static icon without trying another
										// load.
										currentItem.coverState = FileItem.CoverState.EMBEDDED_COVER_NOT_FOUND;
										if (view != null) {
											view.setPadding(0, 0, 0, 0);
											((ImageView) view).setImageResource(currentItem.selected ? selectedCoverRes : defaultCoverRes);
										}
									}

									@Override
									public void onLoadingCancelled(String s, View view) {

									}
								});
						}
					// Selected items show the favorite icon when appState.showFavorite is set;
					// otherwise they show the indicator under the same conditions as unselected
					// items. Unselected items may also get the pin.
					if (currentItem.selected) {
						if (appState.showFavorite) {
							holder.favoriteIcon.setImageResource(R.drawable.ic_favorite_filled);
							holder.favoriteIcon.setVisibility(View.VISIBLE);
							holder.indicatorIcon.setVisibility(View.GONE);
						}
						else if (!currentFolder.hideFlat &&
								currentItem.isPlayable && appState.markFavoritesInListView) {
							holder.indicatorIcon.setImageResource(R.drawable.ic_folder_indicator);
							holder.indicatorIcon.setVisibility(View.VISIBLE);
						}
					}
					else {
						// The pin marks the file the current folder last played, when saved
						// progress is shown. Its position is kept in pinnedPosition for
						// refreshRange.
						if (showSaveIcon && currentFolder != null &&
							currentFolder.hasProgress && currentFolder.lastPlayedFile != null &&
							currentFolder.lastPlayedFile.equals(currentItem.folder)) {
							holder.pinIcon.setImageResource(R.drawable.ic_pin);
							holder.pinIcon.setVisibility(View.VISIBLE);
							pinnedPosition = position;
						}
						if (!currentFolder.hideFlat &&
								currentItem.isPlayable && appState.markFavoritesInListView) {
							holder.indicatorIcon.setImageResource(R.drawable.ic_folder_indicator);
							holder.indicatorIcon.setVisibility(View.VISIBLE);
						}
					}
					if (appState.hideTrackDetails) {
						holder.subtitleView.setVisibility(View.GONE);
						holder.bottomBar.setVisibility(View.GONE);
					}
					else {
						holder.subtitleView.setVisibility(View.VISIBLE);
						holder.bottomBar.setVisibility(View.VISIBLE);
					}
				}
				else {
					// Modes 0 and 3 without media pick a drawable in this order: hideFlat gives
					// the missing icon, saved progress gives the cover plus pin, sub-folders give
					// the cover, and otherwise a fixed drawable is used. Mode 3 uses the playlist
					// icon in all but the first case. Items with media load a cover
					// asynchronously.
					try {
						holder.currentFile = null;
						if (!currentItem.hasMedia()) {
							imageLoader.cancelDisplayTask(holder.coverView);
							if (currentItem.hideFlat)
								holder.coverView.setImageResource(missingCoverRes);
							else if (showSaveIcon && currentItem.hasProgress) {
								holder.coverView.setImageResource(currentItem.mode == 3 ? R.drawable.ic_playlist :
										R.drawable.icon_folder_cover);
								holder.pinIcon.setImageResource(R.drawable.ic_pin);
								holder.pinIcon.setVisibility(View.VISIBLE);
								pinnedPosition = position;
							}
							else if (currentItem.folders.size() > 0)
								holder.coverView.setImageResource(currentItem.mode == 3 ? R.drawable.ic_playlist :
										R.drawable.icon_folder_cover);
							else
								holder.coverView.setImageResource(currentItem.mode == 3 ? R.drawable.ic_playlist :
										2131230898);
						}
						else {
							imageLoader.cancelDisplayTask(holder.coverView);
							imageLoader.displayImage(currentItem.getSourceUri(true), holder.coverView, folderCoverOptions, this);
							if (showSaveIcon && currentItem.hasProgress) {
								holder.pinIcon.setImageResource(R.drawable.ic_pin);
								holder.pinIcon.setVisibility(View.VISIBLE);
								pinnedPosition = position;
							}
						}
					}
					catch (Exception e) {
						// Any exception while choosing or loading the cover leaves the cover empty
						// instead of failing the bind.
						holder.coverView.setImageBitmap(null);
					}
					if (appState.hideFolderDetails) {
						holder.subtitleView.setVisibility(View.GONE);
						holder.bottomBar.setVisibility(View.GONE);
					}
					else {
						holder.subtitleView.setVisibility(View.VISIBLE);
						holder.bottomBar.setVisibility(View.VISIBLE);
					}
				}
				// In viewMode 0 a row is highlighted when its item isLoaded; in other modes, when
				// it is selected. Highlighted rows set forceFocus, marquee ellipsizing, bold
				// italic and the highlight colours. The else branch undoes all of it, because the
				// holder may have been highlighted for another position.
				if (appState.viewMode == 0 ? currentItem.isLoaded : currentItem.selected) {
					highlightedPosition = position;
					holder.titleView.forceFocus = true;
					holder.subtitleView.forceFocus = true;
					holder.titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
					holder.subtitleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
					holder.titleView.setTypeface(null, Typeface.BOLD_ITALIC);
					holder.subtitleView.setTypeface(null, Typeface.BOLD_ITALIC);
					holder.rowView.setBackgroundColor(highlightBackgroundColor);
					holder.bottomBar.setBackgroundColor(highlightSecondaryColor);
				}
				else {
					holder.titleView.forceFocus = false;
					holder.subtitleView.forceFocus = false;
					holder.titleView.setEllipsize(TextUtils.TruncateAt.END);
					holder.subtitleView.setEllipsize(TextUtils.TruncateAt.END);
					holder.titleView.setTypeface(null, Typeface.NORMAL);
					holder.subtitleView.setTypeface(null, Typeface.NORMAL);
					holder.rowView.setBackgroundColor(normalBackgroundColor);
					holder.bottomBar.setBackgroundColor(normalSecondaryColor);
				}
			}
			else {
				// Placeholder row: a fixed icon with circle padding, no tracked file, no checkbox,
				// the empty-folder title and a description chosen below.
				holder.coverView.setImageResource(emptyIconRes);
				holder.coverView.setPadding(circlePadding, circlePadding, circlePadding, circlePadding);
				holder.currentFile = null;
				holder.coverView.setBackgroundResource(0);
				holder.titleView.setText(emptyFolderTitle);
				holder.titleView.setTypeface(null, Typeface.NORMAL);
				holder.checkBox.setVisibility(View.GONE);
				// The description is chosen in order: hideFlat uses placeholderText, mode 3 uses
				// folderTypeText, and viewMode 1 separates audio root, favorites and playlists
				// (embeddedCoverText) from plain folders (parent name).
				String description = null;
				if (currentFolder.hideFlat) {
					description = placeholderText;
				}
				else if (currentFolder.mode == 3) {
					description = folderTypeText;
				}
				else {
					if (appState.viewMode == 1) {
						if (currentFolder.isAudioRoot || currentFolder.isFavorites || currentFolder.isPlaylists)
							description = embeddedCoverText;
						else if (!currentFolder.hideFlat && !currentFolder.isPlaylist)
							description = currentFolder.parentFolder.getName();
						else
							description = placeholderText;
					}
					else
						description = placeholderText;
				}
				holder.subtitleView.setText(description);
				holder.subtitleView.setVisibility(View.VISIBLE);
				holder.bottomBar.setVisibility(View.VISIBLE);
			}
		}
		else {
			// Rows bound before an appState or folder exists are blanked.
			holder.coverView.setImageBitmap(null);
			holder.titleView.setText("");
			holder.subtitleView.setText("");
		}
	}

	@Override
	public FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		// attachToRoot is false because RecyclerView adds the row itself, while the parent still
		// supplies the layout params.
		View row = inflater.inflate(itemLayout, parent, false);
		return new FolderViewHolder(row);
	}

	/**
	 * Redraws the row last recorded for f in positionByFile. Files not recorded since the last
	 * reloadFolder(true) are ignored.
	 */
	public void refreshFile(File f) {
		if (positionByFile == null)
			return;
		Integer position = positionByFile.get(f);
		if (position != null) {
			notifyItemChanged(position.intValue());
		}
	}

	/**
	 * Notifies the highlighted row first, then walks from positionStart - 1 to positionEnd
	 * inclusive, skipping the highlighted row. Only rows that are pinned, highlighted by the
	 * viewMode rule, or flagged isEmpty are notified, and the isEmpty flag is cleared. For
	 * example, (5, 8) checks rows 4 to 8, (0, 2) checks 0 to 2, and (3, 2) does nothing.
	 */
	public void refreshRange(int positionStart, int positionEnd) {
		if (positionEnd < positionStart)
			return;
		if (positionStart > 0)
			positionStart--;
		if (positionStart < 0)
			positionStart = 0;
		int hpos = highlightedPosition;
		if (hpos >= 0) {
			notifyItemChanged(hpos);
		}
		for (int i = positionStart; i <= positionEnd; i++) {
			if (i != hpos) {
				FileItem item = appState.findFolderItem(currentFolder.getFileAt(i, appState.viewMode, appState),
				                                    currentFolder.locked);
				if (item != null) {
					if (pinnedPosition == i || (appState.viewMode == 0 ?
							item.isLoaded : item.selected)) {
						notifyItemChanged(i);
					}
					else if (item.isEmpty) {
						item.isEmpty = false;
						notifyItemChanged(i);
					}
				}
			}
		}
	}
	
	/**
	 * With force, the adapter switches to appState's current folder entry and drops the
	 * file-to-row map, whose positions belong to the old folder. Without force, only a full redraw
	 * is requested. Exceptions from notifyDataSetChanged are ignored.
	 */
	public void reloadFolder(boolean force) {
		if (force) {
			this.currentFolder = appState.currentFolderEntry;
			if (positionByFile != null)
				positionByFile.clear();
		}
		try {
			notifyDataSetChanged();
		}
		catch (Exception e) { }
	}
	
	/**
	 * The adapter-level callbacks serve the folder cover loads started with folderCoverOptions;
	 * per-file covers use their own listener.
	 */
	@Override
	public void onLoadingStarted(String imageUri, View view) {
		
	}

	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		// A failed folder cover drops any frame background, and the fallback drawable from
		// folderCoverOptions remains.
		if (view != null) {
			try {
				view.setBackgroundDrawable(null);
			}
			catch (Exception e) { }
		}
	}

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		// A loaded folder cover gets the item background frame and cornerPadding on each side;
		// exceptions are ignored.
		if (view != null) {
			try {
				view.setBackgroundResource(itemBackgroundRes);
				view.setPadding(cornerPadding, cornerPadding, cornerPadding, cornerPadding);
			}
			catch (Exception e) { }
		}
	}

	@Override
	public void onLoadingCancelled(String s, View view) {

	}

	@Override
	public void onClick(View v) {
		// Handles taps on the checkbox, or on a cover whose tag is the checkbox. A cover tap
		// toggles the checkbox first. The checkbox's Integer position tag is then added to or
		// removed from appState.selectedPositions, and appState is told the selection changed.
		// Views without a tag, or of any other kind, are ignored.
		if (appState == null || v == null || v.getTag() == null)
			return;
		CheckBox selected = null;
		if (v instanceof CheckBox) {
			selected = (CheckBox) v;
		}
		else if (v instanceof ImageView && v.getTag() != null && v.getTag() instanceof CheckBox) {
			selected = (CheckBox) v.getTag();
			selected.setChecked(!selected.isChecked());
		}
		if (selected == null)
			return;
		if (selected != null && selected.isChecked()) {
			appState.selectedPositions.add((Integer) selected.getTag());
		}
		else if (selected != null)
			appState.selectedPositions.remove(selected.getTag());
		appState.notifyMultiselectionChanged();
	}

	public void onDataChanged() {
		
	}

	@Override
	public int getItemCount() {
		// Zero rows until a folder is set; after that, the folder counts its items for the current
		// viewMode.
		if (currentFolder == null)
			return 0;
		return currentFolder.countItems(appState.viewMode);
	}

}
