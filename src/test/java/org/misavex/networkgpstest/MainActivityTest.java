/*
 * Drives the real activity and service end to end through AppHost against RelayStandIn and a
 * MockWebServer probe, one scenario per test. Each test calls launch, which sets the probe to 204,
 * builds a fresh host and waits for the first internet check; with a channel, it also connects and
 * waits until the relay has subscribed. Assertions read view texts, or a peer client's message
 * list, polling with waitUntil where the result arrives on another thread.
 */
package org.misavex.networkgpstest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.time.Duration;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The jobs through AppHost and the relay stand-in; the probe answers as each test sets.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Volatile because MockWebServer calls dispatch on its own thread while the test thread
     * assigns the value.
     */
    private static volatile MockResponse probeResponse;
    private AppHost host;

    @BeforeClass
    public static void startServers() throws Exception {
        // Started once for the whole class; every test shares the same relay.
        RelayStandIn.start();
        MockWebServer probe = new MockWebServer();
        probe.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return probeResponse;
            }
        });
        // Must run before TelemetryService is first loaded, because INTERNET_CHECK_URL reads this
        // property once, during class initialisation.
        System.setProperty("internet.check.url", probe.url("/").toString());
    }

    private void launch(String channel) throws Exception {
        // Reset on every launch, so the probe run in onCreate always reports 204 whatever an
        // earlier test left.
        probeResponse = new MockResponse().setResponseCode(204);
        host = new AppHost();
        // Waits for the probe that refreshNow starts in onCreate, so later taps start with a fresh
        // check.
        await(R.id.internet_value, "Reachable (HTTP 204)");
        if (channel != null) {
            host.command("type " + channel);
            host.command("tap connect_relay_button");
            await(R.id.relay_state_value, "Relay subscribed to channel " + channel);
        }
    }

    private void await(int id, String start) throws Exception {
        // Puts the current text in the failure message, so a timeout shows what the view held
        // instead.
        assertTrue(host.text(id), host.waitUntil(() -> host.text(id).startsWith(start), 10));
    }

    @Test
    public void openShowsEndpointChannelAndServiceSnapshot() throws Exception {
        launch(null);
        assertEquals(JmpRelayClient.RELAY_URL, host.text(R.id.relay_endpoint_value));
        // The channel field starts filled with a decimal number without a leading zero.
        assertTrue(host.text(R.id.relay_channel_input).matches("[1-9][0-9]*"));
        // No location permission is granted at launch, so the permission text is Missing.
        assertEquals("Missing", host.text(R.id.permission_value));
        assertEquals("Idle", host.text(R.id.service_state_value));
    }

    @Test
    public void generateGivesAnotherChannel() throws Exception {
        launch(null);
        String before = host.text(R.id.relay_channel_input);
        host.command("tap generate_channel_button");
        assertNotEquals(before, host.text(R.id.relay_channel_input));
    }

    @Test
    public void refreshReadsNetworkAndChecksInternet() throws Exception {
        launch(null);
        assertTrue(host.text(R.id.network_value).contains(", validated: "));
        // A check under 30 s old stands; after that, refresh checks again.
        probeResponse = new MockResponse().setResponseCode(500);
        // The 204 result is only moments old, so this refresh keeps it and the 500 is not
        // requested yet.
        host.command("tap refresh_button");
        assertEquals("Reachable (HTTP 204)", host.text(R.id.internet_value));
        // Advances looper time past the 30 s age, so the next refresh probes again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        host.command("tap refresh_button");
        await(R.id.internet_value, "Unexpected response (HTTP 500)");

        probeResponse = new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
        // Forcing skips the age and in-flight checks; the dropped connection then ends in
        // onFailure.
        host.service.refreshNow(true);
        await(R.id.internet_value, "Unreachable: unexpected end");

        // With no active network, refreshNetwork returns false and the no-network text is written
        // synchronously, so no waiting is needed.
        shadowOf(host.activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        host.service.refreshNow(true);
        assertEquals("Disconnected", host.text(R.id.network_value));
        assertEquals("Unreachable: no network", host.text(R.id.internet_value));
    }

    @Test
    public void locationAsksForPermissionThenShowsTheFix() throws Exception {
        launch(null);
        host.command("tap location_button");
        host.command("deny");
        assertFalse(host.screen().contains("permission dialog"));
        // Called directly because the tap led to the permission dialog; without permission the
        // service writes the needed text at once.
        host.service.requestFreshLocation();
        assertEquals("Location permission needed", host.text(R.id.location_value));

        host.command("allow");
        // The fix of 52.52, 13.40 with accuracy 8 comes back as six-decimal coordinates and "8.0
        // m".
        host.command("fix 52.52 13.40 8");
        assertEquals("52.520000, 13.400000", host.text(R.id.location_value));
        assertEquals("8.0 m", host.text(R.id.accuracy_value));

        LocationManager locationManager = host.activity.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // With both providers disabled, bestProvider returns null and the service shows Not
        // available.
        host.command("tap location_button");
        assertEquals("Not available", host.text(R.id.location_value));
    }

    @Test
    public void connectChecksTheChannelThenRunsInTheForeground() throws Exception {
        launch(null);
        host.command("type ");
        host.command("tap connect_relay_button");
        assertEquals("Enter a channel id first", host.text(R.id.relay_state_value));
        // A leading zero is rejected by the activity before the service is started.
        host.command("type 007");
        host.command("tap connect_relay_button");
        assertEquals("Channel must be a decimal number without leading zeros", host.text(R.id.relay_state_value));
        // A second client on a 20-digit channel sees the relay answer bad_request.
        List<String> peer = AppHost.startPeer("99999999999999999999", "");
        assertTrue(host.waitUntil(() -> peer.toString().contains("Relay error: bad_request"), 10));

        launch("42");
        assertTrue(host.text(R.id.relay_connection_value).matches("[1-9][0-9]*"));
        assertEquals("Running", host.text(R.id.service_state_value));
        assertFalse(host.activity.findViewById(R.id.connect_relay_button).isEnabled());
        // Exactly one notification, the foreground one, exists while running.
        assertEquals(1, host.notifications().size());
    }

    @Test
    public void publishSendsTelemetryOnRefreshAndOnTheInterval() throws Exception {
        launch("43");
        List<String> peer = AppHost.startPeer("43", "");
        // The peer sends an empty text once subscribed, and its send reports true.
        assertTrue(host.waitUntil(() -> peer.contains("sent : true"), 10));
        host.command("tap refresh_button");
        // A refresh publishes at once, without waiting for the interval.
        assertTrue(host.waitUntil(() -> peer.toString().contains("\"internet\""), 10));
        assertTrue(host.text(R.id.relay_publish_value).matches("\\d+ bytes at .*"));
        peer.clear();
        // Waits past one 10 s interval: each waitUntil step advances looper time by 100 ms, so the
        // interval publish fires after about 100 steps.
        assertTrue(host.waitUntil(() -> peer.toString().contains("\"network\""), 15));
    }

    @Test
    public void receiveShowsAPeersPayload() throws Exception {
        launch("44");
        AppHost.startPeer("44", "hello");
        await(R.id.relay_payload_value, "hello");
        // The sender id is numeric and the target is the channel.
        assertTrue(host.text(R.id.relay_receive_value).matches("From [0-9]+ to 44 at .*"));
    }

    @Test
    public void stopFromTheNotificationStopsTheService() throws Exception {
        launch("45");
        // Sends the notification's action, which reaches the disconnect branch of onStartCommand.
        host.command("stop");
        assertEquals("Stopped", host.text(R.id.service_state_value));
        assertEquals("Relay disconnected", host.text(R.id.relay_state_value));
        assertTrue(host.notifications().isEmpty());
    }
}
