package de.calbeto.musicfolderplayer;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

/**
 * List row for a file, folder, storage root or playlist; equality, hashing and ordering go by the
 * file alone, so label and type are ignored.
 */
public class FileItem extends y5.a_2<FileItem.ItemViewHolder> implements Comparable<FileItem>{
	private File file;
    private ItemType type;
    private String label;
    private OnDeleteListener clickListener;

    public static interface OnDeleteListener {
        void onDeleteClick(int position);
    }


    public static enum ItemType {
        FILE, FOLDER, BACK, ROOT_FOLDER, 
        STORAGE_OVERVIEW, INTENAL_STORAGE, SD_CARD, USB_STORAGE, EXTENAL_STORAGE, ROOT_STORAGE
    }

    public FileItem(File file, ItemType type, String label ){
        this.file=file;
        this.type=type;
        this.label=label;
    }

    public File getFile() {
        return file;
    }

    public ItemType getType() {
        return type;
    }

    public void setClickListener(OnDeleteListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) { return true; }
        // Exact class match keeps equals symmetric; a subclass instance never equals a FileItem.
        if ((obj == null) || (obj.getClass() != FileItem.class)) { return false; }
        FileItem fileItem = (FileItem)obj;
        // Two items with null files are equal, matching hashCode returning 0 for a null file.
        return file!=null?file.equals(fileItem.file):fileItem.file==null;
    }

    @Override
    public int hashCode() {
        return file!=null?file.hashCode():0;
    }

    @Override
    public int c() {
        return R.layout.file_item;
    }

    @Override
    public void n(eu.davidea.flexibleadapter.b_2<y5.d_2> adapter, ItemViewHolder holder, int position, List<Object> payloads) {

        // BACK rows show a fixed title and use the label as subtitle when set, else the path; file
        // must be non-null when label is null.
        if (this.type == ItemType.BACK) {
            holder.titleView.setText(R.string.back);
            holder.subtitleView.setText(label == null ? file.getAbsolutePath() : label);
        } else if (label!=null&&label.length()>0){
            holder.titleView.setText(label);
            holder.subtitleView.setText(file.getAbsolutePath());
        }else{
            holder.titleView.setText(file.getName());
            holder.subtitleView.setText(file.getParent());
        }

        switch (this.type) {
            case FILE: {
                holder.iconView.setImageResource(R.drawable.default_audio_image);
                break;
            }
            case FOLDER:
            case INTENAL_STORAGE:
            case SD_CARD:
            case USB_STORAGE:
            case EXTENAL_STORAGE:
            case ROOT_STORAGE:{
                holder.iconView.setImageResource(R.drawable.folder);
                break;
            }
            case STORAGE_OVERVIEW:{
                // Storage overview replaces the subtitle set above with the storages page title.
                holder.iconView.setImageResource(2131230816);
                holder.subtitleView.setText(R.string.storages_page_title);
                break;
            }
            case BACK: {
                holder.iconView.setImageResource(2131230816);
                break;
            }
            case ROOT_FOLDER: {
                holder.iconView.setImageResource(android.R.drawable.ic_delete);
                // The listener is attached on every bind and reads the position from the holder at
                // click time, so a recycled row reports its current position.
                holder.iconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (clickListener != null) {
                            clickListener.onDeleteClick(holder.r());
                        }
                    }
                });
                break;
            }
        }

        // The selector is shown only while the adapter's D1() is true.
        holder.selectionView.setVisibility(adapter.D1()?View.VISIBLE:View.GONE);

    }

    @Override
    public int compareTo(FileItem o) {
        // Throws NullPointerException when either file is null, unlike equals and hashCode.
        if (this.file.compareTo(o.file)<0)
            return -1;
        else if (this.file.compareTo(o.file)>0)
            return 1;
        else
            return 0;
    }

    @Override
    public ItemViewHolder j(View view, eu.davidea.flexibleadapter.b_2<y5.d_2> adapter) {
        return new ItemViewHolder(view,adapter);
    }

    class ItemViewHolder extends  a6.b_2{
        ImageView iconView;
        TextView titleView;
        TextView subtitleView;
        ImageView selectionView;

        ItemViewHolder(View view, eu.davidea.flexibleadapter.b_2 adapter){
            super(view, adapter);
            iconView = (ImageView)view.findViewById(R.id.image);
            titleView = (TextView)view.findViewById(R.id.name);
            subtitleView = (TextView)view.findViewById(R.id.desc);
            selectionView = (ImageView)view.findViewById(R.id.selector);
            // Registers the selector view with the base holder.
            this.Z(selectionView);
        }
    }

    public String getLabel() {
        return label;
    }
}
