/*
 * Backs a list view that shows the folders under ASCSGlobals.ROOT_FOLDER as indented rows with a
 * watched checkbox. The constructor starts loading the root's children through loadAndAdd; getView
 * binds each row and sends taps to watchFolder or unwatchFolder, which change the in-memory flags
 * of a folder and its displayed descendants. All three hand their work to TaskAttemptsWithTimeout
 * together with success and failure runnables that refresh the list.
 */
package com.braritor.studmarc.androidsmartcloudstorage.utilities.watchedfolders;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.braritor.studmarc.androidsmartcloudstorage.ASCSGlobals;
import com.braritor.studmarc.androidsmartcloudstorage.R;
import com.braritor.studmarc.androidsmartcloudstorage.fragments.WatchedFoldersFragment;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.helpers.TaskAttemptsWithTimeout;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

public class WatchedFolderAdapter extends BaseAdapter {
    /**
     * Flat list in display order: each folder's loaded children sit right after it, and depth is
     * stored per row; loadAndAdd swaps in a whole new list rather than editing this one.
     */
    private ArrayList<WatchedFolder> folderList = new ArrayList<>();

    private final LayoutInflater layoutInflater;
    private final Context context;
    private final Activity parentActivity;
    private final WatchedFoldersFragment.WatchedFolderFragmentInterface watchedFolderFragmentInterface;

    /**
     * Caches a row's child views in the row's tag so recycled rows skip the findViewById lookups.
     */
    private static class ViewHolder {
        LinearLayout folder;
        ImageView folderArrow;
        View folderMargin;
        TextView folderName;
        CheckBox folderIsWatched;
        ProgressBar folderProgressBar;
    }

