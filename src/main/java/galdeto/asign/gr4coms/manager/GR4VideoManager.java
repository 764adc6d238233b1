/*
 * Sends one video or video-clip metadata request at a time to the server through the shared JNI
 * wrapper, then matches the asynchronous reply to that request. A send method records the request
 * kind, the local database ID and the callbacks, then marks the manager busy. If the caller asks
 * to block, it waits on a semaphore. receiveResponse or receiveEvent later finishes the request:
 * it updates the database, fires a callback, clears the busy flag and releases the semaphore.
 * handleVideoClipRequest is separate: it stores a server-initiated clip request and answers it
 * straight away.
 */
package galdeto.asign.gr4coms.manager;

import android.location.Location;
import android.support.annotation.NonNull;
import android.util.Log;

import galdeto.asign.client.database.BaseDatabase;
import galdeto.asign.client.database.ObservationDatabase;
import galdeto.asign.client.database.ROIDatabase;
import galdeto.asign.client.entity.Entity;
import galdeto.asign.client.entity.rois.VideoROI;
import galdeto.asign.client.entity.variants.VideoEntity;
import galdeto.asign.client.jobdispatcher.AsignJobDispatcher;
import galdeto.asign.gr4coms.GR4JNIWrapper;
import galdeto.asign.gr4coms.GR4ResponseDeserialiser;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

class GR4VideoManager implements GR4Manager
{
	private static final String TAG = "GR4Video";
	/**
	 * True only after a successful JNI send and until a matching reply, an internal error or an
	 * ending event; while true, both send methods refuse a new request and return false.
	 */
	private boolean alive = false;
	private GR4Client.ResponseCallbacks mResponseCallbacks;
	/**
	 * Local database IDs, -1 until a send sets them, used to look up the cached entity again when
	 * the reply arrives.
	 */
	private long mVideoID = -1;
	private long mROIID   = -1;
	/**
	 * Replaced with a zero-permit fair semaphore on every send, so a blocking sender waits until
	 * unblock releases a permit.
	 */
	private Semaphore mSemaphore;
	/**
	 * The result of tryAcquire is not checked, so after this many milliseconds the sender returns
	 * whether or not a reply has arrived.
	 */
	public int blockingTimeout = 30000; // ms
	private Domain mDomain;
	
	// specifies the meaning of a response that has come from the server, since there may be several post-video 
	// domains that we will receive server responses to
	private enum Domain
	{
		SendVideoMeta, SendVideoClipROIMeta
	}
	
	/**
	 * The domain, ID, callbacks and semaphore are set before the send, so they hold even when the
	 * send fails; in that case alive stays false and the manager can be used again.
	 */
	boolean sendVideoMetadata(boolean blocking, @NonNull VideoEntity entity, GR4Client.ResponseCallbacks responseCallbacks)
	{
		if (this.alive)
		{
			Log.e(TAG, "This video task manager seems to already be in use - make a new one or don't use this again until it's finished!");
			return false;
		}
		
		this.mDomain = Domain.SendVideoMeta;
		this.mVideoID = entity.getId();
		this.mResponseCallbacks = responseCallbacks;
		this.mSemaphore  = new Semaphore(0, true);
		
		VideoEntity.Storyboard storyboard = entity.getStoryboard();
		Location loc = entity.getLocation();
		// A negative altitude is set to 0 on the returned Location before it is read into the
		// request below.
		if (loc.getAltitude() < 0)
		{
			loc.setAltitude(0);
		}
		
		// Times in milliseconds are divided by 1000 with integer division, e.g. 12,999 ms gives 12
		// s. Latitude, longitude and altitude are narrowed to float, and accuracy is truncated to
		// int, e.g. 7.9 becomes 7.
		boolean sent = GR4Client.getInstance().getJNI().sendVideoMeta(
				entity.getSignature(),
				'0',
				entity.getFileSize(),
				entity.getFrameCount(),
				entity.getFramesPerSecond(),
				entity.getWidth(),
				entity.getHeight(),
				entity.addedToAsignTime / 1000L,
				0,
				entity.getPriority().code(),
				
				// storyboard metadata
				storyboard.hash,
				storyboard.fileType,
				storyboard.sizeBytes,
				storyboard.widthPx,
				storyboard.heightPx,
				storyboard.rowCount,
				storyboard.columnCount,
				storyboard.paddingPx,
				
				// geolocation metadata
				entity.hasLocation(),
				(float) loc.getLatitude(),
				(float) loc.getLongitude(),
				(int) loc.getAccuracy(),
				(float) loc.getAltitude(),
				loc.getSpeed(),
				entity.getDirection(),
				entity.geoLocationTime / 1000L,
				entity.getFileName());
		// Set before any wait begins, so a reply that arrives while the caller is blocked is still
		// accepted by receiveResponse.
		this.alive = sent;
		
		if (sent && blocking)
		{
			try
			{
				Log.v(TAG, "BLOCKING STARTED (filetype " + storyboard.fileType + ")");
				// Returns early when unblock releases a permit; if interrupted, the interrupt flag
				// is restored and the method still returns sent.
				this.mSemaphore.tryAcquire(this.blockingTimeout, TimeUnit.MILLISECONDS);
				Log.v(TAG, "BLOCKING FINISHED.");
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
				Thread.currentThread().interrupt();
			}
		}
		
		return sent;
	}
	
