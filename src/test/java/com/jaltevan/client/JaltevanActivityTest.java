/*
 * Robolectric tests that run JaltevanActivity through its lifecycle and check what reaches the
 * native side, which the NativeClient shadow records as strings in its static received list.
 * Launch keeps the ActivityController in a field so a test can later pause, resume or destroy the
 * same activity. Idle drains the main looper so work the activity posts runs before a check.
 * Bridge and Keyboard reach the activity's input view and feed it IME insets, and SetMeta changes
 * the activity's manifest meta-data before a launch.
 */
package com.jaltevan.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.text.InputType;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.Toast;

import com.jaltevan.stubs.NativeClient;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class JaltevanActivityTest {

    /**
     * Set by each Launch; a test that launches twice is left holding the second activity's
     * controller.
     */
    private ActivityController<JaltevanActivity> controller;

    // The client stand-in's record lives as long as the test process.
    @Before
    public void ClearReceived() {
        // Each launch reports "keyboard 0" once, so exact list checks expect that entry first.
        NativeClient.received.clear();
    }

    private JaltevanActivity Launch() {
        return Launch(new Intent(RuntimeEnvironment.getApplication(), JaltevanActivity.class));
    }

    private JaltevanActivity Launch(Intent intent) {
        // windowFocusChanged(true) runs last, so the activity holds window focus before a test
        // acts on it, as a shown activity on a device would.
        controller = Robolectric.buildActivity(JaltevanActivity.class, intent)
                .create().start().resume().visible().windowFocusChanged(true);
        return controller.get();
    }

    static void Idle() {
        // Tests call this after setKeyboardVisible, setInGame and showBackHint, whose effects only
        // appear once posted work has run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Sets one of the activity's manifest meta-data values for this test.
    static void SetMeta(String key, String value) throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ActivityInfo info = pm.getActivityInfo(new ComponentName(RuntimeEnvironment.getApplication(),
                JaltevanActivity.class), PackageManager.GET_META_DATA);
        info.metaData.putString(key, value);
        // Registering the edited info again is what lets later meta-data lookups in this test see
        // the new value.
        shadowOf(pm).addOrUpdateActivity(info);
    }

    private static View Bridge(JaltevanActivity a) {
        ViewGroup content = a.findViewById(android.R.id.content);
        // Index 0 is the focusable view the NativeActivity shadow sets as content; the activity's
        // TextBridge comes after it.
        return content.getChildAt(1);
    }

    // Insets as the system dispatches them with the keyboard at this height (0: hidden).
    private static void Keyboard(JaltevanActivity a, int height) {
        // Only the IME type is set, and it is visible only for a height above zero: 900 gives a
        // visible keyboard with a 900 bottom inset, and 0 gives a hidden one.
        a.getWindow().getDecorView().dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, height))
                .setVisible(WindowInsets.Type.ime(), height > 0).build());
    }

    @Test
    public void launchMarksStoreHidesBarsAndAddsBridge() throws Exception {
        File mark = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "UserData/store.cfg");
        mark.getParentFile().mkdirs();
        Files.write(mark.toPath(), "play".getBytes(StandardCharsets.US_ASCII));
        JaltevanActivity a = Launch();
        // With no STORE meta-data, a launch deletes a store.cfg left from before.
        assertFalse(mark.exists());
        assertTrue(Bridge(a) instanceof JaltevanActivity.TextBridge);
        WindowInsetsController bars = a.getWindow().getInsetsController();
        // Masking with systemBars gives 0, so status and navigation bars are both requested
        // hidden.
        assertEquals(0, bars.getRequestedVisibleTypes() & WindowInsets.Type.systemBars());
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.getSystemBarsBehavior());

        SetMeta("com.jaltevan.client.STORE", "play");
        Launch();
        // With STORE set to "play", the launch writes that value back into the mark file.
        assertEquals("play", new String(Files.readAllBytes(mark.toPath()), StandardCharsets.US_ASCII));
    }

    @Test
    public void typedTextReachesClient() {
        JaltevanActivity a = Launch();
        a.setKeyboardVisible(true, true);
        Idle();
        View bridge = Bridge(a);
        final List<Integer> keys = new ArrayList<>();
        bridge.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int code, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                    keys.add(code);
                return true;
            }
        });
        EditorInfo info = new EditorInfo();
        InputConnection ic = bridge.onCreateInputConnection(info);
        // Asking for a numeric keyboard gives a plain number class.
        assertEquals(InputType.TYPE_CLASS_NUMBER, info.inputType);
        // The "\r\n" splits this into "text ab" and "text cd" and yields the two ENTER key events
        // in keys.
        ic.commitText("ab\r\ncd", 1);
        // A composing "x" replaced by the commit of "y" never reaches the client; "z" is sent only
        // when composing finishes.
        ic.setComposingText("x", 1);
        ic.commitText("y", 1);
        ic.setComposingText("z", 1);
        ic.finishComposingText();
        // Two characters before the cursor come as two DEL keys and one after it as FORWARD_DEL.
        ic.deleteSurroundingText(2, 1);
        Idle();
        assertEquals(Arrays.asList("keyboard 0", "text ab", "text cd", "text y", "text z"), NativeClient.received);
        assertEquals(Arrays.asList(KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DEL,
                KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_FORWARD_DEL), keys);

        // Text keyboard; closing the field leaves the IME without a connection.
        a.setKeyboardVisible(true, false);
        Idle();
        assertNotNull(bridge.onCreateInputConnection(info));
        assertEquals(InputType.TYPE_CLASS_TEXT, info.inputType & InputType.TYPE_MASK_CLASS);
        a.setKeyboardVisible(false, false);
        Idle();
        // With the keyboard hidden, the bridge offers the IME no connection at all.
        assertEquals(null, bridge.onCreateInputConnection(new EditorInfo()));

        controller.pause();
        // A connection from before the pause still exists, but its text must not reach the client.
        ic.commitText("lost", 1);
        assertFalse(NativeClient.received.contains("text lost"));
    }

    @Test
    public void keyboardClosedInGameIsEscapeOutsideGrace() {
        JaltevanActivity a = Launch();
        a.setInGame(true);
        a.setKeyboardVisible(true, false);
        Idle();
        // Closed right after the request: within the grace period.
        Keyboard(a, 900);
        Keyboard(a, 0);
        assertFalse(NativeClient.received.contains("escape"));
        // Advancing the clock 600 ms past the request puts the next close outside the grace
        // period, so it becomes exactly one Escape.
        ShadowSystemClock.advanceBy(Duration.ofMillis(600));
        Keyboard(a, 900);
        Keyboard(a, 0);
        assertEquals(1, NativeClient.received.stream().filter("escape"::equals).count());
        // Outside a game the close is not Escape.
        a.setInGame(false);
        Keyboard(a, 900);
        Keyboard(a, 0);
        assertEquals(1, NativeClient.received.stream().filter("escape"::equals).count());
    }

    @Test
    public void keyboardHeightsReportedOncePerChange() {
        JaltevanActivity a = Launch();
        // The repeated 900 is dropped, so 900, 900, 700, 0 reach the client as three reports after
        // the launch's "keyboard 0".
        Keyboard(a, 900);
        Keyboard(a, 900);
        Keyboard(a, 700);
        Keyboard(a, 0);
        assertEquals(Arrays.asList("keyboard 0", "keyboard 900", "keyboard 700", "keyboard 0"), NativeClient.received);
    }

    @Test
    public void networkMonitorReportsTransitions() {
        JaltevanActivity a = Launch();
        a.startNetworkMonitor();
        // A second start must not register a second callback.
        a.startNetworkMonitor();
        ConnectivityManager cm = a.getSystemService(ConnectivityManager.class);
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
        ConnectivityManager.NetworkCallback callback = shadowOf(cm).getNetworkCallbacks().iterator().next();
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        NetworkCapabilities cell = ShadowNetworkCapabilities.newInstance();
        shadowOf(cell).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        NetworkCapabilities ethernet = ShadowNetworkCapabilities.newInstance();
        shadowOf(ethernet).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);

        // No capabilities yet: held back until they come.
        Network first = ShadowNetwork.newInstance(100);
        // onAvailable before any capabilities reports nothing; the first Wi-Fi capabilities do.
        callback.onAvailable(first);
        callback.onCapabilitiesChanged(first, wifi);
        // Unchanged capabilities are not reported again.
        callback.onCapabilitiesChanged(first, wifi);
        callback.onCapabilitiesChanged(first, cell);
        callback.onLost(first);
        Network second = ShadowNetwork.newInstance(101);
        shadowOf(cm).setNetworkCapabilities(second, ethernet);
        // The second network's capabilities are already known to the ConnectivityManager, so
        // onAvailable reports it at once.
        callback.onAvailable(second);
        // In this trace, kind 1 follows a network's first capabilities, 3 a transport change and 2
        // a loss, which keeps the last transport; transport 1 is Wi-Fi, 2 cellular and 3 Ethernet.
        assertEquals(Arrays.asList("keyboard 0", "network 1 1", "network 3 2", "network 2 2", "network 1 3"),
                NativeClient.received);

        controller.pause().stop().destroy();
        // Destroying the activity unregisters the callback.
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void inGameKeepsServiceWhilePaused() {
        JaltevanActivity a = Launch();
        a.setInGame(true);
        Idle();
        // Being in a game keeps the screen on.
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        controller.pause();
        // Pausing while in a game starts KeepAliveService.
        Intent started = shadowOf(a).getNextStartedService();
        assertNotNull(started);
        assertEquals(KeepAliveService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(KeepAliveService.class, started).create().startCommand(0, 1);
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        // Started, the service posts one notification flagged as ongoing.
        assertEquals(1, shadowOf(nm).size());
        assertTrue((shadowOf(nm).getAllNotifications().get(0).flags & android.app.Notification.FLAG_ONGOING_EVENT) != 0);
        controller.resume();
        // Resuming stops the service again.
        assertEquals(KeepAliveService.class.getName(), shadowOf(a).getNextStoppedService().getComponent().getClassName());

        a.setInGame(false);
        Idle();
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Leaving the game clears the flag and stops the service, and a later pause starts none.
        assertNotNull(shadowOf(a).getNextStoppedService());
        controller.pause();
        assertEquals(null, shadowOf(a).getNextStartedService());
    }

    @Test
    public void backHintReplacesEarlierToast() {
        JaltevanActivity a = Launch();
        a.showBackHint();
        Idle();
        Toast first = ShadowToast.getLatestToast();
        a.showBackHint();
        Idle();
        assertEquals(2, ShadowToast.shownToastCount());
        // A second hint cancels the toast still showing from the first, so two are counted but
        // only the latest stays.
        assertTrue(shadowOf(first).isCancelled());
        assertEquals("Puls\u00e1 Atr\u00e1s otra vez para abrir el men\u00fa", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cutoutPerMyriadOfLongestSide() {
        JaltevanActivity a = Launch();
        // With no cutout the value is 0.
        assertEquals(0, a.cutoutPerMyriad());
        Display display = a.getWindowManager().getDefaultDisplay();
        shadowOf(display).setRealWidth(1080);
        shadowOf(display).setRealHeight(2400);
        shadowOf(display).setDisplayCutout(new DisplayCutout(Insets.of(0, 90, 0, 40),
                new Rect(), new Rect(500, 0, 580, 90), new Rect(), new Rect()));
        // The 90-pixel cutout depth over the 2400-pixel longest side gives 90 × 10000 / 2400 =
        // 375; the 40-pixel bottom inset is not added, which would give 541.
        assertEquals(375, a.cutoutPerMyriad());
    }

    @Test
    public void devShowWhenLockedOnlyInDebuggableBuildWithExtra() {
        Intent dev = new Intent(RuntimeEnvironment.getApplication(), JaltevanActivity.class)
                .putExtra("devShowWhenLocked", true);
        // The extra alone has no effect in a build that is not debuggable.
        assertFalse(shadowOf(Launch(dev)).getShowWhenLocked());
        ApplicationInfo app = RuntimeEnvironment.getApplication().getApplicationInfo();
        // The ApplicationInfo flags are shared by later launches in this process, hence the
        // restore in finally.
        app.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        try {
            JaltevanActivity a = Launch(dev);
            assertTrue(shadowOf(a).getShowWhenLocked());
            assertTrue(shadowOf(a).getTurnScreenOn());
            controller.newIntent(new Intent(a, JaltevanActivity.class));
            // A new intent without the extra clears show-when-locked again.
            assertFalse(shadowOf(a).getShowWhenLocked());
        } finally {
            app.flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        }
    }

    @Test
    public void crashReportLogsAndHandsOnAndNotesLeftMarker() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        final Throwable[] handedOn = new Throwable[1];
        try {
            // CrashReport installs its handler once a process; this test installs it afresh over
            // a handler of its own.
            Field installed = CrashReport.class.getDeclaredField("installed");
            installed.setAccessible(true);
            installed.set(null, false);
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    handedOn[0] = e;
                }
            });
            JaltevanActivity a = Launch();
            File userData = new File(a.getExternalFilesDir(null), "UserData");
            // A running activity leaves the en_frente.cfg marker in UserData.
            assertTrue(new File(userData, "en_frente.cfg").exists());
            // A second start with the marker left behind notes it and clears it.
            Robolectric.buildActivity(JaltevanActivity.class).create();
            assertFalse(new File(userData, "en_frente.cfg").exists());
            IllegalStateException boom = new IllegalStateException("boom");
            // The installed handler writes the exception to crash.log and then passes it to the
            // handler that was in place before it.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
            assertSame(boom, handedOn[0]);
            String log = new String(Files.readAllBytes(new File(userData, "crash.log").toPath()));
            assertTrue(log.contains("without a clean exit"));
            assertTrue(log.contains("IllegalStateException: boom"));
            // A finishing activity is a clean exit.
            controller.pause().stop();
            CrashReport.setForeground(a, true);
            a.finish();
            controller.destroy();
            // After finish and destroy the marker is removed, so the next start records no unclean
            // exit.
            assertFalse(new File(userData, "en_frente.cfg").exists());
        } finally {
            // The default handler is process-wide, so restoring it keeps later tests off the
            // handler CrashReport installed.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
