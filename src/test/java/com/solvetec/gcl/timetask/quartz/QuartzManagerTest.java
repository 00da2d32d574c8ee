package com.solvetec.gcl.timetask.quartz;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.solvetec.gcl.timetask.TimerServletsTest.SeenListener;

import org.junit.Test;

/**
 * The scheduler singleton: a first call whose init fails leaves no instance behind.
 */
public class QuartzManagerTest {

	@Test
	public void failedInitIsRunAgainOnNextCall() throws Exception {
		try {
			QuartzManager.getInstance("no.such.Listener");
			fail();
		} catch (ClassNotFoundException e) {
		}
		QuartzManager m = QuartzManager.getInstance(SeenListener.class.getName());
		assertNotNull(m.getSched().getGlobalJobListener("SeenListener"));
	}
}
