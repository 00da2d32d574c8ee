/*
 * Loads one gcl.xml into the shared GCL container and starts it: a Recorder named Rec, a regex
 * TimeTaskServlet with four tasks, another with one slow task, and a Quartz servlet with one task
 * and a listener. Every task is sent to Rec, which stores each request in the static got list; the
 * tests poll that list with waitFor and rely on their timeouts to stop waiting. The noRunAuto test
 * loads a second config into the same container, with the property set only during that load.
 */
package com.solvetec.gcl.timetask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.solvetec.gcl.GCLLocal.GCL;
import com.solvetec.gcl.GCLLocal.GCLLoder;
import com.solvetec.gcl.GCLServlet;
import com.solvetec.gcl.Request;
import com.solvetec.gcl.Response;
import com.solvetec.gcl.content.cmap.ContentMap;
import com.solvetec.gcl.timetask.quartz.TaskJobListener;
import com.solvetec.platform.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * The regex timer and the Quartz timer as gcl.xml wires them, and the noRunAuto switch.
 */
public class TimerServletsTest {

	/**
	 * Copy-on-write lists, because timer threads add entries while the test thread iterates over
	 * them.
	 */
	static final List<ContentMap> got = new CopyOnWriteArrayList<ContentMap>();
	static final List<String> listened = new CopyOnWriteArrayList<String>();

	/** Records every request it receives; "slow" ones are stamped, and the first takes 2.5 s. */
	public static class Recorder extends GCLServlet {
		public void procInit() {
		}

		public void procRequest(Request request, Response response) {
			ContentMap m = (ContentMap) request.getContent();
			got.add(m);
			if ("slow".equals(m.get("autoName"))) {
				m.set("at", System.currentTimeMillis());
				// The count includes the request just added, so only the first slow delivery
				// sleeps 2.5 s.
				if (count("slow") == 1)
					Util.sleep(2500);
			}
		}
	}

	/** Named by jobCatchClass: records the jobs it sees run. */
	public static class SeenListener extends TaskJobListener {
		public String getName() {
			return "SeenListener";
		}

		public void jobWasExecuted(JobExecutionContext context, JobExecutionException jobException) {
			// The job is named after its task's autoName, so the Quartz test waits for
			// "quartzAuto" here.
			listened.add(context.getJobDetail().getName());
		}
	}

	/**
	 * The extra XML goes inside value, next to autoName, time, to and isThread, so single tasks
	 * can add settings such as batchCheckTime.
	 */
	static String task(String name, String autoName, String time, String isThread, String extra) {
		return "<paraxml><name>" + name + "</name><value><autoName>" + autoName + "</autoName><time>" + time
				+ "</time><to>Rec</to><isThread>" + isThread + "</isThread>" + extra + "</value></paraxml>";
	}

	@BeforeClass
	public static void load() throws Exception {
		// t1's date-only pattern never matches while t3's date, time and trailing text does, so
		// the patterns must match the whole time string. t4 sets batchCheckTime and singleRun
		// itself; q1 is a cron expression that fires every second.
		String xml = "<gcl>"
				+ "<service><type>servlet</type><name>Rec</name><class>" + Recorder.class.getName() + "</class></service>"
				+ "<service><type>servlet</type><name>Regex</name><class>com.solvetec.gcl.timetask.TimeTaskServlet</class>"
				+ "<config><para><name>tasks</name><value>t1,t2,t3,t4</value></para>"
				+ task("t1", "never", "\\d{4}-\\d{2}-\\d{2}", "false", "")
				+ task("t2", "threaded", ".*", "true", "")
				+ task("t3", "inline", "\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2} .+", "false", "")
				+ task("t4", "given", ".*", "false", "<batchCheckTime>30</batchCheckTime><singleRun>TRUE</singleRun>")
				+ "</config></service>"
				+ "<service><type>servlet</type><name>Slow</name><class>com.solvetec.gcl.timetask.TimeTaskServlet</class>"
				+ "<config><para><name>tasks</name><value>s1</value></para>" + task("s1", "slow", ".*", "false", "")
				+ "</config></service>"
				+ "<service><type>servlet</type><name>Quartz</name><class>com.solvetec.gcl.timetask.QuartzTaskServlet</class>"
				+ "<config><para><name>tasks</name><value>q1</value></para>"
				+ "<para><name>jobCatchClass</name><value>" + SeenListener.class.getName() + "</value></para>"
				+ task("q1", "quartzAuto", "0/1 * * * * ?", "true", "")
				+ "</config></service>"
				+ "</gcl>";
		GCLLoder.loadConfigXmlFromString(GCL.getSC(), xml, null);
		// start() runs the timers; until then no task is sent.
		GCL.getSC().start();
	}

