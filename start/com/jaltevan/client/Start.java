/*
 * The start: launches JaltevanActivity under Robolectric, the Android host here, with the data
 * server stand-in serving a small signed data folder, then does the native client's part and
 * prints what the client stand-in received, the sync's state and the integrity line that
 * reached the server. Run: mvn -B test -Dtest=Start
 */
package com.jaltevan.client;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;

import com.jaltevan.stubs.DataServer;
import com.jaltevan.stubs.NativeClient;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        String dataUrl = app.getPackageManager().getActivityInfo(
                new ComponentName(app, JaltevanActivity.class), PackageManager.GET_META_DATA)
                .metaData.getString("com.jaltevan.client.DATA_URL");
        Path data = Files.createTempDirectory("jaltevan-data");
        Files.createDirectories(data.resolve("maps"));
        Files.write(data.resolve("maps/plaza.map"), "plaza 32x32\n".getBytes(StandardCharsets.UTF_8));
        Files.write(data.resolve("config.ini"), "idioma=es\n".getBytes(StandardCharsets.UTF_8));
        DataServer.publish(data, "manifest.txt", "config.ini");

        try (DataServer server = new DataServer(dataUrl, data)) {
            JaltevanActivity activity = Robolectric.buildActivity(JaltevanActivity.class)
                    .create().start().resume().visible().get();
            // The native client's part.
            activity.startNetworkMonitor();
            activity.startDataSync("", "manifest.txt");
            while (activity.dataSyncState() == 0) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            activity.setKeyboardVisible(true, false);
            shadowOf(Looper.getMainLooper()).idle();
            // What the IME types into the focused field.
            android.view.ViewGroup content = activity.findViewById(android.R.id.content);
            content.getChildAt(1).onCreateInputConnection(new EditorInfo()).commitText("hola", 1);
            for (int i = 0; i < 100 && server.reports.isEmpty(); i++)
                Thread.sleep(50);

            System.out.println("native client received: " + NativeClient.received);
            System.out.println("data sync state: " + activity.dataSyncState()
                    + " (files under " + activity.getExternalFilesDir(null) + ")");
            System.out.println("integrity report: " + server.reports);
        }
    }
}
