/*
 * Tests the work the start screen does at launch and the receivers it relies on. Each test gets a
 * local HTTP server that records request paths, and launch swaps the screen's HTTP client for one
 * that sends every request there. The first run creates the notification channel and five daily
 * alarms, and a later launch sets none. The install referrer, answered by a stubbed store service,
 * yields an analytics event and an install report only when it carries utm_medium. With no
 * service, the screen waits for its timeout. The alarm receiver posts one text set and schedules
 * the next day's alarm, and the battery-low broadcast shows a toast.
 */
package com.galronor.phonebooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.galronor.phonebooster.Receivers.NotificationReceiver;
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

@RunWith(RobolectricTestRunner.class)
public class StartUpWorkTest {
    Application app;
    AlarmManager alarms;
    HttpServer server;
    /**
     * Path and query of each request the local server received, in order.
     */
    final List<String> reports = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Device.plain(app);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free loopback port; launch reads it back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            reports.add(exchange.getRequestURI().toString());
            // The content length of 2 matches the two bytes of "ok".
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** The Play Store's referrer service, answering with the given referrer. */
    void playStoreReferrer(String referrer) {
        // Installs the store package and registers its referrer service with the bind action's
        // intent filter, so a bind by that action resolves. The bind then hands back a stub whose
        // c method returns the given referrer under install_referrer.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.setLongVersionCode(90000000);
        shadowOf(app.getPackageManager()).installPackage(store);
        ComponentName service = new ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service,
                new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        shadowOf(app).setComponentNameAndServiceForBindService(service, new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) {
                Bundle answer = new Bundle();
                answer.putString("install_referrer", referrer);
                return answer;
            }
        });
    }

    /** Starts the launcher; the install report goes to the local server, the code's URL kept. */
    StartSplash launch() {
        // Only create runs before the client is swapped, so the report sent once the screen starts
        // goes through the interceptor.
        ActivityController<StartSplash> controller = Robolectric.buildActivity(StartSplash.class).create();
        controller.get().client = new OkHttpClient.Builder().addInterceptor(chain -> {
            // Only scheme, host and port change; path and query are kept, so the server sees
            // /install.php?userid=b.
            HttpUrl local = chain.request().url().newBuilder().scheme("http").host("127.0.0.1").port(server.getAddress().getPort()).build();
            return chain.proceed(chain.request().newBuilder().url(local).build());
        }).build();
        controller.start().resume();
        return controller.get();
    }

    @Test
    public void firstRunSetsChannelAndFiveDailyAlarmsOnce() {
        // Read before launch, so every alarm that launch schedules falls at or after this time.
        long now = System.currentTimeMillis();
        launch();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel("nicecleaner"));
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        assertEquals(5, scheduled.size());
        List<String> times = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
            assertEquals(AlarmManager.RTC, alarm.getType());
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
            // the next one of that time of day: later today, or tomorrow when past
            assertTrue(alarm.getTriggerAtMs() >= now && alarm.getTriggerAtMs() < now + AlarmManager.INTERVAL_DAY);
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(alarm.getTriggerAtMs());
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            assertEquals(NotificationReceiver.class.getName(), intent.getComponent().getClassName());
            // Entries read as "id hour:minute:second" without zero padding, e.g. "302 12:8:20";
            // the ids share a length, so sorting the strings orders them by id.
            times.add(intent.getIntExtra("id", 0) + " " + c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE) + ":" + c.get(Calendar.SECOND));
        }
        times.sort(null);
        assertEquals(Arrays.asList("301 10:4:10", "302 12:8:20", "303 15:12:30", "304 18:16:40", "305 21:11:10"), times);

        // With the five alarms cancelled, a second launch schedules none, so the alarms are set on
        // the first run only.
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) alarms.cancel(alarm.operation);
        launch();
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void referrerWithMediumIsReportedAndThenTheAdShows() {
        // utm_medium b becomes clickid and user id, utm_campaign c becomes campid, and utm_source
        // a becomes pubid; the report carries userid=b.
        playStoreReferrer("utm_source=a&utm_medium=b&utm_campaign=c");
        StartSplash start = launch();
        // One second lets the bind, the referrer answer and the report complete, with AsyncTasks
        // run inline by the executor set in setUp.
        BoostTest.idle(1);
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(app);
        FirebaseAnalytics.Event event = analytics.events.get(analytics.events.size() - 1);
        assertEquals("ready_install", event.name);
        assertEquals("b", event.params.getString("clickid"));
        assertEquals("c", event.params.getString("campid"));
        assertEquals("a", event.params.getString("pubid"));
        assertEquals("b", analytics.userId);
        assertEquals(Arrays.asList("/install.php?userid=b"), reports);
        assertTrue(start.fireInstallDone);

        // report done: the app-open ad shows at the first poll and its dismissal opens the menu
        BoostTest.idle(3);
        // After three more seconds, four since launch, the menu has been started.
        assertEquals(MainMenu.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void referrerWithoutMediumSendsNoReport() {
        playStoreReferrer("utm_source=a&utm_campaign=c");
        // Counted before launch, since the analytics instance is shared and may hold earlier
        // events; this launch must add none.
        int events = FirebaseAnalytics.getInstance(app).events.size();
        StartSplash start = launch();
        BoostTest.idle(1);
        assertTrue(start.fireInstallDone);
        assertTrue(reports.isEmpty());
        assertEquals(events, FirebaseAnalytics.getInstance(app).events.size());
    }

    @Test
    public void noReferrerServiceWaitsForTheTimeout() {
        // No store package is installed, so no referrer comes back: at 10 seconds nothing is done
        // or opened, and by 12 seconds the menu is started.
        StartSplash start = launch();
        BoostTest.idle(10);
        assertFalse(start.fireInstallDone);
        assertNull(shadowOf(start).getNextStartedActivity());
        BoostTest.idle(2);
        assertEquals(MainMenu.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void alarmPostsOneSetOfTextsThatOpensTheStartScreen() {
        // The receiver is called directly with alarm id 303, which also becomes the notification's
        // id.
        Intent alarm = new Intent(app, NotificationReceiver.class).putExtra("id", 303);
        new NotificationReceiver().onReceive(app, alarm);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(303);
        assertEquals("nicecleaner", n.getChannelId());
        String[] texts = AppManagerTest.texts(app, n);
        int set = 0;
        // Finds which of the five title strings was used; set stays 0 if none matches, which fails
        // the next check.
        for (int i = 1; i <= 5; i++)
            if (texts[0].equals(app.getString(string("npush_title_" + i)))) set = i;
        assertTrue(set > 0);
        // The text and button must come from the same numbered set as the title.
        assertEquals(app.getString(string("npush_text_" + set)), texts[1]);
        assertEquals(app.getString(string("npush_button_" + set)), texts[2]);
        assertEquals(StartSplash.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // before and after bracket the call, so the trigger time can be checked without knowing
        // when the receiver read the clock.
        long before = System.currentTimeMillis();
        new NotificationReceiver().registerPush(app);
        long after = System.currentTimeMillis();
        ShadowAlarmManager.ScheduledAlarm next = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, next.getType());
        // a day after the call, whenever the clock ticked during it
        assertTrue(next.getTriggerAtMs() >= before + AlarmManager.INTERVAL_DAY
                && next.getTriggerAtMs() <= after + AlarmManager.INTERVAL_DAY);
        // An interval of 0 records a one-shot alarm rather than a repeating one.
        assertEquals(0, next.getIntervalMs());
    }

    /**
     * Resource id of the string with this name; getIdentifier gives 0 when none exists, and
     * getString then throws.
     */
    int string(String name) {
        return app.getResources().getIdentifier(name, "string", app.getPackageName());
    }

    @Test
    public void batteryBroadcastShowsTheToast() {
        // Delivered through the manifest's receiver registration; the toast text must match the
        // receiver's text exactly as written.
        Device.deliver(app, new Intent(Intent.ACTION_BATTERY_LOW));
        assertEquals("Broadcast recieved", ShadowToast.getTextOfLatestToast());
    }
}
