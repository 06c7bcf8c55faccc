/*
 * Checks that LogFactory hands out one cached Log per class and formats printf-style arguments. It
 * also checks that errors pass the throwable itself to android.util.Log, and that app classes get
 * a shortened tag while other classes keep their full name.
 */
package com.lanrovia.mobile.android.log;

import com.lanrovia.mobile.android.AppTestCase;
import com.lanrovia.mobile.android.core.PerformanceMonitor;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class LogFactoryTest extends AppTestCase {

	@Test
	public void eachClassHasOneLogNamedWithTheShortPrefix() {
		Log log = LogFactory.getLog(PerformanceMonitor.class);
		assertSame(log, LogFactory.getLog(PerformanceMonitor.class));
		log.info("Playing %s", "KFJC");
		IllegalStateException failure = new IllegalStateException("Stream lost");
		log.error(failure);
		// The tag for com.lanrovia.mobile.android.core.PerformanceMonitor is expected as
		// lanrovia.core.PerformanceMonitor.
		List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("lanrovia.core.PerformanceMonitor");
		assertEquals(android.util.Log.INFO, items.get(0).type);
		assertEquals("Playing KFJC", items.get(0).msg);
		assertEquals(android.util.Log.ERROR, items.get(1).type);
		assertSame(failure, items.get(1).throwable);

		// String is outside the app's packages, so its tag is the full class name.
		LogFactory.getLog(String.class).warn("Outside");
		assertEquals("Outside", ShadowLog.getLogsForTag("java.lang.String").get(0).msg);
	}
}
