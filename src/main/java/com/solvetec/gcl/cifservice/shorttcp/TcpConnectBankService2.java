/*
 * Relays messages between local callers and a bank host over short-lived TCP connections. Inbound,
 * a listener thread accepts sockets on localport and hands each to a thread pool; procHttp reads
 * one message, decodes it, forwards it through gcl, writes back the encoded reply and closes the
 * socket. Outbound, procRequest encodes request content, optionally adds the length header, and
 * sendMsg opens a new connection with retries, sends, reads and decodes the answer. init must run
 * first, because it builds the codec from the pack_property config and starts the listener; stop
 * clears isRun and connects to its own port so the blocked accept returns.
 */
package com.solvetec.gcl.cifservice.shorttcp;

import com.solvetec.gcl.GCLService;
import com.solvetec.gcl.Request;
import com.solvetec.gcl.Response;
import com.solvetec.gcl.cifservice.common.CloseDiscardedPolicy;
import com.solvetec.gcl.cifservice.common.CommonCodec;
import com.solvetec.gcl.cifservice.common.PackPropertyEntity;
import com.solvetec.gcl.cifservice.common.ServiceException;
import com.solvetec.gcl.content.Content;
import com.solvetec.platform.logback.LogCvt;
import com.solvetec.platform.pubfunc.Tools;
import com.solvetec.platform.utils.Util;

import edu.emory.mathcs.backport.java.util.concurrent.ArrayBlockingQueue;
import edu.emory.mathcs.backport.java.util.concurrent.ThreadPoolExecutor;
import edu.emory.mathcs.backport.java.util.concurrent.TimeUnit;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

public class TcpConnectBankService2 extends GCLService {

	CommonCodec codec = null;
	private int localport = 0;
	private String peerip = "127.0.0.1";
	private int peerport = 8888;
	private int clientTimeout = 10000;
	/**
	 * Retry limit for sendMsg; with 3, up to four connects are tried before failing, and 0 or a
	 * negative value retries without limit.
	 */
	private int connectTimes = 3;
	private int serverTimeout = 10000;
	private int threads = 100;
	private String to;
	private PackPropertyEntity ppEntity = new PackPropertyEntity();
	private String conn_mode = "short mode";

	private String charset = "GBK";

	ThreadPoolExecutor threadPools = null;

	/**
	 * When true, IOExceptions while handling an inbound connection are not logged.
	 */
	boolean isF5 = false;

	/**
	 * Selects the framing for both reading and writing: codec length header when true, scanning
	 * for a closing tag when false.
	 */
	private boolean containHeadLength = true;

	/**
	 * Fixed capacity for tag-scanned reads; init sets it, defaulting to 1024.
	 */
	private int bufferSize = 0;
	
	private boolean isRun = true;
	
	/**
	 * Handles exactly one request per connection; the finally block closes the socket whether or
	 * not the exchange succeeded.
	 */
	public void procHttp(Socket sock) {
		// 创建合适的输入输出流按照报文要求解析报文
		DataInputStream din = null;
		DataOutputStream out = null;
		byte[] data = null;
		try {
			din = new DataInputStream(sock.getInputStream());
			out = new DataOutputStream(sock.getOutputStream());
			data = readContent(din);
			LogCvt.info("接收数据:" + new String(data, charset));

			Content content = codec.deCode(data);
			// Forwards the decoded content from this service's addr to the target named by the
			// "to" config.
			Response response = gcl.sendRequest(addr, to, content);
			response.setContent(response.getContent());
			data = codec.enCode(response.getContent());
			if (containHeadLength) {
				data = codec.wirteContent(data);
			}
			out.write(data);
			out.flush();
			LogCvt.info("回复数据:" + new String(data, charset));
		} catch (IOException ex) {
			if (!isF5) {
				LogCvt.error("处理消息异常" + ex.getMessage(), ex);
			}
		} catch (ServiceException se) {
			LogCvt.error("监听异常2", se);
		} catch (Throwable e) {
			LogCvt.error("监听异常3", e);
		} finally {
			try {
				if (sock != null) {
					sock.close();
				}
			} catch (IOException e) {
				LogCvt.error("Socket关闭异常", e);
			}

		}

	}

	/**
	 * Runs procHttp on a socket without applying timeout or TCP options.
	 */
	class ThreadAccept implements Runnable {
		private Socket sock;

		public ThreadAccept(Socket sock) {
			this.sock = sock;
		}

		public void run() {
			procHttp(sock);
		}
	}

	/**
	 * Pool task for accepted sockets; names the worker thread after pk so log lines can be tied to
	 * one connection, and bounds reads with serverTimeout.
	 */
	class ThreadAcceptWork implements Runnable, Closeable {
		Socket sock = null;
		String pk;

		public ThreadAcceptWork(Socket sock, String pk) {
			this.sock = sock;
			this.pk = pk;
		}

		public void close() throws IOException {
			sock.close();
		}

