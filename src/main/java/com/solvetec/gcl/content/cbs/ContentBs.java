/*
 * Holds a raw byte payload in a ByteBuffer. The buffer is either allocated empty and filled with
 * put, or set to wrap a caller's array through setBs. getBs and its slicing overloads read the
 * whole backing array, not just the bytes written so far. For example, a default buffer with 10
 * bytes put still returns 1024 bytes.
 */
package com.solvetec.gcl.content.cbs;

import com.solvetec.gcl.content.Content;
import com.solvetec.platform.Config;

import java.nio.ByteBuffer;

public class ContentBs extends Content {
	
	public static final int DEFULAT_BYTEBUFFER_SIZE = 1024;
	
	private ByteBuffer byteBuffer;
	
	public ContentBs() {
		byteBuffer = ByteBuffer.allocate(DEFULAT_BYTEBUFFER_SIZE);
	}
	
	public ContentBs(final int size) {
		byteBuffer = ByteBuffer.allocate(size);
	}
	
	public void setBs(final byte[] bs) {
		byteBuffer = null;
		byteBuffer = ByteBuffer.wrap(bs);
	}
	
	public byte[] getBs() {
		return byteBuffer.array();
	}
	
	public ContentBs put(final byte[] bs) {
		byteBuffer.put(bs);
		return this;
	}
	
	public ContentBs put(final byte b) {
		byteBuffer.put(b);
		return this;
	}

	/**
	 * Copies from startIndex to the end of the backing array, so index 4 of a 10-byte array gives
	 * 6 bytes.
	 */
	public byte[] getBs(int startIndex) {
		byte[] by = byteBuffer.array();
		return getBs(startIndex, by.length);
	}
	
	/**
	 * 
	 * @param startIndex dont < 0
	 * @param endIndex must > startIndex
	 */
	public byte[] getBs(int startIndex, int endIndex) {
		int size = endIndex-startIndex;
		byte[] dst = new byte[size];
		byte[] by = byteBuffer.array();
		System.arraycopy(by, startIndex, dst, 0, size);
		return dst;
	}

	@Override
	public byte[] getBytes(Config cfg) throws Exception {
		return getBs();
	}

	@Override
	public String getType() {
		return "my/bs";
	}

	public ByteBuffer getByteBuffer() {
		return byteBuffer;
	}

	public void setByteBuffer(ByteBuffer byteBuffer) {
		this.byteBuffer = byteBuffer;
	}
	
	
}
