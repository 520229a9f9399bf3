/*
 * Keeps one mutable Snapshot of display texts and fills it from the location manager, the
 * connectivity manager and an HTTP probe, then publishes a JSON summary of it through
 * JmpRelayClient. Start intents built by actionConnect and actionDisconnect drive onStartCommand,
 * which connects or disconnects the relay and starts or cancels a self-rescheduling publish task
 * on the main handler. Bound clients reach the service through LocalBinder, read getSnapshot and
 * register a Listener. Every change, whether from a refresh, a location fix, a probe result or a
 * relay callback, ends in notifyListeners, which also reposts the foreground notification while
 * the service runs.
 */
package org.misavex.networkgpstest;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Gathers location, network and internet telemetry and publishes it on the relay channel. Runs in
 * the foreground while the relay runs. Listeners are called on the main thread.
 */
public final class TelemetryService extends Service implements JmpRelayClient.Listener {
    /**
     * Called after any snapshot field changes; implementers re-read getSnapshot, since no data is
     * passed.
     */
    interface Listener {
        void onSnapshotChanged();
    }

    /**
     * Only one instance exists per service and it is changed in place, so getSnapshot hands out
     * the live object rather than a copy.
     */
    static final class Snapshot {
        String permissionText, providerText, locationText, accuracyText, timestampText;
        String networkText, internetText, relayEndpointText, relayStateText, relayConnectionText;
        String relayPublishText, relayReceiveText, relayPayloadText, serviceStateText, channelText;
        boolean relayConnected, serviceRunning;

        // The channel stays empty, so the typed channel is kept.
        static Snapshot disconnected(String placeholder) {
            Snapshot s = new Snapshot();
            s.permissionText = s.providerText = s.locationText = s.accuracyText = s.timestampText = placeholder;
            s.networkText = s.internetText = s.relayStateText = s.relayConnectionText = placeholder;
            s.relayPublishText = s.relayReceiveText = s.relayPayloadText = s.serviceStateText = placeholder;
            // Only the endpoint gets a real value here; every other text shows the placeholder
            // until something overwrites it.
            s.relayEndpointText = JmpRelayClient.RELAY_URL;
            s.channelText = "";
            return s;
        }
    }

    /**
     * Hands bound clients a direct reference to the service object, so they call its
     * package-private methods in the same process.
     */
    final class LocalBinder extends Binder {
        TelemetryService getService() {
            return TelemetryService.this;
        }
    }

    // Runs and tests point the internet.check.url property at a probe on this machine.
    static final String INTERNET_CHECK_URL =
            System.getProperty("internet.check.url", "https://connectivitycheck.gstatic.com/generate_204");

    private static final String ACTION_CONNECT = "connect";
    private static final String ACTION_DISCONNECT = "disconnect";
    private static final String EXTRA_CHANNEL_ID = "channel_id";
    private static final String NOTIFICATION_CHANNEL_ID = "relay";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Gap between interval publishes, counted from the end of the previous run of
     * publishOnInterval.
     */
    private static final long PUBLISH_INTERVAL_MS = 10_000L;
    /**
     * A result younger than this stops a non-forced refresh from probing again.
     */
    private static final long INTERNET_CHECK_MAX_AGE_MS = 30_000L;

    private final LocalBinder binder = new LocalBinder();
    private final List<Listener> listeners = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final OkHttpClient httpClient = new OkHttpClient();
    /**
     * Kept as one instance because Handler.removeCallbacks matches by identity; a new lambda on
     * each post could not be cancelled.
     */
    private final Runnable publishTask = this::publishOnInterval;

    private Snapshot snapshot;
    private JmpRelayClient relayClient;
    private LocationManager locationManager;
    private LocationListener locationListener;
    /**
     * Read and written only on the main thread: set in checkInternet and cleared in the runnable
     * posted by finishInternetCheck.
     */
    private boolean internetCheckRunning;
    /**
     * Starts one full age in the past so the very first refresh probes. For example, with
     * elapsedRealtime at 0, the age is 0 - (-30000) = 30000, which meets the >= 30000 test.
     */
    private long lastInternetCheckAt = -INTERNET_CHECK_MAX_AGE_MS;

    static Intent actionConnect(Context context, String channelId) {
        return new Intent(context, TelemetryService.class).setAction(ACTION_CONNECT).putExtra(EXTRA_CHANNEL_ID, channelId);
    }

