/*
 * Drives the data sync through JaltevanActivity under Robolectric against the DataServer on a
 * fixed local port. startDataSync launches a sync, Wait polls dataSyncState until it leaves 0, and
 * Progress reads the text view the sync lays over the content. The tests check that fetched files
 * match byte for byte and that a current set is left alone. They also check how signature failures
 * show and that they block downloads, that destroy cancels a running sync, and that an empty data
 * URL refuses one.
 */
package com.jaltevan.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import com.jaltevan.stubs.DataServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The data sync as the native client runs it, against the data server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DataSyncTest {

    /**
     * A fixed port, which the silent socket in the last test takes as well.
     */
    private static final String DATA_URL = "http://localhost:18631/data/";
    private static final String[] FILES = {"maps/plaza.map", "sounds.bin", "config.ini"};

    private Path data;

    @Before
    public void WriteDataSet() throws Exception {
        data = Files.createTempDirectory("jaltevan-data");
        Files.createDirectories(data.resolve("maps"));
        Files.write(data.resolve("maps/plaza.map"), "plaza 32x32\n".getBytes(StandardCharsets.UTF_8));
        Files.write(data.resolve("sounds.bin"), new byte[200_000]);
        Files.write(data.resolve("config.ini"), "idioma=es\n".getBytes(StandardCharsets.UTF_8));
        DataServer.publish(data, "manifest.txt", "config.ini");
    }

    private static JaltevanActivity Launch() {
        return Robolectric.buildActivity(JaltevanActivity.class).create().start().resume().visible().get();
    }

    /**
     * At most 200 rounds of 25 ms, about 5 s, while the state is 0 (checking or downloading); one
     * more Idle runs before the final state is read.
     */
    private static int Wait(JaltevanActivity a) throws Exception {
        for (int i = 0; i < 200 && a.dataSyncState() == 0; i++) {
            JaltevanActivityTest.Idle();
            Thread.sleep(25);
        }
        JaltevanActivityTest.Idle();
        return a.dataSyncState();
    }

    // The progress view's text, or null when none shows.
    private static String Progress(JaltevanActivity a) {
        ViewGroup content = a.findViewById(android.R.id.content);
        // DataSyncUi adds its view with addContentView, so while it shows it is the content's last
        // child; once it closes, the last child is no TextView and the result is null.
        android.view.View last = content.getChildAt(content.getChildCount() - 1);
        return last instanceof TextView ? ((TextView) last).getText().toString() : null;
    }

    @Test
    public void syncFetchesDataThenFindsItCurrent() throws Exception {
        try (DataServer server = new DataServer(DATA_URL, data)) {
            JaltevanActivity a = Launch();
            File root = a.getExternalFilesDir(null);
            // A part that the manifest does not name is cleared.
            File stale = new File(root, "maps/old.map.part");
            stale.getParentFile().mkdirs();
            Files.write(stale.toPath(), new byte[10]);
            // A started sync returns true, and Wait must read 1, done, with the view already gone.
            assertTrue(a.startDataSync("", "manifest.txt"));
            assertEquals(1, Wait(a));
            assertEquals(null, Progress(a));
            assertFalse(stale.exists());
            // ISO-8859-1 maps each byte to one char, so the binary sounds.bin compares exactly as
            // text.
            for (String f : FILES)
                assertEquals(f, Files.readString(data.resolve(f), StandardCharsets.ISO_8859_1),
                        Files.readString(new File(root, f).toPath(), StandardCharsets.ISO_8859_1));
            // A second run finds every file current and downloads none of them.
            for (String f : FILES)
                new File(root, f).setLastModified(1_000_000_000L);
            assertTrue(a.startDataSync(null, "manifest.txt"));
            assertEquals(1, Wait(a));
            // An unchanged modification time of 1,000,000,000 ms shows that no file was rewritten.
            for (String f : FILES)
                assertEquals(1_000_000_000L, new File(root, f).lastModified());
        }
    }

    @Test
    public void badSignatureFailsAndDownloadsNothingUntilMended() throws Exception {
        // A signature file that does not match the manifest must fail the sync with state 2, and
        // the error stays on screen.
        Files.write(data.resolve("manifest.txt.sig"), new byte[64]);
        try (DataServer server = new DataServer(DATA_URL, data)) {
            JaltevanActivity a = Launch();
            a.startDataSync("", "manifest.txt");
            assertEquals(2, Wait(a));
            assertTrue(Progress(a), Progress(a).contains("firma inválida del manifiesto"));
            // A manifest without a signature.
            Files.copy(data.resolve("manifest.txt"), data.resolve("unsigned.txt"));
            a.startDataSync("", "unsigned.txt");
            assertEquals(2, Wait(a));
            // A manifest with no .sig at all fails on the 404 for it.
            assertTrue(Progress(a), Progress(a).contains("unsigned.txt.sig: HTTP 404"));
            // Neither failure may have downloaded any listed file.
            assertFalse(new File(a.getExternalFilesDir(null), "sounds.bin").exists());
            // Once mended, the next sync ends the failed one's view and leaves none of its own.
            DataServer.publish(data, "mended.txt");
            a.startDataSync("", "mended.txt");
            assertEquals(1, Wait(a));
            // The game's view and the bridge.
            assertEquals(2, ((ViewGroup) a.findViewById(android.R.id.content)).getChildCount());
        }
    }

    @Test
    public void noUrlNoSyncAndDestroyCancels() throws Exception {
        // A server that takes the connection and never answers keeps the sync checking.
        try (ServerSocket silent = new ServerSocket(18631)) {
            ActivityController<JaltevanActivity> controller = Robolectric.buildActivity(JaltevanActivity.class)
                    .create().start().resume().visible();
            JaltevanActivity a = controller.get();
            a.startDataSync("", "manifest.txt");
            JaltevanActivityTest.Idle();
            assertEquals(0, a.dataSyncState());
            assertTrue(Progress(a), Progress(a).startsWith("Verificando datos"));
            // Destroying the activity must remove the progress view at once; once the socket is
            // closed the sync thread can finish, and the state must then read 3, cancelled.
            controller.pause().stop().destroy();
            JaltevanActivityTest.Idle();
            assertEquals(null, Progress(a));
            silent.close();
            assertEquals(3, Wait(a));
        }
        // With an empty DATA_URL, startDataSync refuses, and the state reads 1 rather than 0.
        JaltevanActivityTest.SetMeta("com.jaltevan.client.DATA_URL", "");
        JaltevanActivity a = Launch();
        assertFalse(a.startDataSync("", "manifest.txt"));
        assertEquals(1, a.dataSyncState());
    }
}
