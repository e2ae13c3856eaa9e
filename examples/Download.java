/*
 * Gets the resource length with a HEAD request, cuts it into equal blocks and starts one
 * DownloadThread per block, all sharing one DownloadTask. It then joins each thread in turn and
 * prints whether it finished, its byte count and the total against the length.
 */
import dravovan.DownloadTask;
import dravovan.DownloadThread;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

// Downloads URL to FILE with THREADS threads, one block each.
public class Download {
    public static void main(String[] args) throws Exception {
        URL url = new URL(args[0]);
        // Arguments are, in order, the URL, the output file and the thread count.
        int threads = Integer.parseInt(args[2]);
        HttpURLConnection head = (HttpURLConnection) url.openConnection();
        head.setRequestMethod("HEAD");
        long length = head.getContentLengthLong();

        DownloadTask task = new DownloadTask(url, new File(args[1]));
        task.listener = (t, error) -> System.out.println("error: " + error);
        DownloadThread[] parts = new DownloadThread[threads];
        // Ceiling division, so the blocks cover every byte: length 10 and 3 threads give block 4
        // and ranges 0-3, 4-7 and 8-9, the last one cut short by Math.min.
        long block = (length + threads - 1) / threads;
        for (int i = 0; i < threads; i++) {
            // endPos is the block's last byte: the Range header is inclusive
            parts[i] = new DownloadThread(task, i, i * block, Math.min(length, (i + 1) * block) - 1);
            parts[i].start();
        }
        long sum = 0;
        for (int i = 0; i < threads; i++) {
            parts[i].join();
            System.out.println("thread " + i + ": finished " + parts[i].isFinished()
                    + ", " + parts[i].getBytesDownloaded() + " bytes");
            sum += parts[i].getBytesDownloaded();
        }
        System.out.println("total: " + sum + " of " + length + " bytes");
    }
}
