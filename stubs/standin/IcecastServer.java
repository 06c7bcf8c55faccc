/*
 * Stand-in for the stations' Icecast servers, which cannot be reached here. It listens on
 * 127.0.0.1, answers any stream address with a few blocks of silent audio bytes and an icy-name,
 * and, when asked with "Icy-Metadata: 1", with an icy-metaint header and a StreamTitle metadata
 * block after each block of audio, carrying the title it was given. Not part of the app.
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class IcecastServer implements Runnable {

    static final int METAINT = 1024;

    private static final int BLOCKS = 4;

    private final ServerSocket serverSocket;

    private final String title;

    public IcecastServer(String title) throws IOException {
        this.title = title;
        this.serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this, "icecast-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /**
     * Sends every plain HTTP request of this JVM, OkHttp's included, to this server.
     */
    public void becomeProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(getPort()));
    }

    @Override
    public void run() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                answer(socket);
            } catch (IOException exception) {
                // The client closed the stream early, as the metadata reader does.
            }
        }
    }

    private void answer(Socket socket) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
        String requestLine = reader.readLine();
        boolean metadataWanted = false;
        for (String line = reader.readLine(); line != null && !line.isEmpty(); line = reader.readLine()) {
            metadataWanted |= line.toLowerCase().startsWith("icy-metadata:") && line.endsWith("1");
        }
        System.out.println("[icecast stand-in] " + requestLine + (metadataWanted ? " (with metadata)" : ""));

        StringBuilder headers = new StringBuilder("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: Icecast stand-in\r\n");
        if (metadataWanted) {
            headers.append("icy-metaint: ").append(METAINT).append("\r\n");
        }
        OutputStream out = socket.getOutputStream();
        out.write(headers.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
        byte[] audio = new byte[METAINT];
        // Sends four blocks and then closes, unlike an Icecast server, which keeps streaming until
        // the client disconnects.
        for (int block = 0; block < BLOCKS; block++) {
            out.write(audio);
            if (metadataWanted) {
                out.write(metadata());
            }
        }
        out.flush();
    }

    /**
     * One length byte counting 16-byte units, then "StreamTitle='...';" padded with zeros.
     */
    private byte[] metadata() {
        byte[] text = String.format("StreamTitle='%s';", title).getBytes(StandardCharsets.UTF_8);
        int units = (text.length + 15) / 16;
        byte[] block = Arrays.copyOf(new byte[]{(byte) units}, 1 + units * 16);
        System.arraycopy(text, 0, block, 1, text.length);
        return block;
    }
}
