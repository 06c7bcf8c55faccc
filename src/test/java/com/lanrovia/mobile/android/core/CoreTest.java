/*
 * Exercises the core helpers under Robolectric: an initializer that runs once, an asynchronous
 * initializer that retries, event listeners that commit on the caller, a background thread or the
 * main looper, the performance monitor's log output, the drawable cache and the activity base
 * class. The event and activity tests drive the main looper through the inherited device and await
 * helpers. Results from callbacks that may run on other threads go into CopyOnWriteArrayList or
 * blocking queues, so the test thread can read them.
 */
package com.lanrovia.mobile.android.core;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lanrovia.mobile.android.AppTestCase;
import com.lanrovia.mobile.android.app.radioid.R;
import com.lanrovia.mobile.android.core.event.AbstractEventListener;
import com.lanrovia.mobile.android.core.event.AsyncEventListener;
import com.lanrovia.mobile.android.core.event.EventCommitter;
import com.lanrovia.mobile.android.core.event.EventProcessState;
import com.lanrovia.mobile.android.core.event.UIHandlerEventListener;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class CoreTest extends AppTestCase {

	@Test
	public void initializerRunsItsWorkOnce() {
		// A lambda or anonymous class can only capture an effectively final local, so the count is
		// kept in a mutable holder.
		AtomicInteger runs = new AtomicInteger();
		AbstractInitializer initializer = new AbstractInitializer() {
			@Override
			protected void initializeImpl() {
				runs.incrementAndGet();
			}
		};
		// The second call must do nothing, so the assertion expects exactly one run.
		initializer.initialize();
		initializer.initialize();
		assertEquals(1, runs.get());
	}

	@Test
	public void asyncInitializerRetriesAFailingActionWithAGrowingDelayAndReportsTheFailedAttempts() throws Exception {
		AtomicInteger calls = new AtomicInteger();
		List<String> errors = new CopyOnWriteArrayList<>();
		BlockingQueue<Integer> initialized = new LinkedBlockingQueue<>();
		// Trace of the action: call 1 throws, call 2 returns false (2 is not 3), and call 3
		// returns true. That gives two failed attempts before success.
		AbstractAsyncInitializer initializer = new AbstractAsyncInitializer(() -> {
			if (calls.incrementAndGet() == 1) {
				throw new IllegalStateException("No network");
			}
			return calls.get() == 3;
		});
		initializer.subscribe(new InitializerEventsListener() {
			@Override
			public void onInitialized(int attemptNumber) {
				initialized.add(attemptNumber);
			}

			@Override
			public void onErrorOccurred(String message) {
				errors.add(message);
			}
		});
		initializer.initialize();
		assertEquals(Integer.valueOf(2), initialized.poll(20, TimeUnit.SECONDS));
		assertEquals(2, errors.size());
		// The expected delays double from 5 s to 10 s between the failed attempts.
		assertTrue(errors.get(0).endsWith("in 5 s..."));
		assertTrue(errors.get(1).endsWith("in 10 s..."));
		assertEquals(3, calls.get());
	}

	@Test
	public void eventListenersReportToTheirCommitterOnTheirThreads() throws Exception {
		Thread main = Thread.currentThread();
		// Each entry is tagged by comparing the current thread with the test thread captured just
		// above.
		Supplier<String> where = () -> Thread.currentThread() == main ? " on main" : " elsewhere";
		List<String> seen = new CopyOnWriteArrayList<>();
		// The committer records the state it receives, so each list shows the handler's entry and
		// then the commit's entry, in order.
		EventCommitter committer = state -> seen.add(state + where.get());

		// The plain listener runs the handler and the commit on the caller, so both entries are
		// already there when onRaised returns.
		new AbstractEventListener<String>() {
			@Override
			protected EventProcessState onRaisedImpl(String data) {
				seen.add(data + where.get());
				return EventProcessState.Success;
			}
		}.onRaised("same", committer);
		assertEquals(Arrays.asList("same on main", "Success on main"), seen);

		seen.clear();
		new AsyncEventListener<String>() {
			@Override
			protected EventProcessState onRaisedImpl(String data) {
				seen.add(data + where.get());
				return EventProcessState.Progress;
			}
		}.onRaised("async", committer);
		// Under the async listener the handler runs on another thread, so the test waits for both
		// entries. The expected list also shows that the commit comes back on the test thread.
		await(() -> seen.size() == 2);
		assertEquals(Arrays.asList("async elsewhere", "Progress on main"), seen);

		seen.clear();
		UIHandlerEventListener<String> posted = new UIHandlerEventListener<String>(new Handler(Looper.getMainLooper())) {
			@Override
			protected EventProcessState onRaisedImpl(String data) {
				seen.add(data + where.get());
				return EventProcessState.Failure;
			}
		};
		// The listener is raised from a separate thread. join makes sure the post to the main
		// looper has happened before the empty check.
		Thread caller = new Thread(() -> posted.onRaised("posted", committer));
		caller.start();
		caller.join();
		assertTrue(seen.isEmpty());
		// Nothing runs until the main looper is drained, and then both the handler and the commit
		// run on main.
		device.idle();
		assertEquals(Arrays.asList("posted on main", "Failure on main"), seen);
	}

	@Test
	public void performanceMonitorLogsTheTimeTakenAndWarnsAbove100Milliseconds() throws Exception {
		PerformanceMonitor performanceMonitor = new PerformanceMonitor(CoreTest.class);
		try (PerformanceMonitor.Monitor monitor = performanceMonitor.monitor("Quick")) {
			// The body does next to nothing, so the measured span stays under 100 ms and the line
			// is logged at DEBUG.
			monitor.toString();
		}
		try (PerformanceMonitor.Monitor monitor = performanceMonitor.monitor("Slow")) {
			Thread.sleep(150);
		}
		// The tag for com.lanrovia.mobile.android.core.CoreTest is expected in its shortened form,
		// lanrovia.core.CoreTest.
		List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("lanrovia.core.CoreTest");
		assertEquals(Log.DEBUG, items.get(0).type);
		assertTrue(items.get(0).msg, items.get(0).msg.matches("\\[Performance] Quick: 0\\.0\\d\\d s"));
		assertEquals(Log.WARN, items.get(1).type);
		// A 150 ms sleep should read between 0.100 and 0.999 s, which this pattern accepts, and is
		// logged at WARN.
		assertTrue(items.get(1).msg, items.get(1).msg.matches("\\[Performance] Slow: 0\\.[1-9]\\d\\d s"));
	}

	@Test
	public void cachedResourcesKeepTheDrawableFoundForAnId() {
		CachedContextResources resources = new CachedContextResources(RuntimeEnvironment.getApplication()) {
		};
		Drawable drawable = resources.getDrawable(R.drawable.kfjc);
		assertNotNull(drawable);
		// assertSame requires the second lookup to return the cached instance, not a new one.
		assertSame(drawable, resources.getDrawable(R.drawable.kfjc));
	}

	/**
	 * Robolectric creates activities by reflection, so the class is public, static and has a
	 * public no-argument constructor. It keeps the root that the base class hands over so the test
	 * can inspect it.
	 */
	public static class ListActivity extends AbstractActivity {
		private View root;

		public ListActivity() {
			super(R.layout.fragment_discovery);
		}

		@Override
		protected void onCreateImpl(View root) {
			this.root = root;
		}
	}

	@Test
	public void abstractActivityShowsItsLayoutAndHandsTheRootOver() {
		// setup() takes the activity through create, start, resume and making it visible.
		ListActivity activity = Robolectric.buildActivity(ListActivity.class).setup().get();
		assertTrue(activity.root instanceof ListView);
		// The root must be the first child of the content frame, which means it was set as the
		// content view.
		assertSame(activity.root, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
	}
}
