// Stand-in for Firebase Cloud Messaging's client: its server can't be reached here. It issues a
// random token the first time and keeps it in the messaging preferences.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.WidgetHelper;

public final class FirebaseMessaging {
    private static final Map<Context, FirebaseMessaging> INSTANCES = new HashMap<>();

    public final Config config = new Config();
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Context app;

    private FirebaseMessaging(Context app) {
        this.app = app;
    }

    public static synchronized FirebaseMessaging getInstance(Context app) {
        return INSTANCES.computeIfAbsent(app, FirebaseMessaging::new);
    }

    /**
     * Returns the token at once, while FirebaseMessaging.getToken gives a Task that completes when
     * the server issues one.
     */
    public synchronized String fetchToken() {
        SharedPreferences prefs = WidgetHelper.getMessagingPrefs(app);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).commit();
        }
        return token;
    }

    public static final class Config {
        private volatile boolean apiDisabled;

        public boolean isApiDisabled() {
            return apiDisabled;
        }

        public void setApiDisabled(boolean apiDisabled) {
            this.apiDisabled = apiDisabled;
        }
    }
}
