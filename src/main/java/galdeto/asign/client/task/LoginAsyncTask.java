/*
 * Checks a user's credentials by posting them as a form to the server's /register/verify address
 * with the Apache HTTP client, and reports one of three result codes to a listener. The form
 * carries username, password and a key derived from both. A 200 status means success and any other
 * status a credentials error. Any exception, including one from building the request, counts as a
 * network error.
 */
package galdeto.asign.client.task;

import android.os.AsyncTask;

import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.util.Hash;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class LoginAsyncTask extends AsyncTask<Void, Void, Integer> {

	public static final int RESULT_SUCCESS = 0;
	public static final int RESULT_CREDENTIALS_ERROR = 1;
	public static final int RESULT_NETWORK_ERROR = 2;

	private static final String VERIFY_URI = "%s://%s/register/verify";

	private String mUser;
	private String mPassword;
	private String mHostName;

	public interface  Listener {
		public void onStarted();
		public void onFinished(int result);
	}

	private Listener mListener;

	/**
	 * The listener is called without null checks in onPreExecute and onPostExecute, so it must not
	 * be null.
	 */
	public LoginAsyncTask(String user, String password, String hostName, Listener listener) {
		mUser = user;
		mPassword = password;
		mListener = listener;
		mHostName = hostName;
	}

	public String getUserName() {
		return mUser;
	}

	public String getPassword() {
		return mPassword;
	}

	@Override
	protected void onPreExecute() {
		mListener.onStarted();
	}

	@Override
	protected void onPostExecute(Integer result) {
		mListener.onFinished(result);
	}

	@Override
	protected Integer doInBackground(Void... params) {
		String keycode = keycode(mUser, mPassword);

		HttpClient client = new DefaultHttpClient();
		try {
			// The protocol comes from preferences, but the host comes from the constructor rather
			// than from the stored settings.
			HttpPost httppost = new HttpPost(String.format(VERIFY_URI, UserPreferences.sharedPrefs().transferProtocol(), mHostName));
			List<NameValuePair> pairs = new ArrayList<>();

			pairs.add(new BasicNameValuePair("username", mUser));
			pairs.add(new BasicNameValuePair("password", mPassword));
			pairs.add(new BasicNameValuePair("key", keycode));

			httppost.setEntity(new UrlEncodedFormEntity(pairs));

			HttpResponse response = client.execute(httppost);

			if (response.getStatusLine().getStatusCode() == 200) {
				return RESULT_SUCCESS;
			} else {
				return RESULT_CREDENTIALS_ERROR;
			}
		} catch (Exception e) {
			return RESULT_NETWORK_ERROR;
		} finally {
			// Runs on every path, so the client is shut down after an exception too.
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * Hashes the bytes of user, "+" and password joined: for "ann" and "pw" the input is "ann+pw".
	 */
	private String keycode(String username, String password) {
		return Hash.hashArray((username + "+" + password).getBytes());
	}

}
