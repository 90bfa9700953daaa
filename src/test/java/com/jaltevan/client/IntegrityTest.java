/*
 * Tests Integrity under Robolectric. Some tests launch JaltevanActivity against the DataServer and
 * watch the report lines it records; others call Integrity.Collect directly and check the line it
 * builds, which starts with flags= and carries found= and hwid= fields. Private static state is
 * reset by reflection before each test, packages come from the shadow package manager, and system
 * properties come from the file named by ANDROID_PROPS. Changes to the shared application's info
 * are undone after each test, and an ExitGuard security manager keeps System.exit from ending the
 * test run.
 */
package com.jaltevan.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;

import com.jaltevan.stubs.DataServer;
import com.jaltevan.tests.ExitGuard;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class IntegrityTest {

    private static final String DATA_URL = "http://localhost:18631/data/";

    private Application app;
    private String dataDir;

    // Integrity starts once a process and Robolectric keeps the process: each test starts anew.
    @Before
    public void ResetIntegrity() throws Exception {
        // started and kicked are private statics, so both are reset by reflection: with started
        // false the next activity starts the check again, and kicked is cleared.
        app = RuntimeEnvironment.getApplication();
        dataDir = app.getApplicationInfo().dataDir;
        ((AtomicBoolean) Static("started")).set(false);
        Field kicked = Integrity.class.getDeclaredField("kicked");
        kicked.setAccessible(true);
        kicked.set(null, false);
    }

    @After
    public void RestoreApplicationInfo() {
        // Tests change dataDir and the debuggable flag on the one Application instance, so dataDir
        // is put back and the flag cleared before the next test.
        app.getApplicationInfo().dataDir = dataDir;
        app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
    }

    /**
     * Reads a private static field of Integrity by name.
     */
    private static Object Static(String name) throws Exception {
        Field f = Integrity.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /**
     * Polls up to 200 × 25 ms for count reports, then waits 200 ms more so that a surplus report
     * still shows in the size checks that follow.
     */
    private static void Await(List<String> reports, int count) throws Exception {
        for (int i = 0; i < 200 && reports.size() < count; i++)
            Thread.sleep(25);
        Thread.sleep(200);
    }

    // The host's properties for the getprop stand-in; Integrity reads the ro.* ones anew.
    private static void Props(String lines) throws Exception {
        // The file is rewritten as US-ASCII name=value lines, and propDebuggable is set back to
        // null as well.
        Files.write(new File(System.getenv("ANDROID_PROPS")).toPath(), lines.getBytes(StandardCharsets.US_ASCII));
        Field f = Integrity.class.getDeclaredField("propDebuggable");
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * Registers a bare package, name only, with the shadow package manager so that the package
     * checks can find it.
     */
    private void Install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void launchReportReachesServerOnceAndKeepsHwid() throws Exception {
        try (DataServer server = new DataServer(DATA_URL, Files.createTempDirectory("data"))) {
            JaltevanActivity a = Robolectric.buildActivity(JaltevanActivity.class).create().get();
            // The user backs out before the first check ends, and comes back in the same process.
            a.finish();
            // The launch must send exactly one report even though the activity finished early.
            Await(server.reports, 1);
            assertEquals(1, server.reports.size());
            String line = server.reports.get(0);
            // UserData/hwid.txt holds the id the report must carry unchanged; the app= field must
            // give the package and version 1.
            String hwid = Files.readString(new File(a.getExternalFilesDir(null), "UserData/hwid.txt").toPath());
            assertTrue(line, line.startsWith("flags="));
            assertTrue(line, line.contains(" hwid=" + hwid + " app=com.jaltevan.client/1 "));
            // The loop ends after its pass; the next start checks again and reports the same hwid.
            for (int i = 0; i < 200 && ((AtomicBoolean) Static("started")).get(); i++)
                Thread.sleep(25);
            // A fresh create once started is false must send a second report with the same hwid.
            Robolectric.buildActivity(JaltevanActivity.class).create();
            Await(server.reports, 2);
            assertEquals(2, server.reports.size());
            assertTrue(server.reports.get(1).contains(" hwid=" + hwid + " "));
        }
    }

    @Test
    public void noDataUrlSendsNothing() throws Exception {
        // With no data URL the hwid file is still written, but no report is sent and the activity
        // keeps running.
        JaltevanActivityTest.SetMeta("com.jaltevan.client.DATA_URL", "");
        try (DataServer server = new DataServer(DATA_URL, Files.createTempDirectory("data"))) {
            JaltevanActivity a = Robolectric.buildActivity(JaltevanActivity.class).create().start().resume().get();
            File hwid = new File(a.getExternalFilesDir(null), "UserData/hwid.txt");
            for (int i = 0; i < 200 && !hwid.exists(); i++)
                Thread.sleep(25);
            Thread.sleep(500);
            assertTrue(hwid.exists());
            assertEquals(List.of(), server.reports);
            assertFalse(a.isFinishing());
        }
    }

    @Test
    public void cheatToolKicksWithWarningThenEnds() throws Exception {
        // One cheat-tool package is installed, and a pt-BR default locale must give the warning in
        // Portuguese.
        Install("com.cih.game_cih");
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("pt", "BR"));
        // The end asks for System.exit; this keeps the test process alive and records it.
        ExitGuard guard = new ExitGuard();
        List<Integer> exits = guard.exits;
        System.setSecurityManager(guard);
        try (DataServer server = new DataServer(DATA_URL, Files.createTempDirectory("data"))) {
            JaltevanActivity a = Robolectric.buildActivity(JaltevanActivity.class).create().start().resume().get();
            File marker = new File(a.getExternalFilesDir(null), "UserData/en_frente.cfg");
            Await(server.reports, 1);
            assertEquals(1, server.reports.size());
            // The report must start with the cheat flag and end with action=kick.
            assertTrue(server.reports.get(0), server.reports.get(0).matches("flags=cheat,.* action=kick"));
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Jaltevan", shadowOf(dialog).getTitle());
            assertEquals("Há uma ferramenta de trapaça instalada no celular. Desinstale para voltar a jogar.",
                    shadowOf(dialog).getMessage());
            // The warning cannot be dismissed, and the foreground marker is still in place while
            // it shows.
            assertFalse(shadowOf(dialog).isCancelable());
            assertTrue(marker.exists());

            // Confirming must lead to exactly one System.exit(0) and finish the activity; it must
            // also remove the foreground marker, so the next start reads no unclean end.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < 200 && exits.isEmpty(); i++)
                Thread.sleep(25);
            assertEquals(List.of(0), exits);
            assertFalse(marker.exists());
            assertTrue(a.isFinishing());
            // The 15 s timer finds the end already running.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
            Thread.sleep(200);
            // After the timer there is still one exit and one report.
            assertEquals(1, exits.size());
            assertEquals(1, server.reports.size());
        } finally {
            System.setSecurityManager(null);
            Locale.setDefault(locale);
        }
    }

    @Test
    public void toolPackagesGiveOneFlagPerGroup() throws Exception {
        // The package's own user-0 folder, so the clone flag below can come only from a package.
        app.getApplicationInfo().dataDir = "/data/user/0/com.jaltevan.client";
        for (String pkg : new String[] {"com.vmos.pro", "com.gmd.speedtime", "com.cih.game_cih",
                "org.lsposed.manager", "com.topjohnwu.magisk", "eu.chainfire.supersu"})
            Install(pkg);
        // Six packages across four groups give one flag per group, in the fixed order root, hook,
        // cheat, clone; found lists the packages grouped in that order, not in install order.
        String line = Integrity.Collect(app);
        assertTrue(line, line.startsWith("flags=root,hook,cheat,clone "));
        assertTrue(line, line.contains("found=com.topjohnwu.magisk;eu.chainfire.supersu;org.lsposed.manager;"
                + "com.cih.game_cih;com.gmd.speedtime;com.vmos.pro;"));
    }

    @Test
    public void propertiesGiveRootEmulatorAndTheTestSwitch() throws Exception {
        try {
            // ro.debuggable=1 must raise root and ro.kernel.qemu=1 emulator, while the
            // debug.jaltevan.integritytest switch set to kick must add cheat and test-switch.
            Props("ro.debuggable=1\nro.kernel.qemu=1\ndebug.jaltevan.integritytest=kick\n");
            String line = Integrity.Collect(app);
            assertTrue(line, line.startsWith("flags=root,emulator,") && line.contains(",cheat ")
                    && line.contains("found=ro.debuggable/secure;") && line.contains(";test-switch"));
            // In a release build, only the client's own package honours the switch.
            assertFalse(SignedByUnknown("com.other.game").contains("test-switch"));
        } finally {
            // An empty file leaves no properties for later tests.
            Props("");
        }
    }

    @Test
    public void kickReasonIsFirstKickFlagInLineOrder() throws Exception {
        // KickReason is private and called by reflection. root comes first yet resigned is
        // returned, so root is no kick flag; the words after hwid= are ignored, so only the flags
        // field counts, and a flags field with no kick flag gives null.
        Method reason = Integrity.class.getDeclaredMethod("KickReason", String.class);
        reason.setAccessible(true);
        assertEquals("resigned", reason.invoke(null, "flags=root,resigned,inject hwid=cheat"));
        assertNull(reason.invoke(null, "flags=root,clone,emulator hwid=inject"));
    }

    @Test
    public void cloneRuleOnDataDir() {
        // User-0 folders under /data/data, /data/user_de/0 and adopted storage count as the app's
        // own, and user 10 is noted in found but is no clone. A folder inside another app's tree,
        // or one whose name differs from the package by a character, is a clone.
        String[][] cases = {
                {"/data/data/com.jaltevan.client", "flags=none ", "found=cert-unreadable"},
                {"/data/user_de/0/com.jaltevan.client", "flags=none ", "found=cert-unreadable"},
                {"/mnt/expand/6b2f/user/0/com.jaltevan.client", "flags=none ", "found=cert-unreadable"},
                {"/data/user/10/com.jaltevan.client", "flags=none ", "found=user_10;"},
                {"/data/data/com.lbe.parallel.intl/parallel/com.jaltevan.client", "flags=clone ", "found=dataDir_"},
                {"/data/user/0/com.jaltevanxclient", "flags=clone ", "found=dataDir_"},
        };
        for (String[] c : cases) {
            app.getApplicationInfo().dataDir = c[0];
            String line = Integrity.Collect(app);
            assertTrue(c[0] + ": " + line, line.startsWith(c[1]) && line.contains(c[2]));
        }
    }

    // Collect for a package signed by an unknown certificate, in its own user folder.
    private String SignedByUnknown(final String pkg) {
        // Reuses the package if it is installed, otherwise installs it, then gives it one unknown
        // signature and a user-0 folder named after it; the wrapper's package name makes Collect
        // judge that package.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(pkg);
        if (info == null) {
            Install(pkg);
            info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(pkg);
        }
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(new Signature[] {new Signature(new byte[] {1, 2, 3})});
        app.getApplicationInfo().dataDir = "/data/user/0/" + pkg;
        return Integrity.Collect(new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return pkg;
            }
        });
    }

    @Test
    public void unknownCertificateByBuildAndPackage() {
        // The client's own package with an unknown certificate is resigned, while another package
        // only records other-package-signed.
        String official = SignedByUnknown("com.jaltevan.client");
        assertTrue(official, official.startsWith("flags=resigned "));
        assertTrue(SignedByUnknown("com.other.game").contains("found=other-package-signed"));
        // The third package counts as resigned until the shadow reports Google Play as its
        // installer; it is then accepted with play-signed.
        assertTrue(SignedByUnknown("com.megidosmt.play").startsWith("flags=resigned "));
        shadowOf(app.getPackageManager()).setInstallSourceInfo("com.megidosmt.play",
                "com.android.vending", "com.android.vending");
        String play = SignedByUnknown("com.megidosmt.play");
        assertTrue(play, play.startsWith("flags=none ") && play.contains("found=play-signed"));
        // A debuggable build accepts the unknown certificate on the client's package and notes
        // debug-unknown-cert.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        String debug = SignedByUnknown("com.jaltevan.client");
        assertTrue(debug, debug.startsWith("flags=none ") && debug.contains("found=debug-unknown-cert"));
    }

    @Test
    public void hwidKeptWhenWellFormedOrAndroidPrefixed() throws Exception {
        // hwid.txt is rewritten before each Collect.
        File hwid = new File(app.getExternalFilesDir(null), "UserData/hwid.txt");
        hwid.getParentFile().mkdirs();
        String good = "android-0123abcd-0000-4000-8000-00000000abcd";
        // A well-formed id is kept as is, an android-prefixed one is kept with its space turned
        // into an underscore, and 1234 must be replaced.
        String[][] cases = {{good, good}, {"android-legacy id", "android-legacy_id"}, {"1234", null}};
        for (String[] c : cases) {
            Files.write(hwid.toPath(), (c[0] + "\n").getBytes(StandardCharsets.US_ASCII));
            String line = Integrity.Collect(app);
            String now = Files.readString(hwid.toPath()).trim();
            if (c[1] != null) {
                assertTrue(line, line.contains(" hwid=" + c[1] + " "));
            } else {
                // The replacement is written back to the file, differs from the old value, matches
                // android- plus 36 hex digits or dashes, and is the value the report carries.
                assertNotEquals(c[0], now);
                assertTrue(line, line.contains(" hwid=" + now + " ") && now.matches("android-[0-9a-f-]{36}"));
            }
        }
    }
}
