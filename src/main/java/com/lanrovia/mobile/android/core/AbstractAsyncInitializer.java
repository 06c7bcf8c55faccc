/*
 * Runs an Action on a single background thread until it succeeds, retrying after a delay that
 * grows with each failure. Calling initialize on the base class schedules the first attempt at
 * once. On success the shared initialized flag is set, every listener gets the failure count, and
 * the executor shuts down. On any throwable every listener gets an error message, and the routine
 * schedules itself again.
 */
package com.lanrovia.mobile.android.core;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AbstractAsyncInitializer extends AbstractInitializer {
	private static final long DefaultRetryDelay = 5000; // msec

	private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
	private final Action action;

	private final Routine routine = new Routine();

	/**
	 * Counts failed attempts and is passed to listeners on success, so zero means the first try
	 * worked.
	 */
	private int attemptCount;

	public AbstractAsyncInitializer(Action action) {
		if (action == null) throw new IllegalArgumentException("Action must be provided");
		this.action = action;
	}

	@Override
	public void initializeImpl() {
		executor.schedule(routine, 0, TimeUnit.MILLISECONDS);
	}

	private class Routine implements Runnable {

		@Override
		public void run() {
			try {
				lock.lock();
				try {
					if (initialized) {
						log.warn("Already initialized");
						return;
					}

					// A false result is turned into an exception so it takes the same retry path
					// as a thrown error.
					if (!action.execute()) {
						throw new Exception("Cannot start a new session");
					}

					initialized = true;
					
					for (InitializerEventsListener listener : listeners) {
						listener.onInitialized(attemptCount);
					}

					// Nothing more runs after a success, so the thread is let go.
					executor.shutdown();
					
				} finally {
					lock.unlock();
				}

			} catch (Throwable exception) {
				log.error(exception);
				attemptCount++;
				// Grows linearly: the first failure waits 5000 ms, the second 10000 ms and the
				// third 15000 ms, shown to listeners as 5, 10 and 15 s.
				long reinitializingDelay = DefaultRetryDelay * attemptCount;

				for (InitializerEventsListener listener : listeners) {
					listener.onErrorOccurred(
							String.format("%s :(. %s in %d s...", 
											"Initialization error",
											"That is so sad,\nbut we are gonna retry",
											reinitializingDelay / 1000));
				}

				executor.schedule(this, reinitializingDelay, TimeUnit.MILLISECONDS);
			}
		}
	}

}
