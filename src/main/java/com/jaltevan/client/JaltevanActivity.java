package com.jaltevan.client;

import android.app.Activity;
import android.app.NativeActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

public class JaltevanActivity extends NativeActivity {
    private TextBridge bridge;
    private ConnectivityManager connectivityManager;
    private NetworkMonitor networkMonitor;
    private DataSyncUi dataSync;
    /**
     * Written by the caller of setInGame and read on the UI thread in the inset listener and
     * onPause.
     */
    private volatile boolean inGame;
    private Toast backHint;
    // True between onResume and onPause.
    private boolean resumed;

    /**
     * -1 is never a real height, so the first report, even 0, always goes through.
     */
    private int lastKeyboardHeight = -1;
    // uptimeMillis of the last keyboard hide, and of the last keyboard request
    // or configuration change.
    private long lastKeyboardHide = -100000;
    /**
     * Both start far in the past. The first show request and the first close then fall outside the
     * 1000 ms and 500 ms windows.
     */
    private long lastKeyboardChange = -100000;
    private boolean imeShown;

    // An IME close this soon after the last keyboard change is not taken as the
    // player closing the field.
    private static final long REGAIN_GRACE_MS = 500;

    @Override
    protected void onCreate(Bundle saved) {
        // Installed before everything, so failures while creating the activity
        // are recorded too.
        CrashReport.start(this);
        // Both run before super.onCreate, which starts the native code. The store mark and the
        // integrity setup are in place before it runs.
        MarkStoreBuild();
        // The data source is this build's manifest value.
        Integrity.start(this, ManifestDataUrl(this));
        super.onCreate(saved);
        // Needs the window that super.onCreate set up.
        HideSystemBars();
        // Showing over the lock screen is a dev-only switch: it is honoured only
        // in a debuggable build launched with the devShowWhenLocked extra.
        ApplyDevShowWhenLocked(getIntent());
        // The bridge must be in the hierarchy to take focus and an input connection. At 1 x 1 it
        // covers a single pixel.
        addContentView(bridge = new TextBridge(this),
                new ViewGroup.LayoutParams(1, 1));

        final View decor = getWindow().getDecorView();
        if (Build.VERSION.SDK_INT >= 30) {
            decor.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public android.view.WindowInsets onApplyWindowInsets(View v,
                                                                     android.view.WindowInsets insets) {
                    boolean ime = insets.isVisible(android.view.WindowInsets.Type.ime());
                    ReportKeyboardHeight(insets.getInsets(
                            android.view.WindowInsets.Type.ime()).bottom);
                    // Acts only on the shown-to-hidden transition. Repeated hidden insets do
                    // nothing, because imeShown is updated below.
                    if (imeShown && !ime) {
                        Log.i("jaltevan", "keyboard closed; status bar reported "
                                + (insets.isVisible(android.view.WindowInsets.Type.statusBars())
                                ? "visible" : "hidden"));
                        // Re-post rather than act directly: the request must run
                        // once the inset pass is done. One call, no loop.
                        v.post(new Runnable() {
                            @Override
                            public void run() {
                                HideSystemBars();
                            }
                        });
                        // The player closed the keyboard while editing a field in
                        // game: treat it as Escape, unless the close follows a
                        // keyboard change too closely.
                        long sinceChange = SystemClock.uptimeMillis() - lastKeyboardChange;
                        // All five must hold. Closes while paused, unfocused, outside a game,
                        // outside a field, or within 500 ms of a keyboard change leave the field
                        // open.
                        if (bridge.editing && inGame && resumed && hasWindowFocus()
                                && sinceChange > REGAIN_GRACE_MS) {
                            CloseFieldAsEscape();
                        }
                    }
                    imeShown = ime;
                    // Passing the insets on keeps the view's default inset handling.
                    return v.onApplyWindowInsets(insets);
                }
            });
        } else {
            // Below API 30 there is no dispatchable inset for the IME, so the
            // visible-frame difference is the only available measure.
            decor.getViewTreeObserver().addOnGlobalLayoutListener(
                    new android.view.ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            Rect r = new Rect();
                            decor.getWindowVisibleDisplayFrame(r);
                            // A 2400 px decor with a visible bottom of 1500 gives 900. A visible
                            // frame taller than the decor gives 0, not a negative height.
                            ReportKeyboardHeight(Math.max(0, decor.getHeight() - r.bottom));
                        }
                    });
        }
    }

    // Registers the default-network callback. Idempotent.
    public synchronized void startNetworkMonitor() {
        // The lock and this check make repeated calls register one callback. onDestroy clears it
        // under the same lock, so it can be registered afresh.
        if (networkMonitor != null) {
            return;
        }
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return;
        }
        networkMonitor = new NetworkMonitor();
        connectivityManager.registerDefaultNetworkCallback(networkMonitor);
    }

    // Applied on creation and on every new intent; the switch can only become
    // true in a debuggable build.
    private void ApplyDevShowWhenLocked(Intent intent) {
        boolean dev = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                && intent != null
                && intent.getBooleanExtra("devShowWhenLocked", false);
        // Always set, so a later intent without the extra turns both off again.
        setShowWhenLocked(dev);
        setTurnScreenOn(dev);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // getIntent then returns the latest intent rather than the launch one.
        setIntent(intent);
        ApplyDevShowWhenLocked(intent);
    }

    // Fullscreen is reapplied each time the window regains focus.
    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (focused) {
            HideSystemBars();
        }
    }

    private void HideSystemBars() {
        if (Build.VERSION.SDK_INT >= 30) {
            // With no controller nothing is hidden. The next focus gain tries again.
            android.view.WindowInsetsController c = getWindow().getInsetsController();
            if (c == null) {
                return;
            }
            c.hide(android.view.WindowInsets.Type.systemBars());
            // Bars a swipe reveals show only briefly and hide again on their own.
            c.setSystemBarsBehavior(
                    android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    // Starts the data sync; without a URL the manifest's one is used. Returns
    // false when there is no URL at all.
    public boolean startDataSync(String url, String token) {
        if (url == null || url.isEmpty()) {
            url = ManifestDataUrl(this);
        }
        // ManifestDataUrl returns "" rather than null, so only emptiness needs checking here.
        if (url.isEmpty()) {
            return false;
        }
        if (dataSync != null) {
            dataSync.cancel();
        }
        dataSync = new DataSyncUi(this, url, token);
        dataSync.start();
        return true;
    }

    // The data URL from the activity's manifest meta-data. An empty value means
    // the build carries no data source.
    static String ManifestDataUrl(Activity activity) {
        try {
            android.content.pm.ActivityInfo ai = activity.getPackageManager()
                    .getActivityInfo(activity.getComponentName(),
                            android.content.pm.PackageManager.GET_META_DATA);
            String value = ai.metaData != null
                    ? ai.metaData.getString("com.jaltevan.client.DATA_URL", "") : "";
            return value != null ? value : "";
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    // True when the manifest marks this build as the Play channel.
    static boolean IsStoreBuild(Activity activity) {
        try {
            android.content.pm.ActivityInfo ai = activity.getPackageManager()
                    .getActivityInfo(activity.getComponentName(),
                            android.content.pm.PackageManager.GET_META_DATA);
            // A missing meta-data block, a missing key, or any other value means not a Play build.
            return ai.metaData != null
                    && "play".equals(ai.metaData.getString("com.jaltevan.client.STORE", ""));
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // Marks the Play channel in UserData/store.cfg for the data updater.
    // Every launch, so a reinstall under another channel cannot leave a stale mark.
    private void MarkStoreBuild() {
        try {
            java.io.File root = getExternalFilesDir(null);
            if (root == null) {
                return;
            }
            java.io.File dir = new java.io.File(root, "UserData");
            java.io.File mark = new java.io.File(dir, "store.cfg");
            if (IsStoreBuild(this)) {
                // A failure to create the directory surfaces as an exception from the stream. That
                // exception is logged below and is not fatal.
                dir.mkdirs();
                try (java.io.FileOutputStream out = new java.io.FileOutputStream(mark)) {
                    // The mark is exactly the four ASCII bytes "play", with no line end.
                    out.write("play".getBytes(java.nio.charset.StandardCharsets.US_ASCII));
                }
            } else if (mark.exists() && !mark.delete()) {
                Log.w("jaltevan", "store mark: could not delete " + mark);
            }
        } catch (Exception e) {
            Log.w("jaltevan", "store mark: " + e);
        }
    }

    // 1 when no sync was started.
    public int dataSyncState() {
        DataSyncUi sync = dataSync;
        // Otherwise the value is whatever the sync itself reports.
        return sync == null ? 1 : sync.state();
    }

    @Override
    protected void onDestroy() {
        synchronized (this) {
            // Same lock as startNetworkMonitor.
            if (connectivityManager != null && networkMonitor != null) {
                connectivityManager.unregisterNetworkCallback(networkMonitor);
            }
            networkMonitor = null;
        }
        if (dataSync != null) {
            dataSync.cancel();
        }
        // The keep-alive service must not outlive the activity.
        stopService(new Intent(this, KeepAliveService.class));
        // A finishing activity is a clean exit, not a crash.
        if (isFinishing()) {
            CrashReport.cleanExit();
        }
        super.onDestroy();
    }

    public void setInGame(final boolean value) {
        // The flag is visible at once. The window flag follows later on the UI thread.
        inGame = value;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (value) {
                    getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    // Leaving the game also stops the keep-alive service.
                    stopService(new Intent(JaltevanActivity.this, KeepAliveService.class));
                }
            }
        });
    }

    // A replaced toast is cancelled so they do not stack.
    public void showBackHint() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (backHint != null) {
                    backHint.cancel();
                }
                backHint = Toast.makeText(JaltevanActivity.this,
                        "Puls\u00e1 Atr\u00e1s otra vez para abrir el men\u00fa", Toast.LENGTH_SHORT);
                backHint.show();
            }
        });
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause, so input arriving during the pause is already dropped.
        resumed = false;
        // While a game runs, a foreground service keeps the process alive in
        // the background.
        if (inGame) {
            try {
                // A refused foreground start is logged and the pause goes on. The game then keeps
                // no service in the background.
                startForegroundService(new Intent(this, KeepAliveService.class));
            } catch (RuntimeException e) {
                Log.w("jaltevan", "keep-alive service not started: " + e);
            }
        }
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        CrashReport.setForeground(this, true);
    }

    @Override
    protected void onStop() {
        CrashReport.setForeground(this, false);
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Back in the foreground: the keep-alive service is no longer needed.
        stopService(new Intent(this, KeepAliveService.class));
    }

    // Sends Escape to the client when the player closed the keyboard.
    private void CloseFieldAsEscape() {
        try {
            // Without the native method the field stays open, as the log below says.
            nativeEscape();
            Log.i("jaltevan", "keyboard closed by the player: Escape to the client");
        } catch (UnsatisfiedLinkError e) {
            // A library older than this activity must keep working: the field
            // stays open.
            Log.w("jaltevan", "nativeEscape missing (library older than the activity): "
                    + "the field stays open");
        }
    }

    // Largest safe inset of the display cutout, in per-myriad of the display's
    // longest side. 0 when there is no cutout or it cannot be read.
    public int cutoutPerMyriad() {
        try {
            android.view.Display d = getWindowManager().getDefaultDisplay();
            android.view.DisplayCutout cutout = d.getCutout();
            if (cutout == null) {
                return 0;
            }
            android.graphics.Point size = new android.graphics.Point();
            d.getRealSize(size);
            int longSide = Math.max(size.x, size.y);
            // Safe insets, not bounding rects: the space the layout reserves.
            int worst = Math.max(
                    Math.max(cutout.getSafeInsetLeft(), cutout.getSafeInsetRight()),
                    Math.max(cutout.getSafeInsetTop(), cutout.getSafeInsetBottom()));
            // Integer per-myriad of the longest side, truncated. A 90 px inset on a 2400 px side
            // gives 90 * 10000 / 2400 = 375. A zero-size display gives 0 rather than a division by
            // zero.
            return longSide > 0 ? worst * 10000 / longSide : 0;
        } catch (RuntimeException e) {
            // A throwing implementation counts as one that cannot say.
            return 0;
        }
    }

    // Forwards keyboard height changes to the client; unchanged values are
    // filtered out.
    private void ReportKeyboardHeight(int height) {
        // Both inset paths can fire repeatedly with the same value. Only changes are forwarded.
        if (height == lastKeyboardHeight) {
            return;
        }
        lastKeyboardHeight = height;
        try {
            // A native failure resets the cache, so the same height is tried again next time.
            nativeKeyboardHeight(height);
        } catch (UnsatisfiedLinkError e) {
            // Without the native method the value is forgotten, so it is sent
            // again next time.
            lastKeyboardHeight = -1;
        }
    }

    // A configuration change restarts the grace period for keyboard closes.
    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rotation or resizing can close and reopen the IME. Closes within the grace period are
        // then ignored.
        lastKeyboardChange = SystemClock.uptimeMillis();
    }

    // Shows or hides the keyboard through the hidden bridge, on the UI thread,
    // and tells which kind of keyboard it must open.
    public void setKeyboardVisible(final boolean visible, final boolean numeric) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (bridge == null) {
                    return;
                }
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm == null) {
                    return;
                }
                if (visible) {
                    // A replacement is only needed when the kind changes; if not, the already open
                    // keyboard stays active instead of blinking on every request.
                    if (bridge.hasFocus() && bridge.numeric == numeric && bridge.editing) {
                        // unchanged: the same keyboard is already active
                    } else {
                        // The flags are set before focus and restart, because
                        // onCreateInputConnection reads them.
                        bridge.numeric = numeric;
                        bridge.editing = true;
                        bridge.requestFocus();
                        // Restarting input makes the IME ask onCreateInputConnection again, which
                        // picks up the new numeric kind.
                        imm.restartInput(bridge);
                    }
                    // Ask to show when it is not shown, or again right after a hide
                    // that may still be in progress.
                    if (!ImeShown() || SystemClock.uptimeMillis() - lastKeyboardHide < 1000) {
                        // Also re-asks within 1000 ms of a hide, since ImeShown may still report
                        // the closing keyboard. Below API 30 ImeShown is false, so this always
                        // asks.
                        imm.showSoftInput(bridge, 0);
                    }
                    // Each show request restarts the grace window. An IME close caused by the
                    // keyboard being replaced is then not taken as Escape.
                    lastKeyboardChange = SystemClock.uptimeMillis();
                } else {
                    // editing is cleared before restartInput. The restarted input then finds no
                    // text editor and gets no connection.
                    imm.hideSoftInputFromWindow(bridge.getWindowToken(), 0);
                    bridge.editing = false;
                    imm.restartInput(bridge);
                    lastKeyboardHide = SystemClock.uptimeMillis();
                }
            }
        });
    }

    // Whether the system says the keyboard is on screen. Only reported since
    // API 30; below that it is always false.
    private boolean ImeShown() {
        if (Build.VERSION.SDK_INT < 30) {
            return false;
        }
        android.view.WindowInsets insets =
                getWindow().getDecorView().getRootWindowInsets();
        return insets != null
                && insets.isVisible(android.view.WindowInsets.Type.ime());
    }

    // Invisible view that receives the IME's input and hands it to the client
    // through a Connection. The action is IME_ACTION_NONE without an Enter
    // action, so Enter does not close the keyboard.
    static final class TextBridge extends View {
        boolean numeric;      // true: numeric keyboard
        boolean editing;      // true: a field needs the keyboard

        TextBridge(Context context) {
            super(context);
            setFocusable(true);
            setFocusableInTouchMode(true);
        }

        @Override
        public boolean onCheckIsTextEditor() {
            // Tied to editing: the bridge counts as a text editor only while a field needs the
            // keyboard.
            return editing;
        }

        @Override
        public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
            if (!editing) {
                // While not editing the IME gets no connection, so nothing it sends reaches the
                // client.
                return null;
            }
            // Visible-password text without suggestions keeps the keyboard plain.
            outAttrs.inputType = numeric ? InputType.TYPE_CLASS_NUMBER
                    : (InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                    | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            // No Enter action, no extract UI and no fullscreen keyboard.
            outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_ENTER_ACTION
                    | EditorInfo.IME_FLAG_NO_EXTRACT_UI
                    | EditorInfo.IME_FLAG_NO_FULLSCREEN
                    | EditorInfo.IME_ACTION_NONE;
            return new Connection(this);
        }
    }

    // InputConnection that delivers what the player types to the client as
    // text, and deletions and Enter as key events.
    static final class Connection extends BaseInputConnection {
        private final View view;
        // Pending composing text, sent when composition finishes.
        private String composing = "";

        Connection(View targetView) {
            // Not a full editor: the connection forwards input instead of keeping an editable
            // copy.
            super(targetView, false);
            view = targetView;
        }

        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            // Cleared first, so a later finishComposingText does not send the candidate a second
            // time.
            composing = "";
            if (text != null && text.length() > 0) {
                send(text.toString());
            }
            return true;
        }

        // Sends text to the client; each newline becomes an Enter key press.
        private void send(String s) {
            // The context is this activity, since the bridge is built with it. Text typed while
            // paused is dropped, not queued.
            if (!((JaltevanActivity) view.getContext()).resumed) {
                // Ignored while the activity is not resumed.
                return;
            }
            int start = 0;
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                // Both CR and LF become Enter, so "ab\r\ncd" gives nativeText("ab"), Enter, Enter,
                // nativeText("cd"). Text with no line breaks is sent whole.
                if (c == '\n' || c == '\r') {
                    if (i > start) {
                        nativeText(s.substring(start, i));
                    }
                    key(KeyEvent.KEYCODE_ENTER, 1);
                    start = i + 1;
                }
            }
            if (start < s.length()) {
                nativeText(s.substring(start));
            }
        }

        // Sends `repeat` down/up pairs of the key.
        private void key(int keyCode, int repeat) {
            for (int i = 0; i < repeat; i++) {
                sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
                sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
            }
        }

        @Override
        public boolean deleteSurroundingText(int before, int after) {
            // Negative counts are clamped to zero. before = 2 and after = 0 gives two DEL presses
            // and no forward delete.
            key(KeyEvent.KEYCODE_DEL, Math.max(0, before));
            key(KeyEvent.KEYCODE_FORWARD_DEL, Math.max(0, after));
            return true;
        }

        @Override
        public boolean deleteSurroundingTextInCodePoints(int before, int after) {
            // Handled like deleteSurroundingText: one key press per unit.
            return deleteSurroundingText(before, after);
        }

        @Override
        public boolean setComposingText(CharSequence text, int newCursorPosition) {
            // Only record the candidate; it is sent when composition finishes
            // and dropped when text is committed.
            composing = text == null ? "" : text.toString();
            return true;
        }

        @Override
        public boolean finishComposingText() {
            // An empty candidate sends nothing, so finishing an empty composition is a no-op.
            if (!composing.isEmpty()) {
                send(composing);
            }
            composing = "";
            return true;
        }

        @Override
        public boolean performEditorAction(int actionCode) {
            // Return (field validation).
            key(KeyEvent.KEYCODE_ENTER, 1);
            return true;
        }
    }

    private static native void nativeEscape();

    // Network transition: kind (1 available, 2 lost, 3 transport changed) and
    // transport (see NetworkMonitor.Transport).
    private static native void nativeNetworkChanged(int kind, int transport);

    private static native void nativeText(String text);

    // Keyboard height for the client's layout.
    private static native void nativeKeyboardHeight(int height);

    // Verifies signed data against its signature with the native verifier.
    // False on missing input or when the native library has no verifier.
    static boolean VerifyData(final byte[] signedData, final byte[] signature) {
        if (signedData == null || signature == null) {
            return false;
        }
        try {
            return nativeVerifyData(signedData, signature);
        } catch (UnsatisfiedLinkError e) {
            Log.w("jaltevan", "data signature: no native verifier");
            return false;
        }
    }

    private static native boolean nativeVerifyData(byte[] signedData, byte[] signature);

    // Reports default-network transitions to the client.
    private final class NetworkMonitor extends ConnectivityManager.NetworkCallback {
        // Last known transport per network; -1 while capabilities were not readable.
        private final java.util.HashMap<Network, Integer> transports
                = new java.util.HashMap<>();

        // 1 Wi-Fi, 2 cellular, 3 ethernet, 0 anything else.
        private int Transport(NetworkCapabilities caps) {
            // Unreadable capabilities count as "anything else".
            if (caps == null) {
                return 0;
            }
            // The order sets the priority: a network with both Wi-Fi and cellular transports
            // counts as Wi-Fi.
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return 1;
            }
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                return 2;
            }
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                return 3;
            }
            return 0;
        }

        private void Report(int kind, int transport) {
            try {
                nativeNetworkChanged(kind, transport);
            } catch (UnsatisfiedLinkError ignored) {
                // A library without the native method keeps working.
            }
        }

        @Override
        public void onAvailable(Network network) {
            // Without capabilities the announcement waits for onCapabilitiesChanged.
            NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(network);
            if (caps == null) {
                // -1 marks a network that is up but not yet announced. onCapabilitiesChanged
                // announces it with kind 1.
                transports.put(network, -1);
                return;
            }
            int transport = Transport(caps);
            transports.put(network, transport);
            Report(1, transport);
        }

        @Override
        public void onLost(Network network) {
            Integer previous = transports.remove(network);
            // A network never recorded, or held back with -1, is reported lost with transport 0.
            Report(2, previous != null && previous >= 0 ? previous : 0);
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
            int transport = Transport(caps);
            // put returns the earlier value. Null means onAvailable never saw this network, so
            // nothing is reported. -1 means onAvailable held it back. Any other different value is
            // a transport change.
            Integer previous = transports.put(network, transport);
            if (previous != null && previous == -1) {
                // First readable capabilities: announce the network that
                // onAvailable held back.
                Report(1, transport);
            } else if (previous != null && previous != transport) {
                Report(3, transport);
            }
        }
    }
}
