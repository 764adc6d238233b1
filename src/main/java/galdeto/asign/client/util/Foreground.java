/*
 * Counts started activities from the lifecycle callbacks to tell whether any app screen is
 * visible. One shared instance is created lazily by either init or get, but only init hooks it
 * into the Application.
 */
package galdeto.asign.client.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tracks whether any of the app's activities is started, from the activity lifecycle callbacks.
 * init(Application) registers it; get() before init gives a tracker that reports background.
 */
public class Foreground implements Application.ActivityLifecycleCallbacks {

    private static Foreground instance;

    private int startedActivities = 0;

    public static synchronized Foreground init(Application application) {
        if (instance == null) {
            instance = new Foreground();
        }
        // Unregistering first keeps repeated init calls from registering the same instance twice,
        // which would count every start and stop double.
        application.unregisterActivityLifecycleCallbacks(instance);
        application.registerActivityLifecycleCallbacks(instance);
        return instance;
    }

    public static synchronized Foreground get() {
        if (instance == null) {
            instance = new Foreground();
        }
        return instance;
    }

    public boolean isForeground() {
        // Counts overlap during transitions: A starts (1), B starts (2), A stops (1), so the app
        // stays foreground while switching screens.
        return startedActivities > 0;
    }

    public boolean isBackground() {
        return !isForeground();
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The floor of 0 covers a stop whose start came before registration, which would otherwise
        // leave the count negative and report background with an activity visible.
        if (startedActivities > 0) {
            startedActivities--;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
