/*
 * Shows telemetry from TelemetryService and sends relay commands to it. The activity binds to the
 * service between onStart and onStop, registers a listener, and redraws every view from the
 * service's Snapshot whenever that listener fires; while unbound it shows a placeholder snapshot.
 * Connect and disconnect reach the service as started-service intents rather than through the
 * binder, so they work before binding completes. Refresh and location requests go through the
 * binding and do nothing without it. Channel ids are generated or typed here and must pass a
 * decimal u64 check before being sent.
 */
package org.misavex.networkgpstest;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.math.BigInteger;
import java.security.SecureRandom;

public final class MainActivity extends Activity {
    /**
     * Ties requestPermissions to the matching onRequestPermissionsResult call.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1001;

    /**
     * Display views, all overwritten by renderSnapshot; relayStateValue is also set directly by
     * connectRelay's input checks.
     */
    private TextView permissionValue;
    private TextView providerValue;
    private TextView locationValue;
    private TextView accuracyValue;
    private TextView timestampValue;
    private TextView networkValue;
    private TextView internetValue;
    private TextView relayEndpointValue;
    private TextView relayStateValue;
    private TextView relayConnectionValue;
    private TextView relayLastPublishValue;
    private TextView relayLastReceiveValue;
    private TextView relayPayloadValue;
    private TextView serviceStateValue;
    private TextView serviceChannelValue;
    private EditText relayChannelInput;
    private Button connectRelayButton;
    private Button disconnectRelayButton;

    /**
     * Non-null only between onServiceConnected and onServiceDisconnected or onStop.
     */
    private TelemetryService telemetryService;
    private boolean bound = false;

