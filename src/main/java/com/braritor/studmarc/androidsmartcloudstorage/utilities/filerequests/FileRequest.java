package com.braritor.studmarc.androidsmartcloudstorage.utilities.filerequests;

/**
 * <p>This is a structure for files requested by the servers filemanager. It is used by the
 * file manager. The file will by default be downloaded.</p>
 */
public class FileRequest {

    private final String path;
    /**
     * Starts true, so every new request is downloaded until it is switched off.
     */
    private boolean download = true;

    /**
     * Creates a new FileRequest.
     *
     * @param path the path of the file
     */
    public FileRequest(String path) {
        this.path = path;
    }

    /**
     * Gets the path of the file.
     *
     * @return the path of the file.
     */
    public String getPath() {
        return path;
    }

    /**
     * Gets whether the file is to be downloaded.
     *
     * @return whether the file is to be downloaded.
     */
    public boolean isDownload() {
        return download;
    }

    /**
     * Sets whether the file is to be downloaded.
     *
     * @param download whether the file should be downloaded.
     */
    void setDownload(boolean download) {
        // Package-private, so only code in this package, such as FileRequestsAdapter, can change
        // the choice.
        this.download = download;
    }
}
