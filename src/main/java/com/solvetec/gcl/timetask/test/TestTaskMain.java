/*
 * Starts a local GCL instance with MastTest and a TimeTaskServlet named TimeTaskService,
 * configured inline with five tasks that all target MastTest. Each task's time is a regular
 * expression rather than a cron line. The config is loaded before start so that the services are
 * registered first.
 */
package com.solvetec.gcl.timetask.test;

import com.solvetec.gcl.GCLLocal.GCL;
import com.solvetec.gcl.GCLLocal.GCLLoder;

public class TestTaskMain {
	public static void main(String[] args) throws Exception{
		System.setProperty("WORKDIR", "E:\\FFT\\新版手机银行\\源码\\业务平台\\MobileBank\\");
		GCL.getSC();
		// Each time pattern matches a yyyy-MM-dd HH:mm:ss string. Task1 to task4 need seconds 00,
		// 15, 30 and 45, so one of them matches every quarter minute. Task5's minute part 0[0-9]
		// matches any second in the first ten minutes of an hour. The doubled backslash leaves
		// [\W]* in the XML, which allows trailing non-word characters.
		String xmlStr="<?xml version=\"1.0\" encoding=\"utf-8\"?>"
		+"<gcl>"
		+ "<service>"
		+ "<type>servlet</type>"
		+ "<name>MastTest</name>"
		+ "<class>com.solvetec.gcl.timetask.test.MastTest</class>"
		+ "</service>"
		+ "<service>"
		+ "<type>servlet</type>"
		+ "<name>TimeTaskService</name>"
		+ "<class>com.solvetec.gcl.timetask.TimeTaskServlet</class>"
		+ "<config>"
		+ "<para>"
		+ "<name>tasks</name>"
		+ "<value>task1,task2,task3,task4,task5</value>"
		+ "</para>"
		+ "<paraxml>"
		+ "<name>task1</name>"
		+ "<value>"
		+ "<autoName>auto1</autoName>"
		+ "<time>([0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}:00[\\W]*)</time>"
		+ "<to>MastTest</to>"
		+ "<isThread>true</isThread>"
		+ "</value>"
		+ "</paraxml>"
		+ "<paraxml>"
		+ "<name>task2</name>"
		+ "<value>"
		+ "<autoName>auto2</autoName>"
		+ "<time>([0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}:15[\\W]*)</time>"
		+ "<to>MastTest</to>"
		+ "<isThread>true</isThread>"
		+ "</value>"
		+ "</paraxml>"
		+ "<paraxml>"
		+ "<name>task3</name>"
		+ "<value>"
		+ "<autoName>auto3</autoName>"
		+ "<time>([0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}:30[\\W]*)</time>"
		+ "<to>MastTest</to>"
		+ "<isThread>true</isThread>"
		+ "</value>"
		+ "</paraxml>"
		+ "<paraxml>"
		+ "<name>task4</name>"
		+ "<value>"
		+ "<autoName>auto4</autoName>"
		+ "<time>([0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}:45[\\W]*)</time>"
		+ "<to>MastTest</to>"
		+ "<isThread>false</isThread>"
		+ "</value>"
		+ "</paraxml>"
		+ "<paraxml>"
		+ "<name>task5</name>"
		+ "<value>"
		+ "<autoName>auto5</autoName>"
		+ "<time>([0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}:0[0-9]{1}:[0-9]{2}[\\W]*)</time>"
		+ "<to>MastTest</to>"
		+ "<isThread>true</isThread>"
		+ "</value>"
		+ "</paraxml>"
		+ "</config>"
		+ "</service>"
		+ "</gcl>";

		GCLLoder.loadConfigXmlFromString(GCL.getSC(), xmlStr,null);
		GCL.getSC().start();
	}
}
