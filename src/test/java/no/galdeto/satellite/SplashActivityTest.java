/*
 * Launches the app the way Android would: it resolves the manifest's launcher activity and lets
 * the splash timer run on Robolectric's virtual clock. Then it builds whatever screen the splash
 * started. launch() checks the timing on both sides of the handover. The two start tests differ
 * only in the credentials in UserPreferences, which decide between the login screen and the main
 * menu.
 */
package no.galdeto.satellite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.TextView;

import galdeto.asign.client.UserPreferences;

import java.time.Duration;

import stubserver.ServerRule;

import no.galdeto.basicasigns.R;
import no.galdeto.basicasigns.activity.LoginActivity;
import no.galdeto.basicasigns.activity.MainMenuActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Job: the app starts as Android starts it (its Application, then the launcher activity) and the
 * splash hands over after 2.5 s. Prints the screens the user is on (README, "Running the app").
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @Rule public ServerRule server = new ServerRule();

    @Test
    public void startShowsTheLoginScreenWhenNotLoggedIn() {
        // UserPreferences outlives a test in this JVM: no credentials stored.
        UserPreferences.sharedPrefs().setUserName("");
        UserPreferences.sharedPrefs().setPassword("");
        // An empty name and password count as not logged in, and they overwrite whatever an
        // earlier test stored.
        Activity login = launch();

        TextView version = (TextView) login.findViewById(R.id.login_versionText);
        // The printed lines only record the screens in the test output; the assertions decide the
        // test.
        System.out.println("Screen: " + login.getClass().getSimpleName() + " (" + login.getString(R.string.app_name) + " "
                + version.getText() + "), asks for user name and password");
        assertTrue(login instanceof LoginActivity);
    }

    @Test
    public void startShowsTheMainMenuWhenLoggedIn() {
        server.logIn();

        Activity next = launch();

        System.out.println("Screen: " + next.getClass().getSimpleName() + " (logged in as " + ServerRule.USER + ")");
        assertTrue(next instanceof MainMenuActivity);
    }

    @Test
    public void leavingDuringTheSplashOpensNoScreen() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        // At 1000 ms the splash is left before its timer fires. Another 3000 ms takes the clock
        // well past the 2.5 s handover, and by then no screen may have been started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));

        assertNull(shadowOf(controller.get()).peekNextStartedActivity());
    }

    /** Starts the launcher activity of the manifest and follows the splash to the next screen. */
    private static Activity launch() {
        // Resolving the launcher intent through the package manager proves that the manifest makes
        // SplashActivity the entry point, not just that the class exists.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        assertEquals(SplashActivity.class.getName(), launcher.activityInfo.name);
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, main).setup().get();
        System.out.println("Screen: SplashActivity");
        // At 2400 ms nothing has started yet, and peek leaves the queue as it is.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400));
        assertNull(shadowOf(splash).peekNextStartedActivity());

        // 200 ms later, at 2600 ms, the splash must have finished itself and started the next
        // screen, which pins the handover between the two times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        // The next screen is built from the splash's own intent, so it receives the extras the
        // splash passed.
        return Robolectric.buildActivity(nextClass(next), next).setup().get();
    }

    /**
     * Turns the intent's target class name into a class to build. A name that does not load fails
     * the test with an AssertionError.
     */
    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> nextClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
