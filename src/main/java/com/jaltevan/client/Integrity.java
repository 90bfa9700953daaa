package com.jaltevan.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

/**
 * Anti-cheat and authenticity layer for Jaltevan: it collects signals for
 * instrumentation (Frida/Xposed injection, tracers) at the process level and the
 * state of the Android system (emulators, root, clones, known tools), checks the
 * signing certificate, and reports everything — one line of flags= — to the server.
 *
 * Flags listed in KICK_FLAGS end the client after a warning; the others are only
 * reported. The check runs once at start and then every RECHECK_MS while the last
 * Activity handed to start() is alive.
 *
 * DEBUGGABLE BUILDS: they sign with their own certificate and may have a debugger
 * attached, so the tracer check is skipped and an unknown certificate is not
 * flagged. In them (and in the com.jaltevan.client package) a "kick" test switch
 * (setprop debug.jaltevan.integritytest kick) forces a cheat flag to try the cut.
 */
final class Integrity {

    private static final String TAG = "jaltevan";

    private static final String PLAY_PACKAGE = "com.megidosmt.play";

    // Cadence: first check at once, then every 2 minutes.
    private static final long RECHECK_MS = 120L * 1000L;

    // SHA-256 of the signing certificates of the legitimate builds.
    private static final String[] KNOWN_CERTS = {
            "662b72a49eb919ac437e2a1454f18bd6656e0839b5c6e56347c771d1790a9547",
            "db441f520e717ce98a4adb17614dbad8c6bc02230571bb0f78517eafa0740341",
            "37592259418607d7400fb76fc31d48e5c76b941a4a697aa02b8610865af7c6b2"
    };