    static Intent actionDisconnect(Context context) {
        return new Intent(context, TelemetryService.class).setAction(ACTION_DISCONNECT);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = getSystemService(LocationManager.class);
        // Fields not overwritten below (permission, provider, network) keep the loading text only
        // until refreshNow at the end of onCreate fills them.
        snapshot = Snapshot.disconnected(getString(R.string.loading_value));
        snapshot.locationText = getString(R.string.location_unknown);
        snapshot.accuracyText = getString(R.string.location_accuracy_unknown);
        snapshot.timestampText = getString(R.string.location_time_unknown);
        snapshot.internetText = getString(R.string.internet_unknown);
        snapshot.relayStateText = getString(R.string.relay_state_idle);
        snapshot.relayConnectionText = getString(R.string.relay_connection_unknown);
        snapshot.relayPublishText = getString(R.string.relay_publish_idle);
        snapshot.relayReceiveText = getString(R.string.relay_receive_idle);
        snapshot.relayPayloadText = getString(R.string.relay_payload_idle);
        snapshot.serviceStateText = getString(R.string.service_state_idle);
        // Notification channels exist only from Android O; buildNotification uses the channel-less
        // builder below that level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(getString(R.string.notification_channel_description));
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        // The service is the relay client's listener, so relay events land in the callbacks at the
        // end of this class.
        relayClient = new JmpRelayClient(this);
        // Runs the first internet probe as well, because lastInternetCheckAt starts a full age in
        // the past.
        refreshNow(false);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    // Both commands come through startForegroundService, so each calls startForeground first.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // Called before either branch, even for disconnect, so a start through
        // startForegroundService never misses its foreground deadline.
        startForeground(NOTIFICATION_ID, buildNotification());
        // Cancels any pending publish first, so a second connect does not run two publish loops
        // and a disconnect leaves none.
        mainHandler.removeCallbacks(publishTask);
        if (ACTION_CONNECT.equals(action)) {
            snapshot.channelText = intent.getStringExtra(EXTRA_CHANNEL_ID);
            snapshot.serviceRunning = true;
            snapshot.serviceStateText = getString(R.string.service_state_running);
            snapshot.relayStateText = getString(R.string.relay_state_connecting);
            relayClient.connect(snapshot.channelText);
            // The first interval publish comes one interval after connecting; publishOnInterval
            // then reschedules itself.
            mainHandler.postDelayed(publishTask, PUBLISH_INTERVAL_MS);
        } else if (ACTION_DISCONNECT.equals(action)) {
            relayClient.disconnect();
            snapshot.channelText = "";
            snapshot.serviceRunning = false;
            snapshot.serviceStateText = getString(R.string.service_state_stopped);
            // Removes the notification; serviceRunning is already false, so notifyListeners below
            // does not post it again.
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
        }
        notifyListeners();
        // If the process is killed, the service is not recreated until an intent starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The publish task is cancelled first so it cannot fire after the relay client is
        // disconnected.
        mainHandler.removeCallbacks(publishTask);
        relayClient.disconnect();
        removeLocationRequest();
        super.onDestroy();
    }

    /**
     * The list is plain and unsynchronized; the service only calls it from the main thread.
     */
    void registerListener(Listener listener) {
        listeners.add(listener);
    }

    void unregisterListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * relayConnected is refreshed from the client on every read, because no relay callback writes
     * it.
     */
    Snapshot getSnapshot() {
        snapshot.relayConnected = relayClient.isConnected();
        return snapshot;
    }

    // Re-reads permission, providers, the last fix and the network, then publishes if connected.
    void refreshNow(boolean forceInternetCheck) {
        // Either coarse or fine location permission counts as granted.
        boolean permitted = hasLocationPermission();
        snapshot.permissionText = getString(permitted
                ? R.string.location_permission_granted : R.string.location_permission_missing);
        boolean gps = enabled(LocationManager.GPS_PROVIDER);
        boolean network = enabled(LocationManager.NETWORK_PROVIDER);
        // A missing location manager wins over the provider state; otherwise the text is the
        // all-disabled one or a template with one on/off text per provider.
        snapshot.providerText = locationManager == null ? getString(R.string.location_service_missing)
                : !gps && !network ? getString(R.string.provider_all_disabled)
                : getString(R.string.provider_status_template, onOff(gps), onOff(network));
        String provider = bestProvider();
        // getLastKnownLocation may return null; in that case the previous location texts are kept
        // as they were.
        Location last = permitted && provider != null ? locationManager.getLastKnownLocation(provider) : null;
        if (last != null) {
            showLocation(last);
        }
        boolean hasNetwork = refreshNetwork();
        // Without force, a check still running or one finished under 30 s ago stands.
        if (forceInternetCheck || !internetCheckRunning
                && SystemClock.elapsedRealtime() - lastInternetCheckAt >= INTERNET_CHECK_MAX_AGE_MS) {
            // The condition groups as force || (!running && age >= 30 s). For example, with the
            // last result at 100000 ms and now at 120000 ms, the age of 20000 ms skips the probe
            // unless forced.
            checkInternet(hasNetwork);
        }
        // The probe is asynchronous, so a payload sent here right after a new probe starts carries
        // the "testing" internet text.
        publishTelemetry();
        notifyListeners();
    }

