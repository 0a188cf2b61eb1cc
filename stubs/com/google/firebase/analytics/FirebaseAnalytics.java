// Stand-in for Firebase Analytics (not served): keeps the logged events in memory and writes
// each one to the log instead of sending it.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    /** Each logged event, in order. */
    public final List<Event> events = new ArrayList<>();
    public String userId;

    public static class Event {
        public final String name;
        public final Bundle params;

        Event(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        events.add(new Event(name, params));
        Log.i("FirebaseAnalytics", "event " + name + " " + params);
    }

    public void setUserId(String id) {
        userId = id;
        Log.i("FirebaseAnalytics", "user id " + id);
    }
}