    // Files superuser leaves behind. Their presence = the phone is rooted.
    private static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su",
            "/system/bin/.ext/su", "/system/usr/we-need-root/su",
            "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su", "/su/bin/su",
            "/system/app/Superuser.apk",
            "/sbin/.magisk", "/data/adb/magisk", "/data/adb/modules", "/cache/magisk.log"
    };

    // Installed tools: [group, package]. The group becomes the report flag.
    private static final String[][] TOOL_PACKAGES = {
            {"root", "com.topjohnwu.magisk"},
            {"root", "eu.chainfire.supersu"},
            {"root", "com.koushikdutta.superuser"},
            {"root", "me.weishu.kernelsu"},
            {"hook", "de.robv.android.xposed.installer"},
            {"hook", "org.meowcat.edxposed.manager"},
            {"hook", "org.lsposed.manager"},
            {"hook", "com.solohsu.android.edxp.manager"},
            {"cheat", "catch_.me_.if_.you_.can_"},
            {"cheat", "com.cih.game_cih"},
            {"cheat", "cn.maocai.gamekiller"},
            {"cheat", "com.saitesoft.gamecheater"},
            {"cheat", "org.sbtools.gamehack"},
            {"cheat", "com.gmd.speedtime"},
            {"clone", "com.lbe.parallel.intl"},
            {"clone", "com.parallel.space.lite"},
            {"clone", "com.excelliance.dualaid"},
            {"clone", "com.vmos.pro"},
            {"clone", "com.vmos.glb"},
            {"clone", "io.va.exposed"},
            {"clone", "com.f1player"},
            {"clone", "com.x8zs.sandbox"},
            {"clone", "com.dualspace.multispace.android"},
    };

    // Flags that KILL the client (others only get reported).
    private static final String[] KICK_FLAGS = {"inject", "cheat", "resigned"};

    // Set while the check loop runs. Calls meanwhile only update the current Activity.
    private static final AtomicBoolean started = new AtomicBoolean(false);

    // Last Activity handed to start(). The loop stops once it is gone or finishing,
    // and the kick warning is shown over it.
    private static volatile WeakReference<Activity> current = new WeakReference<>(null);

    // Application context to show the kick Toast outside of any Activity.
    private static volatile Context appContext;

    // The first kick disables the periodic checks (no more reports while the
    // warning is on screen).
    private static volatile boolean kicked;

    // A kick waits up to KICK_REPORT_WAIT_MS for its report to be sent before the
    // process exits.
    private static final long KICK_REPORT_WAIT_MS = 4000L;
    private static final CountDownLatch reported = new CountDownLatch(1);

    // Build props (ro.*) never change in process lifetime: read once.
    private static String propDebuggable;
    private static String propSecure;
    private static String propQemu;

    private Integrity() {
    }

    // Starts the check loop; repeated calls while it runs only update the current Activity.
    static void start(Activity activity, final String dataUrl) {
        // This is set before the once-only guard, so every later call still moves the target
        // Activity even though no second loop starts.
        current = new WeakReference<>(activity);
        if (!started.compareAndSet(false, true))
            return;
        // Only the application context is kept, so the loop holds no strong reference to an
        // Activity.
        final Context app = activity.getApplicationContext();
        appContext = app;

        if (dataUrl == null || dataUrl.isEmpty())
            Log.w(TAG, "integrity: no DATA_URL, reports off");

        // Report endpoint: <DATA_URL>/../integrity.php.
        // Computed off-thread, tolerating any error: if the address cannot be obtained,
        // reports are off but the client detection keeps working.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String reportUrl = null;
                if (dataUrl != null && !dataUrl.isEmpty()) {
                    try {
                        // Without the trailing slash, "../" would climb one level too far. For
                        // example, ".../game/data" becomes ".../game/data/" and resolves to
                        // ".../game/integrity.php".
                        String base = dataUrl.endsWith("/") ? dataUrl : dataUrl + "/";
                        reportUrl = new URL(new URL(base), "../integrity.php").toString();
                    } catch (Exception e) {
                        Log.w(TAG, "integrity: bad report address " + e);
                    }
                }
                boolean first = true;
                // The loop ends once Kick sets kicked, so no pass runs after a cut has started.
                while (!kicked) {
                    try {
                        if (!first)
                            Thread.sleep(RECHECK_MS);
                        // Only the first pass runs without the RECHECK_MS sleep, so the first
                        // check starts at once.
                        String line = Collect(app);
                        // Terminal signal detected -> kick phase (warns the user and
                        // cuts the client).
                        String kickFlag = KickReason(line);
                        if (kickFlag != null) {
                            // Kick only posts work and returns. The report below still goes out,
                            // and the exit then waits on the reported latch.
                            Kick(kickFlag, line); // posts the warning and the exit, then returns
                        }
                        // Reported on the first pass and on a kick; later passes stay quiet.
                        if (kickFlag != null || first) {
                            Log.i(TAG, "integrity: " + line + (first ? "" : " (during the game)"));
                            if (reportUrl != null) {
                                try {
                                    String msg = line + (kickFlag != null
                                            ? " action=kick" + (first ? "" : " when=game") : "");
                                    Send(reportUrl, msg);
                                } catch (Throwable t) {
                                    Log.w(TAG, "integrity: send " + t);
                                }
                            }
                            // Kick signal already sent: release Kick, which is waiting
                            // up to KICK_REPORT_WAIT_MS for this moment before ending.
                            if (kickFlag != null)
                                reported.countDown();
                        }
                        first = false;
                        // Nothing left to observe -> stop reporting, and let the next start() begin
                        // again. A start() that came in meanwhile keeps this loop, as a first pass.
                        Activity live = current.get();
                        // This check comes after the pass, so a pass that has begun is finished
                        // before the loop stops.
                        if (live == null || live.isFinishing()) {
                            started.set(false);
                            live = current.get();
                            if (live == null || live.isFinishing() || !started.compareAndSet(false, true))
                                break;
                            first = true;
                        }
                    } catch (InterruptedException e) {
                        Log.w(TAG, "integrity: stopped");
                        break;
                    } catch (Throwable t) {
                        Log.w(TAG, "integrity: " + t);
                    }
                }
            }
        }, "jaltevan-integrity").start();
    }

    // First kick flag in the line's flags= field, or null.
    private static String KickReason(String flagsLine) {
        // Collect always starts the line with "flags=", so i is 0 here. For example,
        // "flags=root,cheat hwid=..." gives the part "root,cheat" and returns "cheat".
        int i = flagsLine.indexOf("flags=");
        int end = flagsLine.indexOf(' ', i);
        String part = flagsLine.substring(i + 6, end < 0 ? flagsLine.length() : end);
        // The result is the first flag in the line's own order that appears in KICK_FLAGS, not the
        // first in KICK_FLAGS' order.
        for (String f : part.split(",")) {
            for (String k : KICK_FLAGS) {
                if (k.equals(f))
                    return k;
            }
        }
        return null;
    }

    // Shows the warning according to the reason and ends the process: (1) waits up to
    // KICK_REPORT_WAIT_MS for the report; (2) CrashReport.cleanExit(); (3) removes the
    // exploit residue file; (4) finishAndRemoveTask + System.exit. Ends on OK or after
    // 15 s, whichever comes first.
    private static void Kick(String reason, String detail) {
        // Only the first kick builds a warning; later calls return at once.
        if (kicked)
            return;
        kicked = true;
        String msg;
        String body;
        String lang = Locale.getDefault().getLanguage();
        if (reason.equals("resigned")) {
            msg = "Esta copia de Jaltevan fue modificada. Desinstálala e instala la oficial desde official-site.example.";
            body = "This copy of Jaltevan was modified. Uninstall it and install the official one from official-site.example.";
            if (lang.equals("es"))
                body = msg;
            else if (lang.equals("pt"))
                body = "Esta cópia do Jaltevan foi modificada. Desinstale e instale a oficial em official-site.example.";
        } else if (reason.equals("cheat")) {
            msg = "Hay una herramienta de trampas instalada en el teléfono. Desinstálala para volver a jugar.";
            body = "A cheating tool is installed on the phone. Uninstall it to play again.";
            if (lang.equals("es"))
                body = msg;
            else if (lang.equals("pt"))
                body = "Há uma ferramenta de trapaça instalada no celular. Desinstale para voltar a jogar.";
        } else {
            msg = "Se detectó una herramienta de trampas conectada al juego. Ciérrala para volver a jugar.";
            body = "A cheating tool connected to the game was detected. Close it to play again.";
            if (lang.equals("es"))
                body = msg;
            else if (lang.equals("pt"))
                body = "Foi detectada uma ferramenta de trapaça conectada ao jogo. Feche para voltar a jogar.";
        }
        // detail is not shown: the technical reason goes to the report only.
        final String text = body;
        final Activity shown = current.get();
        final AtomicBoolean ending = new AtomicBoolean(false);
        // Final phase: terminate the game. Waits for the report at most
        // KICK_REPORT_WAIT_MS; if it does not arrive in that time, terminates anyway.
        final Runnable endNow = new Runnable() {
            @Override
            public void run() {
                // The wait is capped, so the exit is delayed at most KICK_REPORT_WAIT_MS even when
                // a send runs up to its own 4 s + 4 s timeouts.
                try { reported.await(KICK_REPORT_WAIT_MS, TimeUnit.MILLISECONDS); } catch (InterruptedException ignored) { }
                // Best-effort: failures here must not stop the exit below.
                try { CrashReport.cleanExit(); } catch (Throwable ignored) { }
                // Residue file under UserData/ in the external files directory.
                try {
                    Context ctx = appContext;
                    File flag = (ctx != null) ? new File(ctx.getExternalFilesDir(null), "UserData/en_frente.cfg") : null;
                    if (flag != null && flag.exists()) {
                        if (!flag.delete())
                            Log.w(TAG, "integrity: could not delete " + flag);
                    }
                } catch (Throwable ignored) { }
                // Terminate the Activity even with the Dialog still open:
                // finishAndRemoveTask removes it from recents; System.exit closes the process.
                Activity live = current.get();
                if (live != null) {
                    try { live.finishAndRemoveTask(); } catch (Throwable ignored) { }
                }
                // This runs on its own thread, which is why the blocking await above does not
                // stall the main looper.
                System.exit(0);
            }
        };
        // One single endNow: first channel wins (OK or deadline).
        final Runnable end = new Runnable() {
            @Override
            public void run() {
                // The OK button and the 15 s timer both call this, and the CAS lets only the first
                // start endNow.
                if (ending.compareAndSet(false, true))
                    new Thread(endNow, "jaltevan-integrity-end").start();
            }
        };
        // The Toast and the dialog must be created on the main looper, while Kick is called from
        // the integrity thread.
        Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Context ctx = appContext;
                    if (ctx != null)
                        Toast.makeText(ctx, text, Toast.LENGTH_LONG).show();
                } catch (Throwable ignored) { }
                // If the Activity is gone or finishing, only the Toast shows, and the 15 s timer
                // still ends the process.
                if (shown != null && !shown.isFinishing() && !shown.isDestroyed()) {
                    try {
                        // Dialog titled "Jaltevan" with an OK button that ends the client.
                        // setCancelable(false): it does not close with "back" or by
                        // touching outside.
                        new AlertDialog.Builder(shown)
                                .setTitle("Jaltevan")
                                .setMessage(text)
                                .setCancelable(false)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface d, int w) { end.run(); }
                                })
                                .show();
                    } catch (Throwable ignored) { }
                }
            }
        });
        // If the warning is not displayed or not answered: finish and exit anyway.
        main.postDelayed(end, 15_000);
    }

    // Collects this moment's signals. Returns the "flags=... key=value" line that
    // goes to the report.
    static String Collect(Context ctx) {
        List<String> fFlags = new ArrayList<>();
        List<String> found = new ArrayList<>();

        int dbg = (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ? 1 : 0;

        // Prop never returns null, so after this block the three props are never read again.
        if (propDebuggable == null) {
            propDebuggable = Prop("ro.debuggable");
            propSecure = Prop("ro.secure");
            propQemu = Prop("ro.kernel.qemu");
        }

        // root: su binaries, test-keys or insecure build props.
        for (String p : SU_PATHS) {
            // Only the first su path found is recorded; one is enough for the flag.
            if (new File(p).exists()) {
                Add(fFlags, "root");
                found.add(p);
                break;
            }
        }
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            Add(fFlags, "root");
            found.add("test-keys");
        }
        // A value of "1" for ro.debuggable or "0" for ro.secure counts. An empty value from a
        // failed getprop counts as neither.
        if ("1".equals(propDebuggable) || "0".equals(propSecure)) {
            Add(fFlags, "root");
            found.add("ro.debuggable/secure");
        }

        // emulator: build fields, qemu prop and emulator files.
        String fp = lower(Build.FINGERPRINT);
        String model = lower(Build.MODEL);
        String hw = lower(Build.HARDWARE);
        String mfr = lower(Build.MANUFACTURER);
        String product = lower(Build.PRODUCT);
        String brand = lower(Build.BRAND);
        String board = lower(Build.BOARD);
        // Any single match sets the flag, and found records only model/hardware, not which test
        // matched.
        if (fp.startsWith("generic") || fp.contains("emulator") || fp.contains("vbox")
                || model.contains("emulator") || model.contains("android sdk built for")
                || hw.contains("goldfish") || hw.contains("ranchu") || hw.contains("vbox") || hw.equals("ttvm")
                || mfr.contains("genymotion") || product.contains("sdk_gphone") || product.contains("vbox")
                || brand.contains("bluestacks") || board.contains("nox") || hw.contains("nox") || product.contains("nox")
                || model.contains("ldplayer") || mfr.contains("ldplayer") || !propQemu.isEmpty()
                || new File("/dev/qemu_pipe").exists()
                || new File("/system/lib/libldutils.so").exists() || new File("/system/bin/nox-prop").exists()
                || new File("/system/bin/ldinit").exists() || new File("/data/bluestacks.prop").exists()) {
            Add(fFlags, "emulator");
            found.add(model + "/" + hw);
        }
        // Only the primary ABI is checked. An ARM device that also lists x86 second is not flagged
        // by this test.
        String abi = (Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0) ? Build.SUPPORTED_ABIS[0] : "";
        if (abi.startsWith("x86")) {
            Add(fFlags, "emulator");
            found.add("abi " + abi);
        }

        // Frida and Xposed libraries mapped into the process (/proc/self/maps).
        try (BufferedReader br = new BufferedReader(new FileReader("/proc/self/maps"))) {
            String ln;
            while ((ln = br.readLine()) != null) {
                // Lines with no '/' are skipped. The file name is taken after the last '/', so
                // "/memfd:frida-agent-64.so (deleted)" becomes "memfd:frida-agent-64.so (deleted)"
                // before the prefix is stripped.
                int sl = ln.lastIndexOf('/');
                if (sl < 0)
                    continue;
                String f = ln.substring(sl + 1).toLowerCase(Locale.ROOT);
                // memfd:frida-agent -> frida-agent
                if (f.startsWith("memfd:"))
                    f = f.substring(6);
                if (f.startsWith("frida-agent") || f.startsWith("frida-gadget") || f.startsWith("libfrida")) {
                    // Add keeps one entry even when many mapped segments of the same library
                    // match.
                    Add(fFlags, "inject");
                    Add(found, "frida-lib");
                } else if (f.contains("xposed") || f.contains("lsposed") || f.startsWith("libedxp")
                        || f.startsWith("libsubstrate")) {
                    Add(fFlags, "hook");
                    Add(found, "xposed-lib");
                }
            }
        } catch (Exception ignored) {
        }

        // Frida's threads by name (gum-js-loop, pool-frida).
        File[] tasks = new File("/proc/self/task").listFiles();
        if (tasks != null) {
            for (File t : tasks) {
                // Each thread's comm holds its name. A thread that exits between listing and
                // reading throws and is skipped.
                try (BufferedReader br = new BufferedReader(new FileReader(new File(t, "comm")))) {
                    String comm = br.readLine();
                    if (comm != null && (comm.contains("gum-js-loop") || comm.contains("pool-frida"))) {
                        Add(fFlags, "inject");
                        Add(found, "frida-thread");
                        break;
                    }
                } catch (Exception ignored) {
                }
            }
        }

        // TracerPid: non-zero = something attached. Two rules:
        //  (1) skipped in debuggable builds, where a debugger is normal.
        //  (2) a tracer must still be there 1.5 s later to count; a brief one
        //      (for example crash_dump after a native crash) is only noted.
        if (dbg == 0) {
            String tr = Tracer();
            if (tr != null) {
                // This sleep adds 1.5 s to Collect on every pass that sees a tracer.
                try { Thread.sleep(1500); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
                String tr2 = Tracer();
                if (tr2 != null) { Add(fFlags, "inject"); found.add("tracer:" + tr2); }
                else found.add("tracer-brief:" + tr); // transient: not a flag
            }
        }
        // frida-server default ports.
        if (PortOpen(27042) || PortOpen(27043)) {
            Add(fFlags, "hook");
            found.add("frida-port");
        }
        try {
            // The class resolves only if it is reachable from this app's class loader, which is
            // the case when the hook framework is loaded into the process.
            Class.forName("de.robv.android.xposed.XposedBridge");
            Add(fFlags, "hook");
            found.add("xposed-class");
        } catch (Throwable ignored) {
        }

        // Tool apps installed. getPackageInfo is an exact lookup by package name.
        PackageManager pm = ctx.getPackageManager();
        for (String[] tp : TOOL_PACKAGES) {
            try {
                // Flags 0 only tests that the package exists. NameNotFoundException means not
                // installed, while any other error is noted as pm-error without setting a flag.
                pm.getPackageInfo(tp[1], 0);
                Add(fFlags, tp[0]);
                found.add(tp[1]);
            } catch (PackageManager.NameNotFoundException ignored) {
            } catch (Exception e) {
                Add(found, "pm-error");
            }
        }

        // Clone: a data directory outside /data/data, /data/user/N, /data/user_de/N
        // or /mnt/expand/.../user/N. A secondary user is only noted.
        String dataDir = ctx.getApplicationInfo().dataDir == null ? "" : ctx.getApplicationInfo().dataDir;
        // The package name is quoted because its dots would otherwise match any character in the
        // regex.
        String selfEscaped = Pattern.quote(ctx.getPackageName());
        // For example, "/data/user/0/<pkg>" and "/data/data/<pkg>" pass, while a path inside
        // another app's private directory fails and counts as a clone.
        boolean suspectDataDir = !(dataDir.matches("/data/(data|user/\\d+|user_de/\\d+)/" + selfEscaped)
                || dataDir.matches("/mnt/expand/[^/]+/user/\\d+/" + selfEscaped));
        if (suspectDataDir) {
            Add(fFlags, "clone");
            found.add("dataDir " + dataDir);
        } else if (dataDir.startsWith("/data/user/") && !dataDir.startsWith("/data/user/0/")) {
            // For "/data/user/10/<pkg>", split("/") gives ["", "data", "user", "10", "<pkg>"], so
            // index 3 is the user id "10".
            found.add("user " + dataDir.split("/")[3]);
        }

        // Build authenticity: signing certificate. A multi-signer APK can give more
        // than one.
        List<String> sigs = SignerSha256(ctx);
        boolean known = false;
        // One matching signer is enough to count the build as known.
        for (String s : sigs) {
            for (String k : KNOWN_CERTS)
                if (k.equals(s))
                    known = true;
        }
        String pkg = ctx.getPackageName();
        if (sigs.isEmpty()) {
            found.add("cert-unreadable");
        } else if (!known) {
            if (dbg != 0) {
                // Debuggable builds sign with their own certificate: noted, no flag.
                found.add("debug-unknown-cert");
            } else if (suspectDataDir) {
                // Unknown certificate in a suspect dataDir: noted as a clone hint.
                found.add("clone-signed");
            } else if (PLAY_PACKAGE.equals(pkg)) {
                // Play build: Play re-signs it, so it is authentic when installed
                // by Google Play.
                String installer = Installer(ctx, pkg);
                if ("com.android.vending".equals(installer)) {
                    found.add("play-signed"); // expected: noted, not a flag
                } else {
                    // Only one branch of this chain runs per pass, so a plain add cannot create a
                    // duplicate.
                    fFlags.add("resigned"); // Play package installed from outside Play
                }
            } else if (pkg.equals("com.jaltevan.client") || pkg.equals("com.megidosmt.jaltevan")) {
                // Official packages must carry one of KNOWN_CERTS; otherwise resigned.
                fFlags.add("resigned");
            } else {
                // Other packages: no reference signature, only noted.
                found.add("other-package-signed");
            }
        }
        // Detection test: `setprop debug.jaltevan.integritytest kick` forces a
        // (fake) cheat to try the cut + warning + exit. Only honoured in debuggable
        // builds or the com.jaltevan.client package.
        if (dbg != 0 || pkg.equals("com.jaltevan.client")) {
            // Prop starts a getprop process, and in these builds that happens on every pass.
            if ("kick".equals(Prop("debug.jaltevan.integritytest"))) {
                Add(fFlags, "cheat");
                found.add("test-switch");
            }
        }

        // The version code stays -1 when the self lookup fails.
        long versionCode = -1;
        try {
            versionCode = pm.getPackageInfo(pkg, 0).getLongVersionCode();
        } catch (Exception ignored) {
        }
        // The 16 hex characters kept are the first 8 bytes of the SHA-256 digest.
        String cert = sigs.isEmpty() ? "" : sigs.get(sigs.size() - 1);
        if (cert.length() > 16)
            cert = cert.substring(0, 16);

        // Report line: flags, hwid, app/version, device, android, abi, cert prefix
        // and, if any, what was found.
        StringBuilder msg = new StringBuilder();
        // "none" is written when no flag is set, so KickReason always finds a field to parse.
        msg.append("flags=").append(fFlags.isEmpty() ? "none" : join(fFlags, ","));
        msg.append(" hwid=").append(Hwid(ctx));
        msg.append(" app=").append(pkg).append("/").append(versionCode);
        // Spaces would break the key=value line. For example, "Some Phone 7" becomes
        // "Some_Phone_7".
        msg.append(" device=").append(Clean(Build.MANUFACTURER + "_" + Build.MODEL));
        msg.append(" android=").append(Build.VERSION.SDK_INT);
        msg.append(" abi=").append(abi);
        msg.append(" cert=").append(cert);
        if (!found.isEmpty())
            msg.append(" found=").append(Clean(join(found, ";")));
        return msg.toString();
    }

    // Sends the report by GET; only the response code is logged.
    private static void Send(String base, String msg) throws Exception {
        // URLEncoder turns spaces into '+', so the whole line travels as the single parameter d.
        HttpURLConnection con = (HttpURLConnection) new URL(base + "?d=" + URLEncoder.encode(msg, "UTF-8"))
                .openConnection();
        try {
            con.setConnectTimeout(4000);
            con.setReadTimeout(4000);
            // getResponseCode sends the request; the body is never read.
            int code = con.getResponseCode();
            Log.i(TAG, "integrity: sent (" + code + ")");
        } finally {
            con.disconnect();
        }
    }

    // Install UUID, created if it does not exist in <external files>/UserData/hwid.txt.
    private static String Hwid(Context ctx) {
        try {
            File dir = new File(ctx.getExternalFilesDir(null), "UserData");
            File f = new File(dir, "hwid.txt");
            String id = null;
            if (f.exists()) {
                try (BufferedReader br = new BufferedReader(new FileReader(f))) {
                    id = br.readLine();
                }
                if (id != null)
                    id = id.trim();
            }
            // Expected format: "android-" + UUID (8-4-4-4-12 hex).
            if (id == null || !id.matches("android-[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")) {
                // An id that starts with "android-" but fails the format is still used and never
                // rewritten. Only a missing, empty or foreign value gets a new UUID.
                if (id != null && id.startsWith("android-"))
                    return Clean(id);
                // UUID.toString is lowercase hex in 8-4-4-4-12 groups, so a fresh id passes the
                // regex on the next read.
                id = "android-" + UUID.randomUUID().toString();
                dir.mkdirs();
                // The id is written to a temp file and renamed, so a failed write never leaves a
                // half id under hwid.txt. If the rename fails, the report sends "none" and the
                // next pass tries again.
                File tmp = new File(dir, "hwid.txt.tmp");
                try (FileOutputStream out = new FileOutputStream(tmp)) {
                    out.write(id.getBytes(StandardCharsets.US_ASCII));
                }
                if (!tmp.renameTo(f)) {
                    tmp.delete();
                    return "none";
                }
            }
            return Clean(id);
        } catch (Exception e) {
            return "none";
        }
    }

    // Signing certificates in SHA-256 (lowercase hex).
    private static List<String> SignerSha256(Context ctx) {
        List<String> out = new ArrayList<>();
        try {
            SigningInfo si = ctx.getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES)
                    .signingInfo;
            if (si == null)
                return out;

            // With a single signer, the rotation history is hashed, so a certificate that rotated
            // from a known one still counts as known.
            Signature[] signers = si.hasMultipleSigners() ? si.getApkContentsSigners()
                    : si.getSigningCertificateHistory();
            if (signers == null)
                return out;
            for (Signature s : signers) {
                byte[] d = MessageDigest.getInstance("SHA-256").digest(s.toByteArray());
                StringBuilder h = new StringBuilder();
                for (byte b : d)
                    h.append(String.format(Locale.ROOT, "%02x", b));
                out.add(h.toString());
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    // TracerPid of the process and of every thread (non-zero = something attached).
    // Returns the tracer's comm (or "pid<N>" if unreadable), or null if none.
    // crash_dump/debuggerd are skipped as benign.
    private static String Tracer() {
        File[] tasks = new File("/proc/self/task").listFiles();
        List<File> statuses = new ArrayList<>();
        // The process file and every thread's file are read, because a tracer can be attached to
        // one thread only.
        statuses.add(new File("/proc/self/status"));
        if (tasks != null) {
            for (File t : tasks)
                statuses.add(new File(t, "status"));
        }
        for (File f : statuses) {
            try (BufferedReader br = new BufferedReader(new FileReader(f))) {
                String ln;
                while ((ln = br.readLine()) != null) {
                    if (ln.startsWith("TracerPid:")) {
                        // The 10 characters cut are the length of "TracerPid:".
                        String tid = ln.substring(10).trim();
                        // A break only ends this file, so a clean thread does not hide a tracer on
                        // another thread.
                        if (tid.equals("0") || tid.isEmpty())
                            break;
                        // Attached in this thread: resolves WHO (its comm).
                        String comm = "pid" + tid;
                        try (BufferedReader cb = new BufferedReader(
                                new FileReader("/proc/" + tid + "/comm"))) {
                            String c = cb.readLine();
                            if (c != null)
                                comm = c.trim();
                        } catch (Exception ignored) {
                        }
                        // A benign tracer likewise skips only this file; other threads are still
                        // checked.
                        if (comm.startsWith("crash_dump") || comm.startsWith("debuggerd"))
                            break; // benign: discarded
                        return Clean(comm);
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    // Package that installed the app, or "" if unknown.
    private static String Installer(Context ctx, String pkg) {
        try {
            if (Build.VERSION.SDK_INT >= 30) {
                InstallSourceInfo s = ctx.getPackageManager().getInstallSourceInfo(pkg);
                // The initiating package is preferred; the installing package is used only when
                // the initiating one is null.
                String origin = s.getInitiatingPackageName() != null
                        ? s.getInitiatingPackageName()
                        : s.getInstallingPackageName();
                return origin != null ? origin : "";
            }
            @SuppressWarnings("deprecation")
            String origin = ctx.getPackageManager().getInstallerPackageName(pkg);
            return origin != null ? origin : "";
        } catch (Exception e) {
            return "";
        }
    }

    // True if something is listening on localhost:port.
    private static boolean PortOpen(int port) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", port), 150);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // Reads one system property by calling getprop (no reflection on the hidden SystemProperties class).
    private static String Prop(String key) {
        Process p = null;
        try {
            p = new ProcessBuilder("getprop", key).redirectErrorStream(true).start();
            // A getprop that hangs past 1.5 s yields "", the same as an unset property.
            if (!p.waitFor(1500, TimeUnit.MILLISECONDS))
                return "";
            try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String v = br.readLine();
                return v == null ? "" : v.trim();
            }
        } catch (Exception e) {
            return "";
        } finally {
            // The process is destroyed on every path, including timeout and error.
            if (p != null)
                p.destroy();
        }
    }

    /**
     * The first-seen order is kept, which is the order KickReason scans.
     */
    private static void Add(List<String> l, String s) {
        if (!l.contains(s))
            l.add(s);
    }

    private static String join(List<String> l, String d) {
        StringBuilder b = new StringBuilder();
        for (String s : l) {
            if (b.length() > 0)
                b.append(d);
            b.append(s);
        }
        return b.toString();
    }

    private static String lower(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT);
    }

    // Makes a field safe for the space-separated key=value line: every character
    // outside [A-Za-z0-9._:/;,+-] becomes '_'.
    private static String Clean(String s) {
        return s == null ? "" : s.replaceAll("[^A-Za-z0-9._:/;,+-]", "_");
    }
}
