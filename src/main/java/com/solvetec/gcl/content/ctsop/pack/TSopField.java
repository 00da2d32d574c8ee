/*
 * Represents one field of a binary message: it writes its string value into a ByteBuffer, reads it
 * back from one, and copies it to and from a map of strings. toBytes and parseBytes take the same
 * steps in the same order. They handle an optional 3-byte "print" prefix (procType), then an
 * optional one-byte length (getIsLenB), then find start and end (getStartInx, getEndInx), copy the
 * bytes and move the position to the end. When no length byte applies, writing pads or cuts the
 * value to getTotalLength with fldFill and fldAlign. Reading decodes the bytes by type: "ib", "i"
 * or text.
 */
package com.solvetec.gcl.content.ctsop.pack;

import com.solvetec.platform.logback.LogCvt;
import com.solvetec.platform.pubfunc.Tools;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Map;

/**
 * 描述：定义元素字段
 */
public class TSopField implements Serializable {

	// 字段名称
	private String name;
	// 字段值
	private String value = "";
	// 字段长度
	private String fldLen;
	// 字段开始索引
	private String fldStartInx;
	// 字段结束索引
	private String fldEndInx;
	// 字段填充
	private String fldFill;
	// 字段对齐
	private String fldAlign = "R";
	// 字段是否必传
	private boolean isMust = true;
	// 字段描述
	private String fldDesc;
	// 是否变长
	private int isLen = -1;
	//类型
	private String type;
	
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getIsLen() {
		return isLen;
	}

