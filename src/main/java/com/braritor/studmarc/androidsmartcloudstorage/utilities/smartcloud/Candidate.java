package com.braritor.studmarc.androidsmartcloudstorage.utilities.smartcloud;

/**
 * A mirrored file that could become a dummy file, as one smart_cloud row. Two candidates for the
 * same path are equal.
 */
public class Candidate {
    private static final double DAY = 24 * 60 * 60 * 1000.0;

    private final String path;
    private final long size;
    // Mean time between accesses in milliseconds, -1 before the first access.
    private final long period;
    private final long lastAccess;
    private final int accesses;
    // How often the user kept the file when it was suggested.
    private final int denied;
    // The user's choice on screen.
    private boolean currentlyDenied = false;

    /**
     * The stored gain is not kept: recalculateGain gives the current one.
     */
    public Candidate(String path, long size, long period, long lastAccess, int accesses, int denied, int gain) {
        this.path = path;
        this.size = size;
        this.period = period;
        this.lastAccess = lastAccess;
        this.accesses = accesses;
        this.denied = denied;
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    public int getDenied() {
        return denied;
    }

    public boolean isCurrentlyDenied() {
        return currentlyDenied;
    }

    public void setCurrentlyDenied(boolean currentlyDenied) {
        this.currentlyDenied = currentlyDenied;
    }

    /**
     * @return the number of accesses including one at the given time.
     */
    public int accessed(long currentTime) {
        return accesses + 1;
    }

    /**
     * @return the mean time between accesses including the time from the last access to now.
     */
    public long recalculatePeriod(long currentTime) {
        long sinceLastAccess = Math.max(0, currentTime - lastAccess);
        if (period < 0 || accesses == 0)
            return sinceLastAccess;
        return (period * accesses + sinceLastAccess) / (accesses + 1);
    }

    /**
     * Large files that are used rarely and were last used long ago gain most; every earlier
     * denial divides the gain.
     *
     * @return the gain, scaled to an int.
     */
    public int recalculateGain(long currentTime) {
        double sizeInMiB = size / (1024.0 * 1024.0);
        double daysSinceLastAccess = Math.max(0, currentTime - lastAccess) / DAY;
        // A file never opened again is as rare as its time since the last access.
        double daysBetweenAccesses = period < 0 ? daysSinceLastAccess : period / DAY;
        double gain = 100 * sizeInMiB * (1 + daysSinceLastAccess) * (1 + daysBetweenAccesses) / (1 + denied);
        return (int) Math.min(Integer.MAX_VALUE, gain);
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof Candidate && ((Candidate) object).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}
