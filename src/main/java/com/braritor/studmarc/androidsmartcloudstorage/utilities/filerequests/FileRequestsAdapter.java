package com.braritor.studmarc.androidsmartcloudstorage.utilities.filerequests;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braritor.studmarc.androidsmartcloudstorage.ASCSGlobals;
import com.braritor.studmarc.androidsmartcloudstorage.R;

import java.util.ArrayList;

/**
 * <p>This is an adapter for used for displaying files to upload or download. These are paths for
 * files and whether or not these are to be uploaded or downloaded.</p>
 */
public class FileRequestsAdapter extends BaseAdapter {

    private final Context context;
    private final LayoutInflater layoutInflater;
    /**
     * Owned by the adapter; getFileRequests hands out this same list.
     */
    private final ArrayList<FileRequest> requests = new ArrayList<>();

    /**
     * Creates a new FileRequestsAdapter.
     *
     * @param context the context used for the FileRequestsAdapter.
     */
    public FileRequestsAdapter(Context context) {
        this.context = context;
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (layoutInflater == null)
            throw new IllegalStateException("Unsupported system service was being requested.");
        this.layoutInflater = layoutInflater;
    }

    /**
     * Adds a {@code FileRequest} to the adapter.
     *
     * @param fileRequest the FileRequest to add.
     */
    public void addFile(FileRequest fileRequest) {
        requests.add(fileRequest);
        // Tells the attached list to redraw so the new row appears.
        notifyDataSetChanged();
    }

    // BaseAdapter
    @Override
    public int getCount() {
        return requests.size();
    }
    @Override
    public FileRequest getItem(int position) {
        return requests.get(position);
    }
    @Override
    public long getItemId(int position) {
        // Ids are positions plus one, so the first row has id 1.
        return position + 1;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // Sets up the ViewHolder
        if (convertView == null) {
            // Rows reuse the folder layout; the holder caches its views so a recycled row skips
            // findViewById.
            convertView = layoutInflater.inflate(R.layout.folder, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.file = convertView.findViewById(R.id.folder);
            viewHolder.fileMargin = convertView.findViewById(R.id.folder_line);
            viewHolder.fileArrow = convertView.findViewById(R.id.folder_arrow);
            viewHolder.fileName = convertView.findViewById(R.id.folder_name);
            viewHolder.fileIsDownload = convertView.findViewById(R.id.folder_iswatched);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Shortcut to the file
        final FileRequest fileRequest = requests.get(position);
        // Sets the view-dimensions
        viewHolder.file.setPadding(0, 10, 0 , 10);
        // Set on every bind so a recycled row always gets the same look; the padding and the
        // margin width are in pixels.
        viewHolder.fileArrow.setVisibility(View.INVISIBLE);
        viewHolder.fileMargin.getLayoutParams().width = 10;
        // Sets the file text
        viewHolder.fileName.setTypeface(ASCSGlobals.getRobotoTypeface(context));
        viewHolder.fileName.setText(fileRequest.getPath());
        // Files that are not to be downloaded are drawn in a disabled-looking color.
        viewHolder.fileName.setTextColor(
                ContextCompat.getColor(context, fileRequest.isDownload()
                        ? R.color.listItem : R.color.common_google_signin_btn_text_light_disabled)
        );
        // Sets the checkbox
        viewHolder.fileIsDownload.setChecked(fileRequest.isDownload());
        // The listener is replaced on each bind because the row may be recycled; it must point at
        // this position's request.
        viewHolder.fileIsDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isDownload = ((CheckBox) v).isChecked();
                fileRequest.setDownload(isDownload);
                // Redraws so the text color follows the new choice.
                notifyDataSetChanged();
            }
        });

        // For the anonymous-class
        final ViewHolder holder = viewHolder;
        // Sets the click for the file
        viewHolder.file.setOnClickListener(new View.OnClickListener() {
            // Tapping anywhere on the row flips the checkbox and the request together, so the two
            // stay in sync.
            @Override
            public void onClick(View v) {
                boolean isDownload = holder.fileIsDownload.isChecked();
                holder.fileIsDownload.setChecked(!isDownload);
                fileRequest.setDownload(!isDownload);
                notifyDataSetChanged();
            }
        });

        return convertView;
    }

    /**
     * Gets all the current FileRequests.
     *
     * @return all the current FileRequests.
     */
    public ArrayList<FileRequest> getFileRequests() {
        // Returns the live list, not a copy; changes made through it appear only after
        // notifyDataSetChanged.
        return requests;
    }

    /**
     * Holds the views for the adapter.
     */
    private static class ViewHolder {
        LinearLayout file;
        View fileMargin;
        ImageView fileArrow;
        TextView fileName;
        CheckBox fileIsDownload;

    }

}
