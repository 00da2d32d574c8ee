/*
 * Starts a local GCL instance with two services defined inline: MastTest, and a QuartzTaskServlet
 * named TimeTaskService. The TimeTaskService config lists scheduled tasks, and each task names a
 * time, a target service and a threading flag. The config is loaded into the instance before start
 * is called, so the services exist when it begins.
 */
package com.solvetec.gcl.timetask.test;

import com.solvetec.gcl.GCLLocal.GCL;
import com.solvetec.gcl.GCLLocal.GCLLoder;

public class TestQuartzTaskMain {
	public static void main(String[] args) throws Exception{
		System.setProperty("WORKDIR", "F:\\project\\learnjava150\\gcl_bate");
		GCL gcl= GCL.getSC();
		// In Quartz cron syntax the first field is seconds, so 0/1 fires every second, and task2
		// and task3 use 0/2 and 0/5 for every two and every five seconds.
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
		+ "<class>com.solvetec.gcl.timetask.QuartzTaskServlet</class>"
		+ "<config>"
		+ "<para>"
		+ "<name>tasks</name>"
		+ "<value>task1,task2,task3</value>"
		+ "</para>"
		+ "<paraxml>"
		+ "<name>task1</name>"
		+ "<value>"
		+ "<autoName>auto1</autoName>"
		+ "<time>0/1 * * * * ?</time>"
		+ "<to>MastTest</to>"
		+ "<isThread>true</isThread>"
		+ "</value>"
		+ "</paraxml>"
		+ "<paraxml>"
		+ "<name>task2</name>"
		+ "<value>"
		+ "<autoName>auto2</autoName>"
		+ "<time>0/2 * * * * ?</time>"
		+ "<to>MastTest</to>"
		+ "<isThread>true</isThread>"
		+ "</value>"
		+ "</paraxml>"
		+ "<paraxml>"
		+ "<name>task3</name>"
		+ "<value>"
		+ "<autoName>auto3</autoName>"
		+ "<time>0/5 * * * * ?</time>"
		+ "<to>MastTest</to>"
		+ "<isThread>true</isThread>"
		+ "</value>"
		+ "</paraxml>"
		+ "<paraxml>"
		+ "<name>task4</name>"
		+ "<value>"
		+ "<autoName>auto4</autoName>"
		+ "<time>10 * * * * ?</time>"
		+ "<to>MastTest</to>"
		+ "<isThread>false</isThread>"
		+ "</value>"
		+ "</paraxml>"
		+ "<paraxml>"
		+ "<name>task5</name>"
		+ "<value>"
		+ "<autoName>auto5</autoName>"
		+ "<time>0 1 * * * ?</time>"
		+ "<to>MastTest</to>"
		+ "<isThread>true</isThread>"
		+ "</value>"
		+ "</paraxml>"
		+ "</config>"
		+ "</service>"
		+ "</gcl>";

		// Parses the XML and registers both services on the same instance that start runs next.
		GCLLoder.loadConfigXmlFromString(GCL.getSC(), xmlStr,null);
		gcl.start();
	}
}
