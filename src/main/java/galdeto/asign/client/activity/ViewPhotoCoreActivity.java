package galdeto.asign.client.activity;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import galdeto.asign.client.R;
import galdeto.asign.client.customView.ManualROISelectView;
import galdeto.asign.client.customView.TouchImageView;
import galdeto.asign.client.database.BaseDatabase.FilterCriteria;
import galdeto.asign.client.database.ObservationDatabase;
import galdeto.asign.client.dialog.GlobalToaster;
import galdeto.asign.client.dialog.VoiceCaptionPlaybackDialog;
import galdeto.asign.client.entity.Entity;
import galdeto.asign.client.entity.variants.PhotoEntity;
import galdeto.asign.client.image.ImageUtil;
import galdeto.asign.client.image.RegionImage;
import galdeto.asign.client.image.RegionSpec;
import galdeto.asign.client.image.Size;
import galdeto.asign.client.location.LocationFormatter;
import galdeto.asign.client.media.FileManager;
import galdeto.asign.client.skin.AsignSkinManager;
import galdeto.asign.client.task.ManualROISendTask;
import galdeto.asign.client.transfer.TransferDetails;
import galdeto.asign.client.util.DateTimeHelper;
import galdeto.asign.client.util.Formatting;
import galdeto.asign.client.util.StreamCloser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows photos one at a time with swipe navigation, and lets the user select a region of an
 * uploaded photo, send it, and overlay the regions already requested.
 */
public class ViewPhotoCoreActivity extends BaseActivity {
	/**
	 *  Required Intent argument: Long containing the photo ID to view.
	 */
	public static final String BUNDLE_PHOTO_ID = "galdeto.asign.client.photo.id";
	/**
	 * Optional Intent argument. If this is found, this activity will only show this photo pertaining to this argument.
	 */
	public static final String BUNDLE_SOLO_PHOTO = "galdeto.asign.client.solo.photo";
	/**
	 * Optional Intent argument. If this is found, this activity will only show views from this observation set.
	 */
	public static final String BUNDLE_OBS_SET_ID = "galdeto.asign.client.observationset.id";
	/**
	 * Optional Boolean argument. If true, the manual ROI controls are hidden.
	 */
	public static final String BUNDLE_DISABLE_MANUAL_ROI = "galdeto.asign.client.disable.manual.roi";
	/** The quality setting used for the uploaded region. */
	private static final int QUALITY = 50;
	/**
	 * The JSON key for the ROI list.
	 */
	private static final String FIELD_ROI_LIST = "rois";

	// Screen view elements
    private TouchImageView mImage;
    private ImageView mImageUploaded;
    private ImageView mImageNotUploaded;
    private ImageButton mDetailButton;
    private ImageButton mToggleROIButton;
    private ImageButton mViewROIImageButton;
    private ImageButton mVoiceCaptionPlayButton;
    private LinearLayout playVoiceCaptionLayout;
    private LinearLayout toggleROILayout; // parent layout of mToggleROIButton
    private View mainButtonLayout;
    private View roiButtonLayout;
    private ImageButton mROICancelButton;
    private ImageButton mROIControlROIButton;
    private ImageButton mROIControlPhotoButton;
    private ImageButton mROISendButton;
    private ManualROISelectView roiCanvas;
    private ProgressBar spinner;
    private TextView mtxtViewROI;
	private TextView mRequestedROIText;

    // Data
    private List<PhotoEntity> mPhotos = new ArrayList<>();	// Photos at this observation set
    private int mPhotoIndex = -1;							// Current photo index
    private LoadPhotoAsyncTask mImageLoader = null;			// Handle to the image loader
    private int mLocationFormat;							// User's location format

    private Mode mMode = Mode.ViewPhoto;		// Toggles between normal viewing and manual ROI selection.
    private ROIMode mROIControlMode = ROIMode.ControlROI;	// What to fix on the screen.
    private RectF mCanvasSpaceROIRect = null;	// The selected ROI, in canvas space
    private RectF mPhotoSpaceROIRect = null;	// The selected ROI, in image space
    /**
     * Cached decode of the current photo, before any on-screen resize.
     */
    private Bitmap latestBitmapHandle = null;
    /**
     * Decode sample size of the cached bitmap relative to the full-size photo (1, 2 or 4).
     */
    private int latestBitmapScaleFactor = 4;
	
	// Flag for viewing the requested ROIs, off (false) by default.
	boolean mViewROIs = false;
	/**
	 * On-screen resize applied on API 19; otherwise it stays at its last value, starting at 1.
	 */
	private float scaleFactor = 1f;

    private class FlingGestureListener extends GestureDetector.SimpleOnGestureListener {
        private static final int FLING_MIN_DISTANCE = 120;
        private static final int FLING_MAX_OFF_PATH = 100;
        private static final int FLING_THRESHOLD_VELOCITY = 200;

        public void onRightFling() {
        	moveToPreviousPhoto();
        }
        
