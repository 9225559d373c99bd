/*
 * Checks on a background thread whether the configured server answers, then broadcasts the result
 * to this app. onCreate starts one scheduled worker that runs check() right away and again 15
 * seconds after each check ends. check() reads the current server URL at each run, so a changed
 * connection takes effect on the next check. The result is posted to the main thread before it is
 * broadcast, and onDestroy stops the worker.
 */
package com.solrinix.genesis_core.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.solrinix.genesis_core.control.GLOBAL_SESSION;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Polls the back-office server (GLOBAL_SESSION.connection.ServerURL) off the main thread and
 * broadcasts "network_status" with boolean extra "server_reachable" to this app.
 */
public class NetworkCheckService extends Service {
    /**
     * This is the delay between the end of one check and the start of the next, not a fixed rate.
     * A check that hits both timeouts can stretch the cycle to about 25 seconds.
     */
    static final long PERIOD_SECONDS = 15;

    private final IBinder binder = new Binder();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The short connect and read timeouts keep one check from blocking the single worker thread
     * for long.
     */
    private final OkHttpClient http = new OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS).build();
    private ScheduledExecutorService poller;

    @Override
    public void onCreate() {
        super.onCreate();
        poller = Executors.newSingleThreadScheduledExecutor();
        // scheduleWithFixedDelay runs the next check only after the previous one returns, so
        // checks never overlap.
        poller.scheduleWithFixedDelay(this::check, 0, PERIOD_SECONDS, TimeUnit.SECONDS);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** Any HTTP answer from the server counts as reachable. */
    static boolean reachable(OkHttpClient http, String url) {
        // A null URL, or one without an http/https scheme, is reported as unreachable without
        // making a request. OkHttp would otherwise reject such a URL with an exception.
        if (url == null || !url.startsWith("http")) return false;
        // Any response counts as reachable, even a 404 or a 500. Only a failure to connect or to
        // read, such as a timeout or DNS error, gives false. try-with-resources closes the
        // response so its connection is released.
        try (Response r = http.newCall(new Request.Builder().url(url).build()).execute()) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void check() {
        boolean ok = reachable(http, GLOBAL_SESSION.connection == null ? null : GLOBAL_SESSION.connection.ServerURL);
        // setPackage limits the broadcast to receivers in this app. The lambda captures the final
        // ok from the worker thread.
        main.post(() -> sendBroadcast(new Intent("network_status").setPackage(getPackageName()).putExtra("server_reachable", ok)));
    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts a check that is in progress, and no further checks are scheduled.
        if (poller != null) poller.shutdownNow();
        super.onDestroy();
    }
}