	public void setIsLen(int isLen) {
		this.isLen = isLen;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getFldLen() {
		return fldLen;
	}

	public void setFldLen(String fldLen) {
		this.fldLen = fldLen;
	}

	public String getFldStartInx() {
		return fldStartInx;
	}

	public void setFldStartInx(String fldStartInx) {
		this.fldStartInx = fldStartInx;
	}

	public String getFldEndInx() {
		return fldEndInx;
	}

	public void setFldEndInx(String fldEndInx) {
		this.fldEndInx = fldEndInx;
	}

	public String getFldFill() {
		return fldFill;
	}

	public void setFldFill(String fldFill) {
		this.fldFill = fldFill;
	}

	public String getFldAlign() {
		return fldAlign;
	}

	public void setFldAlign(String fldAlign) {
		this.fldAlign = fldAlign;
	}

	public boolean isMust() {
		return isMust;
	}

	public void setMust(boolean isMust) {
		this.isMust = isMust;
	}

	public String getFldDesc() {
		return fldDesc;
	}

	public void setFldDesc(String fldDesc) {
		this.fldDesc = fldDesc;
	}

	/**
	 * Takes the span between the start and end indexes when start < end, without the end index
	 * (toBytes writes up to it), so start 2 and end 5 give 3. Otherwise fldLen is used. A variable
	 * field adds one length byte, and "print" adds 3 more. As in getIsLenB, the field's own isLen
	 * wins unless it is -1, and then the caller's value applies.
	 */
	public int getTotalLength(int isLen, String type) {
		int result = 0;
		// A missing end index parses to -1, so the span test fails for any start of 0 or more and
		// fldLen is used.
		int fldStartInx = getIntByString(this.fldStartInx, 0);
		int fldEndInx = getIntByString(this.fldEndInx, -1);
		result = fldStartInx <fldEndInx?fldEndInx-fldStartInx:getIntByString(this.fldLen, 0);
		if((this.isLen==-1?isLen:this.isLen) == 1){
			result ++;
		}
		result = getTotalLengthByType(result,type);
		return result;
	}
	
	/**
	 * The 3 bytes for "print" match the prefix that procType writes or reads before the value.
	 */
	public int getTotalLengthByType(int tolLen, String type){
		//打印时默认增加3个字节
		if("print".equalsIgnoreCase(type)){  
			tolLen +=3;
		}
		return tolLen;
	}
	
	/**
	 * Null, empty or unparsable text gives the default: for example, "12a" with default 0 returns
	 * 0.
	 */
	private int getIntByString(String len, int defaultVal) {
		int result = defaultVal;
		if ( len != null && !"".equals(len) ) {
			try {
				result = Integer.parseInt(len);
			} catch (Exception e) {
			}
		}
		return result;
	}

	/**
	 * 转换成byte[]
	 */
	public void toBytes(ByteBuffer byteBuffer, int isLen, String type) {
		if(!isMust){
			return;
		}
		procType(byteBuffer,type,false);//  处理包头等不固定的字段
		int len = getIsLenB(byteBuffer,isLen,false); 
		// The position is taken only after the prefix and length byte, so a field without a start
		// index begins right after them.
		int currPosition = byteBuffer.position();
		int start = getStartInx(currPosition);
		int end = getEndInx(byteBuffer,start,len);
		byte[] valBytes = procIbType(getValue(),len,isLen);
		int i = 0;
		// Copies valBytes into absolute positions start to end-1, so valBytes needs at least
		// end-start bytes; setting the position to end afterwards lets the next field follow on.
		for(int j=start;j<end;j++){
			byteBuffer.put(j,valBytes[i]);
			i++;
		}
		byteBuffer.position(end);
		LogCvt.debug("toByte["+start+"-"+end+"]--" + name+":["+value+"]");
	}

	/**
	 * 将byte[]转成字符串值，根据字段中的type进行处理
	 * @param bytes
	 * @return 
	 */
	public String procIbType(byte[] bytes){
		String type = getType();
		// "ib" gives the first byte as a signed decimal, for example 0x8f becomes "-113". "i" goes
		// through Tools.byte2int. Other types, or an empty array, decode as text in the default
		// charset.
		if(type != null && bytes.length>0){
			if("ib".equalsIgnoreCase(type)){
				return String.valueOf(bytes[0]);
			}else if("i".equalsIgnoreCase(type)){
				return String.valueOf(Tools.byte2int(bytes));
			}else{
				return new String(bytes);
			}
		}
		return new String(bytes);
	}
	
	/**
	 * 处理类型为print的字段，需要读取或写入3个字节
	 * @param byteBuffer
	 * @param type    原始元素的类型
	 * @param isParse   为true时为parse，false为toByte
	 */
	public void procType(ByteBuffer byteBuffer, String type, boolean isParse){
		// The field's own type wins when it is set and non-empty; otherwise the element's type
		// passed in applies. Three zero bytes are written, or three bytes are read and dropped,
		// and either way the position moves on by 3.
		String typeI = (getType()!=null&&!"".equals(getType()))?getType():type;
		if("print".equalsIgnoreCase(typeI)){
			if(isParse){
				int posi = byteBuffer.position();
				byte b[] = new byte[3];
				byteBuffer.get(b);
				LogCvt.debug("parse["+posi+"-"+byteBuffer.position()+"]--" + name+":"+"HLM=["+Tools.byteArrayToHexString(b)+"]");
			}else{
				int posi = byteBuffer.position();
				byte b[] = new byte[3];
				byteBuffer.put(b);
				LogCvt.debug("toByte["+posi+"-"+byteBuffer.position()+"]--" + name+":"+"HLM=["+Tools.byteArrayToHexString(b)+"]");
			}
		}
	} 
	
	/**
	 * 在将值转成byte[]时，根据字段中的type进行处理
	 * @param val
	 * @param length -1为定长，需进行对齐处理，其它时直接取值的byte[]
	 * @param isLen  是否是变长字段，0-定长； 1-变长
	 * @return
	 */
	public byte[] procIbType(String val, int length, int isLen){
		// Only the field's own type is used here, not the caller's. For "ib" the value must be a
		// decimal from -128 to 127, and Byte.parseByte throws otherwise.
		String type = getType();
		byte[] result = null;
		if(type != null && "ib".equalsIgnoreCase(type)){
			result = new byte[1];
			result[0] = Byte.parseByte(val);
			
		}else if("i".equalsIgnoreCase(type)){
			result = Tools.int2byte(Integer.parseInt(val));
		}else if(length !=-1){
			result = val.getBytes();
		}else{ //如果不是变长字段的话，需要进行对齐处理
			result = getFldAlignResultB(isLen, type);
		}
		return result;
	}
	
	
	/**
	 * 将byte[]转成字段
	 * @param byteBuffer 要转换的ByteBuffer
	 * @param isLen 是否是变长的，如果是变长，将需要+1个byte来表示长度
	 * @param type  原始元素的类型
	 */
	public void parseBytes(ByteBuffer byteBuffer, int isLen, String type) {
		procType(byteBuffer,type,true);//  处理包头等不固定的字段
		int len = getIsLenB(byteBuffer,isLen,true);
		int currPosition = byteBuffer.position();
		int start = getStartInx(currPosition);
		int end = getEndInx(byteBuffer,start,len);
		// end is capped at the buffer limit, so a short buffer gives fewer bytes than the field
		// length.
		byte[] by = new byte[end-start];
		int i = 0;
		for (int j = start; j < end; j++) {
			by[i] = byteBuffer.get(j);
			i++;
		}
		byteBuffer.position(end);
		// The decoded text is kept untrimmed here; toMap trims it, which drops space padding and
		// zero-byte fill.
		value = procIbType(by);
		LogCvt.debug("parse["+start+"-"+end+"]--"+name+":["+value+"]");
	}
	/**
	 * 将字段转成map
	 * @param map
	 */
	public void toMap(Map<String, Object> map){
		map.put(name, value == null ? "" : value.trim() );
	}
	
	/**
	 * 将map转成字段，如果没有找到或者为null的话保留原值
	 * @param map
	 */
	public void parseMap(Map<String, Object> map){
		// The value is cast to String, so a non-String map entry throws ClassCastException.
		String val = (String)map.get(getName());
        if(val != null){
        	this.value = val;
        }
	}
	
	/**
	 * 获取真实要转换的byte[]
	 * @return
	 */
	byte[] getFldAlignResultB(int isLen, String type) {
		byte[] resultB = null;
		byte b = 0;
		if (fldFill != null && !"".equals(fldFill)) {
			// The fill byte is the first byte of fldFill, or 0 when fldFill is unset.
			b = fldFill.getBytes()[0];
		}
		byte[] by = value.getBytes();
		// 定长100，变长101
		int totalLen = getTotalLength(isLen, type);
		by = isLongB(by, totalLen);
		// Example: value "AB", total length 5, fill '0': "L" gives "000AB" and "R" gives "AB000".
		// A value longer than the total length is cut first, so the fill count is never negative.
		if ("L".equalsIgnoreCase(fldAlign)) {
			resultB = leftFillB(by, totalLen, b);
		} else if ("R".equalsIgnoreCase(fldAlign)) {
			resultB = rightFillB(by, totalLen, b);
		}
		return resultB;
	}

	/**
	 * 左对齐
	 * @param src
	 * @param count
	 * @param b
	 * @return
	 */
	byte[] leftFillB(byte[] src, int count, byte b) {
		// Returns src itself when it already has the right size; otherwise the fill comes first
		// and then src.
		if( count == src.length ) return src;
		ByteBuffer byteBuffer = ByteBuffer.allocate(count);
		for(int i=0;i<count-src.length;i++){
			byteBuffer.put(b);
		}
		if(src.length>0)
			byteBuffer.put(src);
		return byteBuffer.array();
	}

	/**
	 * 右对齐
	 * @param src
	 *            要填充的字符
	 * @param count
	 *            填充的长度
	 * @param b
	 *            填充的字符
	 * @return
	 */
	byte[] rightFillB(byte[] src, int count, byte b) {
		if( count == src.length ) return src;
		ByteBuffer byteBuffer = ByteBuffer.allocate(count);
		if(src.length>0)
			byteBuffer.put(src);
		for(int i=0;i<count-src.length;i++){
			byteBuffer.put(b);
		}
		return byteBuffer.array();
	}

	/**
	 * 字符串太长的话，截取，否则的话，直接返回
	 * @param src
	 * @param count
	 * @return
	 */
	byte[] isLongB(byte[] src, int count) {
		// Keeps the leading bytes: 7 bytes with count 5 keep the first 5.
		if (src.length > count) {
			byte[] dest = new byte[count];
			System.arraycopy(src, 0, dest, 0, dest.length);
			return dest;
		}
		return src;
	}
	
	
	/**
	 * 获取该元素的长度，如果是变长的话，先取出一个byte
	 * @param isLen  当前元素的变化值，-1为空，0为定长，1为变长
	 * @param byteBuffer
	 * @return
	 */
	int getIsLenB(ByteBuffer byteBuffer,int isLen, boolean isParse) {
		// Returns -1 for fields without a length byte, and getEndInx then falls back to the
		// indexes or fldLen. A parsed length byte is read as unsigned, so 0x8f gives 143.
		int isLenI = (this.getIsLen()==-1)?isLen:this.getIsLen();
		if(isLenI == 1) {
			byte b = -1;
			if(isParse){
				b = byteBuffer.get();
				LogCvt.debug("parse["+byteBuffer.position()+"]--" + name+":"+"Len=["+b+"]");
				return b&0xff;
			}else{
				// Length 0 makes procIbType return the unpadded bytes, so the length byte counts
				// only the value itself.
				byte[] val = procIbType(value, 0, isLenI);
				// Longer values write and report 254, and the copy loop in toBytes then writes
				// only the first 254 bytes.
				if(val.length > 254 ){
					LogCvt.error("Value length exceeds 254");
					byteBuffer.put((byte)254);
					return 254;
				}
				b = (byte)val.length;
				byteBuffer.put(b);
				LogCvt.debug("toByte["+byteBuffer.position()+"]--" + name+":"+"Len=["+b+"]");
				return b&0xff;
			}
		}
		return -1;
	}
	
	/**
	 * 获取开始索引
	 * @param currPosition
	 * @return
	 */
	int getStartInx(int currPosition) {
		// An explicit start index is absolute in the buffer, so it ignores the current position; a
		// missing or negative one uses the position.
		int start =	getIntByString(this.fldStartInx, -1);
		if (start < 0) {
			start = currPosition;
		}
		return start;
	}
	/**
	 * 获取结束索引
	 * @param len
	 * @param currPosition
	 * @return
	 */
	int getEndInx(ByteBuffer byteBuffer, int currPosition,int len) {
		// Precedence is length byte, then absolute end index, then start plus fldLen; for example,
		// start 10 with fldLen 4 gives 14, and any result past the limit is cut to the limit.
		int end = currPosition;
		if (len != -1) {  // 说明是变长的字符串
			end = currPosition + len;
		} else {
			end = getIntByString(this.fldEndInx, -1);
			if (end < 0) { // 定长
				end = getIntByString(this.fldLen, 0) + currPosition;
			}
		}
		if(end>byteBuffer.limit()){
			end = byteBuffer.limit();
		}
		return end;
	}
	/**
	 * 复制所有字段值
	 * @return
	 */
	public TSopField copy(){
		// Copies each of the eleven fields, value included, into a new independent field object.
		TSopField field = new TSopField();
		field.setFldAlign(this.getFldAlign());
		field.setFldDesc(this.getFldDesc());
		field.setFldEndInx(this.getFldEndInx());
		field.setFldFill(this.getFldFill());
		field.setFldLen(this.getFldLen());
		field.setFldStartInx(this.getFldStartInx());
		field.setIsLen(this.getIsLen());
		field.setMust(this.isMust());
		field.setName(this.getName());
		field.setType(this.getType());
		field.setValue(this.getValue());
		return field;
	}
}
