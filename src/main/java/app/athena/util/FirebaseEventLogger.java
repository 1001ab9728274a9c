/*
 * Sends analytics events to FirebaseAnalytics through reflection, so it only does anything when
 * that class is present at runtime. A lazily created singleton resolves the analytics instance and
 * its logEvent(String, Bundle) method during early calls, and later calls reuse them. Until both
 * are resolved, events are dropped without error.
 */
package app.athena.util;

import android.content.Context;
import android.os.Bundle;

import com.transsion.core.CoreUtil;

import java.lang.reflect.Method;

public class FirebaseEventLogger {
    private static FirebaseEventLogger instance;

    private Object analytics;
    private Method logEventMethod;
    /**
     * Counts lookup attempts, capped at three; an attempt counts even when CoreUtil is not yet
     * initialised, so early calls can use up all three.
     */
    private int initAttempts = 0;

    private FirebaseEventLogger() {
    }

    public static FirebaseEventLogger getInstance() {
        if (instance == null) {
            instance = new FirebaseEventLogger();
        }
        return instance;
    }

    public void logEvent(String eventName, Bundle bundle) {
        if (initAttempts < 3 && (analytics == null || logEventMethod == null)) {
            initAttempts++;
            if (CoreUtil.isInit()) {
                try {
                    Class<?> firebaseAnalyticsClass = Class.forName("com.google.firebase.analytics.FirebaseAnalytics");
                    Method method = firebaseAnalyticsClass.getMethod("getInstance",
                            Context.class);
                    analytics = method.invoke(null, CoreUtil.getContext());
                    logEventMethod = analytics.getClass().getMethod("logEvent", String.class, Bundle.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (analytics != null && logEventMethod != null) {
            try {
                logEventMethod.invoke(analytics, eventName, bundle);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
