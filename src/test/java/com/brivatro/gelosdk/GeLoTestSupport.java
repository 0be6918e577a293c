package com.brivatro.gelosdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import contentserver.ContentServer;

/**
 * Resets the library's singletons between tests and records its local broadcasts.
 */
public class GeLoTestSupport {

    public static void resetSingletons() throws Exception {
        for (Class<?> type : new Class<?>[]{LocalBroadcastManager.class, GeLoCacheManager.class,
                GeLoPlatformManager.class, GeLoBeaconManager.class}) {
            // Each class must keep a static field of exactly this name, or every test fails here.
            Field field = type.getDeclaredField("mInstance");
            field.setAccessible(true);
            // The field is static, so the target object is null.
            field.set(null, null);
        }
    }

    /** Points the SDK at the server and sets the server's account, as an app does. */
    public static GeLoPlatformManager connect(Context context, ContentServer server) {
        // Set before the manager is created, so the new manager uses this server's URL.
        System.setProperty("gelo.server", server.url());
        GeLoPlatformManager manager = GeLoPlatformManager.sharedInstance(context);
        String[] account = server.account();
        manager.setOAuth2(account[0], account[1], account[2], account[3]);
        return manager;
    }

    /** Every broadcast of the given actions, in the order they arrived. */
    public static class Recorder extends BroadcastReceiver {
        /**
         * Copy-on-write lets await iterate while broadcasts are added or the test clears the list.
         */
        public final List<Intent> intents = new CopyOnWriteArrayList<>();

        public Recorder(Context context, String... actions) {
            IntentFilter filter = new IntentFilter();
            for (String action : actions) filter.addAction(action);
            LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            intents.add(intent);
        }

        /** Idles the main looper until a broadcast of the action arrives, for at most ten seconds. */
        public Intent await(String action) throws InterruptedException {
            // 1000 rounds of 10 ms give about ten seconds, plus the time spent idling.
            for (int i = 0; i < 1000; i++) {
                // Local broadcasts are posted to the main looper, which runs them only when idled
                // here.
                shadowOf(Looper.getMainLooper()).idle();
                for (Intent intent : intents) {
                    // The first match wins, even one recorded before this call, so tests clear the
                    // list between steps.
                    if (intent.getAction().equals(action)) return intent;
                }
                Thread.sleep(10);
            }
            throw new AssertionError("no broadcast " + action + " among " + actions());
        }

        public String actions() {
            StringBuilder names = new StringBuilder();
            // With a single broadcast, the trimmed result is just its action.
            for (Intent intent : intents) names.append(intent.getAction()).append(' ');
            return names.toString().trim();
        }
    }
}
