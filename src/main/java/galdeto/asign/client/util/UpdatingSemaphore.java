/*
 * A wait whose remaining time other threads can extend or cut short. startBlockingWithTimeout
 * splits the timeout into grains of grainMillis and waits on a zero-permit semaphore one grain at
 * a time. increaseLife adds grains while the wait runs, and stopBlocking zeroes them and wakes the
 * waiter.
 */
package galdeto.asign.client.util;

import com.drew.lang.annotations.Nullable;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class UpdatingSemaphore
{
	/**
	 * Volatile, so the waiting loop sees grains added or zeroed by other threads.
	 */
	private volatile double mCurrentGrainCount;
	private Semaphore semaphore = new Semaphore(0, true);
	public String name = "UpdatingSemaphore";
	public boolean logVerbose = false;

	public interface DeathCondition
	{
		boolean shouldStop();
	}

	private static final ThreadLocal<UpdatingSemaphore> threadSemaphore = new ThreadLocal<UpdatingSemaphore>()
	{
		@Override protected UpdatingSemaphore initialValue()
		{
			return null;
		}
	};

	@Override
	protected void finalize() throws Throwable
	{
		stopBlocking();
		super.finalize();
	}

	// blocks one grain at a time until the grains run out, stopBlocking() is called or the condition asks to stop
	public void startBlockingWithTimeout( long timeout, long grainMillis, @Nullable DeathCondition condition ) throws InterruptedException
	{
		// For example, 2500 ms with 1000 ms grains gives 2.5 grains, so the waits last 1000, 1000
		// and then 500 ms.
		mCurrentGrainCount = timeout / (double) grainMillis;
		threadSemaphore.set(this);
		while( mCurrentGrainCount > 0 && ( condition == null || !condition.shouldStop() ) )
		{
			if( logVerbose )
			{
				Timber.i("%s: Timeout refresh (%f sec)", name, mCurrentGrainCount * grainMillis );
			}
			long ms;
			synchronized( this )
			{
				if( mCurrentGrainCount < ( 1 ) )
				{
					ms = (long)( mCurrentGrainCount * grainMillis );
					mCurrentGrainCount = 0;
				}
				else
				{
					ms = grainMillis;
					mCurrentGrainCount--;
				}
			}
			// The result is ignored: a release only ends this grain early, and the loop then finds
			// zero grains.
			semaphore.tryAcquire(ms, TimeUnit.MILLISECONDS);
		}
		threadSemaphore.remove();
	}

	public synchronized void stopBlocking()
	{
		mCurrentGrainCount = 0;
		// Releasing only when a thread is queued keeps a permit from being left over to cut short
		// a later wait.
		if( semaphore.getQueueLength() > 0 )
		{
			semaphore.release();
		}
	}

	public synchronized void increaseLife()
	{
		mCurrentGrainCount++;
	}

	public synchronized void increaseLifeByGrainCount( int i )
	{
		mCurrentGrainCount += i;
	}
}
