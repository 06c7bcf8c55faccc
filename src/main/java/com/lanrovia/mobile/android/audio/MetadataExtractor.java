/*
 * Fetches the current title of an Icecast-style audio stream on one background thread and reports
 * it to a MetadataListener. getTitle starts one Extractor at a time under a lock-guarded running
 * flag; the extractor requests the stream with metadata enabled, skips the announced number of
 * audio bytes, reads one metadata block and pulls out StreamTitle. If the first URL yields
 * nothing, a second URL built from it is tried, and a non-blank result is passed on with the
 * caller's start time.
 */
package com.lanrovia.mobile.android.audio;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.lanrovia.mobile.android.log.Log;
import com.lanrovia.mobile.android.log.LogFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;

public class MetadataExtractor {
    /**
     * Sent as "1" to ask the server to interleave metadata blocks with the audio; the icy-metaint
     * reply header gives the audio byte count before each block.
     */
    private static String IcecastMetadataRequestHeader = "Icy-Metadata";
    private static String IcecastMetadataOffset = "icy-metaint";
    private static String AlternativeUrlContext = ";stream/1";

    protected final Log log = LogFactory.getLog(getClass());

    private final OkHttpClient client = new OkHttpClient();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Guards running; the worker thread clears it under this same lock.
     */
    private final Lock lock = new ReentrantLock();
    private final MetadataListener listener;

    /**
     * True from a submit until that Extractor's finally block has run.
     */
    private boolean running;

    public MetadataExtractor(MetadataListener listener) {
        this.listener = listener;
    }

    public void getTitle(String url, long startTime) {
        lock.lock();
        try {
            // Calls made while an extraction is in progress are dropped, not queued, so only the
            // first URL of an overlapping burst is fetched.
            if (running) {
                log.warn("Another extractor is already running");
                return;
            }
            running = true;
            executor.submit(new Extractor(url, startTime));
        } finally {
            lock.unlock();
        }
    }

    private class Extractor implements Runnable {
        private final String url;
        private final long startTime;

        public Extractor(String url, long startTime) {
            this.url = url;
            this.startTime = startTime;
        }

        @Override
        public void run() {
            String title = null;
            try {
                title = extract(url);
                // Returning here still runs the finally block, which is where the listener is
                // notified.
                if (StringUtils.isNotBlank(title)) return;

                String altUrl = String.format("%s/%s", url, AlternativeUrlContext);
                title = extract(altUrl);
            } catch (Throwable ex) {
                log.error(ex);
            } finally {
                // The listener runs on the executor thread before running is cleared, so a
                // getTitle call made from inside it is dropped.
                if (listener != null && StringUtils.isNotBlank(title)) {
                    listener.onTitleChanged(title, startTime);
                }
                lock.lock();
                try {
                    running = false;
                } finally {
                    lock.unlock();
                }
            }
        }

        private String extract(String url) throws IOException {
            if (StringUtils.isBlank(url)) {
                log.warn("Audio stream URL is null or empty");
                return null;
            }

            log.debug("Audio stream URL: %s", url);

            Request request = new Request.Builder()
                    .url(url)
                    .header(IcecastMetadataRequestHeader, "1")
                    .build();

            Call call = client.newCall(request);
            Response response = call.execute();

            // Without this header the stream carries no inline metadata, so the station name
            // header is returned instead, which may itself be null.
            String metadataOffset = response.header(IcecastMetadataOffset, null);
            ResponseBody body = response.body();
            if (metadataOffset == null) {
                log.warn("Metadata is not present in the response body");
                String icyName = response.header("icy-name", null);
                body.close();
                call.cancel();
                return icyName;
            }

            // Closed in the finally block on every path from here, a bad offset or a failed read
            // included.
            try {
                long bytesToSkip;
                try {
                    bytesToSkip = Long.parseLong(metadataOffset);
                } catch (NumberFormatException ex) {
                    log.error(ex);
                    return null;
                }

                log.debug("Byte(s) to skip: %d", bytesToSkip);

                InputStream stream = body.byteStream();
                // skip may consume fewer bytes than asked, so it loops; a non-positive result ends
                // the loop instead of spinning. With icy-metaint 16000 the loop consumes 16000
                // bytes, leaving the stream at the length byte.
                while (bytesToSkip > 0) {
                    long bytesSkipped = stream.skip(bytesToSkip);
                    if (bytesSkipped <= 0) break;
                    bytesToSkip -= bytesSkipped;
                }

                // At end of stream read returns -1, giving a length of -16, so the loop below
                // reads nothing and the title stays null.
                int metadataByte = stream.read();
                log.debug("Metadata byte: %d", metadataByte);

                // The length byte counts the metadata in 16-byte blocks
                int metadataLength = metadataByte * 16;
                // E.g. a length byte of 3 means 48 bytes follow; 0 means an empty block, an empty
                // string and a null title.
                log.debug("Metadata length: %d", metadataLength);

                String title = null;
                try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                    for (int i = 0; i < metadataLength; i++) {
                        int b = stream.read();
                        baos.write(b);
                    }
                    String s = new String(baos.toByteArray(), "UTF-8");
                    log.debug("Metadata: %s", s);
                    // Metadata reads like StreamTitle='Artist - Song';StreamUrl='';, so splitting
                    // on ';' then '=' gives key StreamTitle and value 'Artist - Song', which strip
                    // turns into Artist - Song.
                    String[] pairs = s.split(";");
                    for (String pair : pairs) {
                        String[] keyValue = pair.split("=");
                        if (keyValue.length < 2) continue;

                        String key = keyValue[0].trim();
                        String value = keyValue[1].trim();
                        log.debug("Key = %s, value = %s", key, value);

                        if (key.equalsIgnoreCase("StreamTitle")) {
                            title = StringUtils.strip(value, "'\"");
                            // A blank StreamTitle does not stop the scan, so a later non-blank one
                            // can still be taken.
                            if (StringUtils.isNotBlank(title)) break;
                        }
                    }
                }

                return title;
            } finally {
                // Releases the body and the call, since only one metadata block is read from what
                // may be a continuous stream.
                body.close();
                call.cancel();
            }
        }
    }
}
