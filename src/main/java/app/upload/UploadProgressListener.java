package app.upload;

import com.milatro.listener.StatusListener;

/**
 * Turns the bytes written by an upload into a percentage of the task's content length for the
 * status listener.
 */
public final class UploadProgressListener {
    public final UploadTask task;
    public final StatusListener listener;

    public UploadProgressListener(UploadTask task, StatusListener listener) {
        this.task = task;
        this.listener = listener;
    }

    public void transferred(long bytes) {
        if (listener != null && task.contentLength > 0) {
            listener.onProgress((int) (bytes * 100 / task.contentLength));
        }
    }
}
