/*
 * Collects the input streams for an SDK, its extra languages and optional suggestion data, then
 * builds the SDK off the main thread and hands it to a W3wLoadedListener. Either constructor sets
 * the three required master, ybuckets and words streams. The add, addEnglish, addSuggestions and
 * enable calls record options and return the factory for chaining. Every one of them, and init
 * itself, throws W3wAlreadyInitedException once init has run, so each instance builds at most one
 * SDK.
 */
package com.elnevia.sdk.android;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;

import com.elnevia.W3wLanguageEnum;
import com.elnevia.core.W3wSDKFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class W3wAndroidSDKFactory {

	/**
	 * Receives the built SDK on success, and any IOException from the kd-tree copy or the core
	 * build.
	 */
	private W3wLoadedListener loadListener;
	private final Context context;
	/**
	 * Required streams set by either constructor; init reads them on the worker thread and
	 * onPostExecute sets them to null afterwards.
	 */
	private InputStream masterIs;
	private InputStream ybucketsIs;
	private InputStream wordsIs;
	/**
	 * The suggestion inputs stay null unless addSuggestions sets them, and are passed unchanged to
	 * W3wAndroidSDK.
	 */
	private W3wLanguageEnum suggestionsLanguage;
	private InputStream endingMapNumbersIs = null;
	private RandomAccessFile kdTreeIs;
	private InputStream countriesIs;
	private InputStream citiesIs;
	/**
	 * Set by init before the task starts, so every later builder call, or a second init, throws
	 * even while the build is still running.
	 */
	private boolean inited = false;
	private boolean enableLogging = true;
	private boolean autoSubmitLogs = true;

	/**
	 * Holds one entry per add or addEnglish call, in call order; duplicates are kept and each one
	 * is forwarded to the core factory.
	 */
	private ArrayList<LanguageContainer> languages = new ArrayList<>();

	/**
	 * All three raw resources are opened here, so a bad id fails in the constructor rather than in
	 * init.
	 */
	public W3wAndroidSDKFactory(Context context, int masterId, int ybucketsId, int wordsId, W3wLoadedListener l) {
		this.context = context;
		loadListener = l;

		Resources res = context.getResources();

		masterIs = res.openRawResource(masterId);
		ybucketsIs = res.openRawResource(ybucketsId);
		wordsIs = res.openRawResource(wordsId);
	}

	public W3wAndroidSDKFactory(Context context, InputStream masterIs, InputStream ybucketsIs, InputStream wordsIs, W3wLoadedListener l) {
		this.context = context;
		loadListener = l;

		this.masterIs = masterIs;
		this.ybucketsIs = ybucketsIs;
		this.wordsIs = wordsIs;
	}

	public W3wAndroidSDKFactory addSuggestions(W3wLanguageEnum suggestionsLanguage, int suggestEndingId, int suggestKdTreeId, int suggestCountriesId, int suggestCitiesId) throws W3wAlreadyInitedException {
		if (inited) {
			throw new W3wAlreadyInitedException("This factory has already called the init() method. Please instance a new one.");
		}
		this.suggestionsLanguage = suggestionsLanguage;
		// An id of zero or less skips that input and leaves the field as an earlier call set it,
		// so a second call can replace only some of the inputs.
		if (suggestEndingId > 0) {
			endingMapNumbersIs = context.getResources().openRawResource(suggestEndingId);
		}
		if (suggestKdTreeId > 0) {
			// A RandomAccessFile needs a file, so the raw resource is copied to the cache folder first.
			File kdTreeFile = new File(context.getCacheDir(), "w3w_kdtree_" + suggestKdTreeId);
			try (InputStream in = context.getResources().openRawResource(suggestKdTreeId);
			     OutputStream out = new FileOutputStream(kdTreeFile)) {
				byte[] buffer = new byte[8192];
				// read returns -1 at the end of the stream, which ends the loop.
				for (int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
				}
				// The RandomAccessFile is opened only after the copy completes and is not a try
				// resource, so it stays open for the SDK while both copy streams are closed.
				kdTreeIs = new RandomAccessFile(kdTreeFile, "r");
			} catch (IOException e) {
				// A failed copy is reported to the listener but does not stop the chain: the
				// factory is still returned and kdTreeIs keeps its previous value.
				loadListener.fail(e);
			}
		}
		if (suggestCountriesId > 0) {
			countriesIs = context.getResources().openRawResource(suggestCountriesId);
		}
		if (suggestCitiesId > 0) {
			citiesIs = context.getResources().openRawResource(suggestCitiesId);
		}
		return this;
	}

	/**
	 * Unlike the id overload, this one overwrites every suggestion field, null values included.
	 */
	public W3wAndroidSDKFactory addSuggestions(W3wLanguageEnum suggestionsLanguage, InputStream suggestEndingIs, RandomAccessFile suggestKdTree, InputStream suggestCountriesIs, InputStream suggestCitiesIs) throws W3wAlreadyInitedException {
		if (inited) {
			throw new W3wAlreadyInitedException("This factory has already called the init() method. Please instance a new one.");
		}
		this.suggestionsLanguage = suggestionsLanguage;
		endingMapNumbersIs = suggestEndingIs;
		kdTreeIs = suggestKdTree;
		countriesIs = suggestCountriesIs;
		citiesIs = suggestCitiesIs;

		return this;
	}

	public W3wAndroidSDKFactory addEnglish() throws W3wAlreadyInitedException {
		if (inited) {
			throw new W3wAlreadyInitedException("This factory has already called the init() method. Please instance a new one.");
		}
		// English is stored with null streams; doInBackground calls the core addEnglish for it and
		// never reads those streams.
		return add(W3wLanguageEnum.ENGLISH, null, null);
	}

	public W3wAndroidSDKFactory add(W3wLanguageEnum wle, int wordlistId, int blockOrderId) throws W3wAlreadyInitedException {
		if (inited) {
			throw new W3wAlreadyInitedException("This factory has already called the init() method. Please instance a new one.");
		}

		LanguageContainer container = new LanguageContainer();

		container.language = wle;
		container.wordList = context.getResources().openRawResource(wordlistId);
		container.blockOrder = context.getResources().openRawResource(blockOrderId);

		languages.add(container);

		return this;
	}

	public W3wAndroidSDKFactory add(W3wLanguageEnum wle, InputStream wordlistIs, InputStream blockOrderIs) throws W3wAlreadyInitedException {
		if (inited) {
			throw new W3wAlreadyInitedException("This factory has already called the init() method. Please instance a new one.");
		}

		LanguageContainer container = new LanguageContainer();

		container.language = wle;
		container.wordList = wordlistIs;
		container.blockOrder = blockOrderIs;

		languages.add(container);

		return this;
	}

	public W3wAndroidSDKFactory enableLogging(boolean enable) throws W3wAlreadyInitedException {
		if (inited) {
			throw new W3wAlreadyInitedException("This factory has already called the init() method. Please instance a new one.");
		}

		enableLogging = enable;

		return this;
	}

	public W3wAndroidSDKFactory enableAutoSubmitLogs(boolean enable) throws W3wAlreadyInitedException {
		if (inited) {
			throw new W3wAlreadyInitedException("This factory has already called the init() method. Please instance a new one.");
		}

		autoSubmitLogs = enable;

		return this;
	}

	public void init() throws W3wAlreadyInitedException {
		if (inited) {
			throw new W3wAlreadyInitedException("This factory has already called the init() method. Please instance a new one.");
		}

		inited = true;

		// doInBackground runs on a worker thread, and onPostExecute runs on the main thread with
		// its return value.
		new AsyncTask<Void, Void, W3wAndroidSDK>() {

			@Override
			protected void onPostExecute(W3wAndroidSDK sdk) {
				if (sdk != null) {
					loadListener.loaded(sdk);
				}
				// Runs after both a successful and a failed build, so the required streams and
				// language list are released either way; the suggestion fields are left as they
				// are.
				languages.clear();
				masterIs = null;
				ybucketsIs = null;
				wordsIs = null;
				languages = null;
			}

			@Override
			protected W3wAndroidSDK doInBackground(Void... voids) {
				Thread.currentThread().setName("W3WSDKInitThread");
				W3wSDKFactory factory = new W3wSDKFactory(masterIs, ybucketsIs, wordsIs);

				for (LanguageContainer lc : languages) {
					// Any ENGLISH entry goes to the core addEnglish, whatever streams it holds.
					if (lc.language == W3wLanguageEnum.ENGLISH) {
						factory.addEnglish();
					} else {
						factory.add(lc.language, lc.wordList, lc.blockOrder);
					}
				}
				System.out.println("Start sdk init " + System.currentTimeMillis());
				try {
					return new W3wAndroidSDK(context, factory.build(), suggestionsLanguage, endingMapNumbersIs, kdTreeIs, countriesIs, citiesIs, enableLogging, autoSubmitLogs);
				} catch (IOException e) {
					// fail is called here on the worker thread rather than the main thread, and
					// returning null tells onPostExecute to skip loaded.
					loadListener.fail(e);
					return null;
				}
			}
		}.execute();
	}


	/**
	 * Holds the arguments of one add call until doInBackground forwards them.
	 */
	private class LanguageContainer {
		private InputStream wordList;
		private InputStream blockOrder;
		private W3wLanguageEnum language;
	}
}
