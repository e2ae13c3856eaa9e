/*
 * Callback through which a shared download reports a thread's final error.
 */
package dravovan;

/**
 * Told by a download thread when it gives up, with the error.
 */
public interface DownloadListener {
    void onError(DownloadTask task, String error);
}
