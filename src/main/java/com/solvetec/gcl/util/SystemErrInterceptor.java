/*
 * Replaces System.err with a stream that writes everything to the previous standard error and,
 * when println receives a Throwable, also sends it to the error log. initInstance does the swap
 * once, and only when the configuration is absent or its isRunMonitor setting is not true.
 */
package com.solvetec.gcl.util;

import com.solvetec.platform.config.SystemConfigUtil;
import com.solvetec.platform.logback.LogCvt;

import java.io.PrintStream;

public class SystemErrInterceptor {
	/**
	 * The stream that was System.err before the swap; every override in the wrapper writes here.
	 */
	static PrintStream perr=null;
	private static boolean initialized=false;
	
	public static final void initInstance() {
		try{
			Boolean isRunMonitor=false;
			if(!SystemConfigUtil.isNullConfig()){
			   isRunMonitor=Boolean
					.parseBoolean(SystemConfigUtil.getConfigValue("SystemConfig.DB.dbMonitor.isRunMonitor"));
			}
			if (!isRunMonitor){
				// Without this guard a second call would store the wrapper itself in perr, and its
				// prints would recurse into themselves.
				if (!initialized){
					perr=System.err;
					System.setErr(new SelfPrintErrStream());
					initialized=true;
				}
			}
			
		}catch(Exception e){
			LogCvt.error(e.getMessage(),e);
		}
	}

	private static class SelfPrintErrStream extends PrintStream {
		public SelfPrintErrStream() {
			// printf, format, write and append reach the original stderr through this stream.
			super(perr);
		}

		public void print(boolean b) {
			perr.print(b);
		}

		public void print(char c) {
			perr.print(c);
		}

		public void print(char[] s) {
			perr.print(s);
		}

		public void print(double d) {
			perr.print(d);
		}

		public void print(float f) {
			perr.print(f);
		}

		public void print(int i) {
			perr.print(i);
		}

		public void print(long l) {
			perr.print(l);
		}

		public void print(Object obj) {
			perr.print(obj);
		}

		public void print(String s) {
			perr.print(s);
		}

		public void println() {
			perr.print("\n");
		}

		public void println(boolean x) {
			perr.print(x + "\n");
		}
		

		public void println(char x) {
			perr.print(x + "\n");
		}

		public void println(char[] x) {
			perr.print(new String(x) + "\n");
		}

		public void println(double x) {
			perr.print(x + "\n");
		}

		public void println(float x) {
			perr.print(x + "\n");
		}

		public void println(int x) {
			perr.print(x + "\n");
		}

		public void println(long x) {
			perr.print(x + "\n");
		}

		/**
		 * Only this overload forwards to procErrString, so a Throwable reaches the log only when
		 * it is passed here; print(Object) writes it without logging.
		 */
		public void println(Object x) {
			perr.print(x + "\n");
			SystemErrInterceptor.procErrString(x);
		}

		public void println(String x) {
			perr.print(x + "\n");
		}

	}
	
	/**
	 * Non-Throwable arguments are ignored, and failures while logging are themselves logged rather
	 * than thrown.
	 */
	private static void procErrString(Object obj){
		try{
			if (obj instanceof Throwable){
				Throwable th=(Throwable)obj;
				LogCvt.error(th.getMessage(),th);
			}
		}catch(Exception ex){
			LogCvt.error(ex.getMessage(),ex);
		}
		
	}
	
	public static void main(String[] args) {
		System.setProperty("WORKDIR", System.getProperty("user.dir"));
		SystemErrInterceptor errHelper=new SystemErrInterceptor();
		int j=1/0;
	}
}
