/*
 * Sends generated messages over TCP in the CodecSP1 frame format and measures the reply rate. main
 * configures one shared instance and starts initSend sender threads, each calling test1 on that
 * instance; test1 encodes a ContentMap from createMsg, and sendMsg sends it to the peer port and
 * decodes the length-prefixed reply. ThreadListen and ThreadAcceptWork form a server side that
 * queues accepted sockets in works and answers each frame with a fixed ack in procHttp. Static
 * counters, guarded by three lock objects, track messages sent, acked and failed connects, and
 * print a rate measured from startTime.
 */
package com.solvetec.gcl.cifservice.sp.test;

import com.solvetec.gcl.cifservice.common.DecodeException;
import com.solvetec.gcl.cifservice.sp.CodecSP1;
import com.solvetec.gcl.content.cmap.ContentMap;

import edu.emory.mathcs.backport.java.util.concurrent.BlockingDeque;
import edu.emory.mathcs.backport.java.util.concurrent.LinkedBlockingDeque;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Test_SP1 extends Thread {

	/**
	 * Instance whose codec and peer settings the sender thread uses; null for the instance built
	 * in main.
	 */
	Test_SP1 tcp2=null;
	Test_SP1(Test_SP1 tcp2){
		
		this.tcp2=tcp2;
	}
	
	

	/**
	 * Hands accepted sockets from the listener to the worker threads; it is a raw type, so take
	 * needs a cast.
	 */
	BlockingDeque works = new LinkedBlockingDeque(); // 请求队列

	class ThreadListen implements Runnable {

		@Override
		public void run() {
			ServerSocket server = null;
			try {
				InetAddress addr = InetAddress.getByName(listenip);
				server = new ServerSocket(listenPort, 200, addr);

				// Workers are started before the first accept, so queued sockets always have a
				// consumer.
				for (int i = 0; i < (100); i++) {
					// 预启动100个工作线程备用

					new Thread(new ThreadAcceptWork(), "AcceptWorker").start();
				}
				while (true) {
					Socket socket = server.accept();

					works.add(socket);

				}
			} catch (IOException e) {
				e.printStackTrace();
				try {
					if (server != null) {
						server.close();
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	class ThreadAcceptWork implements Runnable {

		@Override
		public void run() {

			while (true) {

				try {
					// Blocks until a socket is queued; an interrupt is ignored and the worker
					// keeps waiting.
					Socket sock = (Socket) works.take();
					procHttp(sock);

				} catch (InterruptedException e1) {

				}

			}
		}
	}

	public void procHttp(Socket sock) {
		try {
			DataInputStream in = new DataInputStream(sock.getInputStream());
			OutputStream out = sock.getOutputStream();
			// The header is four ASCII decimal digits giving the body length, e.g. "0012" means a
			// 12-byte body and a 16-byte frame.
			byte[] head = new byte[4];
			in.readFully(head);
			int length = Integer.parseInt(new String(head));
			byte[] body = new byte[length];
			in.readFully(body);

			byte[] frame = new byte[length + 4];

			System.arraycopy(head, 0, frame, 0, 4);
			System.arraycopy(body, 0, frame, 4, length);

			ContentMap ack = new ContentMap();
			ack.set("stat", 1);
			ack.set("errmsg", "ok");
			// Every request gets the same reply, stat 1 with errmsg "ok", encoded by this
			// instance's codec.
			byte[] ackBytes = codec.encode(ack);
			out.write(ackBytes);
			out.flush();

			if (sendAckNum == 0) {
				firstAckTime = System.currentTimeMillis();
			}

			synchronized (sendObject) {
				sendAckNum = sendAckNum + 1;
				if (sendAckNum % print == 0) {

					System.out.println("..接收消息条数:" + sendAckNum);
					lastAckTime = System.currentTimeMillis();

					// Rate is acks per second since startTime, e.g. 500 acks after 2500 ms gives
					// 500 / 2.5 = 200/s.
					double speed = ((double) sendAckNum)
							/ (((double) (lastAckTime - startTime)) / ((double) 1000));
					System.out.println("..接收speeds:" + speed + "/s");
				} else if (sendAckNum >= sendAll) {

					System.out.println("接收到消息条数2:" + sendAckNum);
					
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (sock.isClosed() && sock == null) {
					return;
				} else {
					sock.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	
	/**
	 * Returns the decoded reply, or null when the exchange or the decoding fails.
	 */
	public Object sendMsg(byte[] data){
		
		
		
		DataInputStream ins = null;
		OutputStream ops = null;
		Socket client = null;
		ContentMap map = null;
		// 连接失败时重试，连接成功后只收发一次
		while (true) {
			try {
				client = new Socket();
				client.connect(new InetSocketAddress(peerip, peerport));
			} catch (Exception e) {
				synchronized (countObject) {
					connectError = connectError + 1;
				}
				try {
					Thread.sleep(10);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				continue;
			}
		
			try {
				ins = new DataInputStream(client.getInputStream());
				ops =client.getOutputStream();
				
				
				
				ops.write(data);
				ops.flush();
				System.out.println(new String(data));
				
	
				byte[] head = new byte[4];
				ins.readFully(head);
				
				
				int  length= Integer.parseInt(new String(head));
			
				byte[] body = new byte[length];
			
			
				ins.readFully(body);
				byte[] frame = new byte[length+4];
			
			
				System.arraycopy(head , 0, frame, 0, 4);
				System.arraycopy(body, 0, frame, 4, length);
     
				// The codec is given the whole frame, header included.
				map=  codec.decode(ByteBuffer.wrap(frame));
				
				if (recvAckNum == 0) {
					firstAckTime = System.currentTimeMillis();
				}

				synchronized (recvObject) {
					recvAckNum = recvAckNum + 1;
					if (recvAckNum % print == 0) {
						System.out.println("收到消息条数:" + recvAckNum);
						lastAckTime = System.currentTimeMillis();
						// 响应速度=响应条数/收发时间差
						double speed = ((double) recvAckNum)
								/ (((double) (lastAckTime - startTime)) / ((double) 1000));
						System.out.println("接收speeds:" + speed + "/s");
					} else if (recvAckNum >= sendAll) {
						System.out.println("接收到消息条数2:" + recvAckNum);
					}

				}

			} catch (IOException ex) {
				ex.printStackTrace();
			} catch (DecodeException e) {
				e.printStackTrace();
			} 
			finally {
				try {
					// Waits 2 ms before closing the connection.
					Thread.sleep(2);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				try {
					client.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			break;
		}
		return map;
	}
	
	
	

	




	
	/**
	 * 下行测试
	 */
	public boolean test1() {
		// Always returns true; the reply from sendMsg is not checked.
		byte[] data = codec.encode(createMsg());
		sendMsg(data);
		return true;
	}
	
	
	/**
	 * Counts each built message in sendNum under countObject, then fills fixed fields plus the
	 * current time as a 14-digit yyyyMMddHHmmss string.
	 */
	public static ContentMap createMsg() {
		synchronized (countObject) {
			sendNum++;
		}
		ContentMap m = new ContentMap();
		m.set("mobile", "13000000000");
		m.set("mobiletype", "1");

		m.set("resppk", "111");

		m.set("msg_fmt", 1);
		m.set("content",
				"410000123456781234567812345678351021010135046D4B8BD5240912345612345612345625046237540D2A01010B031234561C01015B0613412341234F0F020100");

		m.set("sendtime", sdf.format(new Date()));

		return m;
	}
	
	static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

	CodecSP1 codec = new CodecSP1("GBK");
	/**
	 * sendAll, initSend and print together set the message total, the thread count and the report
	 * interval.
	 */
	static  int sendAll = 1;// 发送消息的总条数
	
	static int initSend = 1;// 初始化发送线程数
	
	static  int print = 1;// 打印消息条数的间隔值
	static  Integer recvAckNum = 0;// 客户端实际收到消息条数
	static  Integer sendAckNum = 0;// 服务端实际收到消息条数
	static  Integer connectError = 0;

	static Integer sendNum = 0;// 客户端已发送的消息条数
	static final Object sendObject = new Object();
	static final Object recvObject = new Object();
	static final Object countObject = new Object();
	static boolean method = true;

	static long startTime;// 开始发送的时间，用于计算速度
	static long firstAckTime;
	static long lastAckTime;
	private String listenip;
	private int listenPort;
	private String peerip;// 对端主机地址
	private int peerport;// 对端主机端口

	private int timeout;

	/**
	 * Points both the listener and the peer at the loopback address.
	 */
	public void init() {
		this.listenip = "127.0.0.1";
		this.listenPort = 8888;
		this.peerip = "127.0.0.1";
		this.peerport = 9999;

		this.timeout = 30000;

	}

	public static void main(String[] args) throws Exception {

		// This instance is never started as a thread; it only serves as tcp2 for the sender
		// threads.
		Test_SP1 s = new Test_SP1(null);
		s.init();
		startTime = System.currentTimeMillis();

	
		for (int i = 0; i < initSend; i++) {
			new Test_SP1(s).start();
		}

	}
	
	@Override
	public void run() {
		// Each thread sends sendAll / initSend messages, rounded down; with 10 and 3 that is 3
		// each, 9 in total.
		for(int i=0;i<(sendAll/initSend);i++){
			tcp2.test1();
			
			
		}
		
		
	}

}
