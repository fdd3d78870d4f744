package com.dalrelin.popularringtones17;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Records the local broadcasts of the given actions, as a receiver of the app would get them. */
class LocalBroadcasts extends BroadcastReceiver {
    private final List<Intent> received = new ArrayList<>();

    LocalBroadcasts(String... actions) {
        // LocalBroadcastManager keeps one instance for good: each test makes this before the
        // services, so that they all share a new one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /**
     * The first broadcast of the action, taken from those received: runs the main looper, waiting
     * up to 5 s for background tasks, until one has arrived.
     */
    Intent await(String action) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (int j = 0; j < received.size(); j++) {
                if (action.equals(received.get(j).getAction())) {
                    return received.remove(j);
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no broadcast " + action);
    }

    /** The last broadcast received since the previous call, after the main looper has run. */
    Intent last() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent last = received.isEmpty() ? null : received.get(received.size() - 1);
        received.clear();
        return last;
    }
}
