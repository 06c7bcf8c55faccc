/*
 * Measures how long a block of code takes. Calling monitor starts a timer and returns a Closeable,
 * so it fits a try-with-resources block. Closing it logs the elapsed time, as a warning above 100
 * ms and at debug level otherwise.
 */
package com.lanrovia.mobile.android.core;

import com.lanrovia.mobile.android.log.Log;
import com.lanrovia.mobile.android.log.LogFactory;

import java.io.Closeable;
import java.util.concurrent.TimeUnit;

public class PerformanceMonitor {
	private static final long PerformanceThreshold = 100; //msec
	private static final TimeUnit Nanoseconds = TimeUnit.NANOSECONDS;
	
	protected final Log log;
	
	public PerformanceMonitor(Class<?> context) {
		log = LogFactory.getLog(context);
	}
	
	public Monitor monitor(String context) {
		return new ExecutionMeasurer(context);
	}
	
	public interface Monitor extends Closeable {
		/**
		 * Declared again without a throws clause, so callers can close it without handling
		 * IOException.
		 */
		void close();
	}
	
	private class ExecutionMeasurer implements Monitor {
		private final String context;
		private final long start;
		private long elapsed;
		
		public ExecutionMeasurer(String context) {
			this.context = context;
			this.start = System.nanoTime(); // starting monitoring
		}
		
		@Override
		public void close() {
			this.elapsed = System.nanoTime() - start; // finishing monitoring
			
			long elapsedMilliseconds = Nanoseconds.toMillis(elapsed);
			
			// Prints whole seconds plus the millisecond remainder: for example, 1234 ms prints as
			// 1.234 s.
			String message =
					String.format("[Performance] %s: %d.%03d s", 
							context, 
							Nanoseconds.toSeconds(elapsed), 
							elapsedMilliseconds % 1000);
			
			// The check is strict, so exactly 100 ms still logs at debug level.
			if (elapsedMilliseconds > PerformanceThreshold) {
				log.warn(message);	
			} else {
				log.debug(message);
			}
		}
	}
}
