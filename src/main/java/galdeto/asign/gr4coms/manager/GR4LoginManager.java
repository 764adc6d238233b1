/*
 * Runs one login at a time through the JNI layer and hands its result to every caller that asked
 * while it ran. Each login() call queues its callbacks under mLoginLock. Only a call made while no
 * login is running starts the JNI login; later calls piggyback on it. receiveResponse and
 * receiveEvent map incoming packets and events to a LoginState, run every queued callback,
 * disconnect on most failures and then call finishLogin. Blocking callers wait on a zero-permit
 * semaphore, and finishLogin releases one permit for each counted waiter.
 */
package galdeto.asign.gr4coms.manager;

import android.support.annotation.NonNull;
import android.util.Log;

import galdeto.asign.client.UserPreferences;
import galdeto.asign.gr4coms.GR4JNIWrapper;

import java.util.ArrayDeque;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

class GR4LoginManager implements GR4Manager {
    private static final String TAG = "GR4Login";

    /**
     * Starts with no permits, so waiters block until finishLogin releases permits; fairness lets
     * waiting threads acquire in arrival order.
     */
    private Semaphore mSemaphore = new Semaphore(0, true);
    /**
     * Number of blocking callers waiting on the current login. It is guarded by mLoginLock and is
     * what finishLogin releases and then resets to zero.
     */
    private int semaphorePredictedBlockCount = 0;

    /**
     * Wait limit in milliseconds for a blocking login, 30000 by default.
     */
    public int blockingTimeout = kDefaultTimeout;

    /**
     * Reset to Unknown when a new login starts and set by callAndClearCallbacks when a result
     * arrives.
     */
    private GR4Client.LoginState mLastLoginState = GR4Client.LoginState.Unknown;
    public GR4Client.LoginState getLastLoginState() { return mLastLoginState; }
    /**
     * Callbacks of every caller of the current login, in call order; the capacity of 8 is only a
     * starting size.
     */
    private ArrayDeque<GR4Client.ResponseCallbacks> mCallbackQueue = new ArrayDeque<>(8);

    // While true a login is in progress; further login() calls only queue their callbacks.
    private boolean alive = false;
    /**
     * Guards the queue, alive, the waiter count and the last state, so starting, piggybacking and
     * finishing cannot interleave.
     */
    private final Object mLoginLock = new Object();

