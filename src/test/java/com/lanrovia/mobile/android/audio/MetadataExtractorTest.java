/*
 * Runs MetadataExtractor against a local MockWebServer and collects what it reports in a blocking
 * queue. icecast builds a response holding a given number of audio bytes, one length byte in
 * 16-byte units, and the metadata zero-padded to that length, with icy-metaint naming the audio
 * length. Each test enqueues responses in the order the extractor is expected to request them and
 * then checks the reported titles and the requests the server saw. The server is started before
 * and shut down after each test.
 */
package com.lanrovia.mobile.android.audio;

import com.lanrovia.mobile.android.AppTestCase;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okio.Buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class MetadataExtractorTest extends AppTestCase {

    private final MockWebServer server = new MockWebServer();

    private final BlockingQueue<String> titles = new LinkedBlockingQueue<>();

    private final MetadataListener listener = (title, time) -> titles.add(title + " @" + time);

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; server.url builds addresses with it.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /**
     * Audio bytes up to the metadata interval, then the length byte and the padded metadata.
     */
    private static MockResponse icecast(int interval, String metadata) {
        byte[] text = metadata.getBytes(StandardCharsets.UTF_8);
        // Rounds the length up to 16-byte units: the 39-byte "Night Drive" metadata gives (39 +
        // 15) / 16 = 3 units.
        int units = (text.length + 15) / 16;
        // copyOf pads with zero bytes, so 3 units write 48 bytes, the last 9 zero.
        Buffer body = new Buffer().write(new byte[interval]).writeByte(units).write(Arrays.copyOf(text, units * 16));
        return new MockResponse().addHeader("icy-metaint", interval).setBody(body);
    }

    @Test
    public void theTitleComesFromInlineMetadataElseTheIcyNameElseTheSecondAddress() throws Exception {
        server.enqueue(icecast(64, "StreamTitle='Night Drive';StreamUrl='';"));
        new MetadataExtractor(listener).getTitle(server.url("/groove").toString(), 7L);
        assertEquals("Night Drive @7", titles.poll(5, TimeUnit.SECONDS));
        // The request must ask for inline metadata with Icy-Metadata: 1.
        assertEquals("1", server.takeRequest().getHeader("Icy-Metadata"));

        // No icy-metaint here, so the title must come from the icy-name header.
        server.enqueue(new MockResponse().addHeader("icy-name", "Radio Test"));
        new MetadataExtractor(listener).getTitle(server.url("/named").toString(), 8L);
        assertEquals("Radio Test @8", titles.poll(5, TimeUnit.SECONDS));
        server.takeRequest();

        // An empty first response must send the extractor to the second address, which carries the
        // metadata.
        server.enqueue(new MockResponse());
        server.enqueue(icecast(16, "StreamTitle='Second';"));
        new MetadataExtractor(listener).getTitle(server.url("/live").toString(), 9L);
        assertEquals("Second @9", titles.poll(5, TimeUnit.SECONDS));
        assertEquals("/live", server.takeRequest().getPath());
        // The second address is the first with "/;stream/1" appended.
        assertEquals("/live/;stream/1", server.takeRequest().getPath());
    }

    @Test
    public void aBlankTitleIsNotReportedAndACallWhileOneRunsIsDropped() throws Exception {
        // The delay keeps the first request running while the second getTitle call is made.
        server.enqueue(icecast(16, "StreamTitle='';").setBodyDelay(500, TimeUnit.MILLISECONDS));
        server.enqueue(icecast(16, "StreamTitle=' ';"));
        MetadataExtractor extractor = new MetadataExtractor(listener);
        extractor.getTitle(server.url("/quiet").toString(), 1L);
        extractor.getTitle(server.url("/quiet").toString(), 2L);
        // Nothing reaches the listener within 2 s for the empty and whitespace-only titles.
        assertNull(titles.poll(2, TimeUnit.SECONDS));
        // The server saw exactly two requests across the two calls.
        assertEquals(2, server.getRequestCount());
    }
}
