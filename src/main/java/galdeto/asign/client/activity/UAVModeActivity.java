/*
 * Runs an unattended timed-capture screen: a background worker thread wakes every 500 ms and,
 * while capture is switched on, asks the shared CameraUtils instance for a photo. It does so only
 * once the program's interval has elapsed, the current time is inside the optional start/stop
 * window and, if any geo zones exist, the current location lies in one of them. Program settings
 * live in a UAVProgram kept in user preferences; each edit dialog writes the changed field back,
 * persists it and calls reloadProgram, which re-reads the program and relabels the buttons.
 * Finished pictures arrive through onPictureTaken, are tagged with heading, location, pressure and
 * temperature, and are queued as PhotoSaveTask jobs. Camera open and release follow the preview
 * surface's lifecycle, while onPause and onResume gate the worker through isPaused.
 */
package galdeto.asign.client.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import galdeto.asign.client.R;
import galdeto.asign.client.camera.CameraUtils;
import galdeto.asign.client.dialog.GlobalToaster;
import galdeto.asign.client.flowtask.PhotoSaveTask;
import galdeto.asign.client.geozone.GeoZone;
import galdeto.asign.client.geozone.GeoZoneRadial;
import galdeto.asign.client.location.LocationFormatter;
import galdeto.asign.client.location.SmartLocation;
import galdeto.asign.client.uav.UAVProgram;
import galdeto.asign.client.util.GsonHelper;
import galdeto.asign.client.util.PhotoMetaData;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Compass headings from SmartLocation feed the direction display and photo metadata. SurfaceHolder
 * callbacks drive camera open, preview and release. CameraUtils callbacks deliver the captured
 * image bytes.
 */
