package com.braritor.studmarc.androidsmartcloudstorage.utilities.driveservices;

import java.io.File;

/**
 * Contains data on a Google Drive move.
 */
public class Move {
    // ID.
    private final long id;
    // Absolute path from.
    private final String movedFrom;
    // Absolute path to.
    private final String movedTo;

    /**
     * Constructor.
     * @param id ID.
     * @param movedFrom Move from absolute path.
     * @param movedTo Move to absolute path.
     */
    Move(long id, String movedFrom, String movedTo) {
        // Both paths come straight from a queue row. The moved-to path is null in a row that has
        // not yet been completed.
        this.id = id;
        this.movedFrom = movedFrom;
        this.movedTo = movedTo;
    }

    /**
     * Get the move ID.
     * @return The move ID.
     */
    public long getId() {
        return id;
    }

    /**
     * Get move from absolute path.
     * @return Move from absolute path.
     */
    public String getMovedFrom() {
        return movedFrom;
    }

    /**
     * Get move to absolute path.
     * @return Move to absolute path.
     */
    public String getMovedTo() {
        return movedTo;
    }

    /**
     * Get file move from.
     * @return File move from.
     */
    public File getMovedFromAsFile() {
        // A null path makes the File constructor throw NullPointerException. The file itself need
        // not exist.
        return new File(movedFrom);
    }

    /**
     * Get file move to.
     * @return File move to.
     */
    public File getMovedToAsFile() {
        return new File(movedTo);
    }

}