		public void run() {
			try {
				Thread.currentThread().setName(pk);
				sock.setSoTimeout(serverTimeout);
				sock.setSoLinger(false, 0);
				sock.setTcpNoDelay(true);
				procHttp(sock);
			} catch (SocketException e) {
				LogCvt.error("队列里取Socket异常2", e);
			} catch (Throwable ex) {
				LogCvt.error("队列里取Socket异常3", ex);
			}
		}
	}

	class ThreadListen implements Runnable {
		public void run() {
			ServerSocket server = null;
			try {
				// Binds localport on all local interfaces.
				server = new ServerSocket(localport);
				// Once all threads are busy and 100 tasks are queued, CloseDiscardedPolicy drops
				// the oldest queued connection without processing it and closes its socket. Idle
				// threads, core ones included, exit after 100 ms.
				threadPools = new ThreadPoolExecutor(
						threads,
						Runtime.getRuntime().availableProcessors() * threads,
						100L, TimeUnit.MILLISECONDS,
						new ArrayBlockingQueue(100),
						new CloseDiscardedPolicy());
				threadPools.allowCoreThreadTimeOut(true);
				Socket socket = null;
				while (true) {
					socket = server.accept();
					// Checked after accept returns, so the self-connection made by stop ends the
					// loop and the finally closes the server socket.
					if(!isRun){
						break;
					}
					// Thread name built from a Tools.getOnlyPK value joined with the configured
					// "to" name, or DEFAULT when absent.
					String pk = Tools.getOnlyPK()+"-"+config.gets("to","DEFAULT");
					threadPools.execute(new ThreadAcceptWork(socket, pk));
				}
			} catch (Throwable e) {
				LogCvt.error("启动监听异常", e);
			} finally {
				try {
					if (server != null) {
						server.close();
					}
				} catch (IOException e) {
					LogCvt.error("关闭监听异常", e);
				}
			}
		}
	}

	@Override
	public void init() {
		to = config.gets("to");
		localport = config.geti("localport", localport);
		peerip = config.gets("peerip", peerip);
		peerport = config.geti("peerport", peerport);
		clientTimeout = config.geti("clienttimeout", clientTimeout);
		serverTimeout = config.geti("servertimeout", serverTimeout);
		charset = config.gets("charset", charset);
		threads = config.geti("prothread", threads);
		conn_mode = config.gets("conn_mode", conn_mode);
		connectTimes = config.geti("connecttimes", connectTimes);
		bufferSize = config.geti("bufferSize", 1024);

		containHeadLength = Boolean.parseBoolean(config.gets(
				"containHeadLength", "TRUE"));

		// These seven pack_property nodes are read without a guard, unlike lenCode and packMiddle
		// below, which fall back to 0 when absent or empty.
		String dataType = config.getnode("pack_property")
				.selectSingleNode("dataType").getText();
		String isFirst = config.getnode("pack_property")
				.selectSingleNode("isFirst").getText();
		String packStart = config.getnode("pack_property")
				.selectSingleNode("packStart").getText();
		String packLen = config.getnode("pack_property")
				.selectSingleNode("packLen").getText();
		String packFill = config.getnode("pack_property")
				.selectSingleNode("packFill").getText();
		String mode = config.getnode("pack_property").selectSingleNode("mode")
				.getText();
		String lib = config.getnode("pack_property").selectSingleNode("lib")
				.getText();

		String lencode = "0";

		try {
			lencode = config.getnode("pack_property")
					.selectSingleNode("lenCode").getText();
		} catch (Exception e) {
			lencode = "0";
		}

		if (lencode == null || lencode.equals("")) {
			lencode = "0";
		}

		String packMiddle = "0";
		try {
			packMiddle = config.getnode("pack_property")
					.selectSingleNode("packMiddle").getText();
		} catch (Exception e) {
			packMiddle = "0";
		}

		if (packMiddle == null || packMiddle.equals("")) {
			packMiddle = "0";
		}

		// Integer.parseInt throws NumberFormatException here if any numeric setting is not a plain
		// integer, stopping init before the codec and listener are created.
		ppEntity.setDatatype(Integer.parseInt(dataType));
		ppEntity.setFirst(Boolean.parseBoolean(isFirst));
		ppEntity.setStart(Integer.parseInt(packStart));
		ppEntity.setMiddle(Integer.parseInt(packMiddle));
		ppEntity.setLen(Integer.parseInt(packLen));
		ppEntity.setFill(packFill);
		ppEntity.setMode(mode);
		ppEntity.setLib(lib);
		ppEntity.setConn(conn_mode);
		ppEntity.setLencode(Integer.parseInt(lencode));

		codec = new CommonCodec(config);
		codec.setPpEntity(ppEntity);

		String act = config.gets("isF5");
		// Only a case-insensitive "true" enables it.
		if (act != null && !"".equals(act) && (act.equalsIgnoreCase("true"))) {
			isF5 = true;
		}
		// A localport of 0 leaves the service outbound-only; no listener is started.
		if (localport != 0) {
			new Thread(new ThreadListen(), "ThreadListen").start();
		}
	}

