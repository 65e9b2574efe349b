package com.braritor.studmarc.androidsmartcloudstorage.utilities.smartcloud;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.braritor.studmarc.androidsmartcloudstorage.ASCSGlobals;
import com.braritor.studmarc.androidsmartcloudstorage.database.ASCSData;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

/**
 * This class handles smart cloud data.
 */
public class SmartCloudData extends ASCSData {
    /** The table columns of the smart cloud data. */
    private final String[] smartCloudColumns = {"path", "size", "no_of_accesses", "denied", "last_access", "period", "gain"};
    /**
     * Columns of the smart_cloud_suggestions table. cursorToSuggestion reads each of them by name,
     * so every column it reads must be listed here.
     */
    private final String[] smartCloudSuggestionColumns = {"id", "path", "size", "time", "denied"};

    /**
     * Initializes this helper class.
     *
     * @param context The current application context.
     */
    public SmartCloudData(Context context) {
        super(context);
    }

    /**
     * Adds a tracking row for a regular file that is not tracked yet. Only path, size and
     * last_access are set here; every other column keeps the value the table gives a new row.
     * Directories, missing files and already tracked paths are ignored.
     */
    public void insertPath(File file) {
        if (!file.isFile() || doesPathAlreadyExist(file.getPath())) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put("path", file.getPath());
        values.put("size", file.length());
        values.put("last_access", Calendar.getInstance().getTimeInMillis());
        try {
            getDb().insert("smart_cloud", null, values);
        } catch (SQLException e) {
            Log.e("ASCS", "Database error while inserting path '" + file.getPath() + "'.", e);
        }
    }