    // Asks the best enabled provider for one fresh fix, removed once it arrives.
    void requestFreshLocation() {
        String provider = bestProvider();
        // Any earlier one-shot request is dropped first, so at most one location listener is ever
        // registered.
        removeLocationRequest();
        if (!hasLocationPermission()) {
            snapshot.locationText = getString(R.string.location_permission_needed);
        } else if (provider == null) {
            snapshot.locationText = getString(R.string.location_not_available);
        } else {
            // The listener unregisters itself on its first fix, so each call yields at most one
            // location update.
            locationListener = location -> {
                removeLocationRequest();
                showLocation(location);
                notifyListeners();
            };
            try {
                // Zero minimum time and distance ask for the next fix as soon as possible,
                // delivered on the main looper.
                locationManager.requestLocationUpdates(provider, 0L, 0f, locationListener, Looper.getMainLooper());
            } catch (RuntimeException e) {
                // Cleared so that removeLocationRequest never tries to remove a listener that was
                // never registered.
                locationListener = null;
                snapshot.locationText = getString(R.string.location_request_failed, e.getMessage());
            }
        }
        // Runs on every path, so the permission-needed, not-available and failure texts reach
        // listeners too.
        notifyListeners();
    }

    private boolean hasLocationPermission() {
        return checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean enabled(String provider) {
        // A null location manager counts as disabled, so bestProvider returns null and no request
        // is made.
        return locationManager != null && locationManager.isProviderEnabled(provider);
    }

    // GPS, else the network provider, if enabled.
    private String bestProvider() {
        return enabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER
                : enabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER : null;
    }

    private String onOff(boolean on) {
        return getString(on ? R.string.status_on : R.string.status_off);
    }

    private void showLocation(Location location) {
        // The template gets latitude and longitude as doubles; its formatting decides the decimals
        // shown.
        snapshot.locationText = getString(R.string.location_coordinates_template,
                location.getLatitude(), location.getLongitude());
        snapshot.accuracyText = location.hasAccuracy() ? getString(R.string.location_accuracy_template,
                location.getAccuracy()) : getString(R.string.location_accuracy_unknown);
        // A time of 0 means the fix carries no timestamp, so the unknown text is shown.
        snapshot.timestampText = location.getTime() > 0 ? getString(R.string.location_time_template,
                location.getTime()) : getString(R.string.location_time_unknown);
    }

    private void removeLocationRequest() {
        if (locationListener != null) {
            // locationManager is non-null here, because a listener is only registered when
            // bestProvider found an enabled provider, which needs a manager.
            locationManager.removeUpdates(locationListener);
            locationListener = null;
        }
    }

    // Returns whether there is an active network.
    private boolean refreshNetwork() {
        ConnectivityManager connectivityManager = getSystemService(ConnectivityManager.class);
        if (connectivityManager == null) {
            snapshot.networkText = getString(R.string.network_service_missing);
            return false;
        }
        NetworkCapabilities capabilities =
                connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
        if (capabilities == null) {
            snapshot.networkText = getString(R.string.network_disconnected);
            return false;
        }
        // The first match wins, in the order Wi-Fi, cellular, Ethernet, VPN, Bluetooth. For
        // example, a network that reports both the VPN and Wi-Fi transports is shown as Wi-Fi.
        int transport = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? R.string.transport_wifi
                : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? R.string.transport_cellular
                : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? R.string.transport_ethernet
                : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ? R.string.transport_vpn
                : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) ? R.string.transport_bluetooth
                : R.string.transport_unknown;
        // The second value shows whether the system has marked the network as validated, which is
        // separate from this service's own HTTP probe.
        snapshot.networkText = getString(R.string.network_status_template, getString(transport), getString(
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ? R.string.status_yes : R.string.status_no));
        return true;
    }