        public void onLeftFling() {
        	moveToNextPhoto();
        }
        
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, final float velocityX, final float velocityY) {
            // A swipe that drifts more than 100 px vertically, or moves slower than 200 px/s
            // horizontally, is not treated as a fling.
            if (Math.abs(e1.getY() - e2.getY()) > FLING_MAX_OFF_PATH)
                return false;
            
            if (Math.abs(velocityX) < FLING_THRESHOLD_VELOCITY) {
            	return false;
            }
            float horizontalDelta = e2.getX() - e1.getX();
            // A positive delta is a finger moving right, which goes to the previous photo; a move
            // to the left goes to the next one.
            if (horizontalDelta > FLING_MIN_DISTANCE) {
            	onRightFling();
            	return true;
            } else if (-horizontalDelta > FLING_MIN_DISTANCE) {
            	onLeftFling();
            	return true;
            }
            return false;
        }
    }
    GestureDetector mGestureDetector;
	LinearLayout viewROIsLayout;
	private boolean disableManualROI = false;

    private BroadcastReceiver updateROIList = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mViewROIs) {
				// The current photo is reloaded by hash and written back into the list, so later
				// reads of its ROI list see the update that triggered the broadcast.
				PhotoEntity latest = (PhotoEntity) getObservationRepository().findByHash(getCurrentPhoto().getHash(), FilterCriteria.None);
				mPhotos.set(mPhotoIndex, latest);

				JSONArray rois = latest.getArray(FIELD_ROI_LIST);
				try {
					drawROIs(rois);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// The view control is shown even when the overlay is off, because the broadcast means
			// the photo now has ROI data.
			viewROIsLayout.setVisibility(View.VISIBLE);
		}

	};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

        setContentView(R.layout.default_viewphoto);

        mImage = (TouchImageView) findViewById(R.id.viewPhoto_image);
        mImageUploaded = (ImageView) findViewById(R.id.viewPhoto_imageUploaded);
        mImageNotUploaded = (ImageView) findViewById(R.id.viewPhoto_imageNotUploaded);
        mDetailButton = (ImageButton) findViewById(R.id.viewPhoto_btnDetail);
        mToggleROIButton = (ImageButton) findViewById(R.id.viewPhoto_btnToggleROI);
        mViewROIImageButton = (ImageButton) findViewById(R.id.viewPhoto_btnViewROI);
        mVoiceCaptionPlayButton = (ImageButton) findViewById(R.id.viewPhoto_btnPlayVoiceCaption);
        mainButtonLayout = findViewById(R.id.viewPhoto_mainButtonPanel);
        roiButtonLayout = findViewById(R.id.viewPhoto_roiButtonPanel);
        mROICancelButton = (ImageButton) findViewById(R.id.viewPhoto_btnROICancel);
        mROIControlROIButton = (ImageButton) findViewById(R.id.viewPhoto_btnROIControlROI);
        mROIControlPhotoButton = (ImageButton) findViewById(R.id.viewPhoto_btnROIControlPhoto);
        mROISendButton = (ImageButton) findViewById(R.id.viewPhoto_btnROISend);
        roiCanvas = (ManualROISelectView) findViewById(R.id.viewPhoto_ROICanvas);
        spinner = (ProgressBar) findViewById(R.id.viewPhoto_spinner);
        spinner.setVisibility(View.GONE);
        mRequestedROIText = (TextView) findViewById(R.id.viewPhoto_requestedROIsText);
        mtxtViewROI = (TextView) findViewById(R.id.viewPhoto_txtViewROI);
		playVoiceCaptionLayout = (LinearLayout) findViewById(R.id.viewPhoto_playVoiceCaptionLayout);
		toggleROILayout = (LinearLayout) findViewById(R.id.viewPhoto_toggleROILayout);
		viewROIsLayout = (LinearLayout) findViewById(R.id.viewPhoto_viewROIsLayout);

        mGestureDetector = new GestureDetector(getBaseContext(), new FlingGestureListener());

    	long startingPhotoID = -1;
		long startingObservationSetID = -1;
    	Bundle startingExtras;
		boolean solo = false;
		// Saved state takes precedence over the Intent. After a restore, the solo flag stays false
		// and the photo list is rebuilt from the repository.
		if (savedInstanceState != null) {
    		startingExtras = savedInstanceState;
    	} else {
        	Intent intent = getIntent();
    		startingExtras = intent.getExtras();
    	}
    	
        if (startingExtras != null) {
        	startingPhotoID = startingExtras.getLong(BUNDLE_PHOTO_ID, -1);

        	// The solo flag is only taken from the starting Intent.
        	if (savedInstanceState == null) {
        		solo = startingExtras.getBoolean(BUNDLE_SOLO_PHOTO, false);
        	}
			startingObservationSetID = startingExtras.getLong(BUNDLE_OBS_SET_ID, -1);
			disableManualROI = startingExtras.getBoolean(BUNDLE_DISABLE_MANUAL_ROI, false);
        }

		if (disableManualROI) {
			toggleROILayout.setVisibility(View.GONE);
		}

    	// Index photos; if an observation set is given, only its photos are shown.
		if (startingObservationSetID > -1) {
			List<Entity.Type> typeList = Arrays.asList(Entity.Type.PHOTO);
			for (Entity e : getObservationSetObservationRepository().findEntitiesForSetId(startingObservationSetID, typeList, FilterCriteria.Username)) {
				if (e.isDeleted() == 0) {
					mPhotos.add((PhotoEntity) e);
				}
			}
		}

		if (mPhotos.size() == 0) {
			if (solo) {
				mPhotos.add((PhotoEntity) getObservationRepository().findById(startingPhotoID, FilterCriteria.None));
			} else {
				for (Entity e : getObservationRepository().findByTypeWhere(Entity.Type.PHOTO, null, FilterCriteria.Username, false)) {
					if (e.isDeleted() == 0) {
						mPhotos.add((PhotoEntity) e);
					}
				}
			}
		}
    	
    	// Find our starting image
    	for (int i = 0; i < mPhotos.size(); i++) {
    		// If no photo matches the starting ID, mPhotoIndex stays at -1, nothing is loaded and
    		// getCurrentPhoto returns null.
    		if (mPhotos.get(i).getId() == startingPhotoID) {
    			mPhotoIndex = i;
    			refreshView();
    			break;
    		}
    	}

        mDetailButton.setOnClickListener(v -> {
			if (getCurrentPhoto() == null) return;
			PhotoDetailsDialog dialog = PhotoDetailsDialog.newInstance(getCurrentPhoto(), mLocationFormat);
			dialog.show(getFragmentManager(), "photo_details");
		});

		mToggleROIButton.setOnClickListener(v -> toggleROIMode(true));

		viewROIsLayout.setOnClickListener(v -> {
			// The flag flips before the reload, so the branches below act on the new state.
			// Turning it on with no ROI list draws nothing and leaves the label as it is.
			mViewROIs = !mViewROIs;

			final PhotoEntity latest = (PhotoEntity) getObservationRepository().findByHash(getCurrentPhoto().getHash(), FilterCriteria.None);
			mPhotos.set(mPhotoIndex, latest);

			final JSONArray rois = latest.getArray(FIELD_ROI_LIST);
			if (rois != null && mViewROIs) {
				try {
					drawROIs(rois);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				mtxtViewROI.setText(getResources().getString(R.string.view_photo_hide_roi));

			} else if (!mViewROIs){
				// Hiding the overlay shows the plain cached bitmap again, through the same resize
				// path.
				scaleBitmap(latestBitmapHandle);
				mtxtViewROI.setText(getResources().getString(R.string.view_photo_view_roi));
				mRequestedROIText.setVisibility(View.GONE);
			}
		});
        
        mROICancelButton.setOnClickListener(v -> toggleROIMode(false));
        
        mROIControlROIButton.setOnClickListener(v -> selectROIControlMode(ROIMode.ControlROI));
        
        mROIControlPhotoButton.setOnClickListener(v -> selectROIControlMode(ROIMode.ControlPhoto));
        
        mROISendButton.setOnClickListener(v -> {
			// Check the region
			if (mPhotoSpaceROIRect == null) {
				GlobalToaster.makeErrorToast(getString(R.string.roi_select_region_message), Gravity.BOTTOM);
			} else {
				final RegionSpec region = new RegionSpec(mPhotoSpaceROIRect, QUALITY);
				// A rectangle with no width or height cannot be cut out, so it is rejected before
				// any task is created.
				if (region.getWidth() <= 0 || region.getHeight() <= 0) {
					GlobalToaster.makeErrorToast(getString(R.string.roi_select_bigger_region_message), Gravity.BOTTOM);
				} else {
        			// Generate the region from the cached image version.
					final RegionImage image = RegionImage.createFromFullSizeBitmap(latestBitmapHandle, region);

        			/* The rescale factor above is determined from the CACHE version of the image, not
        			 * the full size one and so we need to rescale the ROI bounds to an effective full
        			 * size bound for the upload process.
        			 */
					final RectF sizeRect = new RectF(mPhotoSpaceROIRect);
					// The ROI is stored in the coordinates of the cached bitmap. Multiplying by
					// latestBitmapScaleFactor undoes the decode sample size. For example, with a
					// sample size of 4, a left edge of 100 becomes 400 in the full-size photo.
					sizeRect.left *= latestBitmapScaleFactor;
					sizeRect.right *= latestBitmapScaleFactor;
					sizeRect.top *= latestBitmapScaleFactor;
					sizeRect.bottom *= latestBitmapScaleFactor;

					// Create the transfer task and observe events
					final PhotoEntity sentPhoto = getCurrentPhoto();
					new ManualROISendTask(getApplicationContext(), sentPhoto, sizeRect, new ManualROISendTask.Listener() {
						@Override
						public void onStarted(ManualROISendTask sender) {
							GlobalToaster.makeToast(getString(R.string.roi_uploading_photo_ticker), image.getBitmap(), Gravity.BOTTOM, Toast.LENGTH_LONG);
							// Leaving selection mode also clears the selection through
							// selectROIControlMode.
							toggleROIMode(false);	// Kills the ROI selection UI so that they can't tap the send button again.
						}

						@Override
						public void onFinished(ManualROISendTask sender, int result) {
							// Results other than 0, 1 and 2 show no message.
							switch (result) {
							case 1:	// login failure
								GlobalToaster.makeErrorToast(getString(R.string.roi_failed_login), Gravity.BOTTOM);
								break;
							case 2:	// transfer error
								GlobalToaster.makeErrorToast(getString(R.string.roi_failed_error), Gravity.TOP);
								break;
							case 0:	// success
								// The transfer time is in milliseconds. For example, 2500 is shown
								// as 2.5 seconds.
								GlobalToaster.makeSuccessToast(String.format(getString(R.string.roi_sent_in_time_fmt), sender.getTransferTimeMillis() / 1000.0f), Gravity.TOP);

								TransferDetails details = TransferDetails.createPhotoRegionDetailsFromRect(sizeRect, QUALITY);
								PhotoEntity photo = sentPhoto;

								if (photo != null) {
									// Lock on the sent photo ID, then query
									// the database for an update.
									ObservationDatabase.getInstance().lockForID(photo.getId());
									PhotoEntity latest = (PhotoEntity) ObservationDatabase.getInstance(getApplicationContext()).findByHash(photo.getHash(), FilterCriteria.None);

									latest.addROI(details.getMeta());

									// Store in the database
									ObservationDatabase.getInstance(getApplicationContext()).store(latest);
									ObservationDatabase.getInstance().unlockForID(latest.getId());

									// Show the ROI view control once the list has entries
									JSONArray rois = latest.getArray(FIELD_ROI_LIST);
									boolean shown = getCurrentPhoto() != null && getCurrentPhoto().getId() == latest.getId();
									// The ROI view control appears only once the list has at least
									// one entry.
									if (shown && rois.length() > 0) {
										viewROIsLayout.setVisibility(View.VISIBLE);
									}
									if (shown && mViewROIs) {
										try {
											drawROIs(rois);
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								} else {
									Log.e(TAG, "Got null photo from getCurrentPhoto()");
								}
								break;
							}
						}
					}).execute(new Void[]{});
				}
			}
		});
        
        // Allows the user to swipe through images
        mImage.setFlingListener(new TouchImageView.FlingListener() {
			@Override
			public void RightFling() {
				if (mMode == Mode.ViewPhoto) {
					moveToPreviousPhoto();
				}
			}
			
			@Override
			public void LeftFling() {
				if (mMode == Mode.ViewPhoto) {
					moveToNextPhoto();
				}
			}
		});

		// Play the voice caption associated with this photo
		mVoiceCaptionPlayButton.setOnClickListener(v -> {
			PhotoEntity thisPhoto = getCurrentPhoto();
			String voiceCaptionFilename = thisPhoto.getVoiceCaptionFile();
			if (voiceCaptionFilename != null) {
				FileManager fm = getFileManager();
				FileManager.EncryptedFile voiceCaption = fm.getEncryptedFile(voiceCaptionFilename);
				long lastModifiedMillisSince1970 = voiceCaption.getFile().lastModified();
				VoiceCaptionPlaybackDialog dialog = VoiceCaptionPlaybackDialog.newInstance(voiceCaptionFilename, DateTimeHelper.formatDateTimeSince1970(lastModifiedMillisSince1970));
				dialog.show(getFragmentManager(), "VoiceCaptionPlay");
			} else {
				Log.e(TAG, "You're showing the voice caption button but there's no voice caption file!");
			}
		});
		playVoiceCaptionLayout.setVisibility(View.INVISIBLE);

		// Set the initial mode; activate toggles all the UI here.
		toggleROIMode(false);
        
        /*
         * Handles touch events.  In the ROI selection mode a drag creates a new selection
         * box, which is converted into the image's coordinate space for the upload.
         */
        mImage.setOnTouchListener((v, e) -> {
			// Check if we're in control of the image
			if (mROIControlMode == ROIMode.ControlPhoto) return false;

			switch (e.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Each touch-down starts a new selection and discards the previous one.
				mCanvasSpaceROIRect = new RectF();
				mPhotoSpaceROIRect = new RectF();
				mCanvasSpaceROIRect.left = e.getX();
				mCanvasSpaceROIRect.top = e.getY();
				break;
			case MotionEvent.ACTION_UP:
				updateCanvasRect(e); // final update

				// Convert canvas-space to the image space for uploading
				Matrix mInvert = new Matrix();
				mImage.getImageMatrix().invert(mInvert);
				mInvert.postScale(1f / scaleFactor, 1f / scaleFactor);
				mInvert.mapRect(mPhotoSpaceROIRect, mCanvasSpaceROIRect);

				// Clamp the image-space rect to the bitmap bounds
				if (mPhotoSpaceROIRect.left < 0) {
					mPhotoSpaceROIRect.left = 0;
				} else if (mPhotoSpaceROIRect.left > latestBitmapHandle.getWidth()) {
					mPhotoSpaceROIRect.left = latestBitmapHandle.getWidth();
				}

				if (mPhotoSpaceROIRect.right < 0) {
					mPhotoSpaceROIRect.right = 0;
				} else if (mPhotoSpaceROIRect.right > latestBitmapHandle.getWidth()) {
					mPhotoSpaceROIRect.right = latestBitmapHandle.getWidth();
				}

				if (mPhotoSpaceROIRect.top < 0) {
					mPhotoSpaceROIRect.top = 0;
				} else if (mPhotoSpaceROIRect.top > latestBitmapHandle.getHeight()) {
					mPhotoSpaceROIRect.top = latestBitmapHandle.getHeight();
				}

				if (mPhotoSpaceROIRect.bottom < 0) {
					mPhotoSpaceROIRect.bottom = 0;
				} else if (mPhotoSpaceROIRect.bottom > latestBitmapHandle.getHeight()) {
					mPhotoSpaceROIRect.bottom = latestBitmapHandle.getHeight();
				}

				// Back-project from the image-space rects to clip some out of bounds values
				Matrix mForward = new Matrix(mImage.getImageMatrix());
				mForward.preScale(scaleFactor, scaleFactor);
				mForward.mapRect(mCanvasSpaceROIRect, mPhotoSpaceROIRect);

				if (mCanvasSpaceROIRect.width() > 0.0f && mCanvasSpaceROIRect.height() > 0.0f) {
					roiCanvas.drawRect(mCanvasSpaceROIRect);
				} else {
					// A zero-area selection is cleared, so pressing Send reports that a region
					// must be picked.
					mPhotoSpaceROIRect = null;
					roiCanvas.drawRect(null);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				updateCanvasRect(e);
				break;
			}
			return true;
		});
    }

	private void updateCanvasRect(MotionEvent e) {
		mCanvasSpaceROIRect.right = e.getX();
		mCanvasSpaceROIRect.bottom = e.getY();

		// The stored rectangle keeps the touch-down point as left/top, so later moves still
		// measure from that anchor. Only a sorted copy is drawn, so dragging up or left still
		// shows a proper box.
		RectF visualRect = new RectF(mCanvasSpaceROIRect);
		visualRect.sort();
		roiCanvas.drawRect(visualRect);
	}
    
    /**
     * This toggles the ROI selection mode on and off.
     * @param on true to switch on the selection mode, false to switch it off.
     */
    final void toggleROIMode(boolean on) {
    	mMode = (on) ? Mode.ROISelect : Mode.ViewPhoto;
    	
    	// Toggle the two button layouts
    	roiButtonLayout.setVisibility((on) ? View.VISIBLE : View.INVISIBLE);
    	mainButtonLayout.setVisibility((on) ? View.INVISIBLE : View.VISIBLE);
    	
    	if (mMode == Mode.ViewPhoto) {
    		// Leaving selection mode hides the overlay canvas and switches to ControlPhoto, which
    		// clears the selection and re-enables pan and zoom.
    		roiCanvas.setVisibility(View.GONE);	// This is on top of the other components
    		selectROIControlMode(ROIMode.ControlPhoto);
    	} else {
    		selectROIControlMode(ROIMode.ControlROI);
    		roiCanvas.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * Sets the ROI window control mode.  This will affect which
     * elements of the view are clickable and which ones are not.
     * @param mode The mode to set.
     */
    private void selectROIControlMode(ROIMode mode) {
    	switch (mode) {
    	case ControlROI:
    		mROIControlPhotoButton.setColorFilter(getResources().getColor(R.color.white));
    		mROIControlROIButton.setColorFilter(getResources().getColor(R.color.colorAccent));
    		// Zoom and scroll are locked so that drags draw a selection instead of moving the
    		// image.
    		mImage.disallowZooming = true;
    		mImage.disallowScrolling = true;
    		break;
    	case ControlPhoto:
    		roiCanvas.drawRect(null);		// Clear the canvas rect
    		mPhotoSpaceROIRect = null;		// Clear out the ROI region selection
    		mROIControlROIButton.setColorFilter(getResources().getColor(R.color.white));
    		mROIControlPhotoButton.setColorFilter(getResources().getColor(R.color.colorAccent));
    		mImage.disallowZooming = false;
    		mImage.disallowScrolling = false;
    		break;
    	}
    	mROIControlMode = mode;
    }

    /**
     * Called when the activity is displayed.  This is where we refresh the
     * location format in case the preferences have changed.
     */
    @Override
    protected void onResume() {
    	super.onResume();

		mLocationFormat = getUserPreferences().locationFormat();

		// The receiver is registered in onResume and removed in onPause, so ROI updates arrive
		// only while the activity is in the foreground.
		LocalBroadcastManager.getInstance(this).registerReceiver(updateROIList,
				new IntentFilter("kROIUpdateNotification")
		);
    }

	@Override
	protected void onPause() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(updateROIList);
		super.onPause();
	}

	/**
     * Called when the activity is about to be destroyed (if possible).  This will save the
     * ID of the current photo in case we killed the activity thread.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	
    	PhotoEntity currentPhoto = getCurrentPhoto();
    	if (currentPhoto != null) {
    		// Only the photo ID is saved; the list itself is rebuilt in onCreate.
    		outState.putLong(BUNDLE_PHOTO_ID, currentPhoto.getId());
    	}
    }
    
    /**
     * Refreshes the screen with the current image.
     */
    private void refreshView() {
    	// The earlier load is cancelled so that its result cannot be shown over the newly selected
    	// photo.
    	if (mImageLoader != null) {
    		mImageLoader.cancel(false);
    		mImageLoader = null;
    	}
    	
    	PhotoEntity p = getCurrentPhoto();
		mImageLoader = new LoadPhotoAsyncTask();
		mImageLoader.execute(p);
    }
    
    /**
     * Move to the next image.  These are sequential in the order
     * found in the array.
     */
    public void moveToNextPhoto() {
    	if (mPhotos.size() == 1) {
    		// Don't thrash between the same element.
    		return;
    	}
    	// Wraps to the first photo. For example, with 3 photos, index 2 becomes 0.
    	mPhotoIndex = (mPhotoIndex + 1) % mPhotos.size();
		refreshView();
    }
    
    /**
     * Move to the previous image in the array.
     */
    public void moveToPreviousPhoto() {
    	if (mPhotos.size() == 1) {
    		// Don't thrash between the same element.
    		return;
    	}

    	--mPhotoIndex;
    	if (mPhotoIndex < 0) {
    		// Wraps from the first photo to the last one.
    		mPhotoIndex = mPhotos.size() - 1;
    	}

		refreshView();
    }
    
    /**
     * Gets the current photo as an Entity object.
     * @return The current photo {@link Entity}
     */
    final PhotoEntity getCurrentPhoto() {
    	// -1 means no photo was selected at start-up.
    	if (mPhotoIndex == -1) {
    		return null;
    	}
    	return mPhotos.get(mPhotoIndex);
    }

    /**
     * Scales the bitmap down to fit the device screen and shows it.
     * The resizing is only applied on API 19.
     * @param bitmap The bitmap handle to operate on.
     */
	@TargetApi(19)
	public void scaleBitmap(Bitmap bitmap) {
		// The resize runs only on API 19. On other levels scaleFactor keeps its last value, which
		// starts at 1, and the bitmap is shown as decoded.
		if (Build.VERSION.SDK_INT == 19) {
			DisplayMetrics displayMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

			int _width = bitmap.getWidth();
			int _height = bitmap.getHeight();

			// Scale down or don't scale
			float width = (_width > displayMetrics.widthPixels) ? (float) displayMetrics.widthPixels / (float) _width : 1.f;
			float height = (_height > displayMetrics.heightPixels) ? (float) displayMetrics.heightPixels / (float) _height : 1.f;
			scaleFactor = Math.min(width, height);

			Matrix scaleMatrix = new Matrix();
			scaleMatrix.postScale(scaleFactor, scaleFactor);

			bitmap = Bitmap.createBitmap(bitmap, 0, 0, _width, _height, scaleMatrix, false);
		}
		mImage.setImageBitmap(bitmap);
	}

	/**
	 * Draws the requested regions onto the image.
	 * @param requestedRegions A {@link JSONArray} extracted from {@link PhotoEntity#getArray(String)}.
	 */
	final void drawROIs(JSONArray requestedRegions) throws JSONException {

		Bitmap b = Bitmap.createBitmap(latestBitmapHandle.getWidth(), latestBitmapHandle.getHeight(), Bitmap.Config.ARGB_8888);

		Canvas c = new Canvas(b);

		Paint roiPaint = new Paint();
		c.drawBitmap(latestBitmapHandle, 0, 0, roiPaint);

		// DST_IN keeps the copied image but scales its alpha by the alpha of this colour, which
		// dims the whole frame before the regions are cut out.
		c.drawColor(getResources().getColor(R.color.translucent_shadow_dark), PorterDuff.Mode.DST_IN);

		for (int i = 0; i < requestedRegions.length(); i++) {
			JSONObject obj = requestedRegions.getJSONObject(i);

			// Rescale the ROI to the cached image
			int x = obj.getInt("x") / latestBitmapScaleFactor;
			int y = obj.getInt("y") / latestBitmapScaleFactor;
			int h = obj.getInt("height") / latestBitmapScaleFactor;
			int w = obj.getInt("width") / latestBitmapScaleFactor;

			roiPaint.setColor(Color.BLACK);
			roiPaint.setStyle(Paint.Style.STROKE);
			roiPaint.setStrokeWidth(2);
			roiPaint.setPathEffect(new DashPathEffect(new float[] {5, 3}, 0));
			c.drawRect(x, y, x+w, y+h, roiPaint);
			// The CLEAR fill punches a fully transparent hole over the region. This also wipes the
			// inner half of the stroke just drawn, so only its outer half stays visible.
			roiPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			roiPaint.setStyle(Paint.Style.FILL);
			c.drawRect(x, y, x+w, y+h, roiPaint);
			// A fresh Paint drops the CLEAR xfermode and the FILL style, so the next region's
			// dashed outline is drawn normally.
			roiPaint = new Paint();
		}

		Paint imagePaint = new Paint();
		// XOR redraws the original where the copy is transparent, so each cut-out region shows the
		// photo at full strength while the rest stays dimmed.
		imagePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));
		c.drawBitmap(latestBitmapHandle, 0,0, imagePaint);

		// Set the bitmap and the ROI label
		scaleBitmap(b);

		mRequestedROIText.setVisibility(View.VISIBLE);
		mRequestedROIText.setText(getResources().getString(R.string.view_photo_requested_rois, requestedRegions.length()));

	}

	/**
	 * Generic way to view a photo.
	 */
	public class LoadPhotoAsyncTask extends AsyncTask<PhotoEntity, Void, Bitmap> {

		private boolean mIsCancelled = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			spinner.setVisibility(View.VISIBLE);
			mImageUploaded.setVisibility(View.GONE);
			mImageNotUploaded.setVisibility(View.GONE);
			if (!disableManualROI) {
				// The uploaded icon was just set to GONE, so the ROI toggle is hidden while
				// loading. After loading it is shown only for uploaded photos.
				toggleROILayout.setVisibility(mImageUploaded.getVisibility());
			}
			mImage.setVisibility(View.GONE);

			// Reset the ROI view states
			if (mViewROIs) {
				mViewROIs = false;
				mtxtViewROI.setText(getResources().getString(R.string.view_photo_view_roi));
				mRequestedROIText.setVisibility(View.GONE);
			}
			viewROIsLayout.setVisibility(View.GONE);
		}

		@Override
		protected Bitmap doInBackground(PhotoEntity... params) {
			// Anything other than exactly one photo yields a null bitmap, which leaves the
			// previous image in place.
			if (params.length != 1) {
				return null;
			}
			PhotoEntity e = params[0];

			FileManager.EncryptedFile f = getFileManager().getEntityFile(e);

			InputStream dataInput = null;
			try {
				// Get the bounds
				dataInput = f.openForReading();
				Size imgSize = ImageUtil.getSize(dataInput);
				StreamCloser.close(dataInput);

				// Reopen the file for a new input stream.
				dataInput = f.openForReading();

				// The pixel count picks the decode sample size for the cached bitmap. For example,
				// 4000x3000 = 12,000,000 pixels gives a factor of 4. A zero size (bounds not read)
				// also falls back to 4.
				int numPixels = imgSize.getWidth() * imgSize.getHeight();
				// Image-size dependent scale factors
				if (numPixels == 0) {
					latestBitmapScaleFactor = 4;
				} else if (numPixels < 1920 * 1080) {
					latestBitmapScaleFactor = 1;	// Full-size
				} else if (numPixels < 3779136) {
					latestBitmapScaleFactor = 2;
				} else {
					latestBitmapScaleFactor = 4;	// Quarter-size
				}

				BitmapFactory.Options options = new BitmapFactory.Options();
				// The sample size is used as the divisor for ROI coordinates elsewhere, so it must
				// stay equal to latestBitmapScaleFactor.
				options.inSampleSize = latestBitmapScaleFactor;

				Bitmap b = ImageUtil.saferDecodeStream(dataInput, null, options);

				// If the voice caption button should be hidden
				runOnUiThread(() -> playVoiceCaptionLayout.setVisibility(e.getVoiceCaptionFile().length() == 0 ? View.INVISIBLE : View.VISIBLE));

				return b;
			} catch (IOException ee) {
				return null;
			} finally {
				StreamCloser.close(dataInput);
			}
		}

		@Override
		protected void onCancelled() {
			mIsCancelled = true;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (!mIsCancelled) {
				if (result != null) {
					scaleBitmap(result);
					// The unscaled cached bitmap is kept as the source for ROI drawing, selection
					// clamping and region extraction.
					latestBitmapHandle = result;

					PhotoEntity cp = getCurrentPhoto();
					if (cp != null) {
						mImageUploaded.setVisibility((cp.isUploaded()) ? View.VISIBLE : View.GONE);
						mImageNotUploaded.setVisibility((cp.isUploaded()) ? View.GONE : View.VISIBLE);
						if (!disableManualROI) {
							toggleROILayout.setVisibility(mImageUploaded.getVisibility());
						}
						JSONArray roiList = cp.getArray(FIELD_ROI_LIST);
						// The control is shown whenever a list exists, even an empty one.
						viewROIsLayout.setVisibility((roiList != null) ? View.VISIBLE : View.GONE);
					}
				}
			}

			spinner.setVisibility(View.GONE);
			mImage.setVisibility(View.VISIBLE);
		}
	}
	
//////////////////////////  Photo Details
    
    /**
     * Shows the photo details pop-up dialog.
     */
    public static class PhotoDetailsDialog extends DialogFragment {
    	// Bundle keys for storing photo information
    	private static final String ARG_FILENAME = "filename";
    	private static final String ARG_SIZE = "size";
    	private static final String ARG_WIDTH = "width";
    	private static final String ARG_HEIGHT = "height";
    	private static final String ARG_CAMERA_MODEL = "camera_model";
    	private static final String ARG_CAPTURE_DATE = "capture_date";
    	private static final String ARG_LOCATION = "location";
    	private static final String ARG_LOCATION_FORMAT = "location_format";
    	private static final String ARG_RECEIVED_DATE = "received_date";
		private static final String ARG_ON_SERVER = "server";
		private static final String ARG_TAKEN_BY = "username";
    	private static final String ARG_DIRECTION = "direction";

		private String mFileName = "";
		private long mSize = 0;
    	private int mWidth = 0;
    	private int mHeight = 0;
    	private String mCameraModel = "";
    	private long mCaptureDate = 0;
    	private long mReceivedDate = 0;
		private String mOnServer;
		private String mUsername;
    	private int mLocationFormat = 0;
    	private Location mLocation = null;
    	private int mDirection = -1;

		private TextView txtSize;
		private TextView txtRes;
		private TextView txtCamera;
		private TextView txtTime;
		private TextView txtLoc;
		private TextView txtDirection;
		private TextView txtReceived;
		private TextView txtOnServer;
		private TextView txtUsername;

    	@Override
    	public void onCreate(Bundle savedInstanceState) {
    		super.onCreate(savedInstanceState);

    		// getArguments() surely won't be null.
    		Bundle args = getArguments();
    		mFileName = args.getString(ARG_FILENAME);
    		mSize = args.getLong(ARG_SIZE);
    		mWidth = args.getInt(ARG_WIDTH);
    		mHeight = args.getInt(ARG_HEIGHT);
    		mCameraModel = args.getString(ARG_CAMERA_MODEL, "");
    		mCaptureDate = args.getLong(ARG_CAPTURE_DATE);
    		mLocationFormat = args.getInt(ARG_LOCATION_FORMAT);
			mUsername = args.getString(ARG_TAKEN_BY);
			mOnServer = args.getString(ARG_ON_SERVER);
    		if (args.containsKey(ARG_LOCATION)) {
        		mLocation = (Location) args.getParcelable(ARG_LOCATION);
    		}
    		mDirection = args.getInt(ARG_DIRECTION, -1);
    		mReceivedDate = args.getLong(ARG_RECEIVED_DATE);
    	}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Dialog d = super.onCreateDialog(savedInstanceState);
			//noinspection ConstantConditions
			d.getWindow().requestFeature(DialogFragment.STYLE_NO_TITLE);
			return d;
		}

    	@Override
    	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		    boolean createdDefaultLayout;
    		int photoInfoResourceID;
    		try {
    			// Attempt to get the resource ID from the skin manager
				photoInfoResourceID = AsignSkinManager.getValue(AsignSkinManager.Key.LayoutPhotoInfo);
				createdDefaultLayout = false;
			} catch (AsignSkinManager.AsignSkinException e) {
				photoInfoResourceID = R.layout.default_viewphotodetails;
				createdDefaultLayout = true;
			}

			View v = inflater.inflate(photoInfoResourceID, container);
    		
			// If we created a default layout, then we will reference the views the default way.  Otherwise
			// we need to use the resource ID to grab those elements.
			if (createdDefaultLayout) {
				txtSize = (TextView) v.findViewById(R.id.viewphotodetails_size);
				txtRes = (TextView) v.findViewById(R.id.viewphotodetails_resolution);
				txtCamera = (TextView) v.findViewById(R.id.viewphotodetails_camera);
				txtTime = (TextView) v.findViewById(R.id.viewphotodetails_time);
				txtLoc = (TextView) v.findViewById(R.id.viewphotodetails_location);
				txtDirection = (TextView) v.findViewById(R.id.viewphotodetails_direction);
				txtReceived = (TextView) v.findViewById(R.id.viewphotodetails_received);
			} else {
				txtSize = (TextView) v.findViewById(AsignSkinManager.getValue(AsignSkinManager.Key.ViewPhotoInfoTextSize));
				txtRes = (TextView) v.findViewById(AsignSkinManager.getValue(AsignSkinManager.Key.ViewPhotoInfoTextResolution));
				txtCamera = (TextView) v.findViewById(AsignSkinManager.getValue(AsignSkinManager.Key.ViewPhotoInfoTextCamera));
				txtTime = (TextView) v.findViewById(AsignSkinManager.getValue(AsignSkinManager.Key.ViewPhotoInfoTextTime));
				txtLoc = (TextView) v.findViewById(AsignSkinManager.getValue(AsignSkinManager.Key.ViewPhotoInfoTextLocation));
				txtDirection = (TextView) v.findViewById(AsignSkinManager.getValue(AsignSkinManager.Key.ViewPhotoInfoTextDirection));
				txtReceived = (TextView) v.findViewById(AsignSkinManager.getValue(AsignSkinManager.Key.ViewPhotoInfoTextReceived));

				// Optional TextViews
				txtUsername = (TextView) v.findViewById(AsignSkinManager.getValue(AsignSkinManager.Key.ViewPhotoInfoTextTakenBy, true));
				txtOnServer = (TextView) v.findViewById(AsignSkinManager.getValue(AsignSkinManager.Key.ViewPhotoInfoTextOnServer, true));
			}
    		
    		// Fill in the static parts
    		txtSize.setText(Formatting.formatBytes(mSize));
    		txtRes.setText(mWidth + "x" + mHeight);
    		txtCamera.setText(mCameraModel);
    		txtTime.setText(Formatting.formatDate(mCaptureDate));
    		
    		if (mLocation != null) {
            	String location = LocationFormatter.format(mLocation, mLocationFormat);
    			txtLoc.setText(location);
    		}
    		
    		// Direction is optional
			if (mDirection >= 0 && 360 > mDirection) {
				txtDirection.setText(Formatting.formatDirection(mDirection));
			} else {
				txtDirection.setText(R.string.none);
			}

			// Reception date is optional
    		if (mReceivedDate > 0) {
    			txtReceived.setText(Formatting.formatDate(mReceivedDate));
    			if (txtOnServer != null) {
					if (mOnServer != null && mOnServer.length() > 0) {
						txtOnServer.setText(mOnServer);
					} else {
						txtOnServer.setText(getString(R.string.unknown));
					}
				}
    		} else {
    			txtReceived.setText(getString(R.string.not_uploaded));
				if (txtOnServer != null) {
					txtOnServer.setText(getString(R.string.not_uploaded));
				}
    		}

			if (txtUsername != null) {
				if (mUsername != null && mUsername.length() > 0) {
					txtUsername.setText(mUsername);
				} else {
					txtUsername.setText(getString(R.string.unknown));
				}
			}
    		
    		return v;
    	}

    	public static PhotoDetailsDialog newInstance(PhotoEntity entity, int locationFormat) {
    		Bundle args = new Bundle();
    		args.putString(ARG_FILENAME, entity.getFileName());
    		args.putLong(ARG_SIZE, entity.getFileSize());
    		args.putInt(ARG_WIDTH, entity.getWidth());
    		args.putInt(ARG_HEIGHT, entity.getHeight());
    		// Make and model are joined with one space.
    		args.putString(ARG_CAMERA_MODEL, entity.getCameraMake() + " " + entity.getCameraModel());
    		args.putLong(ARG_CAPTURE_DATE, entity.getCreated());
    		args.putInt(ARG_LOCATION_FORMAT, locationFormat);
    		args.putLong(ARG_RECEIVED_DATE, entity.getUploadedTime());
			args.putString(ARG_ON_SERVER, entity.serverURI);
			args.putString(ARG_TAKEN_BY, entity.username);

    		if (entity.hasLocation()) {
        		args.putParcelable(ARG_LOCATION, entity.getLocation());
    		}

    		// The direction is stored only when present, so onCreate falls back to -1.
    		if (entity.hasDirection()) {
        		args.putInt(ARG_DIRECTION, entity.getDirection());
    		}
    		PhotoDetailsDialog dialog = new PhotoDetailsDialog();
    		dialog.setArguments(args);
    		return dialog;
    	}
    }
    
    /**
     * The current interaction mode.
     */
    private static enum Mode {
    	ViewPhoto,
    	ROISelect
    }
    
    /**
     * When the ROI overlay is at present, this value describes which element to control.
     */
    private static enum ROIMode {
    	/** Modifies the ROI position and size */
    	ControlROI,
    	/** Modifies the image panning + zooming */
    	ControlPhoto
    }
}
