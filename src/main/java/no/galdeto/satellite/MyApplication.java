/*
 * Seeds the shared user preferences when the application starts, fixing the server host, contact
 * interval, push sender id, application type and API key.
 */
package no.galdeto.satellite;

import galdeto.asign.client.UserPreferences;
import galdeto.asign.inmarsat.R;

import no.galdeto.basicasigns.BAApplication;

/**
 * Basic initialisation for the satellite app
 */
public class MyApplication extends BAApplication
{
	@Override
	public void onCreate()
	{
		// Runs the base setup first, so these values are written after it.
		super.onCreate();

		final UserPreferences userPreferences = UserPreferences.init(getApplicationContext());
		userPreferences.setHostName("satellite-server.example");
		userPreferences.setServerContactInterval("1");
		userPreferences.gcmSender = getString(R.string.gcm_defaultSenderId);
		userPreferences.globalApplicationType = 6;
		userPreferences.gcmApiKey = "YOUR_GCM_API_KEY";
	}

}
