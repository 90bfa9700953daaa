package com.jaltevan.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.text.InputType;

import com.jaltevan.stubs.NativeClient;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class JaltevanActivityTest {

    private ActivityController<JaltevanActivity> controller;

    private JaltevanActivity Launch() {
        controller = Robolectric.buildActivity(JaltevanActivity.class).create().start().resume().visible();
        return controller.get();
    }

    private static void Idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View Bridge(JaltevanActivity a) {
        ViewGroup content = a.findViewById(android.R.id.content);
        return content.getChildAt(1);
    }

    @Test
    public void launchMarksStoreAndAddsBridge() throws Exception {
        JaltevanActivity a = Launch();
        File mark = new File(a.getExternalFilesDir(null), "UserData/store.cfg");
        assertFalse(mark.exists());
        assertTrue(Bridge(a) instanceof JaltevanActivity.TextBridge);
        assertFalse(shadowOf(a).getShowWhenLocked());
    }

    @Test
    public void typedTextReachesClient() {
        JaltevanActivity a = Launch();
        a.setKeyboardVisible(true, true);
        Idle();
        View bridge = Bridge(a);
        EditorInfo info = new EditorInfo();
        InputConnection ic = bridge.onCreateInputConnection(info);
        assertEquals(InputType.TYPE_CLASS_NUMBER, info.inputType);
        ic.commitText("ab\r\ncd", 1);
        ic.setComposingText("x", 1);
        ic.commitText("y", 1);
        ic.setComposingText("z", 1);
        ic.finishComposingText();
        ic.deleteSurroundingText(2, 1);
        Idle();
        assertEquals(Arrays.asList("keyboard 0", "text ab", "text cd", "text y", "text z"), NativeClient.received);

        controller.pause();
        ic.commitText("lost", 1);
        assertFalse(NativeClient.received.contains("text lost"));
    }

    @Test
    public void inGameKeepsServiceWhilePaused() {
        JaltevanActivity a = Launch();
        a.setInGame(true);
        Idle();
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        controller.pause();
        Intent started = shadowOf(a).getNextStartedService();
        assertNotNull(started);
        assertEquals(KeepAliveService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(KeepAliveService.class, started).create().startCommand(0, 1);
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(nm).size());
        controller.resume();
        assertEquals(KeepAliveService.class.getName(), shadowOf(a).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void crashReportLogsAndHandsOnAndNotesLeftMarker() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        try {
            JaltevanActivity a = Launch();
            File userData = new File(a.getExternalFilesDir(null), "UserData");
            assertTrue(new File(userData, "en_frente.cfg").exists());
            // A second start with the marker left behind notes it and clears it.
            Robolectric.buildActivity(JaltevanActivity.class).create();
            assertFalse(new File(userData, "en_frente.cfg").exists());
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                    new IllegalStateException("boom"));
            String log = new String(Files.readAllBytes(new File(userData, "crash.log").toPath()));
            assertTrue(log.contains("without a clean exit"));
            assertTrue(log.contains("IllegalStateException: boom"));
            CrashReport.setForeground(a, true);
            CrashReport.cleanExit();
            assertFalse(new File(userData, "en_frente.cfg").exists());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