	boolean sendVideoClipROIMetadata(boolean blocking, @NonNull VideoROI entity, GR4Client.ResponseCallbacks responseCallbacks)
	{
		if (this.alive)
		{
			Log.e(TAG, "This video task manager seems to already be in use - make a new one or don't use this again until it's finished!");
			return false;
		}
		
		this.mDomain = Domain.SendVideoClipROIMeta;
		this.mROIID = entity.getID();
		this.mResponseCallbacks = responseCallbacks;
		this.mSemaphore  = new Semaphore(0, true);
		
		// A wrong hash length is only logged; the request is still sent with that hash.
		if (entity.hashMD5.length() != 32)
		{
			Log.e(TAG, "Error: ROI Hash needs to be 32 characters long, it's " + entity.hashMD5.length() + " (" + entity.hashMD5 + ")");
		}
		
		boolean sent = GR4Client.getInstance().getJNI().sendVideoClipMeta(
				entity.serverROIID, entity.hashMD5, entity.fileSize);
		this.alive = sent;
		
		if (sent && blocking)
		{
			try
			{
				Log.v(TAG, "BLOCKING STARTED (vid clip meta)");
				this.mSemaphore.tryAcquire(this.blockingTimeout, TimeUnit.MILLISECONDS);
				Log.v(TAG, "BLOCKING FINISHED (vid clip meta)");
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
				Thread.currentThread().interrupt();
			}
		}
		
		return sent;
	}
	
	void handleVideoClipRequest(String rawJSON)
	{
		// this function is called BEFORE ROI has been added to the ROI DB, remember!
		VideoROI requestedROI = new VideoROI(rawJSON);
		// An ROI without a matching observation gets response code 4. Any other ROI is
		// timestamped, stored unless an entry with the same host and server ID already exists, and
		// answered with code 1 in both cases; then the transfer job is started.
		GR4JNIWrapper jni = GR4Client.getInstance().getJNI();
		
		if (requestedROI.observationID < 0)
		{
			Log.w(TAG, "!!! Got ROI for server ID that we " +
					"can't find an observation for in the database - must be an orphaned resource. Informing server.");
			jni.respondToVideoROIRequest(requestedROI.serverROIID, 4);
		}
		else
		{
			requestedROI.requestReceivedDate = System.currentTimeMillis();
			// Together with serverROIID, the host is the key for the duplicate check below, so it
			// must be set before that lookup.
			requestedROI.serverHost = jni.getHost();
			
			// check we don't have this one already
			if (ROIDatabase.getInstance().findByServerID(requestedROI.serverHost, requestedROI.serverROIID) != null)
			{
				// we already have this request stored, so do nothing (don't overwrite)
				Log.w(TAG, "Found duplicate video clip ROI request - didn't OK the server after storing it last time?");
			}
			else
			{
				ROIDatabase.getInstance().store(requestedROI);
			}
			jni.respondToVideoROIRequest(requestedROI.serverROIID, 1);
			
			// start the ROI transfer job
			AsignJobDispatcher.getInstance().startROITransferJob(0, 0);
		}
	}

