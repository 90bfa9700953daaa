package com.jaltevan.client;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * The activity's side of DataSync: runs the sync on its own thread over the external files
 * folder and shows its progress over the activity until it is done.
 */
final class DataSyncUi {

    private static final long REFRESH_MS = 250;

    private final Activity activity;
    private final DataSync sync;
    private final Handler main = new Handler(Looper.getMainLooper());
    // The progress view; touched on the UI thread only, null once closed.
    private TextView view;
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            Refresh();
        }
    };

    DataSyncUi(Activity activity, String url, String token) {
        this.activity = activity;
        // The external files folder holds UserData/ and the game's data.
        sync = new DataSync(url, activity.getExternalFilesDir(null), token);
        sync.setSignature(JaltevanActivity::VerifyData);
        sync.cleanStaleParts = true;
    }

    void start() {
        main.post(new Runnable() {
            @Override
            public void run() {
                view = new TextView(activity);
                view.setTextColor(Color.WHITE);
                view.setBackgroundColor(0xCC000000);
                view.setPadding(24, 16, 24, 16);
                activity.addContentView(view, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.BOTTOM));
                Refresh();
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                sync.run();
                // The last state is shown at once rather than at the next tick.
                main.post(refresh);
            }
        }, "jaltevan-datasync").start();
    }

    // 0 checking or downloading, 1 done, 2 failed, 3 cancelled.
    int state() {
        switch (sync.phase) {
            case DONE:
                return 1;
            case FAILED:
                return 2;
            case CANCELLED:
                return 3;
            default:
                return 0;
        }
    }

    void cancel() {
        sync.cancel();
        main.post(new Runnable() {
            @Override
            public void run() {
                Close();
            }
        });
    }

    // Shows the sync's progress; repeats while it runs. A failure stays on screen.
    private void Refresh() {
        main.removeCallbacks(refresh);
        if (view == null)
            return;
        DataSync.Phase phase = sync.phase;
        if (phase == DataSync.Phase.DONE || phase == DataSync.Phase.CANCELLED) {
            Close();
            return;
        }
        if (phase == DataSync.Phase.FAILED) {
            view.setText("Error al actualizar los datos: " + sync.errorMessage);
            return;
        }
        view.setText(String.format(Locale.US, "%s\n%s\n%d de %d archivos \u00b7 %.1f de %.1f MB",
                phase == DataSync.Phase.CHECKING ? "Verificando datos" : "Descargando datos",
                sync.currentFile, sync.filesChecked, sync.filesTotal,
                sync.bytesDownloaded / 1048576.0, sync.bytesTotal / 1048576.0));
        main.postDelayed(refresh, REFRESH_MS);
    }

    private void Close() {
        main.removeCallbacks(refresh);
        if (view != null) {
            ((ViewGroup) view.getParent()).removeView(view);
            view = null;
        }
    }
}
