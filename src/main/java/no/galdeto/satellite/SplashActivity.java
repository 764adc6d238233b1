/*
 * Shows a splash layout, then closes itself and opens the main menu or the login screen, depending
 * on whether the stored preferences report a login. One handler holds the pending exit task:
 * creating or resuming the screen reschedules it, and pausing cancels it.
 */
package no.galdeto.satellite;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import galdeto.asign.client.activity.BaseActivity;
import galdeto.asign.inmarsat.R;

import no.galdeto.basicasigns.activity.LoginActivity;
import no.galdeto.basicasigns.activity.MainMenuActivity;

/**
 * Shows a splash screen, then opens the main menu or the login screen
 */
public class SplashActivity extends BaseActivity
{
	/**
	 * Delay in milliseconds, so 2.5 seconds.
	 */
	private final static int SPLASH_TIMEOUT = 2500;

	private Handler mHideHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_satellite_splash);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);

		closeAfter(SPLASH_TIMEOUT);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// A resume restarts the full 2500 ms wait rather than continuing the old one.
		closeAfter(SPLASH_TIMEOUT);
	}

	@Override
	protected void onPause()
	{
		mHideHandler.removeCallbacks(mExitRunnable);

		super.onPause();
	}

	private void closeAfter(int delayInMillis)
	{
		// On first launch both onPostCreate and onResume call this, so removing the earlier post
		// keeps only one exit task queued.
		mHideHandler.removeCallbacks(mExitRunnable);
		mHideHandler.postDelayed(mExitRunnable, delayInMillis);
	}

	private Runnable mExitRunnable = new Runnable()
	{
		@Override
		public void run()
		{
      // Finishing first means going back from the next screen does not return here.
      finish();
      System.gc();

      // If we have credentials we are good - just go to main menu.
      // Otherwise go to the login screen.
      if (getUserPreferences().isLoggedIn()) {
        System.out.println("Got creds, going to main menu");
        final Intent intent = new Intent(getApplicationContext(), MainMenuActivity.class);
        startActivity(intent);
      } else {
        System.out.println("No creds, going to login");
        final Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        startActivity(intent);
      }

    }
	};


}