    /**
     * bound becomes true when bindService succeeds, before this callback fires.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to the service's local binder type, so this works only for an
            // in-process binding.
            telemetryService = ((TelemetryService.LocalBinder) binder).getService();
            telemetryService.registerListener(serviceListener);
            bound = true;
            renderSnapshot(telemetryService.getSnapshot());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (telemetryService != null) {
                telemetryService.unregisterListener(serviceListener);
            }
            telemetryService = null;
            bound = false;
            // Resets every view to the loading placeholder, since no service is left to supply
            // data.
            renderSnapshot(TelemetryService.Snapshot.disconnected(getString(R.string.loading_value)));
        }
    };

    /**
     * Pulls a fresh snapshot on each change notification; the null check skips notifications that
     * arrive after the service reference is cleared.
     */
    private final TelemetryService.Listener serviceListener = () -> {
        if (telemetryService != null) {
            renderSnapshot(telemetryService.getSnapshot());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        permissionValue = findViewById(R.id.permission_value);
        providerValue = findViewById(R.id.provider_value);
        locationValue = findViewById(R.id.location_value);
        accuracyValue = findViewById(R.id.accuracy_value);
        timestampValue = findViewById(R.id.timestamp_value);
        networkValue = findViewById(R.id.network_value);
        internetValue = findViewById(R.id.internet_value);
        relayEndpointValue = findViewById(R.id.relay_endpoint_value);
        relayStateValue = findViewById(R.id.relay_state_value);
        relayConnectionValue = findViewById(R.id.relay_connection_value);
        relayLastPublishValue = findViewById(R.id.relay_publish_value);
        relayLastReceiveValue = findViewById(R.id.relay_receive_value);
        relayPayloadValue = findViewById(R.id.relay_payload_value);
        serviceStateValue = findViewById(R.id.service_state_value);
        serviceChannelValue = findViewById(R.id.service_channel_value);
        relayChannelInput = findViewById(R.id.relay_channel_input);

        Button refreshButton = findViewById(R.id.refresh_button);
        Button locationButton = findViewById(R.id.location_button);
        Button generateChannelButton = findViewById(R.id.generate_channel_button);
        connectRelayButton = findViewById(R.id.connect_relay_button);
        disconnectRelayButton = findViewById(R.id.disconnect_relay_button);

        relayEndpointValue.setText(JmpRelayClient.RELAY_URL);
        // Pre-fills a random channel so Connect can be pressed right away.
        relayChannelInput.setText(generateChannelId());

        refreshButton.setOnClickListener(v -> refreshServiceState(false));
        locationButton.setOnClickListener(v -> requestFreshLocation());
        generateChannelButton.setOnClickListener(v -> relayChannelInput.setText(generateChannelId()));
        connectRelayButton.setOnClickListener(v -> connectRelay());
        disconnectRelayButton.setOnClickListener(v -> disconnectRelay());

        // Fills the views with placeholders until the service binds and supplies a real snapshot.
        renderSnapshot(TelemetryService.Snapshot.disconnected(getString(R.string.loading_value)));
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent(this, TelemetryService.class);
        // BIND_AUTO_CREATE creates the service if it isn't running. bound records whether the bind
        // was accepted, so onStop unbinds only in that case.
        bound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // unbindService is called even before the connection is made. The listener is removed first
        // so no update reaches a stopped activity.
        if (bound) {
            if (telemetryService != null) {
                telemetryService.unregisterListener(serviceListener);
            }
            unbindService(serviceConnection);
            telemetryService = null;
            bound = false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A grant of either coarse or fine location is enough to retry. An empty grantResults
        // array, as when the dialog is dismissed, leads to no retry.
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            // A refusal ends the request.
            for (int result : grantResults) {
                if (result == PackageManager.PERMISSION_GRANTED) {
                    requestFreshLocation();
                    return;
                }
            }
        }
    }

    private void connectRelay() {
        // Whitespace around the typed id is removed before validation, so " 42 " is sent as "42".
        String channelId = relayChannelInput.getText().toString().trim();
        if (channelId.isEmpty()) {
            relayStateValue.setText(R.string.relay_state_missing_channel);
            return;
        }
        if (!isDecimalChannel(channelId)) {
            relayStateValue.setText(R.string.relay_state_invalid_channel);
            return;
        }

        // The channel reaches the service inside the intent, so this works even before the
        // activity is bound.
        startForegroundCommand(TelemetryService.actionConnect(this, channelId));
    }

    private void disconnectRelay() {
        startForegroundCommand(TelemetryService.actionDisconnect(this));
    }

    /**
     * No-op while unbound; the refresh button passes false.
     */
    private void refreshServiceState(boolean forceInternetCheck) {
        if (telemetryService != null) {
            telemetryService.refreshNow(forceInternetCheck);
            renderSnapshot(telemetryService.getSnapshot());
        }
    }

    private void requestFreshLocation() {
        // Either location permission is enough. Without both, both are requested, and the result
        // callback calls this method again.
        if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
            }, LOCATION_PERMISSION_REQUEST_CODE);
            return;
        }

        if (telemetryService != null) {
            // Renders the snapshot right away instead of waiting for the listener.
            telemetryService.requestFreshLocation();
            renderSnapshot(telemetryService.getSnapshot());
        }
    }

    private void renderSnapshot(TelemetryService.Snapshot snapshot) {
        permissionValue.setText(snapshot.permissionText);
        providerValue.setText(snapshot.providerText);
        locationValue.setText(snapshot.locationText);
        accuracyValue.setText(snapshot.accuracyText);
        timestampValue.setText(snapshot.timestampText);
        networkValue.setText(snapshot.networkText);
        internetValue.setText(snapshot.internetText);
        relayEndpointValue.setText(snapshot.relayEndpointText);
        relayStateValue.setText(snapshot.relayStateText);
        relayConnectionValue.setText(snapshot.relayConnectionText);
        relayLastPublishValue.setText(snapshot.relayPublishText);
        relayLastReceiveValue.setText(snapshot.relayReceiveText);
        relayPayloadValue.setText(snapshot.relayPayloadText);
        serviceStateValue.setText(snapshot.serviceStateText);
        serviceChannelValue.setText(snapshot.channelText);

        // While the service reports a channel, every render overwrites whatever the user has typed
        // in the channel field.
        if (!snapshot.channelText.isEmpty()) {
            relayChannelInput.setText(snapshot.channelText);
        }

        // Connect is disabled while the relay is connected, and Disconnect is enabled whenever the
        // service is running, even if the relay is not connected.
        connectRelayButton.setEnabled(!snapshot.relayConnected);
        disconnectRelayButton.setEnabled(snapshot.serviceRunning);
    }

    private void startForegroundCommand(Intent intent) {
        // From Android O on, the service started this way must call startForeground shortly
        // afterwards, as the platform requires.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    private String generateChannelId() {
        // Positive random 63-bit id; anyone who knows it can join the channel.
        long candidate = new SecureRandom().nextLong() & Long.MAX_VALUE;
        // Masking clears the sign bit, so only zero is left to replace; the result always lies in
        // 1 to 2^63-1 and passes isDecimalChannel.
        if (candidate <= 0) {
            candidate = 1L;
        }
        return Long.toUnsignedString(candidate);
    }

    private boolean isDecimalChannel(String value) {
        // Accepts "0", or digits with no leading zero up to 2^64-1. "007", "+5" and "-1" are rejected.
        return value.matches("^0$|^[1-9][0-9]*$") && new BigInteger(value).bitLength() <= 64;
    }
}
