/*
 * Holds what every thread of one download reads: the URL, the output file, a stop flag and an
 * optional error listener.
 */
package dravovan;

import java.io.File;
import java.net.URL;

/**
 * The task that its download threads share: the file's url, the output file and the stop flag.
 */
public class DownloadTask {
    // 文件url
    private URL url;

    // 输出文件
    private File file;

    // 任务是否已停止
    private volatile boolean stopped;

    // 下载监听器，由调用方设置
    public DownloadListener listener;

    public DownloadTask(URL url, File file) {
        this.url = url;
        this.file = file;
    }

    public URL getUrl() {
        return url;
    }

    public File getFile() {
        return file;
    }

    public boolean isStopped() {
        return stopped;
    }

    /**
     * Any thread may call this, and the volatile field makes the new value visible to the others.
     */
    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }
}
