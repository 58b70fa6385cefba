/*
 * Checks shared helpers under Robolectric: that cache string and object entries under one key stay
 * apart, that server times in each form format to one wall time, and that every layout and
 * drawable loads.
 */
package com.quatatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.quatatra.model.User;
import com.quatatra.utils.ACache;
import com.quatatra.utils.ADIWebUtils;

import android.content.Context;
import android.view.LayoutInflater;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Rules the jobs rest on that no job's test would catch when broken. */
public class UtilsTest extends AppTest {

	@Test
	public void cacheGivesNoObjectForAKeyStoredAsString() {
		ACache cache = ACache.get(RuntimeEnvironment.getApplication());
		// A string entry reads back as no object, only as its string.
		cache.put("USER", "");
		assertNull(cache.getAsObject("USER"));
		assertEquals("", cache.getAsString("USER"));
		User user = new User();
		user.setLoginName("demo");
		cache.put("USER", user);
		assertEquals("demo", ((User) ACache.get(RuntimeEnvironment.getApplication()).getAsObject("USER")).getLoginName());
		cache.remove("USER");
		assertNull(cache.getAsObject("USER"));
	}

	@Test
	public void serverDatesAreFormattedFromEachFormTheyCome() {
		SimpleDateFormat out = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		out.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		// 1.4314152E12 ms and 1431415200 s are one instant, 07:20 UTC, which out shows as 15:20 in
		// GMT+8.
		assertEquals("2015-05-12 15:20", ADIWebUtils.getStrTime("1.4314152E12", out));
		assertEquals("2015-05-12 15:20", ADIWebUtils.getStrTime("1431415200", out));
		assertEquals("2015-05-12 15:20", ADIWebUtils.getStrTime("2015-05-12 15:20:00", new SimpleDateFormat("yyyy-MM-dd HH:mm")));
		// A bare date comes out as midnight, and text in no known form comes back as given.
		assertEquals("2015-05-12 00:00", ADIWebUtils.getStrTime("2015-05-12", new SimpleDateFormat("yyyy-MM-dd HH:mm")));
		assertEquals("soon", ADIWebUtils.getStrTime("soon", out));
	}

	@Test
	public void everyLayoutInflatesAndEveryDrawableLoads() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		// Walks every R.layout and R.drawable id by reflection, with the field name as the failure
		// message, so new resources are covered unasked.
		for (Field f : R.layout.class.getFields())
			assertNotNull(f.getName(), LayoutInflater.from(c).inflate(f.getInt(null), null));
		for (Field f : R.drawable.class.getFields())
			assertNotNull(f.getName(), c.getResources().getDrawable(f.getInt(null)));
	}
}