    /**
     * Callbacks are queued before alive is checked, so a piggybacking caller gets the same result
     * as the caller that started the login. With block set, the call returns once the login
     * finishes or blockingTimeout passes; a timeout does not cancel the login.
     */
    void login(boolean block, String username, String password, @NonNull GR4Client.ResponseCallbacks callbacks)
    {
        synchronized(mLoginLock) {
            mCallbackQueue.addLast(callbacks);

            UserPreferences pref = UserPreferences.sharedPrefs();

            if (!alive) {
                mLastLoginState = GR4Client.LoginState.Unknown;

                int applicationType = UserPreferences.sharedPrefs().globalApplicationType;

                Log.i(TAG, "Hola - logging in !");

                // alive is set before the JNI call, so a response that arrives as soon as the
                // login is sent is not dropped as NotAffected.
                alive = true;
                GR4Client.getInstance().getJNI().login(
                        username, password,
                        pref.userSpecificUUID(username),
                        applicationType);
            }
            else
                Log.w(TAG, "A login process was attempted while login already happening - piggybacking " +
                        "callbacks");

            // The waiter is counted inside the lock, before it waits. If finishLogin runs before
            // this thread reaches tryAcquire, the permit it releases stays available and the wait
            // returns at once.
            if (block)
                ++semaphorePredictedBlockCount;
        }

        if (block) {
            try {
                Log.v(TAG, "BLOCKING STARTED alive = " + alive);
                // On a timeout the caller takes back its share of the pending permits, and then
                // just returns. The outcome reaches the caller only through its callbacks.
                if (!mSemaphore.tryAcquire(blockingTimeout, TimeUnit.MILLISECONDS)) {
                    synchronized(mLoginLock) {
                        // Under the lock finishLogin cannot run in between. If it already released
                        // this caller's permit, the permit is consumed here; otherwise the caller
                        // drops out of the count. Example: two waiters, one times out, the count
                        // goes from 2 to 1, and finishLogin later releases 1 permit.
                        if (!mSemaphore.tryAcquire())
                            --semaphorePredictedBlockCount;
                    }
                }
                Log.v(TAG, "BLOCKING FINISHED.");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Success is Authenticated only. When receiveResponse or receiveEvent has already drained the
     * queue, the callback call here only sets the state again. It then marks the login over and
     * wakes the waiters.
     */
    private void finishLogin()
    {
        synchronized(mLoginLock) {
            callAndClearCallbacks(mLastLoginState == GR4Client.LoginState.Authenticated, mLastLoginState);
            alive = false;

            // One permit per counted waiter; with a count of zero nothing is released.
            mSemaphore.release(semaphorePredictedBlockCount);
            semaphorePredictedBlockCount = 0;
        }
    }

    /**
     * Each callback gets its own object carrying the state under a fixed key; stateFromResponse
     * reads it back.
     */
    private GR4Client.ResponseData responseObject(GR4Client.LoginState state) {
        GR4Client.ResponseData obj = new GR4Client.ResponseData();
        obj.put("kLoginTaskResponseStateKey", state);
        return obj;
    }

    /**
     * Lets callback code recover the LoginState from the ResponseData that success or failure
     * received.
     */
    static GR4Client.LoginState stateFromResponse(GR4Client.ResponseData responseObj)
    {
        return (GR4Client.LoginState)responseObj.get("kLoginTaskResponseStateKey");
    }

    /**
     * Records the state, then empties the queue oldest first. Callbacks run while mLoginLock is
     * held and alive is still true, so a login() call made from a callback on the same thread only
     * queues its callbacks.
     */
    private void callAndClearCallbacks(boolean success, GR4Client.LoginState state)
    {
        synchronized(mLoginLock) {
            mLastLoginState = state;

            while (mCallbackQueue.size() > 0) {
                GR4Client.ResponseCallbacks callbacks = mCallbackQueue.pollFirst();

                if (success)
                    callbacks.success(responseObject(state));
                else
                    callbacks.failure(responseObject(state));
            }
        }
    }

    /**
     * Ignored unless a login is running. Only disconnect, timeout and authentication-error events
     * end it; any other event leaves the state Unknown and returns NotAffected.
     */
    @Override
    public ManagerResponse receiveEvent(int event)
    {
        ManagerResponse response = ManagerResponse.NotAffected;

        if (!alive)
            return response;

        GR4Client.LoginState state = GR4Client.LoginState.Unknown;

        // Handle specific events that impact us during a login!
        switch (event) {
            case GR4JNIWrapper.EventDisconnected:
                state = GR4Client.LoginState.FailedNetwork;
                break;
            case GR4JNIWrapper.EventTimedOut:
                state = GR4Client.LoginState.FailedTimeout;
                break;
            case GR4JNIWrapper.EventAuthenticationError:
                state = GR4Client.LoginState.FailedCredentials;
                break;
        }

        // Callbacks run first, then the connection is dropped, and finishLogin wakes blocked
        // callers last.
        if (state != GR4Client.LoginState.Unknown) {
            callAndClearCallbacks(false, state);
            Log.e(TAG, "receiveEvent: Disconnecting due to state "+ state);
            GR4Client.getInstance().getJNI().disconnect();
            finishLogin();
            response = ManagerResponse.AffectedAndFinished;
        }

        return response;
    }

    /**
     * Handles only login packets of the auth family while a login is running. Every such packet
     * ends the login and returns AffectedAndFinished.
     */
    @Override
    public ManagerResponse receiveResponse(int packetFamily, int packetType, int status, String incoming)
    {
        ManagerResponse response = ManagerResponse.NotAffected;

        if (!alive)
            return response;

        if (packetType != GR4JNIWrapper.CapAuth.PacketTypeLogin)
            return response;

        if (packetFamily != GR4JNIWrapper.CapTypeAuth)
            return response;

        GR4Client.LoginState state = GR4Client.LoginState.Unknown;

        // Figure out the type of response this is.
        switch (status)
        {
            case GR4JNIWrapper.CapAuth.ResponseUndefined:
                state = GR4Client.LoginState.Unknown;
                break;
            case GR4JNIWrapper.CapAuth.ResponseErrorAuthentication:
                state = GR4Client.LoginState.FailedCredentials;
                break;
            case GR4JNIWrapper.CapAuth.ResponseErrorCapabilityServer:
                state = GR4Client.LoginState.FailedNetwork;
                break;
            case GR4JNIWrapper.CapAuth.ResponseErrorCapabilityClient:
                state = GR4Client.LoginState.FailedNetwork;
                break;
            case GR4JNIWrapper.CapAuth.ResponseErrorServerInternal:
                state = GR4Client.LoginState.FailedNetwork;
                break;
            case GR4JNIWrapper.CapAuth.ResponseErrorUserExpired:
                state = GR4Client.LoginState.FailedTimeout;
                break;
            case GR4JNIWrapper.CapAuth.ErrorConnectionAlreadyActive:
                state = GR4Client.LoginState.UsernameAlreadyActive;
                break;
            case GR4JNIWrapper.CapAuth.ResponseOk:
                state = GR4Client.LoginState.Authenticated;
                break;
        }

        // Call all queued callbacks and clear them out.
        if (state == GR4Client.LoginState.Authenticated)
            callAndClearCallbacks(true, state);
        else if (state == GR4Client.LoginState.UsernameAlreadyActive)
            callAndClearCallbacks(false, state);
        else {
            // Any other state ends up here, including Unknown from ResponseUndefined or an
            // unlisted status, and the connection is dropped. UsernameAlreadyActive fails without
            // disconnecting.
            callAndClearCallbacks(false, state);
            Log.e(TAG, "receiveResponse: Disconnecting due to state "+ state);
            GR4Client.getInstance().getJNI().disconnect();
        }

        // Reached for every handled login packet, so blocked callers are always released here.
        finishLogin();
        return ManagerResponse.AffectedAndFinished;
    }
}