    // A GET of the probe URL on OkHttp's threads, its result posted to the main thread.
    private void checkInternet(boolean hasNetwork) {
        if (!hasNetwork) {
            snapshot.internetText = getString(R.string.internet_unreachable_no_network);
            return;
        }
        // Set before enqueue, so refreshes made while the request is in flight skip the probe.
        internetCheckRunning = true;
        snapshot.internetText = getString(R.string.internet_testing);
        httpClient.newCall(new Request.Builder().url(INTERNET_CHECK_URL).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The exception message goes into the text; a dropped connection, for example,
                // appears as an "Unreachable: ..." reason.
                finishInternetCheck(getString(R.string.internet_unreachable_reason, e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) {
                int code = response.code();
                // The code is read first, then the body is closed to release the connection, since
                // the body is never used.
                response.close();
                // Only 204 counts as reachable; any other code, such as 200 or 500, shows as
                // unexpected with that number.
                finishInternetCheck(getString(code == 204
                        ? R.string.internet_reachable_code : R.string.internet_unexpected_code, code));
            }
        });
    }

    private void finishInternetCheck(String text) {
        // OkHttp calls back on its own threads, so the update is posted to the main thread, where
        // every other snapshot write happens.
        mainHandler.post(() -> {
            internetCheckRunning = false;
            // Stamped when the result arrives, so the 30 s age runs from the result, not from the
            // request.
            lastInternetCheckAt = SystemClock.elapsedRealtime();
            snapshot.internetText = text;
            notifyListeners();
        });
    }

    private void publishOnInterval() {
        // Runs even while the relay is down; publishTelemetry then returns early and only the
        // listeners are notified.
        publishTelemetry();
        notifyListeners();
        // Reschedules unconditionally; only removeCallbacks in onStartCommand or onDestroy ends
        // the loop.
        mainHandler.postDelayed(publishTask, PUBLISH_INTERVAL_MS);
    }

    // Sends the telemetry as one JSON text payload while the relay is connected.
    private void publishTelemetry() {
        if (!relayClient.isConnected()) {
            return;
        }
        // Map.of keeps no order, so the key order in the JSON text is not fixed. It also rejects
        // null values, which is why every field used here is set to non-null text in onCreate.
        String payload = new JSONObject(Map.of("location", snapshot.locationText,
                "accuracy", snapshot.accuracyText, "time", snapshot.timestampText,
                "network", snapshot.networkText, "internet", snapshot.internetText)).toString();
        // The reported size is the UTF-8 byte count, not the character count; for example, "é"
        // counts as 2 bytes. The send time passed to the template is wall-clock milliseconds.
        snapshot.relayPublishText = relayClient.sendTextPayload(payload)
                ? getString(R.string.relay_publish_template,
                        payload.getBytes(StandardCharsets.UTF_8).length, System.currentTimeMillis())
                : getString(R.string.relay_publish_failed);
    }

    private Notification buildNotification() {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, NOTIFICATION_CHANNEL_ID) : new Notification.Builder(this);
        // The disconnect intent goes back to this service through onStartCommand. FLAG_IMMUTABLE
        // is required for pending intents on newer Android versions, and FLAG_UPDATE_CURRENT
        // replaces the extras of an existing one with request code 0.
        PendingIntent stopIntent = PendingIntent.getService(this, 0, actionDisconnect(this),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // The content text is the relay state, so reposting after a state change keeps it current.
        return builder.setSmallIcon(android.R.drawable.stat_notify_sync).setOngoing(true)
                .setContentTitle(getString(R.string.notification_title)).setContentText(snapshot.relayStateText)
                .addAction(0, getString(R.string.notification_stop_action), stopIntent).build();
    }

    // Keeps the notification's text on the relay state while the service runs.
    private void notifyListeners() {
        if (snapshot.serviceRunning) {
            // Posting again under the same id replaces the existing notification instead of adding
            // a second one.
            getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, buildNotification());
        }
        for (Listener listener : listeners) {
            listener.onSnapshotChanged();
        }
    }

    // The relay client's listener.
    @Override
    public void onStateChanged(String message) {
        onError(message);
    }

    @Override
    public void onConnectionIdChanged(String connectionId) {
        // A null or empty id falls back to the unknown text.
        snapshot.relayConnectionText = connectionId == null || connectionId.isEmpty()
                ? getString(R.string.relay_connection_unknown) : connectionId;
        notifyListeners();
    }

    @Override
    public void onPayloadReceived(String fromId, String toId, String payloadText) {
        // The receive text records the sender, the target and the local receive time; the payload
        // itself is stored separately below.
        snapshot.relayReceiveText = getString(R.string.relay_receive_template, fromId, toId,
                System.currentTimeMillis());
        snapshot.relayPayloadText = payloadText;
        notifyListeners();
    }

    @Override
    public void onError(String message) {
        snapshot.relayStateText = message;
        notifyListeners();
    }
}