    public WatchedFolderAdapter(Context context, Activity parentActivity, WatchedFoldersFragment.WatchedFolderFragmentInterface watchedFolderFragmentInterface) {
        this.context = context;
        this.parentActivity = parentActivity;
        this.watchedFolderFragmentInterface = watchedFolderFragmentInterface;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) layoutInflater = inflater;
        else throw new IllegalStateException("Unsupported system service was being requested.");
        // Depth -1 marks the root, so loadAndAdd clears the list, gives the children depth 0 and
        // inserts them at index 0 (position -1 + 1).
        loadAndAdd(new WatchedFolder(ASCSGlobals.ROOT_FOLDER, true, -1), -1);
    }

    @Override
    public int getCount() {
        return folderList.size();
    }

    @Override
    public WatchedFolder getItem(int i) {
        return folderList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are position + 1, so they shift whenever rows are inserted before a position.
        return i + 1;
    }

    @Override
    public View getView(final int i, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.folder, parent, false);
            holder = new ViewHolder();
            holder.folder = convertView.findViewById(R.id.folder);
            holder.folderMargin = convertView.findViewById(R.id.folder_line);
            holder.folderArrow = convertView.findViewById(R.id.folder_arrow);
            holder.folderName = convertView.findViewById(R.id.folder_name);
            holder.folderIsWatched = convertView.findViewById(R.id.folder_iswatched);
            holder.folderProgressBar = convertView.findViewById(R.id.folder_progress_bar);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final WatchedFolder folder = getItem(i);

        // A final copy lets the anonymous listeners below capture the holder.
        final ViewHolder holderCopy = holder;
        holder.folder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A row tap reads the checkbox before anything changes it: checked means unwatch,
                // unchecked means watch; the checkbox is swapped for the spinner until a callback
                // refreshes the list.
                holderCopy.folderIsWatched.setVisibility(View.GONE);
                holderCopy.folderProgressBar.setVisibility(View.VISIBLE);
                if (holderCopy.folderIsWatched.isChecked()) unwatchFolder(folder);
                else watchFolder(folder);
            }
        });

        holder.folderArrow.setVisibility(View.INVISIBLE);
        // Indent grows by 10 per level: depth 0 gives 10, depth 2 gives 30.
        holder.folderMargin.getLayoutParams().width = (10 + (folder.getDistanceToRoot() * 10));
        holder.folderName.setText(folder.getFolder().getName());
        holder.folderName.setTextColor(ContextCompat.getColor(context, folder.isWatched() ? R.color.listItem : R.color.common_google_signin_btn_text_light_disabled));
        holder.folderName.setTypeface(ASCSGlobals.getRobotoTypeface(context));
        holder.folderIsWatched.setVisibility(View.VISIBLE);
        holder.folderIsWatched.setChecked(folder.isWatched());

        holder.folderIsWatched.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holderCopy.folderIsWatched.setVisibility(View.GONE);
                holderCopy.folderProgressBar.setVisibility(View.VISIBLE);
                // The CheckBox has already toggled itself when this runs, so an unchecked state
                // means the user just cleared it.
                if (!((CheckBox) v).isChecked()) unwatchFolder(folder);
                else watchFolder(folder);
            }
        });

        // Reset on every bind, so a recycled row, or one refreshed after a task, no longer shows
        // the spinner.
        holder.folderProgressBar.setVisibility(View.GONE);

        return convertView;
    }

    /**
     * Only in-memory flags change: the folder and every row found under it become unwatched. The
     * success and failure runnables both call notifyDataSetChanged so rows rebind with the spinner
     * hidden; failure also shows a toast.
     */
    private void unwatchFolder(final WatchedFolder parent) {
        new TaskAttemptsWithTimeout(new Runnable() {
            @Override
            public void run() {
                parent.setWatched(false);
                ArrayList<WatchedFolder> children = findDisplayedChildrenRecursively(parent);
                for (WatchedFolder child : children) child.setWatched(false);
            }
        }, new Runnable() {
            @Override
            public void run() {
                Log.i("ASCS", "'" + parent.getFolder().getPath() + "' and sub directories are not being watched anymore.");
                notifyDataSetChanged();
            }
        }, new Runnable() {
            @Override
            public void run() {
                Log.w("ASCS", "'" + parent.getFolder().getPath() + "' and subdirectories could not be set to unwatched.");
                Toast.makeText(context, context.getString(R.string.watched_folders_unwatched_error), Toast.LENGTH_SHORT).show();
                notifyDataSetChanged();
            }
        }, parentActivity, 10, 1000L).start();
    }


    /**
     * Same flow as unwatchFolder with the flags set to true and its own log lines and error toast.
     */
    private void watchFolder(final WatchedFolder parent) {
        new TaskAttemptsWithTimeout(new Runnable() {
            @Override
            public void run() {
                parent.setWatched(true);
                ArrayList<WatchedFolder> children = findDisplayedChildrenRecursively(parent);
                for (WatchedFolder child : children) child.setWatched(true);
            }
        }, new Runnable() {
            @Override
            public void run() {
                Log.i("ASCS", "'" + parent.getFolder().getPath() + "' and sub directories are now being watched.");
                notifyDataSetChanged();
            }
        }, new Runnable() {
            @Override
            public void run() {
                Log.w("ASCS", "'" + parent.getFolder().getPath() + "' and subdirectories could not be set to watched.");
                Toast.makeText(context, context.getString(R.string.watched_folders_watched_error), Toast.LENGTH_SHORT).show();
                notifyDataSetChanged();
            }
        }, parentActivity, 10, 1000L).start();
    }

    /**
     * Builds a new list from the current one and swaps it in only in the success runnable.
     * Position -1 means the root load, and only that case hides the fragment's progress bar, on
     * success and on failure alike.
     */
    private void loadAndAdd(final WatchedFolder parent, final int position) {
        final ArrayList<WatchedFolder> newFolderList = new ArrayList<>();

        new TaskAttemptsWithTimeout(new Runnable() {
            @Override
            public void run() {
                // For the root, folderList itself is cleared before the copy, so the new list
                // holds only the root's children.
                if (parent.getDistanceToRoot() == -1) folderList.clear();
                newFolderList.addAll(folderList);
                // Children go directly after their parent: with position 4 they are inserted
                // starting at index 5.
                newFolderList.addAll(position + 1, loadFolderContent(parent));
            }
        }, new Runnable() {
            @Override
            public void run() {
                // The parent's collapse flag flips only on success, so a failed load leaves it
                // unchanged.
                parent.toggleHasChildrenCollapsed();
                folderList = newFolderList;
                notifyDataSetChanged();
                if (position == -1) watchedFolderFragmentInterface.toggleProgressBar(false);
            }
        }, new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, context.getString(R.string.watched_folders_load_error), Toast.LENGTH_SHORT).show();
                notifyDataSetChanged();
                if (position == -1) watchedFolderFragmentInterface.toggleProgressBar(false);
            }
        }, parentActivity, 3, 10000L).start();
    }

    /**
     * Gives an empty list when the item is not a directory or listFiles returns null, as it does
     * on an I/O error.
     */
    private ArrayList<WatchedFolder> loadFolderContent(WatchedFolder folder) {
        ArrayList<WatchedFolder> filesList = new ArrayList<>();
        if (!folder.getFolder().isDirectory()) return filesList;

        ArrayList<String> watchedFolders = ASCSGlobals.getWatchedFolders(context);
        final File androidFolder = ASCSGlobals.getAndroidFolder(context);

        // Keeps only subdirectories that are not ignored and are not the Android folder; that last
        // check is skipped when getAndroidFolder returns null.
        File[] filesInFolder = folder.getFolder().listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory() && !ASCSGlobals.isFileIgnored(pathname) &&
                        (androidFolder == null || !pathname.getPath().equals(androidFolder.getPath()));
            }
        });

        if (filesInFolder == null) return filesList;

        for (File f : filesInFolder) {
            // Each child is one level deeper than its parent and takes its watched flag from the
            // stored watched-folder paths.
            filesList.add(new WatchedFolder(
                    f,
                    ASCSGlobals.isFolderWatched(watchedFolders, f),
                    folder.getDistanceToRoot() + 1));
        }

        return filesList;
    }

    /**
     * Depth-first search over the displayed rows only: each row whose parent path equals this
     * folder's path is added, followed by its own descendants. Subfolders not yet loaded into the
     * list are never reached, and each level scans the whole list.
     */
    private ArrayList<WatchedFolder> findDisplayedChildrenRecursively(WatchedFolder folder) {
        ArrayList<WatchedFolder> filesList = new ArrayList<>();

        if (!folder.getFolder().isDirectory()) return filesList;

        for (WatchedFolder element : folderList) {
            if (element.getParent().getPath().equals(folder.getFolder().getPath())) {
                filesList.add(element);
                filesList.addAll(findDisplayedChildrenRecursively(element));
            }
        }

        return filesList;
    }

    public void selectAll() {
        // A temporary root item (depth -1) is used; because the depth-0 rows have the root as
        // parent, every displayed row is marked, and the temporary item's own flag is then
        // discarded.
        watchFolder(new WatchedFolder(ASCSGlobals.ROOT_FOLDER, true, -1));
    }

    public void deselectAll() {
        unwatchFolder(new WatchedFolder(ASCSGlobals.ROOT_FOLDER, false, -1));
    }

    /**
     * Returns the live list; loadAndAdd replaces it, so a reference a caller holds stops tracking
     * the adapter after a reload.
     */
    public ArrayList<WatchedFolder> getFolderList() {
        return folderList;
    }
}
