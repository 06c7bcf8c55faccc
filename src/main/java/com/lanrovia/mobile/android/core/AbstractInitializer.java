/*
 * Base for one-shot initializers. initialize runs initializeImpl at most once per instance,
 * guarded by a reentrant lock and two flags. Subclasses share the lock, the flags and the listener
 * set.
 */
package com.lanrovia.mobile.android.core;

import com.lanrovia.mobile.android.log.Log;
import com.lanrovia.mobile.android.log.LogFactory;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public abstract class AbstractInitializer implements Initializer {
	protected final Log log = LogFactory.getLog(getClass());
	
	protected final Set<InitializerEventsListener> listeners = new HashSet<InitializerEventsListener>();
	
	protected final ReentrantLock lock = new ReentrantLock();
	/**
	 * Set by subclasses when their work completes, while started blocks a second call even while
	 * the first is still running.
	 */
	protected boolean initialized;
	protected boolean started;
	
	@Override
	public void subscribe(InitializerEventsListener listener) {
		listeners.add(listener);
	}
	
	@Override
	public void initialize() {
		lock.lock();
		try {
			if (initialized) {
				log.warn("Already initialized, cannot initialize more than once");
				return;
			}
			
			if (started) {
				log.warn("Initializing already started, it can be run only once");
				return;
			}
			
			started = true;
			// Runs with the lock held, so subclass work that takes the same lock on another thread
			// waits until this returns.
			initializeImpl();

		} finally {
			lock.unlock();
		}
	}
	
	protected abstract void initializeImpl();
}
