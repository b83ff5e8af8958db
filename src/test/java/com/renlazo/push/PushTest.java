package com.renlazo.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.messaging.RemoteMessage;
import com.renlazo.push.api.ResponseCallback;
import com.renlazo.push.api.v2.SyncDevicesRunnable;
import com.renlazo.push.defaultimpl.DefaultPushNotification;
import com.renlazo.push.model.sync.RegisterDeviceResponse;
import com.renlazo.push.service.PushMessagingService;
import com.renlazo.push.setting.BitsPushSetting;
import com.renlazo.push.setting.BuildFlavor;
import com.renlazo.push.store.BitsPushStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.cyvatro.sbitoshinapp.AppTestCase;
import jp.co.cyvatro.sbitoshinapp.LauncherActivity;
import jp.co.cyvatro.sbitoshinapp.R;
import standin.StubServer;

/** Device sync with the push server, received messages, notification taps. */
public class PushTest extends AppTestCase {
    /**
     * The application context is shared by the service, the BitsPush calls and the notification
     * manager, so all of them see the same stores.
     */
    private final Context context = ApplicationProvider.getApplicationContext();
    /**
     * The shadow records each posted notification under its id, so getNotification(id) returns
     * null once that notification has been cancelled.
     */
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));

    /** FCM's part: the service as the Firebase library creates it. */
    private static PushMessagingService fcm() {
        // create() runs onCreate on a new service instance on each call, so anything that must
        // last between two fcm() calls has to be kept by the SDK, not by the service.
        return Robolectric.buildService(PushMessagingService.class).create().get();
    }

    private static Lifecycle lifecycle(Lifecycle.State state) {
        // The one-element array lets the lambda hand back the registry as its own owner before the
        // variable is assigned.
        LifecycleRegistry[] registry = new LifecycleRegistry[1];
        registry[0] = LifecycleRegistry.createUnsafe(() -> registry[0]);
        // Stepping up to CREATED first gives a valid path to any target state, including moving
        // down to DESTROYED.
        registry[0].setCurrentState(Lifecycle.State.CREATED);
        registry[0].setCurrentState(state);
        return registry[0];
    }

    /**
     * Each call is recorded as "STATE:success", so one list shows which handler fired and with
     * what result.
     */
    private ApiHandler handler(Lifecycle.State state, List<String> calls) {
        return new ApiHandler(lifecycle(state), Lifecycle.State.INITIALIZED) {
            @Override
            public void call(boolean success) {
                calls.add(state + ":" + success);
            }
        };
    }

    private String deviceId() {
        // This is null until a registration has stored an id, as the handler test asserts.
        return BitsPush.INSTANCE.getBitsDeviceId(context);
    }

    private static String bigText(Notification notification) {
        // String.valueOf turns a missing extra into "null", so the assert fails with a message
        // instead of a NullPointerException.
        return String.valueOf(NotificationCompat.getExtras(notification).getCharSequence(NotificationCompat.EXTRA_BIG_TEXT));
    }

    /**
     * The pairs alternate key and value; an odd count throws ArrayIndexOutOfBoundsException on the
     * last key.
     */
    private static RemoteMessage message(String... pairs) {
        Bundle data = new Bundle();
        for (int i = 0; i < pairs.length; i += 2) {
            data.putString(pairs[i], pairs[i + 1]);
        }
        return new RemoteMessage(data);
    }

    @Test
    public void syncRegistersTheDeliveredTokenThenUpdatesItsDevice() throws Exception {
        fcm().onNewToken("token-11");
        PushService.getInstance().syncPushDeviceInfo(context, lifecycle(Lifecycle.State.STARTED));

        // Registration finishes in the background and then posts notification 100 with the token
        // and the device id, so the test waits for it.
        idleUntil(() -> notifications.getNotification(100) != null);
        String id = deviceId();
        assertEquals("token-11", StubServer.PUSH_DEVICES.get(id));
        // For example, token-11 and id X give "Token = \ntoken-11\n\nDeviceId = \nX".
        assertEquals("Token = \ntoken-11\n\nDeviceId = \n" + id, bigText(notifications.getNotification(100)));

        // A second token must update the same device on the server, not register a new one.
        fcm().onNewToken("token-11-new");
        idleUntil(() -> "token-11-new".equals(StubServer.PUSH_DEVICES.get(id)));
        assertEquals("token-11-new", BitsPush.INSTANCE.getBitsPushToken(context));
        assertEquals(id, deviceId());
    }

    @Test
    public void anUnknownDeviceIsRegisteredAgainWithAClearedId() throws Exception {
        BitsPush.INSTANCE.activate(context, "unknown-device");
        fcm().onNewToken("token-406");

        idleUntil(() -> deviceId() != null && !deviceId().equals("unknown-device"));
        assertEquals("token-406", StubServer.PUSH_DEVICES.get(deviceId()));
    }

    @Test
    public void anAnswerWithoutABodyIsAnError() {
        String bearer = new BitsPushSetting(context, BuildFlavor.PROD).getBitsPushBearerToken();
        List<Boolean> errors = new ArrayList<>();
        // run() is called directly on the test thread, so the callback has fired by the time the
        // assert runs and no waiting is needed.
        new SyncDevicesRunnable("https://push.example/", bearer, null, "token-404", new ResponseCallback<RegisterDeviceResponse>() {
            @Override
            public void error(Boolean isNotAcceptable) {
                errors.add(isNotAcceptable);
            }

            @Override
            public void success(RegisterDeviceResponse response) {
                fail("no device id came");
            }
        }, false).run();
        // There is exactly one error call, and its flag is false, so the empty answer is not
        // treated as "not acceptable".
        assertEquals(List.of(false), errors);
    }

    @Test
    public void handlerIsToldFailureWithoutATokenAndSkippedBelowItsState() throws Exception {
        // The list is synchronized because handler callbacks can add to it from a background
        // thread while the test thread polls it.
        List<String> calls = Collections.synchronizedList(new ArrayList<>());
        BitsPush.INSTANCE.syncDevices(context, handler(Lifecycle.State.STARTED, calls));
        idleUntil(() -> !calls.isEmpty());
        // With no token yet, the handler is told false and no device id is stored.
        assertEquals(List.of("STARTED:false"), calls);
        assertNull(deviceId());

        calls.clear();
        fcm().onNewToken("token-handler");
        // The DESTROYED handler must be skipped: the single "CREATED:true" entry shows that only
        // the second handler was called.
        BitsPush.INSTANCE.syncDevices(context, handler(Lifecycle.State.DESTROYED, calls));
        BitsPush.INSTANCE.syncDevices(context, handler(Lifecycle.State.CREATED, calls));
        idleUntil(() -> !calls.isEmpty());
        assertEquals(List.of("CREATED:true"), calls);
    }

    @Test
    public void environmentIsStoredByOrdinal() {
        // The raw preferences file is opened to check the stored form, not just what BitsPushStore
        // returns.
        SharedPreferences preferences = context.getSharedPreferences("BitsPushStore", Context.MODE_PRIVATE);
        assertEquals(BuildFlavor.PROD, new BitsPushStore(context).getEnvironment());
        BitsPush.INSTANCE.setEnvironment(context, BuildFlavor.DEV);
        // DEV is stored as the int 0, and a missing key reads back as PROD.
        assertEquals(0, preferences.getInt("ENVIRONMENT", -1));
        assertEquals(BuildFlavor.DEV, new BitsPushStore(context).getEnvironment());
        // commit() writes synchronously, so the next store reads the key as already removed.
        preferences.edit().remove("ENVIRONMENT").commit();
        assertEquals(BuildFlavor.PROD, new BitsPushStore(context).getEnvironment());
    }

    @Test
    public void dataAndKarteMessagesBecomeNotifications() throws Exception {
        // push_id "12" also becomes the notification id, 12.
        fcm().onMessageReceived(message("push_id", "12", "title", "Fund news", "message", "Prices were updated"));
        Notification notification = notifications.getNotification(12);
        assertEquals(R.mipmap.statusbar_icon, notification.getSmallIcon().getResId());
        assertEquals("Fund news", NotificationCompat.getContentTitle(notification).toString());
        assertEquals("Prices were updated", String.valueOf(NotificationCompat.getExtras(notification)
                .getCharSequence(NotificationCompat.EXTRA_SUMMARY_TEXT)));
        // getSavedIntent returns the intent wrapped by the PendingIntent. It must target the
        // trampoline and carry push_id as a String and notificationId as an int.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(NotificationTrampolineActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("12", tap.getStringExtra("push_id"));
        assertEquals(12, tap.getIntExtra("notificationId", -1));

        // A message flagged with krt_push_notification takes its title and body from the JSON in
        // krt_attributes and is posted under id 0.
        fcm().onMessageReceived(message("krt_push_notification", "true",
                "krt_attributes", "{\"title\":\"Campaign\",\"body\":\"New fund\"}"));
        Notification karte = notifications.getNotification(0);
        assertEquals("Campaign", NotificationCompat.getContentTitle(karte).toString());
        assertEquals("New fund", NotificationCompat.getContentText(karte).toString());
    }

    @Test
    public void tapReportsTheOpenCancelsAndLaunches() throws Exception {
        // A device is registered first, so the open report for the tap has a device id to send.
        fcm().onNewToken("token-13");
        idleUntil(() -> deviceId() != null);
        fcm().onMessageReceived(message("push_id", "13", "title", "t", "message", "m"));
        // A second notification is posted before the first is tapped, to check that the first
        // keeps its own intent extras.
        fcm().onMessageReceived(message("push_id", "14", "title", "t", "message", "m"));
        // The older notification keeps its own tap intent.
        Intent tap = shadowOf(notifications.getNotification(13).contentIntent).getSavedIntent();
        assertEquals("13", tap.getStringExtra("push_id"));

        // create() runs the trampoline's onCreate, where it handles the tap.
        NotificationTrampolineActivity activity =
                Robolectric.buildActivity(NotificationTrampolineActivity.class, tap).create().get();
        // Only the tapped notification, 13, is cancelled; 14 stays posted.
        assertNull(notifications.getNotification(13));
        assertNotNull(notifications.getNotification(14));
        assertEquals(LauncherActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // The open is reported in the background, keyed by push_id and carrying the device id.
        idleUntil(() -> StubServer.PUSH_OPENS.containsKey("13"));
        assertEquals(deviceId(), StubServer.PUSH_OPENS.get("13"));
    }

    @Test
    public void defaultNotificationsKeepTheirOwnTapPayload() {
        DefaultPushNotification notification = new DefaultPushNotification(context);
        Bundle older = new Bundle();
        older.putString("push_id", "21");
        Bundle newer = new Bundle();
        newer.putString("push_id", "22");
        PendingIntent tap = notification.createPendingIntentOnNotificationTapped(21, older);
        // Building the PendingIntent for notification 22 must not change the extras held by the
        // one already made for 21.
        notification.createPendingIntentOnNotificationTapped(22, newer);
        assertEquals("21", shadowOf(tap).getSavedIntent().getStringExtra("push_id"));
    }

    @Test
    public void badPushIdStillCancelsAndLaunchesAndNoExtrasOnlyFinishes() {
        fcm().onMessageReceived(message("push_id", "7", "title", "t", "message", "m"));
        // push_id is replaced with the non-numeric "seven". The int extra notificationId still
        // lets the trampoline cancel 7 and start the launcher.
        Intent tap = shadowOf(notifications.getNotification(7).contentIntent).getSavedIntent().putExtra("push_id", "seven");

        NotificationTrampolineActivity activity =
                Robolectric.buildActivity(NotificationTrampolineActivity.class, tap).create().get();
        assertNull(notifications.getNotification(7));
        assertEquals(LauncherActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // An intent with no extras starts nothing, and the activity still finishes.
        activity = Robolectric.buildActivity(NotificationTrampolineActivity.class,
                new Intent(context, NotificationTrampolineActivity.class)).create().get();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }
}