	/**
	 * Always releases one permit, so a sender that has not yet begun its wait returns at once;
	 * each send creates a fresh semaphore, so a leftover permit does not affect a later send.
	 */
	private void unblock()
	{
		// getQueueLength reports the number of threads waiting on the semaphore, not its permit
		// count.
		Log.v(TAG, "UNBLOCKING: semaphore count " + this.mSemaphore.getQueueLength());
		this.mSemaphore.release();
	}
	
	@Override
	public ManagerResponse receiveResponse(int packetType, int packetSubtype, int responseCode, String data)
	{
		// Stays NotAffected unless the manager is busy, the packet is a video-clip packet and its
		// subtype matches the pending domain.
		ManagerResponse result = ManagerResponse.NotAffected;
		
		if (this.alive)
		{
			if (packetType == GR4JNIWrapper.CapTypeVideoClip)
			{
				boolean isError = false;
				
				switch (packetSubtype)
				{
				case GR4JNIWrapper.CapVid.PacketTypeVideoMeta:
					if (this.mDomain == Domain.SendVideoMeta)
					{
						GR4ResponseDeserialiser.VideoMetaResponseObject responseObject = (GR4ResponseDeserialiser.VideoMetaResponseObject)
								GR4ResponseDeserialiser.deserialise(data, packetType, packetSubtype);
	
						// check the vid/storyboard hashes match what we currently have stored
						VideoEntity cached = (VideoEntity) ObservationDatabase.getInstance().findById(this.mVideoID, BaseDatabase.FilterCriteria.None);
						// When deserialisation or the lookup fails, the error path runs. A hash
						// mismatch instead leaves the result NotAffected and the manager busy, so
						// a blocked sender keeps waiting for a matching reply.
						if (responseObject == null || cached == null || cached.getType() != Entity.Type.VIDEO)
						{
							isError = true;
						}
						else if (responseObject.md5Original.compareTo( cached.getSignature() ) == 0)
						{
							GR4Client.ResponseData callbackData = new GR4Client.ResponseData();
							callbackData.put("kVideoMetaTaskResponseCodeKey", responseCode);
							callbackData.put("kVideoMetaTaskResponseObject", responseObject);
							
							if (GR4JNIWrapper.CapVid.responseIsSuccess(responseCode))
							{
								// The observation is read again under its lock, so only the two
								// server IDs change on the stored record; the lock is released
								// after the store.
								ObservationDatabase.getInstance().lockForID(this.mVideoID);
								VideoEntity obs = (VideoEntity) ObservationDatabase.getInstance().findById(this.mVideoID, BaseDatabase.FilterCriteria.None);
								obs.setServerUIDForStoryboard(responseObject.serverIdStoryboard);
								obs.serverOriginalUID = responseObject.serverIdOriginal;
								ObservationDatabase.getInstance().store(obs);
								ObservationDatabase.getInstance().unlockForID(this.mVideoID);
								
								if (this.mResponseCallbacks != null)
								{
									this.mResponseCallbacks.success(callbackData);
								}
							}
							else
							{
								if (this.mResponseCallbacks != null)
								{
									this.mResponseCallbacks.failure(callbackData);
								}
							}
							
							Log.i(TAG, "Received response from video meta: " + GR4JNIWrapper.CapVid.responseToString(responseCode) + ", " +
									"signature = " + responseObject.md5Original + ", storyboard UID = " + responseObject.serverIdStoryboard + ", sign UID = " + responseObject.serverIdOriginal);
							
							// Finishing order: alive is cleared before unblock, so a sender woken
							// by the release sees the manager as free.
							result = ManagerResponse.AffectedAndFinished;
							this.alive = false;
							this.unblock();
						}
					}
					break;
					
				case GR4JNIWrapper.CapVid.PacketTypeVideoClipMeta:
					if (this.mDomain == Domain.SendVideoClipROIMeta)
					{
						GR4ResponseDeserialiser.VideoClipROIMetaResponseObject responseObject = (GR4ResponseDeserialiser.VideoClipROIMetaResponseObject)
								GR4ResponseDeserialiser.deserialise(data, packetType, packetSubtype);
						
						// check the server ROI ID matches what we currently have stored
						VideoROI cached = (VideoROI) ROIDatabase.getInstance().findByID(this.mROIID);
						// cached is checked first, and responseObject is checked before it is read
						// in the comparison below.
						if (cached == null || cached.type != Entity.Type.VIDEO || responseObject == null)
						{
							isError = true;
						}
						else if (responseObject.serverROIID == cached.serverROIID) // check these, for consistency
						{
							GR4Client.ResponseData callbackData = new GR4Client.ResponseData();
							callbackData.put("kVideoMetaTaskResponseCodeKey", responseCode);
							callbackData.put("kVideoMetaTaskResponseObject", responseObject);
							
							if (GR4JNIWrapper.CapVid.responseIsSuccess(responseCode))
							{
								// Both success codes (1 ok, 2 already exists) record when sending began,
								// so the clip file follows.
								if (responseCode == GR4JNIWrapper.CapVid.ResponseOk || responseCode == GR4JNIWrapper.CapVid.ResponseAlreadyExists)
								{
									// record when sending began, under lock
									ROIDatabase.getInstance().lockForID(this.mROIID);
									// Read again under the lock, so only sendBeginDate changes on
									// the stored ROI.
									VideoROI videoROI = (VideoROI) ROIDatabase.getInstance().findByID(this.mROIID);
									videoROI.sendBeginDate = System.currentTimeMillis();
									ROIDatabase.getInstance().store(videoROI);
									ROIDatabase.getInstance().unlockForID(this.mROIID);
								}
								
								if (this.mResponseCallbacks != null)
								{
									this.mResponseCallbacks.success(callbackData);
								}
							}
							else
							{
								if (this.mResponseCallbacks != null)
								{
									this.mResponseCallbacks.failure(callbackData);
								}
							}
							
							Log.i(TAG, "Received response from video clip ROI meta: " + GR4JNIWrapper.CapVid.responseToString(responseCode) + ", " +
									"serverROIID = " + responseObject.serverROIID);
							
							result = ManagerResponse.AffectedAndFinished;
							this.alive = false;
							this.unblock();
						}
					}
					break;
				}
				
				// An error reports AffectedAndFinished, and respondInternalError fails the
				// callbacks, frees the manager and unblocks the sender.
				if (isError)
				{
					result = ManagerResponse.AffectedAndFinished;
					this.respondInternalError(packetSubtype);
				}
			}
		}
		
		return result;
	}