	@Override
	public void isBusy() {
	}

	/**
	 * Overwrites the shared peer fields, so a request without its own peerip or peerport uses
	 * whatever the last override left.
	 */
	public void initSend(Request request) {
		peerip = request.getCfg().gets("peerip", peerip);
		peerport = request.getCfg().geti("peerport", peerport);
	}

	public Content sendMsg(byte[] data) throws ServiceException {
		DataInputStream ins = null;
		DataOutputStream ops = null;
		Socket sock = null;
		Content content = null;
		int conntimes = 0;
		try {
			boolean connected = false;
			while (!connected) {
				if (connectTimes > 0) {
					// Checked before the increment: conntimes values 0 to connectTimes all
					// attempt, then the next pass throws code 1.
					if (conntimes > connectTimes) {
						LogCvt.error("通讯异常1 连接" + peerip + ":" + peerport + "超时!");
						throw new ServiceException("通讯异常1", 1);
					}
				}
				conntimes++;
				try {
					sock = new Socket();
					sock.connect(new InetSocketAddress(peerip, peerport),
							clientTimeout <= 0 ? 10000 : clientTimeout);
					sock.setSoTimeout(clientTimeout);
					sock.setSoLinger(false, 0);
					sock.setTcpNoDelay(true);
					connected = true;
				} catch (Exception e) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e1) {
						LogCvt.error("创建连接异常1", e1);
					}
				}
			}

			 ins = new DataInputStream(sock.getInputStream());
			 ops = new DataOutputStream(sock.getOutputStream());
			 LogCvt.info("发送数据:" + new String(data, charset));
			 ops.write(data);
			 ops.flush();
			 byte[] bcontent = readContent(ins);
			 LogCvt.info("接收数据:" + new String(bcontent, charset));
			 content = codec.deCode(bcontent);
			return content;
		} catch (SocketException se) {
			throw new ServiceException("通讯异常1", se.getCause(), 1);
		} catch (SocketTimeoutException ste) {
			throw new ServiceException("通讯异常2", ste.getCause(), 2);
		} catch (IOException ioe) {
			throw new ServiceException("通讯异常3", ioe.getCause(), 3);
		} catch (ServiceException e) {
			throw e;
		} catch (Throwable e) {
			throw new ServiceException("通讯异常2", e.getCause(), 2);
		} finally {
			// 休眠一毫秒后再关闭Socket
			Util.sleep(1);
			try {
				if (sock != null) {
					sock.close();
				}
			} catch (IOException e) {
				LogCvt.error("关闭Socket异常", e);
				throw new ServiceException("关闭Socket异常", e.getCause(), 2);
			}
		}
	}

	@Override
	public void procRequest(Request request, Response response)
			throws ServiceException {
		try {
			initSend(request);
			byte[] data = codec.enCode(request.getContent());
			if (containHeadLength) {
				data = codec.wirteContent(data);
			}
			response.setContent(sendMsg(data));
			response.send();
		} catch (ServiceException e) {
			throw e;
		} catch (Throwable ex) {
			// Any non-ServiceException failure becomes code 4, carrying the original's cause
			// rather than the exception itself.
			throw new ServiceException("消息处理异常", ex.getCause(), 4);
		}

	}

	private byte[] readContent(DataInputStream din) throws IOException {
		byte[] data = null;
		if (!containHeadLength) {
			ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
			byte tempByte = 0;

			// Reads one byte at a time and, after each, decodes the whole buffer to look for a
			// closing EBANK tag in any case. End of stream surfaces as EOFException from readByte,
			// and more than bufferSize bytes raises BufferOverflowException.
			while ((tempByte = din.readByte()) != -1) {
				buffer.put(tempByte);
				String str = new String(buffer.array());
				if (str.toUpperCase().contains("</EBANK>")) {
					break;
				}
			}

			data = buffer.array();
			// The buffer keeps its full capacity, so a 300-byte message in a 1024-byte buffer
			// leaves 724 zero bytes; trim strips them, along with leading and trailing whitespace.
			data = new String(data, charset).trim().getBytes(charset);
			buffer = null;
		} else {
			data = codec.readContent(din);
		}
		return data;
	}
	
	/**
	 * 停止
	 */
	@Override
	public void stop() {
		try {
			isRun = false;
			if (localport != 0) {
				// Connecting to its own port wakes the accept call so ThreadListen can see isRun
				// as false and exit.
				Socket s = new Socket("127.0.0.1", localport);
				s.close();
				LogCvt.info("监听服务[" + addr + "],端口[" + localport + "] 销毁..");
			}
		} catch (Exception e) {
			LogCvt.error(e.getMessage(), e);
		}
		
	}

}
