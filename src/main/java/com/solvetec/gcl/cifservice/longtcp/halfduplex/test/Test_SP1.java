package com.solvetec.gcl.cifservice.longtcp.halfduplex.test;

import com.solvetec.gcl.cifservice.sp.CodecSP1;
import com.solvetec.gcl.content.cmap.ContentMap;
import com.solvetec.platform.logback.LogCvt;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Test_SP1 extends Thread {
	/**
	 * Encodes the ContentMap from createMsg into the bytes that test1 sends, using the GBK
	 * charset.
	 */
	CodecSP1 codec=new CodecSP1("GBK");
	
	static int sendAll = 1;
	static int initSend = 1;
	/**
	 * With print at 1, every counter value satisfies i % print == 0, so each message prints its
	 * count and rate.
	 */
	static int print=1; //打印中间信息
	
	static Integer recvAckNum = 0;
	static Integer sendAckNum=0;
	static Integer connectError = 0;
	static Integer sendNum=0;
	/**
	 * Each lock guards one counter: sendObject guards sendAckNum, recvObject guards recvAckNum,
	 * and sendNumObject guards sendNum.
	 */
	static final Object sendObject = new Object();
	static final Object recvObject = new Object();
	static final Object sendNumObject = new Object();
	
	static boolean method = true;
	
	class ThreadListen implements Runnable {
		public void run() {
			ServerSocket server = null;
			try {
				// Accepts forever; an IOException closes the server socket and ends the listener
				// thread.
				server = new ServerSocket(listenPort);
				while(true) {
					Socket sock = server.accept();
					new Thread(new ThreadMsgProc(sock),"11").start();
				}
			} catch (IOException e) {
				e.printStackTrace();
				try {
					if(server!=null)
						server.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
	}
	
	class ThreadMsgProc implements Runnable {
		Socket sock;
		
		public ThreadMsgProc(Socket sock) {
			this.sock = sock;
		}

		public void run() {
			procHttp(sock);
		}
	}
	/**
	 * Reads frames until the stream fails. A head of "0012" parses to 12, so 12 body bytes are
	 * read and the 16-byte frame, header included, is forwarded unchanged.
	 */
	public void procHttp(Socket sock) {
		DataInputStream in = null;
		try {
			in = new DataInputStream(sock.getInputStream());
		} catch (IOException e) {
			e.printStackTrace();
		}
		while(true) {
		try {
			byte[] head = new byte[4];
			// readFully blocks until all 4 bytes arrive; at end of stream it throws EOFException,
			// an IOException, which ends this loop.
			in.readFully(head);
			String slen = new String(head);
			int len = Integer.parseInt(slen);
			byte[] body = new byte[len];
			in.readFully(body);
			System.out.println("=========="+new String(body));
			byte[] bodyall = new byte[len+4];
			System.arraycopy(head, 0, bodyall, 0, 4);
			System.arraycopy(body, 0, bodyall, 4, body.length);
			// sendMsg is synchronized, so frames from several connections leave one at a time on
			// the shared outbound socket.
			sendMsg(bodyall);
			if(sendAckNum==0){
				t1=System.currentTimeMillis();
			}
			synchronized (sendObject) {
					int i = ++sendAckNum;
				if (i % print == 0) {
					System.out.println("..接收消息条数:" + sendAckNum);
					t2 = System.currentTimeMillis();
					// For example, 50 messages counted 2000 ms after t0 give 25.0/s.
					double speed = (double)sendAckNum
							/ ((double) (t2 - t0) / 1000d);
					System.out.println("..接收speeds:" + speed + "/s");
				}else {
					if(sendAckNum>=sendAll){
						System.out.println("接收到消息条数2:" + sendAckNum);
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			// The connection is closed or broken: close it and end this thread.
			try {
				sock.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return;
		}
	}
	}
	
	
	public boolean test1(){
		sendMsg(codec.encode(createMsg()));
		return true;
	}
	
	public static ContentMap createMsg() {
		
		synchronized (sendNumObject) {
			sendNum++;
		}
		ContentMap cmap = new ContentMap();
		cmap.set("mobile", "13800000000");
		cmap.set("mobiletype", "1");
		cmap.set("resppk", "111");
		// The literal 01 is the int 1.
		cmap.set("msg_fmt", 01);
		cmap.set("content","410000123456781234567812345678351021010135046D4B8BD5240912345612345612345625046237540D2A01010B031234561C01015B0613412341234F0F020100");
		cmap.set("sendtime", sdf.format(new Date()));
		return cmap;
	}
	final static SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMddHHmmss");  

	static long t0,t1,t2;
	public void init() {
		// The ports are set before the listener thread starts, because that thread reads
		// listenPort.
		listenPort = 19022;
		peerip="127.0.0.1";
		peerport=20076;	//sp1 sp2交换的端口
		
		new Thread(new ThreadListen(),"ThreadListen").start();
		
	}
	
	

	private int listenPort;
	private String peerip;
	private int peerport;

	Test_SP1 tcp2 = null;
	Test_SP1(Test_SP1 tcp2){
		this.tcp2 = tcp2;
	}
	
	/**
	 * One socket per instance, shared by its threads; sendMsg holds the instance's lock while it
	 * connects and writes.
	 */
	private Socket c_sock = null;
	private OutputStream c_ops = null;

	public synchronized void sendMsg(byte[] msg) {

		try {
			while (true) {
				try {
					// A new socket is opened when none exists yet, or when the previous one was
					// never connected or has been closed.
					if (c_sock == null || !(c_sock.isConnected())
							|| (c_sock.isClosed())) {
						c_sock = new Socket(peerip, peerport);
						c_sock.setKeepAlive(true);
					}
					break;
				} catch (Exception e) {
					try {
						// Connection attempts repeat every 10 ms without limit; because the
						// instance lock is held, other senders wait meanwhile.
						Thread.sleep(10);
					} catch (InterruptedException e1) {
						LogCvt.error("创建连接异常1", e1);
					}
				}
			}
			c_ops = c_sock.getOutputStream();

			c_ops.write(msg);
			c_ops.flush();
			
			if (recvAckNum == 0) {
				t1 = System.currentTimeMillis();
			}
			synchronized (recvObject) {
				int i = ++recvAckNum;
				if (i % print == 0) {
					System.out.println("收到消息条数:" + recvAckNum);
					t2 = System.currentTimeMillis();
					double speed = (double) recvAckNum
							/ ((double) (t2 - t0) / 1000d);
					System.out.println("接收speeds:" + speed + "/s");
				} else if (recvAckNum >= sendAll) {
					System.out.println("接收到消息条数2:" + recvAckNum);
				}
			}

		}catch (IOException ex) {
			ex.printStackTrace();
			// A failed write drops the socket, so the next message connects again.
			try {
				c_sock.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			c_sock = null;
		}finally{
			try {
				// This 2 ms pause runs after every call while the lock is still held, which caps
				// one instance at roughly 500 sends per second.
				Thread.sleep(2);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void main(String[] args) throws Exception{
		Test_SP1 sp = new Test_SP1(null);
		sp.init();
		// t0 is the start time for both rate printouts.
		t0=System.currentTimeMillis();
		sp.test1();
		// The listener thread is not a daemon, so the process keeps running after main returns.
		Thread.sleep(2000);
	}
	
	
	
}