    /** @return true if the path is already in the smart cloud database, false otherwise. */
    private boolean doesPathAlreadyExist(String path) {
        boolean value = false;
        try {
            // Only existence matters, so the query is limited to one row. The path is embedded as
            // a quoted literal and goes through escapeSingleQuotes first.
            Cursor cursor = getDb().query("smart_cloud", smartCloudColumns, "path = '" + escapeSingleQuotes(path) + "'", null, null, null, null, "1");
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                value = true;
            }
            cursor.close();
        } catch (SQLException e) {
            Log.e("ASCS", "Database error while querying if file already exists in smart cloud database.", e);
        }
        // Also false when the query fails, so callers treat a database error as "not present".
        return value;
    }

    /** @return true if sub paths to a path already exist in the smart cloud database, false otherwise. */
    private boolean doSubPathsAlreadyExist(String path) {
        boolean value = false;
        try {
            // Matches the path itself and every stored path inside its folder, compared exactly.
            Cursor cursor = getDb().query("smart_cloud", smartCloudColumns, "path = ? OR substr(path, 1, length(?)) = ?", new String[]{path, path + "/", path + "/"}, null, null, null, null);
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                value = true;
            }
            cursor.close();
        } catch (SQLException e) {
            Log.e("ASCS", "Database error while querying if file already exists in smart cloud database.", e);
        }
        return value;
    }

    /**
     * Sets all database paths to the newPath and subpaths.
     *
     * @param oldPath The path to change.
     * @param newPath The new path.
     */
    public void movePath(String oldPath, String newPath) {
        // The order matters. Entries at newPath are cleared first, so the renamed rows do not end
        // up beside rows that already had the target path. Then oldPath and its sub paths are
        // rewritten. When nothing under oldPath is tracked, the files now at newPath are inserted
        // instead.
        if (oldPath.equals(newPath)) {
            return;
        }
        // Check if newPath and sub paths already exist in database. If so, remove. Exemption: if newPath is a file. If removals was
        // successful, continue to update related oldPath elements;
        if (doesPathAlreadyExist(newPath) || (!ASCSGlobals.isFile(newPath) && doSubPathsAlreadyExist(newPath))) {
            if (ASCSGlobals.isFile(newPath)) {
                removePath(newPath);
            } else {
                removePathAndSubPaths(newPath);
            }
        }
        if (doesPathAlreadyExist(oldPath) || (!ASCSGlobals.isFile(oldPath) && doSubPathsAlreadyExist(oldPath))) {
            ArrayList<String> pathsToChange = new ArrayList<>();
            pathsToChange.add(oldPath);
            // Only add sub paths if is folder.
            if (!ASCSGlobals.isFile(newPath)) {
                pathsToChange.addAll(getSubPathsOf(oldPath));
            }
            // Paths are matched and replaced literally, not as regular expressions.
            String oldPathPattern = Pattern.quote(oldPath);
            // With oldPath "/a/b" and newPath "/c/d", "/a/b/x.txt" becomes "/c/d/x.txt". Only the
            // first occurrence is replaced.
            String newPathReplacement = Matcher.quoteReplacement(newPath);
            for (String path : pathsToChange) {
                ContentValues values = new ContentValues();
                values.put("path", path.replaceFirst(oldPathPattern, newPathReplacement));
                try {
                    getDb().update("smart_cloud", values, "path = '" + escapeSingleQuotes(path) + "'", null);
                    Log.d("ASCS", "SmartCloudData: Renamed '" + path + "' to '" + path.replaceFirst(oldPathPattern, newPathReplacement) + "'");
                } catch (SQLException e) {
                    Log.e("ASCS", "Database error while moving path '" + path + "' to '" + path.replaceFirst(oldPathPattern, newPathReplacement) + "'.", e);
                }
            }
        } else {
            // The old path did not exist, so all files in the new path need to be inserted.
            for (String path : ASCSGlobals.findPathsInFolder(context, new File(newPath), ASCSGlobals.getWatchedFolders(context), ASCSGlobals.getExemptedFileTypes(context))) {
                // insertPath skips non-files and paths already tracked, so a path listed twice
                // still yields one row.
                insertPath(new File(path));
            }
        }
    }

    /**
     * Updates a path after an access.
     *
     * @param file The path that was accessed.
     */
    public void update(File file) {
        // Accesses to files that are not tracked are not recorded.
        Candidate candidate = getCandidate(file.getPath());
        if (candidate == null) {
            // file is not yet in data set, so return.
            return;
        }
        // This single timestamp is used for last_access and for both candidate calculations, so
        // the three values agree.
        long currentTime = Calendar.getInstance().getTimeInMillis();

        ContentValues values = new ContentValues();
        values.put("last_access", currentTime);
        values.put("no_of_accesses", candidate.accessed(currentTime));
        values.put("period", candidate.recalculatePeriod(currentTime));
        // The size is read again because the file may have changed since it was inserted.
        values.put("size", file.length());
        try {
            getDb().update("smart_cloud", values, "path = '" + escapeSingleQuotes(file.getPath()) + "'", null);
        } catch (SQLException e) {
            Log.e("ASCS", "Database error while updating path '" + file.getPath() + "'.", e);
        }
    }

    /**
     * Updates the gain value in the database of a path.
     *
     * @param path The path.
     * @param gain The new gain.
     */
    private void updateGain(String path, int gain) {
        ContentValues values = new ContentValues();
        values.put("gain", gain);
        try {
            getDb().update("smart_cloud", values, "path = '" + escapeSingleQuotes(path) + "'", null);
        } catch (SQLException e) {
            Log.e("ASCS", "Database error while updating path '" + path + "'.", e);
        }
    }

    /**
     * Removes a path from the database.
     *
     * @param path The path to remove.
     */
    public void removePath(String path) {
        try {
            getDb().delete("smart_cloud", "path = '" + escapeSingleQuotes(path) + "'", null);
        } catch (SQLException e) {
            Log.e("ASCS", "Database error while deleting path '" + path + "'.", e);
        }
    }

    /**
     * Removes a path and all its sub paths from the database.
     *
     * @param path The sub path to remove plus the path itself.
     */
    public void removePathAndSubPaths(String path) {
        try {
            // Deletes the path itself and every stored path inside its folder, compared exactly.
            getDb().delete("smart_cloud", "path = ? OR substr(path, 1, length(?)) = ?", new String[]{path, path + "/", path + "/"});
        } catch (SQLException e) {
            Log.e("ASCS", "Database error while deleting path '" + path + "'.", e);
        }
    }

    /**
     * Returns a list of candidates larger than the minimum size, least recently accessed first.
     *
     * @param requestedSpaceToFree The space needed to be freed.
     * @param minimumSize The size that every candidate exceeds.
     */
    public ArrayList<Candidate> getCandidatesSimpleAlgorithm(long requestedSpaceToFree, long minimumSize) {
        ArrayList<Candidate> candidates = new ArrayList<>();

        try {
            // Only rows strictly larger than minimumSize are kept. With minimumSize 5000000, a file
            // of exactly 5000000 bytes is excluded. The oldest last_access comes first.
            Cursor cursor = getDb().query("smart_cloud", smartCloudColumns, "size > " + minimumSize, null, null, null, "last_access ASC", null);

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                candidates.add(cursorToCandidate(cursor));
                cursor.moveToNext();
            }
            cursor.close();
        } catch (SQLException e) {
            Log.e("ASCS", "Database error while querying for all requested files.", e);
        }
        return candidates;
    }

    /**
     * Recalculates all gain values and returns a list of all candidates, sorted by gain in descending order.
     *
     * @param currentTime The current time.
     * @return A list of candidates, sorted by gain in descending order.
     */
    public ArrayList<Candidate> getUpdatedCandidates(long currentTime) {
        // Update all gains first.
        for (Candidate candidate : getCandidates()) {
            // If an update fails, it is only logged, and that row keeps its old gain in the result
            // below.
            updateGain(candidate.getPath(), candidate.recalculateGain(currentTime));
        }

        // Read again so the database sorts by the freshly written gains.
        return getCandidates();
    }

    /**
     * Returns all candidates, sorted by gain in descending order.
     *
     * @return All candidates, sorted by gain in descending order.
     */
    private ArrayList<Candidate> getCandidates() {
        ArrayList<Candidate> candidates = new ArrayList<>();

        try {
            // No filter, so every tracked row is returned.
            Cursor cursor = getDb().query("smart_cloud", smartCloudColumns, null, null, null, null, "gain DESC", null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                candidates.add(cursorToCandidate(cursor));
                cursor.moveToNext();
            }
            cursor.close();
        } catch (SQLException e) {
            Log.e("ASCS", "Database error while querying for all requested files.", e);
        }
        return candidates;
    }

    /** @return The candidate with the path, null if none was found. */
    @Nullable
    private Candidate getCandidate(String path) {
        Candidate candidate = null;
        try {
            Cursor cursor = getDb().query("smart_cloud", smartCloudColumns, "path = '" + escapeSingleQuotes(path) + "'", null, null, null, null, "1");
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                candidate = cursorToCandidate(cursor);
            }
            cursor.close();
        } catch (SQLException e) {
            Log.e("ASCS", "Database error while querying for all requested files.", e);
        }
        return candidate;
    }

    /** @return The candidate object of the cursor. Has to be adjusted in {@link #smartCloudColumns}. */
    private Candidate cursorToCandidate(Cursor cursor) {
        // Columns are looked up by name, so each must appear in smartCloudColumns. Note that the
        // constructor takes period before last_access, unlike the column order.
        return new Candidate(cursor.getString(cursor.getColumnIndex("path")), cursor.getLong(cursor.getColumnIndex("size")), cursor.getLong(cursor.getColumnIndex("period")),
                cursor.getLong(cursor.getColumnIndex("last_access")), cursor.getInt(cursor.getColumnIndex("no_of_accesses")), cursor.getInt(cursor.getColumnIndex("denied")),
                cursor.getInt(cursor.getColumnIndex("gain")));
    }

    /**
     * Returns all paths in the database.
     *
     * @return All paths.
     */
    public ArrayList<String> getAllPaths() {
        ArrayList<String> paths = new ArrayList<>();
        try {
            Cursor cursor = getDb().query("smart_cloud", smartCloudColumns, null, null, null, null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                paths.add(cursor.getString(cursor.getColumnIndex("path")));
                cursor.moveToNext();
            }
            cursor.close();
        } catch (SQLException e) {
            Log.e("ASCS", "Database error while querying for all paths.", e);
        }
        return paths;
    }

    /**
     * Returns all paths of sub paths of the given path.
     *
     * @param path The path to get the sub paths from.
     * @return All paths inside the folder path, compared exactly.
     */
    private ArrayList<String> getSubPathsOf(String path) {
        ArrayList<String> paths = new ArrayList<>();
        try {
            Cursor cursor = getDb().query("smart_cloud", smartCloudColumns, "substr(path, 1, length(?)) = ?", new String[]{path + "/", path + "/"}, null, null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                paths.add(cursor.getString(cursor.getColumnIndex("path")));
                cursor.moveToNext();
            }
            cursor.close();
        } catch (SQLException e) {
            Log.e("ASCS", "Database error while querying for all sub paths of '" + path + "'.", e);
        }
        return paths;
    }

    /**
     * Overwrites the denied column with the given value. The caller decides the new value.
     */
    public void setNewDeniedValue(String path, int newDeniedValue) {
        ContentValues values = new ContentValues();
        values.put("denied", newDeniedValue);
        try {
            getDb().update("smart_cloud", values, "path = '" + escapeSingleQuotes(path) + "'", null);
        } catch (SQLException e) {
            Log.e("ASCS", "Database error while incrementing denied value of path '" + path + "'.", e);
        }
    }

    /**
     * Inserts the suggestion of the file into the database.
     *
     * @param file The file that was suggested.
     * @param denied Stored as the denied flag of the suggestion.
     */
    public void insertSuggestion(File file, boolean denied) {
        // Only regular files are recorded. Directories and missing paths are ignored.
        if (!file.isFile()) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("path", file.getPath());
        values.put("size", file.length());
        // The time orders the rows when they are read back for upload.
        values.put("time", Calendar.getInstance().getTimeInMillis());
        values.put("denied", denied ? 1 : 0);

        try {
            getDb().insert("smart_cloud_suggestions", null, values);
        } catch (SQLException e) {
            Log.e("ASCS", "Database error while inserting path '" + file.getPath() + "'.", e);
        }
    }

    /**
     * Returns all suggestions that were not yet uploaded. Return only up to 100 entries.
     */
    public ArrayList<Suggestion> getNotUploadedSuggestions() {
        ArrayList<Suggestion> suggestions = new ArrayList<>();
        try {
            // Oldest first, at most 100 rows per call. Locale.ENGLISH keeps the limit in ASCII
            // digits whatever the device locale.
            Cursor cursor = getDb().query("smart_cloud_suggestions", smartCloudSuggestionColumns, null, null, null, null, "time ASC",
                    String.format(Locale.ENGLISH, "%d", 100));

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                suggestions.add(cursorToSuggestion(cursor));
                cursor.moveToNext();
            }
            cursor.close();
        } catch (SQLException e) {
            Log.e("ASCS", "Database error while getting not uploaded suggestions.", e);
        }
        return suggestions;

    }

    /** @return The suggestion object of the cursor. */
    private Suggestion cursorToSuggestion(Cursor cursor) {
        // denied is stored as 1 or 0. Any value other than 1 reads as false.
        return new Suggestion(cursor.getLong(cursor.getColumnIndex("id")), cursor.getString(cursor.getColumnIndex("path")), cursor.getLong(cursor.getColumnIndex("size")),
                cursor.getLong(cursor.getColumnIndex("time")), cursor.getInt(cursor.getColumnIndex("denied")) == 1);
    }

    /** Removes the uploaded suggestions from the database collection of actions to upload. */
    public void removeUploaded(ArrayList<Suggestion> suggestions) {
        // Joins the ids with ", ". For ids 3, 7 and 12 this gives "id IN (3, 7, 12)". The capacity
        // is only a starting size and the builder grows as needed.
        StringBuilder builder = new StringBuilder(600);
        String concatenate = "";
        for (Suggestion suggestion : suggestions) {
            builder.append(concatenate);
            builder.append(suggestion.getId());
            concatenate = ", ";
        }
        try {
            // The log line is written only when at least one row was actually removed.
            int deleted = getDb().delete("smart_cloud_suggestions", "id IN (" + builder.toString() + ")", null);
            if (deleted > 0) {
                Log.d("ASCS", builder.toString() + " leaving smart cloud suggestions data list.");
            }
        } catch (SQLException e) {
            Log.e("ASCS", "Database error while deleting uploaded suggestions.", e);
        }
    }
}