	static int count(String autoName) {
		int n = 0;
		for (ContentMap m : got)
			if (autoName.equals(m.get("autoName")))
				n++;
		return n;
	}

	/**
	 * Polls every 50 ms until the autoName has been delivered times times, then returns its first
	 * recorded request.
	 */
	static ContentMap waitFor(String autoName, int times) throws InterruptedException {
		while (count(autoName) < times)
			Thread.sleep(50);
		for (ContentMap m : got)
			if (autoName.equals(m.get("autoName")))
				return m;
		return null;
	}

	@Test(timeout = 6000)
	public void regexTimerSendsMatchingTasksEachSecond() throws Exception {
		// inline comes after never in the list and is sent on the timer thread, so its second
		// delivery means never was checked on two ticks
		ContentMap inline = waitFor("inline", 2);
		ContentMap threaded = waitFor("threaded", 1);
		for (ContentMap m : new ContentMap[] { inline, threaded }) {
			// Tasks that set neither field get the defaults "0" and "FALSE", and the request also
			// carries a config entry.
			assertEquals("0", m.get("batchCheckTime"));
			assertEquals("FALSE", m.get("singleRun"));
			assertNotNull(m.get("config"));
		}
		ContentMap given = waitFor("given", 1);
		assertEquals("30", given.get("batchCheckTime"));
		assertEquals("TRUE", given.get("singleRun"));
		// Read after inline's second delivery, so never was checked on at least two ticks.
		assertEquals(0, count("never"));
	}

	@Test(timeout = 10000)
	public void regexTimerKeepsEverySecondWhenTicksOverrun() throws Exception {
		waitFor("slow", 3);
		List<Object> at = new ArrayList<Object>();
		for (ContentMap m : got)
			if ("slow".equals(m.get("autoName")))
				at.add(m.get("at"));
		// the first delivery holds the timer thread 2.5 s; the ticks it held back then run at once,
		// where fixed-delay ticks would come 1 s apart and pass over a second
		assertTrue((Long) at.get(2) - (Long) at.get(1) < 500);
	}

	@Test(timeout = 6000)
	public void quartzTimerSendsAndNamedListenerSeesJob() throws Exception {
		ContentMap m = waitFor("quartzAuto", 1);
		// Quartz tasks also get the default batchCheckTime of "0".
		assertEquals("0", m.get("batchCheckTime"));
		// The listener named by jobCatchClass must also record the job; the test timeout bounds
		// this wait.
		while (!listened.contains("quartzAuto"))
			Thread.sleep(50);
	}

	@Test
	public void noRunAutoLeavesTimerServletsOut() throws Exception {
		String xml = "<gcl>"
				+ "<service><type>servlet</type><name>Kept</name><class>" + Recorder.class.getName() + "</class></service>"
				+ "<service><type>servlet</type><name>Skip1</name><class>com.solvetec.gcl.timetask.TimeTaskServlet</class></service>"
				+ "<service><type>servlet</type><name>Skip2</name><class>com.solvetec.gcl.timetask.QuartzTaskServlet</class></service>"
				+ "</gcl>";
		// The property is set only for this load and cleared in finally, so other loads still
		// start their timers.
		System.setProperty("noRunAuto", "noRunAuto");
		try {
			GCLLoder.loadConfigXmlFromString(GCL.getSC(), xml, null);
		} finally {
			System.clearProperty("noRunAuto");
		}
		// Only the plain servlet is registered; both timer servlet classes are skipped.
		assertTrue(GCL.getSC().services.containsKey("Kept"));
		assertFalse(GCL.getSC().services.containsKey("Skip1"));
		assertFalse(GCL.getSC().services.containsKey("Skip2"));
	}
}
