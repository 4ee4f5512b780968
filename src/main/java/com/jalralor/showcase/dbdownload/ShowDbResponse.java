package com.jalralor.showcase.dbdownload;

/**
 * What DownloadShowDbAsyncTask found: the show database's path, or an error message.
 */
public class ShowDbResponse {
    private String showDbPath;
    private String errorMessage;

    public String getShowDbPath() {
        return showDbPath;
    }

    public void setShowDbPath(String showDbPath) {
        this.showDbPath = showDbPath;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