public class UAVModeActivity extends BaseActivity implements SmartLocation.CompassUpdateListener, SurfaceHolder.Callback,
		CameraUtils.Listener {

	/**
	 * Request code passed to startActivityForResult when launching GeoZoneEditActivity;
	 * onActivityResult handles only results carrying this code.
	 */
	private static final int GEO_ZONE_ACTIVITY_REQUEST = 1;

	private TextView locationStatusText;
	private TextView locationText;
	private TextView accuracyText;
	private TextView directionText;
	private TextView photoCountText;
	private TextView warningText;
	private ImageButton captureToggleButton;
	private ImageButton helpButton;
	private Drawable captureButtonGoDrawable;
	private Drawable captureButtonStopDrawable;
	/**
	 * Photos delivered in the current capture run; incremented in savePicture and reset to 0 by
	 * stopCapture.
	 */
	private int mCaptureCount = 0;
	/**
	 * Read by the worker thread on every 500 ms tick; written only inside startCapture and
	 * stopCapture on the UI thread.
	 */
	private boolean isCapturing = false;
	/**
	 * Set in onDestroy to end the worker loop; the thread sees it at its next 500 ms wake-up.
	 */
	private boolean destroyThread = false;
	/**
	 * True from onPause until two seconds after the following onResume; while true the worker
	 * still runs its checks but does not call capturePhoto.
	 */
	private boolean isPaused;
	private final Handler unpauseHandler = new Handler();
	private CameraUtils cameraUtils;
	private SurfaceHolder mCameraSurfaceHolder;
	/**
	 * Wall-clock millis of the last saved photo, set in savePicture rather than when capture was
	 * requested. 0 means no photo yet in this run, which lets the first capture fire on the next
	 * tick.
	 */
	private long lastSnapshotTime = 0;

	private SurfaceView mCameraSurfaceView;
	/**
	 * Default text colour saved from directionText by resetLocationDisplay; -1 means not yet
	 * saved, so smartLocationUpdate leaves the colour alone.
	 */
	private int originalTextColour = -1;

	/**
	 * Replaced wholesale by reloadProgram each time settings change; the worker thread reads
	 * whichever instance is current on each tick.
	 */
	private UAVProgram uavProgram;

	// Program control buttons and associated UI
	private Button startTimeControl;
	private Button stopTimeControl;
	private Button intervalControl;
	private Button zoneCountControl;

	/**
	 * Container for the three edit dialogs; made visible by selectAndShowDialog and hidden again
	 * by every Done or alternative button.
	 */
	private View dialogHolder;
	private View photoIntervalEditDialog;
	private EditText photoIntervalEditText;
	private RadioButton photoIntervalSecondsRadio;
	private RadioButton photoIntervalMinutesRadio;
	private View startTimeEditDialog;
	private TimePicker startTimePicker;
	private View stopTimeEditDialog;
	private TimePicker stopTimePicker;

	// Prevent jitter on frequently recalculated direction being displayed
	private int skitterPreventionCount = 0;

	// Sensor interactions
	protected int mCurrentCameraDirection = 0;
	/**
	 * Latest barometer reading in Android's pressure units. It stays null until an event arrives
	 * after a resume, for example on a device without the sensor, and is cleared again in onPause.
	 */
	protected Float mSensorPressure = null;
	protected Float mSensorTemperature = null;
	protected SensorManager mSensorManager;
	/**
	 * Copies values[0] of each pressure or ambient-temperature event into the fields above,
	 * overwriting the previous reading; other sensor types are ignored. Registered in onResume and
	 * unregistered in onPause.
	 */
	private SensorEventListener mEnvSensorListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			switch (event.sensor.getType()) {
			case Sensor.TYPE_PRESSURE:
				mSensorPressure = event.values[0];
				break;
			case Sensor.TYPE_AMBIENT_TEMPERATURE:
				mSensorTemperature = event.values[0];
				break;
			default:
				break;
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	/**
	 * Serialises the bodies of startCapture and stopCapture; the worker thread never takes it.
	 */
	private final Object safetyLock = new Object();
	private final boolean VERBOSE_DEBUG = true;

	// The thread used to take pictures when they're intended to be taken
	// and to handle errors if necessary
	private Runnable mWorkerRunnable = new Runnable() {

		@Override
		public void run() {
			// Each check that fails ends the tick with continue, so no photo is taken on that
			// tick. A warning raised by the window or zone checks stays on screen until a later
			// tick reaches the capture step and hides it.
			while (!destroyThread) {
				SystemClock.sleep(500);

				if (!isCapturing) {
					continue;
				}
                Date dateNow = new Date();
				long timeNow = dateNow.getTime();
                // Example: with photoIntervalSeconds 30 and lastSnapshotTime 1000000, ticks before
                // 1030000 are skipped. After stopCapture lastSnapshotTime is 0, so the difference
                // is huge and the first tick of a new run passes this check.
                if (timeNow > 0 && timeNow - lastSnapshotTime < uavProgram.photoIntervalSeconds * 1000) {
					// Quit immediately if we don't need to do anything yet
					continue;
				}

                // Do we have a valid, current status for the camera to allow
				// phototaking?
				if (cameraUtils.isCameraTakingPicture()) {
					Log.e(TAG, "Skipped snapshot due to already being busy");
					continue;
				}

                // check start and end times
                if (uavProgram.startTime != null) {
                    // startTime and stopTime are full dates built by getFutureDateForPickerValue,
                    // so they are compared against the current instant, not just the time of day.
                    if (uavProgram.startTime.compareTo(dateNow) > 0) {
                        Log.e(TAG, "Skipped snapshot due to start date in future");
                        configWarningText(true, getString(R.string.uav_warning_start_date_future));
                        continue;
                    }
                }
                if (uavProgram.stopTime != null) {
                    if (uavProgram.stopTime.compareTo(dateNow) < 0) {
                        Log.e(TAG, "Skipped snapshot due to end date in past");
                        configWarningText(true, getString(R.string.uav_warning_end_date_past));
                        continue;
                    }
                }

                // Do our geo zones allow it?
                ArrayList<GeoZone> zoneList = uavProgram.getGeoZones();
                // An empty zone list means no location restriction. Otherwise a missing current
                // location blocks capture rather than counting as inside a zone.
                if (zoneList.size() > 0) {
                    Location currentLocation = SmartLocation.getInstance().getCurrentLocation();
                    if (currentLocation == null) {
                        Log.e(TAG, "Skipped snapshot due to no location present and geo-zones defined");
                        configWarningText(true, getString(R.string.uav_warning_no_location));
                        continue;
                    }
                    // check to see if we're in one of them
                    boolean found = false;
                    // Zones combine as a union: being inside any single zone is enough.
                    for (GeoZone zone : zoneList) {
                        if (zone.containsLocation(currentLocation)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        Log.e(TAG, "Skipped snapshot due to failing geo-zone definitions");
                        configWarningText(true, getString(R.string.uav_warning_outside_geozones));
                        continue;
                    }
                }

				// Pause is checked last, so a backgrounded activity still updates warnings but
				// never asks for a photo; the camera itself is released in surfaceDestroyed.
				if (!isPaused) {
					Log.d(TAG, "Snapping!");
					configWarningText(false, "");
					// The picture is handled later in onPictureTaken, and only that path moves
					// lastSnapshotTime forward. Until a picture arrives, the interval check above
					// keeps passing, and only the busy check can skip those ticks.
					cameraUtils.capturePhoto();
				} else {
					Log.e(TAG, "Skipped snapshot since our activity is backgrounded!");
				}

			}
			Log.e(TAG, "Worker thread quit safely");
		}
	};

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		usesSmartLocation = true;
		setContentView(R.layout.activity_uav_mode);

		// setupUI must run before anything below touches the views. It also registers this
		// activity as the surface callback, so opening the camera waits for the surface.
		setupUI();

		// CameraUtils is obtained as a shared instance; setting this activity as its listener
		// routes onCameraOpened and onPictureTaken here.
		cameraUtils = CameraUtils.getInstance();
		cameraUtils.setListener(this);

        // Sensor handling
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        // Kick off thread
		(new Thread(mWorkerRunnable)).start();

		// Set up button event listeners which need them all
        // Main control
		captureToggleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// One button toggles capture; startCapture and stopCapture swap its image, so it
				// matches isCapturing.
				if (!isCapturing) {
					startCapture();
				} else {
					stopCapture();
				}
			}
		});

        // Interval button
		intervalControl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectAndShowDialog(photoIntervalEditDialog);
			}
		});

        // Start time button
		startTimeControl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectAndShowDialog(startTimeEditDialog);
			}
		});

        // Stop time button
		stopTimeControl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectAndShowDialog(stopTimeEditDialog);
			}
		});

        // Zone count button
		zoneCountControl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

                // Launch separate activity for geo zone editing
				Intent intent = new Intent(getApplicationContext(), GeoZoneEditActivity.class);
                ArrayList<GeoZone> zoneList = uavProgram.getGeoZones();
				// The current zones go out as JSON under the key GeoZoneJSON; onActivityResult
				// reads the edited list back from the same key.
				intent.putExtra("GeoZoneJSON", GsonHelper.init().getGson().toJson(zoneList));
				startActivityForResult(intent, GEO_ZONE_ACTIVITY_REQUEST);
			}
		});

        // Help launch button
		helpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Strings and buttons to be talked about in the bubbles
				String[] helpStrings = new String[] {
						getString(R.string.uav_mode_help1),
						getString(R.string.uav_mode_help2),
						getString(R.string.uav_mode_help3),
						getString(R.string.uav_mode_help4),
						getString(R.string.uav_mode_help5),
						getString(R.string.uav_mode_help6) };
				// Parallel to helpStrings by index: the first bubble has no anchor view (null),
				// and each later bubble is tied to the view at the same position.
				View[] buttonReferences = new View[] { null, startTimeControl, stopTimeControl, intervalControl,
						zoneCountControl, captureToggleButton };
				presentHelpBubbles(helpStrings, buttonReferences);
			}
		});

        // Must run before reloadProgram, first called from onResume, because reloadProgram writes
        // into the interval edit text and radio buttons found here.
        setupDialogUX();

        setCaptureCountText(0);
	}

	private void resetLocationDisplay() {
		// The status text tells a missing fix apart from missing permission; either way it blinks
		// red until the first location arrives in smartLocationUpdate.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			locationStatusText.setText(R.string.location_unavailable);
		} else {
			locationStatusText.setText(R.string.permissions_request_no_location);
		}
		locationText.setText("");

		// Configure animation
		Animation anim = new AlphaAnimation(1.0f, 0.0f);
		anim.setRepeatCount(Animation.INFINITE);
		anim.setRepeatMode(Animation.REVERSE);
		anim.setDuration(500);
		// Apply to status text
		originalTextColour = directionText.getCurrentTextColor();
		locationStatusText.setTextColor(getResources().getColor(R.color.dark_red));
		locationStatusText.setAnimation(anim);
	}

	private void setupUI() {

		// Store the start / stop button images
		captureButtonGoDrawable = getResources().getDrawable(R.drawable.uav_mode_control_go);
		// Both drawables are loaded once here and then swapped on the toggle button by
		// startCapture and stopCapture.
		captureButtonGoDrawable.setBounds(0, 0, captureButtonGoDrawable.getIntrinsicWidth(),
				captureButtonGoDrawable.getIntrinsicHeight());

		captureButtonStopDrawable = getResources().getDrawable(R.drawable.uav_mode_control_stop);
		captureButtonStopDrawable.setBounds(0, 0, captureButtonStopDrawable.getIntrinsicWidth(),
				captureButtonStopDrawable.getIntrinsicHeight());

		// Set up top buttons & display
		locationStatusText = (TextView) findViewById(R.id.camera_location_status_text);
		locationText = (TextView) findViewById(R.id.camera_location_text);
		accuracyText = (TextView) findViewById(R.id.camera_accuracy_text);
		directionText = (TextView) findViewById(R.id.camera_direction_text);
		captureToggleButton = (ImageButton) findViewById(R.id.uavMode_captureToggleButton);
		helpButton = (ImageButton) findViewById(R.id.uavMode_helpButton);

		mCameraSurfaceView = (SurfaceView) findViewById(R.id.uavMode_cameraSurface);
		photoCountText = (TextView) findViewById(R.id.uavMode_photoCount);
		warningText = (TextView) findViewById(R.id.uavMode_warningText);
		// Hidden until the worker thread reports a blocking condition through configWarningText.
		warningText.setVisibility(View.INVISIBLE);

		// Set up the program settings button displays
		startTimeControl = (Button) findViewById(R.id.uavMode_startTime);
		stopTimeControl = (Button) findViewById(R.id.uavMode_stopTime);
		intervalControl = (Button) findViewById(R.id.uavMode_photoInterval);
		zoneCountControl = (Button) findViewById(R.id.uavMode_zoneCount);

		mCameraSurfaceHolder = mCameraSurfaceView.getHolder();
		// surfaceCreated, surfaceChanged and surfaceDestroyed on this activity drive opening,
		// previewing and releasing the camera.
		mCameraSurfaceHolder.addCallback(this);

		resetLocationDisplay();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Ask for a location update & set frequent updates
		SmartLocation.getInstance().requestQuickLastLocationUpdate();

        // Refresh program settings from persistent storage & reflect in the UI
        reloadProgram();

		// Headings go to onNewCompassHeading, which throttles them before they are shown or
		// stored.
		SmartLocation.getInstance().registerForCompassHeading(SensorManager.SENSOR_DELAY_NORMAL, 0.8f, this);
		SmartLocation.getInstance().requestQuickLastLocationUpdate();
		// Attempt to register for pressure updates.
		// If these sensors don't exist, we will just get nothing when
		// querying their values
		Sensor pressure_sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
		// Temperatures also may not be supported
		Sensor temperature_sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
        // Either sensor may be absent; its field then stays null and savePicture leaves that value
        // out of the metadata.
        mSensorManager.registerListener(mEnvSensorListener, pressure_sensor, SensorManager.SENSOR_DELAY_NORMAL);
        mSensorManager.registerListener(mEnvSensorListener, temperature_sensor, SensorManager.SENSOR_DELAY_NORMAL);

		warnIfNetLocationDisabled();
		// Unset pause after a delay to allow the app to set up surface etc
		unpauseHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Example: if onResume runs at t=0, isPaused keeps the value onPause set until
				// t=2000 ms, so worker ticks in that window skip capture while the surface and
				// camera come up.
				isPaused = false;
			}
		}, 2000);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// We mustn't keep the camera busy
		unpauseHandler.removeCallbacksAndMessages(null);
		isPaused = true;
		SmartLocation.getInstance().unregisterForCompassHeading();
        mSensorManager.unregisterListener(mEnvSensorListener);
		// Clear sensor values so we don't output stale data on resume
		mSensorPressure = null;
		mSensorTemperature = null;
	}

	@Override
	protected void smartLocationUpdate(Location location) {
		if (location != null) {
			// Any provider other than GPS is labelled as network.
			if (LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
				locationStatusText.setText(R.string.location_provider_gps);
			} else {
				locationStatusText.setText(R.string.location_provider_network);
			}
			if (location.hasAccuracy()) {
				// The int cast truncates accuracy to whole metres, e.g. 12.7 shows as 12.
				accuracyText.setText("Accuracy " + (int) location.getAccuracy() + " m");
			} else {
				accuracyText.setText("");
			}

			locationText.setText(LocationFormatter.format(location, getUserPreferences().locationFormat()));

			// Set colour to default even if no animation
			if (originalTextColour != -1) {
				locationStatusText.setTextColor(originalTextColour);
			}
			// Removing the animation stops the blink started in resetLocationDisplay.
			locationStatusText.setAnimation(null);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == GEO_ZONE_ACTIVITY_REQUEST) {
			if (data != null && data.getStringExtra("GeoZoneJSON") != null) {

                // The element type given to Gson is GeoZoneRadial, so each returned zone is built
                // as that class.
                Type collectionType = new TypeToken<ArrayList<GeoZoneRadial>>(){}.getType();
				ArrayList<GeoZone> zoneList = GsonHelper.init().getGson().fromJson(data.getStringExtra("GeoZoneJSON"), collectionType);
				Log.i(TAG, "Found geo zone list on return from GeoZoneEditActivity, count " + zoneList.size());
                // Update the existing list in place
                uavProgram.getGeoZones().clear();
                uavProgram.getGeoZones().addAll(zoneList);
				// Saving and then reloading replaces uavProgram with the stored copy and refreshes
				// the zone count label.
				getUserPreferences().setUAVProgram(uavProgram);
                reloadProgram();
			} else {
				Log.i(TAG, "Returned from GeoZoneEditActivity with nothing");
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Tells the worker loop to exit at its next wake-up; the thread is not joined.
		destroyThread = true;
		getObservationSetRepository().deleteCurrentSetIfEmpty();
	}

	private void configWarningText(final boolean visible, final String text) {
		// Called from the worker thread, so the view change is posted to the UI thread. Hiding
		// leaves the old text in place; the text is replaced only when the warning is shown again.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				warningText.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
				if (visible) {
					warningText.setText(text);
				}
			}
		});
	}

	private void startCapture() {

		// Synch on start / stop lock
		if (!isCapturing) {
			// The counter display restarts at 0 and a new observation set is created before
			// isCapturing is raised, so the worker cannot capture until the set exists.
			synchronized (safetyLock) {
				// Reset the photo counter display
				setCaptureCountText(0);
				// Create a unique observation set
				createObservationSet("UAV Mode ");

				// Update UI
				captureToggleButton.setImageDrawable(captureButtonStopDrawable);

				// Flip flag to enable worker thread
				isCapturing = true;
			}
		}
	}

	private void stopCapture() {

		// Synch on start / stop lock
		if (isCapturing) {
			// Resetting lastSnapshotTime to 0 makes the next run's first shot immediate. The
			// current observation set id is cleared to -1.
			synchronized (safetyLock) {
				// Clear flag to disable worker thread
				isCapturing = false;
				// Reinit our counters
				mCaptureCount = 0;
				lastSnapshotTime = 0;
				setCaptureCountText(mCaptureCount);

				getUserPreferences().setCurrentObservationSetId(-1);
				// Update UI
				captureToggleButton.setImageDrawable(captureButtonGoDrawable);

			}
		}
	}

    private void setupDialogUX() {
        dialogHolder = findViewById(R.id.uavMode_dialogHolder);
        // Photo interval setting dialog
        photoIntervalEditDialog = findViewById(R.id.uavMode_dialog_photoInterval);
        photoIntervalEditText = (EditText) findViewById(R.id.uav_dialog_photoInterval_intervalEditText);
        photoIntervalSecondsRadio = (RadioButton) findViewById(R.id.uav_dialog_photoInterval_radioSeconds);
        photoIntervalMinutesRadio =  (RadioButton) findViewById(R.id.uav_dialog_photoInterval_radioMinutes);
        Button photoDone = (Button) findViewById(R.id.uav_dialog_photoInterval_button_done);

        photoDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogHolder.setVisibility(View.GONE);

                // An empty field is treated as 0 and written back, so Integer.valueOf below has
                // digits to parse.
                if (photoIntervalEditText.length() == 0) {
                    photoIntervalEditText.setText("0");
                }
                int interval = Integer.valueOf(photoIntervalEditText.getText().toString());
                // The program holds only seconds, so minutes are converted: 5 with Minutes checked
                // stores 300.
                if (photoIntervalMinutesRadio.isChecked()) {
                    interval *= 60;
                }
                uavProgram.photoIntervalSeconds = interval;
                getUserPreferences().setUAVProgram(uavProgram);
                reloadProgram();
            }
        });

        // Start time dialog
        startTimeEditDialog = findViewById(R.id.uavMode_dialog_startTime);
        startTimePicker = (TimePicker) startTimeEditDialog.findViewById(R.id.uav_dialog_time_picker);

        Button startDone = (Button) startTimeEditDialog.findViewById(R.id.uav_dialog_date_button_done);
        startDone.setText(R.string.uav_program_set_start_time);
        startDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogHolder.setVisibility(View.GONE);

                // Only hour and minute come from the picker; the date is today or tomorrow,
                // whichever is still ahead.
                Date newStart = getFutureDateForPickerValue(startTimePicker);

                // And confirm that the start and end times intersect properly, if we have
                // both.  If not, remove the opposite / reverse value (i.e. start must never be after
                // end)
                uavProgram.startTime = newStart;
                // Start must not be later than stop, so a conflicting stop time is dropped
                // (becoming never) instead of rejecting the new start. Example: stop at 10:00
                // today and a new start at 11:00 today leave start 11:00 and stop null.
                if (uavProgram.stopTime != null) {
                    if (uavProgram.startTime.after(uavProgram.stopTime)) {
                        uavProgram.stopTime = null;
                    }
                }
                getUserPreferences().setUAVProgram(uavProgram);
                reloadProgram();
                // Checked after saving because the picked time may have rolled over to tomorrow.
                if (dateIsTomorrow(uavProgram.startTime)) {
                    GlobalToaster.makeToast(getString(R.string.uav_program_start_set_tomorrow_warning),
                            null, Gravity.CENTER, 1);
                }
            }
        });
        Button startAltern = (Button) startTimeEditDialog.findViewById(R.id.uav_dialog_date_button_alternative);
        startAltern.setText(R.string.uav_program_start_time_use_now);
        startAltern.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogHolder.setVisibility(View.GONE);
                // A null start time lets capture begin at once; reloadProgram labels it as
                // immediately.
                uavProgram.startTime = null;
                getUserPreferences().setUAVProgram(uavProgram);
                reloadProgram();
            }
        });

        // Stop time dialog
        stopTimeEditDialog = findViewById(R.id.uavMode_dialog_endTime);
        stopTimePicker = (TimePicker) stopTimeEditDialog.findViewById(R.id.uav_dialog_time_picker);

        Button stopDone = (Button) stopTimeEditDialog.findViewById(R.id.uav_dialog_date_button_done);
        stopDone.setText(R.string.uav_program_set_stop_time);
        stopDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogHolder.setVisibility(View.GONE);

                Date newStop = getFutureDateForPickerValue(stopTimePicker);

                // And confirm that the start and end times intersect properly, if we have
                // both.  If not, remove the opposite / reverse value (i.e. start must never be after
                // end)
                uavProgram.stopTime = newStop;
                if (uavProgram.startTime != null) {
                    // Mirror of the start rule: a stop earlier than the existing start clears the
                    // start time.
                    if (uavProgram.stopTime.before(uavProgram.startTime)) {
                        uavProgram.startTime = null;
                    }
                }
                getUserPreferences().setUAVProgram(uavProgram);
                reloadProgram();
                if (dateIsTomorrow(uavProgram.stopTime)) {
                    GlobalToaster.makeToast(getString(R.string.uav_program_stop_set_tomorrow_warning),
                            null, Gravity.CENTER, 1);
                }
            }
        });
        Button stopAltern = (Button) stopTimeEditDialog.findViewById(R.id.uav_dialog_date_button_alternative);
        stopAltern.setText(R.string.uav_program_stop_time_use_never);
        stopAltern.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogHolder.setVisibility(View.GONE);
                // A null stop time means no end; the worker then skips its end check.
                uavProgram.stopTime = null;
                getUserPreferences().setUAVProgram(uavProgram);
                reloadProgram();
            }
        });

        // All dialogs start hidden; only selectAndShowDialog reveals the holder.
        dialogHolder.setVisibility(View.GONE);
    }

	/**
	 * Select the desired dialog and show it while hiding the others
	 *
	 * @param dialog the dialog to show
	 */
	private void selectAndShowDialog(View dialog) {
		// The holder and the chosen dialog are shown and each of the other two is hidden, so at
		// most one dialog is visible at a time.
		dialogHolder.setVisibility(View.VISIBLE);
		dialog.setVisibility(View.VISIBLE);
		if (photoIntervalEditDialog != dialog) {
			photoIntervalEditDialog.setVisibility(View.GONE);
		}
		if (startTimeEditDialog != dialog) {
            startTimeEditDialog.setVisibility(View.GONE);
		}
		if (stopTimeEditDialog != dialog) {
            stopTimeEditDialog.setVisibility(View.GONE);
		}
	}

	/**
	 * Reload the program from persistent storage and reflect its settings
	 * in the UI
	 */
	private void reloadProgram() {
        // Acquire from persistent storage
        uavProgram = getUserPreferences().getUAVProgram();

        // Adjust buttons' labels to reflect program settings
        SimpleDateFormat formatter = new SimpleDateFormat("EEE dd MMM HH:mm:ss", Locale.getDefault());
        // The pattern gives day name, day of month, month name and time to the second, using the
        // device locale's names.
        if (uavProgram.startTime != null) {
            startTimeControl.setText(formatter.format(uavProgram.startTime));
        } else {
            startTimeControl.setText(getString(R.string.immediately));
        }
        if (uavProgram.stopTime != null) {
            stopTimeControl.setText(formatter.format(uavProgram.stopTime));
        } else {
            stopTimeControl.setText(getString(R.string.never));
        }
        int interval = uavProgram.photoIntervalSeconds;
        // Whole minutes are shown as minutes and anything else as seconds, and the dialog is
        // primed to match: 300 gives 5 minutes with Minutes checked, 90 gives 90 seconds. 0 also
        // counts as whole minutes and shows 0 minutes.
        if (interval % 60 == 0) {
            intervalControl.setText(String.format(getString(R.string.minute_s_fmt), interval / 60));
            photoIntervalEditText.setText(String.format("%d", interval / 60));
            photoIntervalMinutesRadio.setChecked(true);
        } else {
            intervalControl.setText(String.format(getString(R.string.second_s_fmt), interval));
            photoIntervalEditText.setText(String.format("%d", interval));
            photoIntervalSecondsRadio.setChecked(true);
        }
        zoneCountControl.setText(String.format(getString(R.string.zone_s_defined_fmt), uavProgram.getGeoZones().size()));
    }

    /**
     * Compare the current date with the inputted date and decide if it's
     * tomorrow
     *
     * @param date date to compare
     */
    private boolean dateIsTomorrow(Date date) {
        boolean ret = false;
        Calendar now = Calendar.getInstance();
        Calendar selected = Calendar.getInstance();
        selected.setTime(date);

        // Only the day of the week is compared (Sunday 1 to Saturday 7). Monday to Tuesday gives
        // diff 1; Saturday to Sunday gives 1 - 7 = -6; both count as tomorrow.
        int nowday = now.get(Calendar.DAY_OF_WEEK);
        int selday = selected.get(Calendar.DAY_OF_WEEK);
        int diff = selday - nowday;
        if (diff == 1 || diff == -6) {
            ret = true;
        }

        return ret;
    }

    /**
     * Get a date value which is always in the future for the given input
     * @param picker picker holding the hour and minute
     * @return the next date at the picked time
     */
    private Date getFutureDateForPickerValue(TimePicker picker) {
        // And get the actual hour and minutes from this picker and create
        // a date for today at that time
        Calendar current = Calendar.getInstance();
        Calendar newCal = Calendar.getInstance();
        // getCurrentHour returns a 0 to 23 value, matching HOUR_OF_DAY.
        newCal.set(Calendar.HOUR_OF_DAY, picker.getCurrentHour());
        newCal.set(Calendar.MINUTE, picker.getCurrentMinute());
        newCal.set(Calendar.SECOND, 0);
        // Example: at 14:30:20, picking 14:30 gives today at 14:30:00, which is not after now, so
        // one day is added; picking 14:31 stays today. Adding by DATE lets Calendar roll over
        // month and year ends.
        if (newCal.compareTo(current) <= 0) {
            // If the time currently has already been this for today, auto switch it to tomorrow
            // instead
            newCal.add(Calendar.DATE, 1);
        }
        return newCal.getTime();
    }

	private void setCaptureCountText(int count) {
		photoCountText.setText(String.format(getString(R.string.uav_program_photo_count), count));
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {

		// Set-up order: open the camera, apply the flash and focus preferences, then bind the
		// parameters to this surface at the preferred resolution.
		cameraUtils.openCamera();
		cameraUtils.initFlashStatusValue(getUserPreferences().cameraFlashSetting());
		cameraUtils.setAutoFocusStatus(getUserPreferences().useAutoFocus());
		cameraUtils.setCameraParameters(mCameraSurfaceHolder, getUserPreferences().getPhotoResolution());

	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
		// The preview is restarted on every size or format change of the surface.
		cameraUtils.stopPreview();
		cameraUtils.startPreview();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

		// The camera is held only while the preview surface exists.
		cameraUtils.stopAndReleaseCamera();

		System.out.println("Camera preview stopped & destroyed");
	}

	@Override
    public void onCameraOpened(boolean opened) {
        // Rotate the camera to match the current display rotation
        if (opened) {
            // The display rotation, a Surface rotation constant, is passed through unchanged.
            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            cameraUtils.rotateCameraCorrectly(rotation);
        }
    }

	@Override
	public void onPictureTaken(byte[] imageData, long captureMillis) {
		// The camera is reset only after the bytes have been handed on for saving.
		savePicture(imageData, captureMillis);

		cameraUtils.resetCamera();
	}

	private void savePicture(byte[] imageData, long captureMillis) {

		PhotoMetaData metaData = new PhotoMetaData();
		// The heading is the last throttled value from onNewCompassHeading, so it may lag behind
		// by up to ten readings.
		metaData.setDirection(mCurrentCameraDirection);
		metaData.setCameraMake(Build.MANUFACTURER);
		metaData.setCameraModel(Build.MODEL);
		metaData.setCaptureTime(captureMillis);
		metaData.setLocation(SmartLocation.getInstance().getCurrentLocation());
		if (mSensorPressure != null) {
			metaData.setPressure(mSensorPressure);
		}
		if (mSensorTemperature != null) {
			metaData.setTemperature(mSensorTemperature);
		}

		// The image is queued here, not written; the task gets the current observation set id and
		// the camera orientation in degrees.
		PhotoSaveTask photoTask = new PhotoSaveTask(getApplicationContext(), imageData, metaData, null,
				getUserPreferences().getCurrentObservationSetId(), cameraUtils.getDegreesOrientation(), true, false);
		getUserPreferences().photoProcessingTaskManager().scheduleTask(photoTask);

		setCaptureCountText(++mCaptureCount);

		// Stamped after queuing, so the next interval counts from when this picture arrived, not
		// from when capturePhoto was called.
		lastSnapshotTime = new Date().getTime();
	}

	@Override
	public void onVideoRecordingStarted() {
	}

	@Override
	public void onVideoRecordingStopped(boolean newVideoFileCreated, long startMillis) {
	}

	@Override
	public void onCameraReset(boolean b) {

	}

	@Override
	public void onNewCompassHeading(float newHeading) {

		// Update the direction on screen, only every 10th reading to
		// prevent jitter
		if (++skitterPreventionCount % 10 == 0) {
			// Only every 10th heading is used, for both the display and the photo metadata. A
			// quarter turn is added and values above 360 wrap: heading 300.4 rounds to 300, plus
			// 90 is 390, minus 360 gives 30.
			mCurrentCameraDirection = Math.round(newHeading) + 90;
			// Bin off over 360 values
			if (mCurrentCameraDirection > 360) {
				mCurrentCameraDirection -= 360;
			}
			directionText.setText(String.format("%d%c", mCurrentCameraDirection, (char) 0x00B0));
		}
	}
}