	/**
	 * Sends only the response code to the failure callback, with no response object.
	 */
	private void respondInternalError(int packetSubtype)
	{
		Log.e(TAG, "in video manager response, got internal error for packet type " + packetSubtype);
		GR4Client.ResponseData callbackData = new GR4Client.ResponseData();
		callbackData.put("kVideoMetaTaskResponseCodeKey", GR4JNIWrapper.CapVid.ResponseInternalErrorClient);
		
		if (this.mResponseCallbacks != null)
		{
			this.mResponseCallbacks.failure(callbackData);
		}
		
		this.alive = false;
		this.unblock();
	}
	
	@Override
	public ManagerResponse receiveEvent(int event)
	{
		if (this.alive)
		{
			// Events 2 and 3 keep the client internal-error code and event 4 maps to auth failure;
			// both end the task with a failure callback. Any other event maps to ResponseOk and
			// leaves the task running.
			int capvidResponseCode = GR4JNIWrapper.CapVid.ResponseInternalErrorClient;
			
			switch (event)
			{
			case 2:
			case 3:
				break;
				
			case 4:
				capvidResponseCode = GR4JNIWrapper.CapVid.ResponseAuthFailed;
				break;
				
			default:
				capvidResponseCode = GR4JNIWrapper.CapVid.ResponseOk;
				break;
			}
			
			// events that don't end the task leave the response code at 1
			if (capvidResponseCode != GR4JNIWrapper.CapVid.ResponseOk)
			{
				GR4Client.ResponseData callbackData = new GR4Client.ResponseData();
				callbackData.put("kVideoMetaTaskResponseCodeKey", capvidResponseCode);
				
				if (this.mResponseCallbacks != null)
				{
					this.mResponseCallbacks.failure(callbackData);
				}
				
				this.alive = false;
				this.unblock();
			}
		}
		
		// Returns AffectedAndFinished whenever the manager is not busy on return, including when
		// it was already idle before the event.
		return (this.alive ? ManagerResponse.NotAffected : ManagerResponse.AffectedAndFinished);
	}
}
