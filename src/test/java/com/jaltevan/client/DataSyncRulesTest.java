/*
 * Tests DataSync against an in-process HttpServer whose handler serves bytes from a map, logs each
 * request, and answers a Range request with a 206 from the asked offset unless the path is listed
 * to ignore it. Each test fills the map through Serve and Sync, which build the manifest lines and
 * the manifest itself, and may seed local files under a fresh temp root. It then runs the sync on
 * the calling thread and checks the phase, the counters, the files left under the root and the
 * logged requests.
 */
package com.jaltevan.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * DataSync's rules, against a small server of the test's own that can ignore Range requests
 * and send more than a manifest says, which the data server stand-in never does.
 */
public class DataSyncRulesTest {

    private HttpServer server;
    private String url;
    /**
     * The sync's root folder, new for each test, so no file carries over from one test to the
     * next.
     */
    private File root;
    // What the server holds, and the paths whose Range header it ignores.
    private final Map<String, byte[]> served = new HashMap<>();
    private final List<String> ignoreRange = new ArrayList<>();
    // "path range" for every request, range "-" when none.
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void StartServer() throws Exception {
        root = Files.createTempDirectory("datasync").toFile();
        // Port 0 lets the system pick a free port, which is read back into url; the keys of served
        // carry the data/ that begins that URL's path.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // The key is the request path without its leading slash, e.g. data/m.txt.
            String path = exchange.getRequestURI().getPath().substring(1);
            String range = exchange.getRequestHeaders().getFirst("Range");
            requests.add(path + " " + (range == null ? "-" : range));
            byte[] body = served.get(path);
            int from = 0;
            if (body == null) {
                // An unknown path gets a 404 with no body, since a length of -1 means none.
                exchange.sendResponseHeaders(404, -1);
            } else {
                // The header is read as bytes=N-, with the characters from index 6 up to the
                // trailing dash giving N: bytes=4- yields 4, while bytes=0- yields 0 and a plain
                // 200. An ignored path always gets the whole body with 200.
                if (range != null && !ignoreRange.contains(path))
                    from = Integer.parseInt(range.substring(6, range.length() - 1));
                // The declared length is what remains after the offset, so a 10-byte file asked
                // for from 4 answers 206 with 6 bytes.
                exchange.sendResponseHeaders(from > 0 ? 206 : 200, body.length - from);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body, from, body.length - from);
                }
            }
            exchange.close();
        });
        server.start();
        url = "http://localhost:" + server.getAddress().getPort() + "/data";
    }

    @After
    public void StopServer() {
        server.stop(0);
    }

    /**
     * Lowercase hex SHA-1, two digits for each of the 20 bytes, the form the manifest lines carry.
     */
    private static String Sha1(byte[] b) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-1").digest(b))
            sb.append(String.format("%02x", x));
        return sb.toString();
    }

    // Serves path and returns its manifest line.
    private String Serve(String path, String content, String mark) throws Exception {
        byte[] b = content.getBytes(StandardCharsets.UTF_8);
        served.put("data/" + path, b);
        // A manifest line is hash, byte length, mark and path; a test may swap the served bytes
        // afterwards so that the file disagrees with its line.
        return Sha1(b) + " " + b.length + " " + mark + " " + path;
    }

    /**
     * Publishes a version-1 manifest named m.txt, one entry per line with a closing newline, and
     * returns a sync pointed at it.
     */
    private DataSync Sync(String... entries) {
        served.put("data/m.txt", ("JALTEVAN-DATA 1 t\n" + String.join("\n", entries) + "\n")
                .getBytes(StandardCharsets.UTF_8));
        return new DataSync(url, root, "m.txt");
    }

    /**
     * Seeds a local file under the root, creating its folders first, e.g. sub/c.bin.part.
     */
    private void Write(String path, String content) throws Exception {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    private String Read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(root, path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void manifestRefusals() throws Exception {
        String hash = Sha1(new byte[0]);
        // Each case pairs a manifest with a fragment its error must contain: an unknown header
        // version, a hash that is not one, a 20-digit size beyond the range of long, a path given
        // twice, and paths that climb out, start at the root, hold a backslash or a drive letter,
        // or have an empty segment.
        String[][] cases = {
                {"JALTEVAN-DATA 2 t", "manifiesto inválido"},
                {"JALTEVAN-DATA 1 t\nabc 0 - a", "entrada inválida"},
                {"JALTEVAN-DATA 1 t\n" + hash + " 99999999999999999999 - a", "tamaño inválido"},
                {"JALTEVAN-DATA 1 t\n" + hash + " 0 - a\n" + hash + " 0 - a", "duplicada"},
                {"JALTEVAN-DATA 1 t\n" + hash + " 0 - a/../../b", "ruta inválida"},
                {"JALTEVAN-DATA 1 t\n" + hash + " 0 - /etc/b", "ruta inválida"},
                {"JALTEVAN-DATA 1 t\n" + hash + " 0 - a\\b", "ruta inválida"},
                {"JALTEVAN-DATA 1 t\n" + hash + " 0 - C:b", "ruta inválida"},
                {"JALTEVAN-DATA 1 t\n" + hash + " 0 - a//b", "ruta inválida"},
        };
        for (String[] c : cases) {
            served.put("data/m.txt", c[0].getBytes(StandardCharsets.UTF_8));
            DataSync sync = new DataSync(url, root, "m.txt");
            sync.run();
            assertEquals(c[0], DataSync.Phase.FAILED, sync.phase);
            assertTrue(sync.errorMessage, sync.errorMessage.contains(c[1]));
        }
        // No refused manifest may leave anything at all under the root.
        assertEquals(List.of(), List.of(root.list()));
    }

    @Test
    public void resumesPartsRestartsOnFullAnswerAndEmptiesLongParts() throws Exception {
        // The entries total 10 + 8 + 3 = 21 bytes, the figure both counters must end at.
        DataSync sync = Sync(Serve("a.bin", "0123456789", "-"), Serve("b.bin", "abcdefgh", "-"),
                Serve("sub/c.bin", "xyz", "-"));
        // b.bin's Range header is ignored, so its 3-byte part has to be dropped when the full
        // 8-byte answer comes.
        ignoreRange.add("data/b.bin");
        Write("a.bin.part", "0123");
        Write("b.bin.part", "abc");
        // A 12-byte part for a 3-byte entry cannot be resumed; it is emptied, so c.bin is asked
        // for with no Range.
        Write("sub/c.bin.part", "xyz-too-long");
        sync.run();
        assertEquals(sync.errorMessage, DataSync.Phase.DONE, sync.phase);
        assertEquals("0123456789", Read("a.bin"));
        assertEquals("abcdefgh", Read("b.bin"));
        assertEquals("xyz", Read("sub/c.bin"));
        assertTrue(requests.contains("data/a.bin bytes=4-"));
        assertTrue(requests.contains("data/sub/c.bin -"));
        // The restarted part's first bytes are counted once.
        assertEquals(21, sync.bytesTotal);
        assertEquals(21, sync.bytesDownloaded);
        // A finished file leaves no part behind.
        assertFalse(new File(root, "a.bin.part").exists());
    }

    @Test
    public void mismatchOrExcessWithdrawsProgressAndFailsAfterFiveAttempts() throws Exception {
        // big.bin's line says 6 bytes but the server sends 15, and a.bin's line holds the hash of
        // good while the server sends evil, which has the same length.
        String tooMuch = Serve("big.bin", "abcdef", "-");
        served.put("data/big.bin", "abcdef-and-more".getBytes(StandardCharsets.UTF_8));
        String wrong = Serve("a.bin", "good", "-");
        served.put("data/a.bin", "evil".getBytes(StandardCharsets.UTF_8));
        DataSync sync = Sync(tooMuch, wrong);
        sync.run();
        assertEquals(DataSync.Phase.FAILED, sync.phase);
        // Neither file can make progress, so the sync gives up after five attempts, and whatever
        // they had counted is taken back out of bytesDownloaded.
        assertTrue(sync.errorMessage, sync.errorMessage.contains("tras 5 intentos sin avance"));
        assertEquals(0, sync.bytesDownloaded);
        // Every a.bin attempt starts over with no Range, five in all.
        assertEquals(5, requests.stream().filter("data/a.bin -"::equals).count());
        // A length of 0 holds both for an emptied part and for a missing one.
        assertEquals(0, new File(root, "a.bin.part").length());
        assertEquals(0, new File(root, "big.bin.part").length());
        assertFalse(new File(root, "a.bin").exists());
    }

    @Test
    public void keptEntriesStayAndStalePartsGo() throws Exception {
        // Under the k mark the local keep.cfg must keep the player's content and never be
        // requested, while a.bin under - is replaced.
        DataSync sync = Sync(Serve("keep.cfg", "server", "k"), Serve("a.bin", "new", "-"));
        Write("keep.cfg", "player's own");
        Write("a.bin", "old");
        // An empty part of a listed file is not stale; old.bin.part and sub/gone.part match no
        // entry and must be removed.
        Write("a.bin.part", "");
        Write("old.bin.part", "x");
        Write("sub/gone.part", "x");
        // The sync's own state part must not show up among the removed parts.
        Write(".datasync_state.part", "x");
        sync.cleanStaleParts = true;
        sync.run();
        assertEquals(sync.errorMessage, DataSync.Phase.DONE, sync.phase);
        assertEquals("player's own", Read("keep.cfg"));
        assertEquals("new", Read("a.bin"));
        // Sorted, since the test does not fix the order of removal.
        Collections.sort(sync.removedParts);
        assertEquals(List.of("old.bin.part", "sub/gone.part"), sync.removedParts);
        assertFalse(requests.contains("data/keep.cfg -"));
    }

    @Test
    public void tooLittleSpaceOrCancelStopsBeforeAnyDownload() throws Exception {
        // usableSpace is overridden to report 1024 bytes free, and the error must ask for 32 MB.
        DataSync full = new DataSync(url, root, "m.txt") {
            @Override
            protected long usableSpace(File f) {
                return 1024;
            }
        };
        // The manifest is published after full is built but before it runs.
        Sync(Serve("a.bin", "abc", "-"));
        full.run();
        assertEquals(DataSync.Phase.FAILED, full.phase);
        assertEquals("faltan 32 MB de espacio libre", full.errorMessage);

        DataSync cancelled = new DataSync(url, root, "m.txt");
        // Cancelling before run must end in CANCELLED, and neither sync may have asked for a.bin.
        cancelled.cancel();
        cancelled.run();
        assertEquals(DataSync.Phase.CANCELLED, cancelled.phase);
        assertFalse(requests.contains("data/a.bin -"));
    }
}
