/*
 * Tests DownloadThread against a local HttpServer that serves slices of a fixed random array for
 * Range requests. The cases are a two-block download, stopping and then resuming after
 * serialization, giving up on a path that always fails, and recovering from a 500 and a short
 * body. The server handler shares the static latches and retry counter with the tests, so /stop
 * and /retry behave as described only on their first use in a class run.
 */
package dravovan;

import com.sun.net.httpserver.HttpServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.*;

public class DownloadThreadTest {
    /**
     * Filled once from a Random seeded with 1, so every run serves the same 16194 bytes.
     */
    private static final byte[] data = new byte[16194];
    private static final AtomicInteger retryCalls = new AtomicInteger();
    private static final CountDownLatch asked = new CountDownLatch(1);
    private static final CountDownLatch go = new CountDownLatch(1);
    private static HttpServer server;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // Serves Range requests with 206. /fail always answers 500, /retry answers 500 once and then sends
    // only 100 bytes once, and /stop counts down asked on its first request and answers it after go.
    @BeforeClass
    public static void startServer() throws IOException {
        new Random(1).nextBytes(data);
        // Port 0 lets the system pick a free port, which url() reads back from the server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // Paths other than /retry get call 2, which never matches the 500 case or the 100-byte
            // case.
            int call = path.equals("/retry") ? retryCalls.getAndIncrement() : 2;
            if (path.equals("/fail") || call == 0) {
                ex.sendResponseHeaders(500, -1);
                ex.close();
                return;
            }
            // Parses "bytes=a-b" by dropping the six-character prefix and splitting at the dash.
            String[] range = ex.getRequestHeaders().getFirst("Range").substring(6).split("-");
            int from = Integer.parseInt(range[0]);
            if (path.equals("/stop") && from == 0) {
                asked.countDown();
                try {
                    go.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            // A length of 0 sends the body chunked, so its size is not needed before writing.
            ex.sendResponseHeaders(206, 0);
            OutputStream out = ex.getResponseBody();
            // Writes the inclusive range, b-a+1 bytes, except on the second /retry call, which
            // writes only 100 bytes and leaves the block incomplete.
            out.write(data, from, call == 1 ? 100 : Integer.parseInt(range[1]) - from + 1);
            ex.close();
        });
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    private static URL url(String path) throws IOException {
        return new URL("http://127.0.0.1:" + server.getAddress().getPort() + path);
    }

    private DownloadTask task(String path) throws IOException {
        return new DownloadTask(url(path), tmp.newFile());
    }

    /**
     * Every thread starts before any join, so the threads run at the same time.
     */
    private static void run(DownloadThread... threads) throws InterruptedException {
        for (DownloadThread thread : threads) {
            thread.start();
        }
        for (DownloadThread thread : threads) {
            thread.join();
        }
    }

    @Test
    public void severalThreadsDownloadTheFile() throws Exception {
        DownloadTask task = task("/file");
        // Inclusive ranges 0-8096 and 8097-16193 together cover all 16194 bytes.
        DownloadThread first = new DownloadThread(task, 0, 0, 8096);
        DownloadThread second = new DownloadThread(task, 1, 8097, 16193);
        run(first, second);
        assertArrayEquals(data, Files.readAllBytes(task.getFile().toPath()));
        assertTrue(first.isFinished() && second.isFinished());
        assertEquals(data.length, first.getBytesDownloaded() + second.getBytesDownloaded());
    }

    @Test
    public void stoppedThreadIsSavedAndResumed() throws Exception {
        DownloadTask task = task("/stop");
        AtomicInteger errors = new AtomicInteger();
        task.listener = (t, error) -> errors.incrementAndGet();
        DownloadThread thread = new DownloadThread(task, 0, 0, data.length - 1);
        thread.start();
        // Waits until the request is held inside the handler, so the stop flag is set mid-download
        // and the response is released only afterwards.
        asked.await();
        task.setStopped(true);
        go.countDown();
        thread.join();
        assertFalse(thread.isFinished());
        assertTrue(task.isStopped());
        assertEquals(0, errors.get());

        // Round-trips the stopped thread through Java serialization, and setTask then gives the
        // copy the live task before it runs again.
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        new ObjectOutputStream(saved).writeObject(thread);
        thread = (DownloadThread) new ObjectInputStream(new ByteArrayInputStream(saved.toByteArray())).readObject();
        thread.setTask(task);
        run(thread);
        assertArrayEquals(data, Files.readAllBytes(task.getFile().toPath()));
        assertTrue(thread.isFinished());
        // The resumed copy completes the file, and its count equals the whole array.
        assertEquals(data.length, thread.getBytesDownloaded());
    }

    @Test
    public void tenFailuresReportTimeOut() throws Exception {
        DownloadTask task = task("/fail");
        DownloadTask silent = task("/fail");
        StringBuilder errors = new StringBuilder();
        task.listener = (t, error) -> errors.append(error).append(';');
        DownloadThread thread = new DownloadThread(task, 0, 0, 99);
        DownloadThread other = new DownloadThread(silent, 0, 0, 99);
        run(thread, other);
        // Only the task with a listener records anything: a single "time out" entry, and both
        // tasks end up stopped.
        assertEquals("time out;", errors.toString());
        assertFalse(thread.isFinished() || other.isFinished());
        assertTrue(task.isStopped() && silent.isStopped());
    }

    @Test
    public void failedRequestIsRetried() throws Exception {
        DownloadTask task = task("/retry");
        DownloadThread thread = new DownloadThread(task, 0, 0, data.length - 1);
        run(thread);
        // Finishing here shows the thread got past both the 500 and the 100-byte body.
        assertTrue(thread.isFinished());
        assertArrayEquals(data, Files.readAllBytes(task.getFile().toPath()));
    }
}
