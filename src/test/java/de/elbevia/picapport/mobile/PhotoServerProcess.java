/*
 * Starts the photo server program from stubs/photo-server/PhotoServer.java as a child Java process
 * on a free loopback port, serving a new temporary photo directory, and checks that its first
 * output line starts with "listening". A daemon thread then copies each further output line into a
 * thread-safe list. printed and waitFor poll that list, so tests can check what the program logged
 * after register or after a request from the app. storeServer is static and writes a server row
 * straight into the app's database, and close ends the process.
 */
package de.elbevia.picapport.mobile;

import static org.junit.Assert.assertTrue;

import de.elbevia.picapport.mobile.data.db.ServerObj;
import de.elbevia.picapport.mobile.data.db.ServersTable;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;

/**
 * Runs the stand-in photo server as the README starts it, on a free loopback port, and collects
 * the lines it prints.
 */
class PhotoServerProcess implements AutoCloseable {
    final int port = freePort();
    final File photos;
    private final Process process;
    /**
     * A copy-on-write list, because the reader thread appends to it while the test thread iterates
     * it in printed.
     */
    private final List<String> lines = new CopyOnWriteArrayList<>();

    PhotoServerProcess() throws Exception {
        photos = Files.createTempDirectory("photos").toFile();
        // The java launcher of the running JVM runs the single source file directly, and the
        // relative path resolves against the working directory. Error output is merged, so it
        // appears in the first line and in lines.
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/photo-server/PhotoServer.java", String.valueOf(port), photos.getPath())
                .redirectErrorStream(true).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String first = out.readLine();
        // readLine blocks until the program prints its first line. If the program exits first, the
        // line is null and the assertion fails with that text.
        assertTrue("stand-in did not start: " + first, first != null && first.startsWith("listening"));
        Thread reader = new Thread(() -> {
            try {
                for (String line = out.readLine(); line != null; line = out.readLine()) {
                    lines.add(line);
                }
            } catch (Exception ignored) {
                // the process ended
            }
        });
        // A daemon thread cannot keep the test JVM alive, and it ends once the process output
        // reaches end of stream.
        reader.setDaemon(true);
        reader.start();
    }

    static int freePort() {
        // Binding port 0 lets the system pick a free port, which is released again when the socket
        // closes.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    String url(String host) {
        return "http://" + host + ":" + port + "/picapport";
    }

    /** What the gallery's page does after its own login: registers the app's token. */
    void register(String user, String device, String token) throws Exception {
        // setDoOutput turns the request into a POST of the form body. The user is sent as given,
        // while device and token are URL-encoded.
        HttpURLConnection connection = (HttpURLConnection) new URL(url("127.0.0.1") + "/appconnector").openConnection();
        connection.setDoOutput(true);
        try (OutputStream body = connection.getOutputStream()) {
            body.write(("cmd=register&user=" + user + "&device=" + URLEncoder.encode(device, "UTF-8")
                    + "&token=" + URLEncoder.encode(token, "UTF-8")).getBytes("UTF-8"));
        }
        assertTrue(connection.getResponseCode() == 200);
        // The response code can arrive before the reader thread has copied the program's log line,
        // so this waits for that line.
        waitFor("register");
    }

    /** Whether the stand-in printed a line starting with that text (waits up to 5 s for it). */
    boolean printed(String start) throws InterruptedException {
        // Fifty rounds of 100 ms give the five seconds, and each round scans every line collected
        // so far.
        for (int i = 0; i < 50; i++) {
            for (String line : lines) {
                if (line.startsWith(start)) {
                    return true;
                }
            }
            Thread.sleep(100);
        }
        return false;
    }

    void waitFor(String start) throws InterruptedException {
        assertTrue("stand-in printed no '" + start + "' in " + lines, printed(start));
    }

    /** Stores a server entry with the credentials that the page's login leaves in its row. */
    static ServerObj storeServer(String url, String name, String user, String token, boolean stayLoggedIn) {
        ServersTable table = new ServersTable(RuntimeEnvironment.getApplication());
        table.open();
        table.createServerObj(new ServerObj(url, name));
        ServerObj server = table.getServerByName(name);
        server.setUserid(user);
        server.setToken(token);
        server.setStayloggedin(stayLoggedIn);
        table.updateServerObj(server);
        // Rereading by id returns the row as the table stored it, including the device value that
        // ScreensaverTest reads.
        server = table.getServerById(server.getId());
        table.close();
        return server;
    }

    List<String> lines() {
        return lines;
    }

    @Override
    public void close() {
        process.destroy();
    }
}
