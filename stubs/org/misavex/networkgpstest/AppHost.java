/*
 * Builds MainActivity against one already created TelemetryService and drives both from tests or
 * from commands read line by line in run.
 */
package org.misavex.networkgpstest;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for Android, under Robolectric: joins MainActivity to TelemetryService as Android does;
 * main reads commands from standard input and prints the screen after each.
 */
@RunWith(RobolectricTestRunner.class)
public final class AppHost {
    private final Application app = RuntimeEnvironment.getApplication();
    final TelemetryService service;
    final MainActivity activity;
    private ShadowActivity.PermissionsRequest answered;
    private int startId;

    public static void main(String[] args) throws Exception {
        RelayStandIn.start();
        System.exit(JUnitCore.runClasses(AppHost.class).wasSuccessful() ? 0 : 1);
    }

    public AppHost() {
        // Unlike Android, which creates a service when it is first bound, the service here is
        // created before the activity and its binder registered, so the activity's bind gets this
        // instance.
        service = Robolectric.buildService(TelemetryService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, TelemetryService.class), service.onBind(null));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric lists the bind among the started services; Android starts nothing for it.
        shadowOf(app).clearStartedServices();
        idle();
    }

    @Test
    public void run() throws Exception {
        System.out.println(screen());
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            System.out.println("> " + line);
            try {
                command(line);
            } catch (Exception e) {
                System.out.println("bad command: " + e);
            }
            System.out.println(screen());
        }
    }

    // Runs due tasks and hands started intents to the service.
    void idle() {
        // Unlike Android, which delivers start intents itself, each queued intent reaches the one
        // prebuilt service through onStartCommand only when idle runs.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            service.onStartCommand(started, 0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // Runs the app on real and looper time until done or the time is up.
    boolean waitUntil(BooleanSupplier done, double seconds) throws InterruptedException {
        for (long end = System.nanoTime() + (long) (seconds * 1e9); System.nanoTime() < end; ) {
            idle();
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return false;
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    void command(String line) throws Exception {
        String[] words = (line + " ").split(" ", 2);
        String rest = words[1].trim();
        String[] args = rest.split(" ", 2);
        switch (words[0]) {
            case "tap":
                View view = activity.findViewById(R.id.class.getField(rest).getInt(null));
                if (view.isEnabled()) {
                    view.performClick();
                }
                break;
            case "type":
                ((TextView) activity.findViewById(R.id.relay_channel_input)).setText(rest);
                break;
            case "allow":
            case "deny":
                answered = shadowOf(activity).getLastRequestedPermission();
                int[] results = new int[answered.requestedPermissions.length];
                if (words[0].equals("allow")) {
                    shadowOf(app).grantPermissions(answered.requestedPermissions);
                } else {
                    Arrays.fill(results, PackageManager.PERMISSION_DENIED);
                }
                // Delivered as Android delivers the dialog's answer.
                Intent answer = new Intent()
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", answered.requestedPermissions)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
                shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:",
                        answered.requestCode, Activity.RESULT_OK, answer);
                break;
            case "fix":
                Location location = new Location(LocationManager.GPS_PROVIDER);
                String[] values = rest.split(" ");
                location.setLatitude(Double.parseDouble(values[0]));
                location.setLongitude(Double.parseDouble(values[1]));
                location.setAccuracy(Float.parseFloat(values[2]));
                location.setTime(System.currentTimeMillis());
                shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
                break;
            case "peer":
                startPeer(args[0], args.length > 1 ? args[1] : "");
                break;
            case "stop":
                for (Notification notification : notifications()) {
                    notification.actions[0].actionIntent.send();
                }
                break;
            case "wait":
                waitUntil(() -> false, Double.parseDouble(rest));
                break;
        }
        idle();
    }

    String screen() {
        StringBuilder out = new StringBuilder();
        describe(activity.findViewById(android.R.id.content), out);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null && request != answered) {
            out.append("permission dialog: ").append(Arrays.toString(request.requestedPermissions)).append('\n');
        }
        for (Notification notification : notifications()) {
            out.append("notification: ").append(notification.extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append(" | ").append(notification.extras.getCharSequence(Notification.EXTRA_TEXT))
                    .append(" | [").append(notification.actions[0].title).append("]\n");
        }
        return out.toString();
    }

    List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private void describe(View view, StringBuilder out) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        } else if (view.getId() != View.NO_ID) {
            String name = view.getResources().getResourceEntryName(view.getId());
            out.append(view instanceof Button
                    ? "[" + name + "] " + text(view.getId()) + (view.isEnabled() ? " (enabled)" : " (disabled)")
                    : name + ": " + text(view.getId())).append('\n');
        }
    }

    // A second client: sends the text once subscribed, prints and returns what it gets.
    static List<String> startPeer(String channel, String text) {
        List<String> lines = new ArrayList<>();
        JmpRelayClient[] peer = new JmpRelayClient[1];
        peer[0] = new JmpRelayClient(new JmpRelayClient.Listener() {
            @Override
            public void onStateChanged(String message) {
                onError(message);
                if (message.startsWith("Relay subscribed")) {
                    onError("sent " + text + ": " + peer[0].sendTextPayload(text));
                }
            }

            @Override
            public void onConnectionIdChanged(String connectionId) {
            }

            @Override
            public void onPayloadReceived(String fromId, String toId, String payloadText) {
                onError("received from " + fromId + " to " + toId + ": " + payloadText);
            }

            @Override
            public void onError(String message) {
                lines.add(message);
                System.out.println("peer: " + message);
            }
        });
        peer[0].connect(channel);
        return lines;
    }
}
