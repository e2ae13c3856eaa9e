/*
 * Downloads one inclusive byte range of a remote file over HTTP and writes it at the same offsets
 * in the task's output file. The constructor takes the URL, file and block bounds from the task,
 * and run requests the range from currentPos, or from startPos when resume is set. Failed attempts
 * retry after a two-second pause, and the task's shared stopped flag is cleared at the start,
 * checked after every read, and set when the block ends unfinished.
 */
package dravovan;

import com.og.unite.common.OGSdkLogUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

public class DownloadThread extends Thread  implements Serializable {
    /**
     * Maximum bytes read and written per loop pass.
     */
    private static int bufferSize = 8096;

    // 所属下载任务
    private transient DownloadTask task;

    // 线程编号
    private int threadIndex;

    // 文件分块起点
    private long startPos;

    // 文件分块当前位置
    private long currentPos;

    // 文件分块终点
    private long endPos;

    // 输出文件
    private transient File file;

    // 文件url
    private URL url;

    // 线程是否下载完成
    private boolean finished;

    // 线程已下载字节数
    private long bytesDownloaded;

    // 是否从分块起点请求
    private boolean resume;


    /**
     * endPos is inclusive, matching the Range header format, so a block of 0 to 99 holds 100
     * bytes.
     */
    public DownloadThread(DownloadTask task, int threadIndex, long startPos, long endPos) {
        super();
        this.task = task;
        this.threadIndex = threadIndex;
        this.url = task.getUrl();
        this.startPos = startPos;
        this.currentPos = startPos;
        this.endPos = endPos;
        this.file = task.getFile();
        this.finished = false;
        this.bytesDownloaded = 0;
    }

    /**
     * task is transient, so a deserialized thread has a null task until this is called, and run
     * would fail on its first use.
     */
    public void setTask(DownloadTask task) {
        this.task = task;
    }

    public boolean isFinished() {
        return finished;
    }

    public long getBytesDownloaded() {
        return bytesDownloaded;
    }

    @Override
    public void run() {
        byte[] buf = new byte[bufferSize];
        int readLen = 0;
        HttpURLConnection conn = null;

        BufferedInputStream bis = null;
        // 打开文件
        RandomAccessFile raf = null;

        try {
            raf = new RandomAccessFile(task.getFile(), "rw");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // Clears any earlier stop so this run is not abandoned at its first read.
        task.setStopped(false);

        // errCount is reset after each successful read, so the loop gives up only after ten failed
        // attempts in a row.
        int errCount = 0;
        retry:
        while (errCount < 10) {
            try {
                // 打开HTTP连接
                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(5 * 1000);
                conn.setConnectTimeout(5 * 1000);
                conn.setAllowUserInteraction(true);
                conn.setRequestMethod("GET");

                // 设置下载起点与终点，格式为：bytes=startPos-endPos
                if (resume) {
                    // 从分块起点下载
                    conn.setRequestProperty("Range", "bytes="
                            + startPos + "-" + endPos);
                    // Seeking to the requested range start makes each received byte land at its
                    // own file offset.
                    raf.seek(startPos);
                } else {
                    // 从当前位置继续下载
                    conn.setRequestProperty("Range", "bytes="
                            + currentPos + "-" + endPos);
                    raf.seek(currentPos);
                }
                // 获取输入流
                bis = new BufferedInputStream(conn.getInputStream());

                // 执行下载
                while (currentPos <= endPos
                        && (readLen = bis.read(buf, 0, bufferSize)) != -1) {
                    // 向输出文件中写数据
                    errCount = 0;
                    raf.write(buf, 0, readLen);
                    currentPos = currentPos + readLen; // 增加当前文件位置
                    if (currentPos > endPos) {
                        // Counts only bytes up to endPos. For example, with currentPos 96, readLen
                        // 8 and endPos 99, currentPos becomes 104 and 8 - 5 + 1 = 4 bytes are
                        // added, covering 96 to 99.
                        bytesDownloaded = bytesDownloaded
                                + (readLen - (currentPos - endPos)) + 1;
                    } else {
                        bytesDownloaded = bytesDownloaded + readLen;
                    }

                    // 任务已停止，不标记完成
                    if (task.isStopped()) {
                        // Leaves both loops with finished still false. Because the task is
                        // stopped, no error is reported.
                        break retry;
                    }
                }
                // The stream ended before the block end: retry from currentPos.
                if (currentPos <= endPos) {
                    // Throwing sends control to the catch, so the next attempt reconnects from
                    // currentPos.
                    throw new IOException("stream ended early");
                }
                finished = true;
                bis.close();
                raf.close();
                break;
            } catch (Exception e) {
                // The same message is logged for every exception, not only timeouts.
                OGSdkLogUtil.d("THRANSDK", "thread connect time out");
                if (conn != null) {
                    conn.disconnect();
                }
                try {
                    TimeUnit.SECONDS.sleep(2);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                errCount++;
            }
        }
        if (!finished && !task.isStopped() && task.listener != null) {
            // Reported only for a failure this thread hit itself, and only if a listener is set.
            task.listener.onError(task, "time out");
        }
        if (!finished) {
            // Any other thread of the same task sees this flag at its next read check and stops
            // too.
            task.setStopped(true);

        }
        try {
            // The null checks cover a file that never opened and a connection that never gave a
            // stream.
            if(bis != null){
                bis.close();
            }
            if(raf != null){
                raf.close();
            }
        } catch (IOException e) {
            e.printStackTrace();

        }
    }
}
