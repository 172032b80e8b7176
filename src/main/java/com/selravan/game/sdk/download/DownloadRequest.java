/*
 * Carries one download's URL and listener into DownloadClient and brings back the path where the
 * file was saved.
 */
package com.selravan.game.sdk.download;

public final class DownloadRequest {

    /**
     * DownloadClient calls one of these per download, always on the UI thread.
     */
    public interface DownloadRequestListener {
        void onSuccess(DownloadRequest request);
        void onCancel(DownloadRequest request);
        void onFailed(DownloadRequest request);
    }

    private String url;
    private String filePath;
    private DownloadRequestListener listener;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * This is package-private because DownloadClient sets it only after a 200 response and before
     * copying the body.
     */
    void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public DownloadRequestListener getListener() {
        return listener;
    }

    public void setListener(DownloadRequestListener listener) {
        this.listener = listener;
    }
}
