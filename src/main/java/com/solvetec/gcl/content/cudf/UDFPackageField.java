/*
 * Describes one configured field of a packet and converts it between raw bytes and named values.
 * The four-argument constructor reads the field's settings from an XML element. decode reads the
 * field from a byte array at an offset and adds its value to an UDFPackageUnpackData. encode takes
 * a value from an XML element or a given string, converts it and writes it into a byte array. Both
 * use the shared UDFPackageBase for the pack mode, named settings and the expression parser. They
 * leave the bytes and length of the last call in data and length.
 */
package com.solvetec.gcl.content.cudf;

import com.solvetec.platform.Config;
import com.solvetec.platform.logback.LogCvt;
import com.solvetec.platform.pubfunc.Tools;
import com.solvetec.platform.utils.Util;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Holds one field's parsed settings plus the result of the last decode or encode; an instance is
 * meant to be built by the four-argument constructor before use.
 */
public class UDFPackageField {
	private String pFldName; //字段名

	//配置文件解析
	private String pFldDesc; //字段描述
	/**
	 * Decimal count of length-prefix bytes; empty or "0" means the field has no length prefix.
	 */
	private String pFldLenBytes; //字段长度字节数
	private String pFldLenCode; //字段长度编码
	/**
	 * Parsed with Integer.parseInt, never evaluated as an expression: fixed length on decode when
	 * there is no prefix, and pad-or-truncate length on encode.
	 */
	private String pFldLenExpr; //字段长度表达式
	/**
	 * The default "A" matches none of the constants below, so it converts with plain String bytes
	 * and takes 0x00 as its default fill.
	 */
	private String pFldCode; //字段的编码方式,可配置：LST,ASC,LFI,HFI,BCD,BIN
	/**
	 * Only "R" means right-aligned (pad or strip on the left); any other value is treated as
	 * left-aligned.
	 */
	private String pFldAlign; //字段对齐方式(默认为左对齐)
	/**
	 * Goes through cfgValToByte, so "0x2A2B" is two hex bytes while any other text is used as its
	 * own bytes.
	 */
	private String pFldFill; //字段填充字符，可配置：'X','0x...'
	/**
	 * Written as the field's name in N pack mode, before the name-value separator.
	 */
	private String pFldPackName; //字段TAG
	private String pFldDecodeName; //解码字段名
	private String pFldEncodeName; //编码字段名
	private String pFldListPkgID; //循环包ID
	private String pFldListCntExpr; //循环次数计算表达式

	//预定义参数
	public static final String FLD_ENCODE_LST = "LST"; //循环列表
	public static final String FLD_ENCODE_ASC = "ASC"; //字符编码
	public static final String FLD_ENCODE_LFI = "LFI"; //byte[](低位在前)->long->String
	public static final String FLD_ENCODE_HFI = "HFI"; //byte[](高位在前)->long->String
	public static final String FLD_ENCODE_BIN = "BIN"; //BIN编码
	public static final String FLD_ENCODE_BCD = "BCD"; //BCD编码

	/**
	 * Head fields are always length-framed on decode and get only a length prefix on encode; body
	 * fields follow the package's pack mode.
	 */
	public final static int FLD_TYPE_HEAD = 1;
	public final static int FLD_TYPE_BODY = 2;

	//运行参数
	private int fldType; //字段位置 FLD_TYPE_HEAD 包头, FLD_TYPE_BODY 包体
	private String cfgFile; //配置文件名
	/**
	 * Bytes of the last decoded value or last encoded output, including any framing added on
	 * encode.
	 */
	private byte[] data;
	/**
	 * Bytes consumed by the last decode or written by the last encode, prefix and delimiters
	 * included.
	 */
	private int length;
	/**
	 * Set only by encode; decode's offset parameter shadows this field and leaves it unchanged.
	 */
	private int offset; //编码时有效

	/**
	 * Supplies getPackMode, get(name) settings, parser() and chkRepackField; it is null after the
	 * no-argument constructor.
	 */
	private UDFPackageBase base; //为了用里面的一些配置参数和公用方法

	/**
	 * Leaves base and cfgFile null, so decode and encode cannot run on an instance built this way.
	 */
	public UDFPackageField() {
		fldType = 0;
		pFldName = "";
		pFldDesc = "";
		pFldLenBytes = "";
		pFldLenCode = "";
		pFldLenExpr = "";
		pFldCode = "A";
		pFldAlign = "";
		pFldFill = "";
		pFldPackName = "";
		pFldDecodeName = "";
		pFldEncodeName = "";
		pFldListPkgID = "";
		pFldListCntExpr = "";
	}

	/**
	 * Attributes are read before child elements, so a child element named like an attribute
	 * overrides it.
	 */
	public UDFPackageField(int fpos, String ccfgFile, Element fldCfg,
			UDFPackageBase cbase) {
		fldType = fpos;
		base = cbase;
		cfgFile = ccfgFile;
		pFldName = "";
		pFldDesc = "";
		pFldLenBytes = "";
		pFldLenCode = "";
		pFldLenExpr = "";
		pFldCode = "A";
		pFldAlign = "";
		pFldFill = "";
		pFldPackName = "";
		pFldDecodeName = "";
		pFldEncodeName = "";
		pFldListPkgID = "";
		pFldListCntExpr = "";

		List<?> listAttrs = fldCfg.attributes();
		Iterator<?> iter = listAttrs.iterator();
		while (iter.hasNext()) {
			Attribute attribute = (Attribute) iter.next();
			getElementInfo(attribute);
		}

		List<?> listElmts = fldCfg.elements();
		Iterator<?> iter1 = listElmts.iterator();
		while (iter1.hasNext()) {
			Element appElement = (Element) iter1.next();
			getElementInfo(appElement);
		}

		// Decode and encode names fall back to FldName only after all settings are read, so the
		// order of attributes and elements does not matter here.
		if ("".equals(pFldDecodeName))
			pFldDecodeName = pFldName;
		if ("".equals(pFldEncodeName))
			pFldEncodeName = pFldName;
	}

	/**
	 * Takes a Node so that both Attribute and Element reach it; names must match exactly, and an
	 * unknown non-empty name is logged and otherwise ignored.
	 */
	private void getElementInfo(Node element) {
		if (element.getName().equals("FldName"))
			pFldName = element.getText();
		else if (element.getName().equals("FldDesc"))
			pFldDesc = element.getText();
		else if (element.getName().equals("FldLenBytes"))
			pFldLenBytes = element.getText();
		else if (element.getName().equals("FldLenCode"))
			pFldLenCode = element.getText();
		else if (element.getName().equals("FldLenExpr"))
			pFldLenExpr = element.getText();
		else if (element.getName().equals("FldCode"))
			pFldCode = element.getText();
		else if (element.getName().equals("FldAlign"))
			pFldAlign = element.getText();
		else if (element.getName().equals("FldFill"))
			pFldFill = element.getText();
		else if (element.getName().equals("FldPackName"))
			pFldPackName = element.getText();
		else if (element.getName().equals("FldDecodeName"))
			pFldDecodeName = element.getText();
		else if (element.getName().equals("FldEncodeName"))
			pFldEncodeName = element.getText();
		else if (element.getName().equals("FldListPkgID"))
			pFldListPkgID = element.getText();
		else if (element.getName().equals("FldListCntExpr"))
			pFldListCntExpr = element.getText();
		else if (!"".equals(element.getName()))
			LogCvt.error("Unknown configure of : " + element.getName() + " - "
					+ element.getText());
	}

	/**
	 * Returns the bytes consumed from offset or a negative code: -1 for a list row or length
	 * failure, or the B mode; -2 when the end delimiter is missing; -3 for N mode; -4 for an
	 * unknown mode.
	 */
	public int decode(Config cfg, byte[] bPackData, int offset,
			UDFPackageUnpackData unpackData) {
		// Cleared first so that data and length never carry over from an earlier call.
		data = null;
		length = 0;
		String sVal = "";

		// The list field wraps its rows in an XML node named by the decode name. Each row is a
		// sub-package read straight after the previous one. A count of zero or less yields an
		// empty node and a length of 0.
		if (pFldCode.equals(FLD_ENCODE_LST)) {
			unpackData.setXMLNode(pFldDecodeName);

			int count = base.parser().parseInt(cfg, pFldListCntExpr);

			for (int i = 1; i <= count; i++) {
				UDFPackage spack = new UDFPackage();

				// The local offset grows by each row's length, so row i starts where row i-1
				// ended; rows are named like NAME_ROW_1, NAME_ROW_2.
				int iLen = spack.unpack(cfg, bPackData, offset, cfgFile,
						pFldListPkgID, false);

				if (iLen < 0) {
					LogCvt.error("编码字段[" + pFldName + "失败! 无法处理第" + i
							+ "条明细 数据!");
					return -1;
				} else {
					length = length + iLen;
					offset = offset + iLen;
					unpackData.setXMLNode("RECORD");
					unpackData.add(pFldDecodeName + "_ROW_" + i, spack
							.getUnpackMap(), spack.getUnpackXml());
					unpackData.setXMLNodeEnd("RECORD");
				}
			}

			unpackData.setXMLNodeEnd(pFldDecodeName);
			return length;
		}

		// Head fields use length framing whatever the package's pack mode is.
		if (fldType == FLD_TYPE_HEAD || base.getPackMode().equals("L")) // 头区字段，都按长度模式处理
		{
			int iFldLenBytes = 0;
			int iFldLen = 0;
			String sFldLenVal = "";

			// Example: FldLenBytes "2" with prefix bytes "12" decodes as text to 12, so 12 content
			// bytes follow and length becomes 14.
			if ("".equals(pFldLenBytes) == false) {
				iFldLenBytes = Integer.parseInt(pFldLenBytes);
				if (iFldLenBytes > 0) {
					if (iFldLenBytes > bPackData.length - offset) {
						LogCvt.error("解析字段[" + pFldName + "失败! 报文长度不足,无法读取字段长度!");
						return -1;
					}
					byte[] bFldLenBytes = new byte[iFldLenBytes];
					System.arraycopy(bPackData, offset, bFldLenBytes, 0,
							iFldLenBytes);
					sFldLenVal = dealFldCodeForDecode(pFldLenCode,
							bFldLenBytes);
					iFldLen = Integer.parseInt(sFldLenVal);
				}
			}
			// Without a prefix the length comes from FldLenExpr, so at least one of the two must
			// be numeric or Integer.parseInt throws.
			if (iFldLenBytes == 0)
				iFldLen = Integer.parseInt(pFldLenExpr);

			// The content must fit after the prefix: a 20-byte packet at offset 10 with a 2-byte
			// prefix allows at most 8 bytes, so a length of 9 is rejected.
			if (iFldLen < 0 || iFldLenBytes < 0
					|| iFldLen > bPackData.length - offset - iFldLenBytes) {
				LogCvt.error("解析字段[" + pFldName + "失败! 字段长度[" + iFldLen
						+ "]超出报文范围!");
				return -1;
			}

			data = new byte[iFldLen];
			length = iFldLenBytes + iFldLen;
			System.arraycopy(bPackData, offset + iFldLenBytes, data, 0,
					iFldLen);

			//检查去填充
			if (base.get("DecodeNoFill").equals("1")) {
				byte[] bFldFill;
				if ("".equals(pFldFill)) {
					bFldFill = new byte[1];
					if ("".equals(pFldCode) || pFldCode.equals(FLD_ENCODE_ASC))
						bFldFill[0] = 0x20;
					else
						bFldFill[0] = 0x00;
				} else
					bFldFill = cfgValToByte(pFldFill);

				//只限单字节填充时去填充,多字节扩展太复杂
				if (bFldFill.length == 1) {
					// Right-aligned fields drop leading fill and left-aligned fields drop trailing
					// fill. A right-aligned field made only of fill is kept as is, and a
					// left-aligned one becomes empty.
					if (pFldAlign.equals("R")) {
						int i;
						for (i = 0; i < data.length && data[i] == bFldFill[0]; i++)
							;
						if (i < data.length) {
							byte[] d = new byte[data.length - i];
							System.arraycopy(data, i, d, 0, d.length);
							data = d;
						}
					} else {
						int i;
						for (i = data.length; i > 0
								&& data[i - 1] == bFldFill[0]; i--)
							;
						if (i < data.length) {
							byte[] d = new byte[i];
							System.arraycopy(data, 0, d, 0, d.length);
							data = d;
						}
					}
				}
			}
		} else if (base.getPackMode().equals("B"))
		{
			LogCvt.error("解析字段[" + pFldName + "失败! 位图模式暂未开通!");
			return -1;
		} else if (base.getPackMode().equals("D")) {
			byte[] bEscChar = cfgValToByte(base.get("EscChar"));
			byte[] bFldSStr = cfgValToByte(base.get("FldSStr"));
			byte[] bFldEStr = cfgValToByte(base.get("FldEStr"));

			int iPosStart = offset;
			int iPosEnd = -1;

			int i;
			// 起始字符须紧接在当前位置
			if (bFldSStr.length > 0 && iPosStart < bPackData.length) {
				int j;
				for (j = 0; j < bFldSStr.length && (iPosStart + j) < bPackData.length; j++) {
					if (bPackData[iPosStart + j] != bFldSStr[j])
						break;
				}
				if (j != bFldSStr.length) {
					LogCvt.error("解析字段[" + pFldName
							+ "失败! 未匹配到字段起始字符:" + bFldSStr);
					return -1;
				}
				// The start string is consumed, so the value begins after it.
				iPosStart += bFldSStr.length;
			}
			int escCount = 0;
			// After an escape match i skips the escape bytes, and the loop's own i++ then skips
			// the escaped byte. For example, with escape "\" and end "|", the input a\|b| ends at
			// the second "|".
			for (i = iPosStart; i < bPackData.length; i++) {
				int j;
				boolean bFind = false;

				if (bEscChar.length > 0) {
					for (j = 0; j < bEscChar.length
							&& (i + j) < (bPackData.length); j++) {
						if (bPackData[i + j] != bEscChar[j])
							break;
					}
					if (j == bEscChar.length) {
						escCount++;
						i += bEscChar.length;
						bFind = true;
					}
				}
				if (!bFind && bFldEStr.length > 0) {
					for (j = 0; j < bFldEStr.length
							&& (i + j) < (bPackData.length); j++) {
						if (bPackData[i + j] != bFldEStr[j])
							break;
					}
					if (j == bFldEStr.length) {
						iPosEnd = i;
						break;
					}
				}
			}
			// With an empty end string iPosEnd is never set, so this mode always needs FldEStr
			// configured.
			if (iPosEnd == -1) {
				LogCvt.error("解析字段[" + pFldName + "失败! 未匹配到字段结束字符:"
						+ bFldEStr);
				return -2;
			}

			// The escape bytes are not part of the value: a\|b spans 4 bytes but gives 3, a|b.
			int iLen = iPosEnd - iPosStart - bEscChar.length * escCount;
			byte[] bRet = new byte[iLen];
			int iPos = 0;
			//去掉转义字符
			if (escCount > 0) {
				int pVal = iPosStart;
				// Copies each run before an escape. pVal then points at the escaped byte, so that
				// byte opens the next run and is kept.
				for (i = iPosStart, iPos = 0; i < iPosEnd; i++) {
					int j;

					if (bEscChar.length > 0) {
						for (j = 0; j < bEscChar.length
								&& (i + j) < iPosEnd; j++) {
							if (bPackData[i + j] != bEscChar[j])
								break;
						}
						if (j == bEscChar.length) {
							System.arraycopy(bPackData, pVal, bRet, iPos, i
									- pVal);
							iPos += i - pVal;
							pVal = i + bEscChar.length;
							i += bEscChar.length;
						}
					}
				}
				// Copies the run after the last escape, up to the end delimiter.
				System.arraycopy(bPackData, pVal, bRet, iPos, i - pVal);
				iPos += i - pVal;
				pVal = i + bEscChar.length;
			} else {
				System.arraycopy(bPackData, iPosStart, bRet, 0, iLen);
			}
			data = bRet;
			// Consumed bytes cover the start string, the raw escaped content and the end string.
			length = iPosEnd - offset + bFldEStr.length;
		} else if (base.getPackMode().equals("N")) {
			LogCvt.error("解析字段[" + pFldName + "失败! 名字值模式暂未开通!");
			return -3;
		} else {
			LogCvt.error("解析字段[" + pFldName + "失败! 无法失败的组包模式["
					+ base.getPackMode() + "]");
			return -4;
		}

		// Every non-list path ends here: the bytes are converted by FldCode and stored under the
		// decode name. The parser then gets the current decoded map.
		sVal = dealFldCodeForDecode(pFldCode, data);
		unpackData.add(pFldDecodeName, sVal);

		base.parser().setMapData(unpackData.getMapData());
		return length;
	}

	/**
	 * Only text longer than "0x" that starts with it is hex; an empty string gives an empty array.
	 */
	private byte[] cfgValToByte(String cfgVal) {
		if (cfgVal.length() > 2 && cfgVal.startsWith("0x"))
			return Tools.String2Hexbyte(cfgVal.substring(2));
		else
			return cfgVal.getBytes();
	}

	/**
	 * BCD gives two digits per byte, {0x12,0x34} -> "1234"; BIN gives hex text. HFI reads
	 * big-endian, {0x01,0x00} -> "256", and LFI reverses first, {0x00,0x01} -> "256". The hex must
	 * fit a positive long or Long.parseLong throws.
	 */
	private String dealFldCodeForDecode(String pCode, byte[] bVal) {
		if (pCode.equals(FLD_ENCODE_BCD)) {
			StringBuffer sb = new StringBuffer(bVal.length * 2);
			for (int i = 0; i < bVal.length; i++) {
				sb.append((bVal[i] >>> 4) & 0xF).append(bVal[i] & 0xF);
			}
			return sb.toString();
		} else if (pCode.equals(FLD_ENCODE_BIN)) {
			return Tools.byteArrayToHexString(bVal);
		} else if (pCode.equals(FLD_ENCODE_HFI)) {
			return String.valueOf(Long.parseLong(Util.hex(bVal), 16));
		} else if (pCode.equals(FLD_ENCODE_LFI)) {
			// 低位在前，先反转字节序
			byte[] bInt = new byte[bVal.length];
			for (int i = 0; i < bInt.length; i++)
				bInt[i] = bVal[bVal.length - i - 1];
			return String.valueOf(Long.parseLong(Util.hex(bInt), 16));
		} else
			return new String(bVal);
	}

	/** 处理字段编码，注意 FLD_ENCODE_LST 字段在循环包里单独处理 */
	private byte[] dealFldCode(String pCode, String val) {
		if (pCode.equals(FLD_ENCODE_BCD)) {
			if (val.length() % 2 == 1)
				val = "0" + val;
			byte[] bVal = new byte[val.length() / 2];
			for (int i = 0; i < bVal.length; i++)
				bVal[i] = (byte) (((Integer.parseInt(val.substring(i * 2,
						i * 2 + 1)) << 4) + Integer.parseInt(val.substring(
						i * 2 + 1, i * 2 + 2))) & 0xFF);
			return bVal;
		} else if (pCode.equals(FLD_ENCODE_BIN)) {
			return Tools.String2Hexbyte(val);
		} else if (pCode.equals(FLD_ENCODE_HFI)) {
			byte[] bInt = new byte[8];
			long iVal = Long.parseLong(val);
			bInt[0] = (byte) ((iVal >>> 56) & 0xFF);
			bInt[1] = (byte) ((iVal >>> 48) & 0xFF);
			bInt[2] = (byte) ((iVal >>> 40) & 0xFF);
			bInt[3] = (byte) ((iVal >>> 32) & 0xFF);
			bInt[4] = (byte) ((iVal >>> 24) & 0xFF);
			bInt[5] = (byte) ((iVal >>> 16) & 0xFF);
			bInt[6] = (byte) ((iVal >>> 8) & 0xFF);
			bInt[7] = (byte) ((iVal >>> 0) & 0xFF);
			int iLen;
			// Leading zero bytes are dropped, keeping at least one, so 256 gives {0x01,0x00} and 0
			// gives {0x00}. Negative values keep all eight bytes.
			for (iLen = 0; iLen < 7 && bInt[iLen] == 0; iLen++)
				;
			byte[] bVal = new byte[8 - iLen];
			System.arraycopy(bInt, iLen, bVal, 0, bVal.length);
			return bVal;
		} else if (pCode.equals(FLD_ENCODE_LFI)) {
			byte[] bInt = new byte[8];
			long iVal = Long.parseLong(val);
			bInt[0] = (byte) ((iVal >>> 56) & 0xFF);
			bInt[1] = (byte) ((iVal >>> 48) & 0xFF);
			bInt[2] = (byte) ((iVal >>> 40) & 0xFF);
			bInt[3] = (byte) ((iVal >>> 32) & 0xFF);
			bInt[4] = (byte) ((iVal >>> 24) & 0xFF);
			bInt[5] = (byte) ((iVal >>> 16) & 0xFF);
			bInt[6] = (byte) ((iVal >>> 8) & 0xFF);
			bInt[7] = (byte) ((iVal >>> 0) & 0xFF);
			int iLen;
			for (iLen = 0; iLen < 7 && bInt[iLen] == 0; iLen++)
				;
			byte[] bVal = new byte[8 - iLen];
			for (int i = 0; i < 8 - iLen; i++)
				bVal[i] = bInt[7 - i];
			return bVal;
		} else
			return val.getBytes();
	}

	/**
	 * Fits the value to FldLenExpr: empty, 0 or an equal length returns it untouched, and a
	 * negative value returns null so encode gives -3.
	 */
	private byte[] dealFldLenExpr(byte[] bVal) {
		if ("".equals(pFldLenExpr))
			return bVal;

		int iLen = Integer.parseInt(pFldLenExpr);
		if (iLen < 0) {
			LogCvt.error("处理字段[" + pFldName
					+ "失败! 字段长度FldLenExpr非数字");
			return null;
		}

		if (iLen == 0 || iLen == bVal.length)
			return bVal;

		byte[] bRet = new byte[iLen];
		// Truncation keeps the leading bytes whatever the alignment is.
		if (iLen < bVal.length) {
			System.arraycopy(bVal, 0, bRet, 0, iLen);
			return bRet;
		}

		byte[] bFldFill;
		if ("".equals(pFldFill)) {
			bFldFill = new byte[1];
			if ("".equals(pFldCode) || pFldCode.equals(FLD_ENCODE_ASC))
				bFldFill[0] = 0x20;
			else
				bFldFill[0] = 0x00;
		} else
			bFldFill = cfgValToByte(pFldFill);

		// Example: "12" with length 5, right-aligned, fill "0" gives "00012". Left-aligned with
		// the default fill it gives "12   ". A multi-byte fill repeats from the start of the pad
		// and is cut at its end.
		if (pFldAlign.equals("R")) {
			System.arraycopy(bVal, 0, bRet, iLen - bVal.length, bVal.length);
			for (int i = 0; i < iLen - bVal.length; i++) {
				for (int j = 0; j < bFldFill.length
						&& ((i + j) < iLen - bVal.length); j++) {
					bRet[i + j] = bFldFill[j];
					if (j > 0)
						i++;
				}
			}
		} else {
			System.arraycopy(bVal, 0, bRet, 0, bVal.length);
			for (int i = bVal.length; i < iLen; i++)
				for (int j = 0; j < bFldFill.length && ((i + j) < iLen); j++) {
					bRet[i + j] = bFldFill[j];
					if (j > 0)
						i++;
				}
		}
		return bRet;
	}

	/**
	 * Builds the length prefix for a value of fldValLen bytes, encoded with FldLenCode. Example:
	 * HFI over 2 bytes turns 300 into {0x01,0x2C}.
	 */
	private byte[] dealFldLenBytes(int fldValLen) {
		if ("".equals(pFldLenBytes)) //字段配置里没有长度字段
			return new byte[0];

		int iLen = Integer.parseInt(pFldLenBytes);
		if (iLen < 0) {
			LogCvt.error("处理字段[" + pFldName
					+ "失败! 字段长度字节数FldLenBytes非数字");
			return null;
		}

		if (iLen == 0) //长度字节数为0，不加长度前缀
			return new byte[0];

		byte[] bVal = dealFldCode(pFldLenCode, String.valueOf(fldValLen));
		if (bVal == null) {
			LogCvt.error("处理字段[" + pFldName + "失败! 字段长度字节数编码失败");
			return null;
		}

		byte[] bRet = new byte[iLen];
		// An encoded length wider than the prefix keeps its leading bytes: ASC 1234 in 3 bytes
		// gives "123".
		if (iLen < bVal.length) {
			System.arraycopy(bVal, 0, bRet, 0, iLen);
			return bRet;
		}

		// The pad byte follows FldLenCode: '0' for ASC or none (the length is written as text),
		// else 0x00. With FldLenCode ASC, a length of 12 in 3 bytes gives "012".
		byte[] bFldFill = new byte[1];
		if ("".equals(pFldLenCode) || pFldLenCode.equals(FLD_ENCODE_ASC))
			bFldFill[0] = 0x30;
		else
			bFldFill[0] = 0x00;
		// The length is right-aligned in the prefix, and the loop below fills the bytes in front
		// of it.
		System.arraycopy(bVal, 0, bRet, iLen - bVal.length, bVal.length);

		for (int i = 0; i < iLen - bVal.length; i++)
			for (int j = 0; j < bFldFill.length; j++)
				bRet[i] = bFldFill[j];

		return bRet;
	}

	/**
	 * Adds framing to a body field by pack mode. D: start + escaped value + end. L: start + length
	 * prefix + value + end. N: start + pack name + separator + escaped value + end. Any other mode
	 * returns the value unchanged.
	 */
	private byte[] dealPackMode(byte[] bVal) {
		byte[] bRet = bVal;
		if (base.getPackMode().equals("D")) {
			byte[] bEscChar = cfgValToByte(base.get("EscChar"));
			byte[] bFldSStr = cfgValToByte(base.get("FldSStr"));
			byte[] bFldEStr = cfgValToByte(base.get("FldEStr"));

			int escCount = 0;
			// && binds tighter than ||, so escaping is off when there is no escape string or when
			// start and end are both empty.
			if (bEscChar.length <= 0 || bFldSStr.length <= 0
					&& bFldEStr.length <= 0)
				escCount = 0;
			else {
				for (int i = 0; i < bVal.length; i++) {
					int j;
					for (j = 0; j < bEscChar.length && (i + j) < bVal.length; j++) {
						if (bVal[i + j] != bEscChar[j])
							break;
					}
					if (j == bEscChar.length) {
						escCount++;
					}
					if (bFldEStr.length > 0) {
						for (j = 0; j < bFldEStr.length && (i + j) < bVal.length; j++) {
							if (bVal[i + j] != bFldEStr[j]) /* 不相等 */
								break;
						}
						if (j == bFldEStr.length) escCount++;
					}
				}
			}

			// Each counted position gets one escape inserted before it, which sets the output
			// size.
			int iLen = bFldSStr.length + bVal.length + bEscChar.length
					* escCount + bFldEStr.length;
			bRet = new byte[iLen];
			int iPos = 0;
			System.arraycopy(bFldSStr, 0, bRet, iPos, bFldSStr.length);
			iPos += bFldSStr.length;

			if (escCount == 0) 
			{
				System.arraycopy(bVal, 0, bRet, iPos, bVal.length);
				iPos += bVal.length;
			} 
			else 
			{
				int i, j, pVal;
				// Example with escape "\", no start and end "|": value a|b becomes a\|b|, which
				// decode above reads back as a|b.
				for (i = 0, pVal = 0; i < bVal.length; i++) {
					for (j = 0; j < bEscChar.length && (i + j) < bVal.length; j++) {
						if (bVal[i + j] != bEscChar[j])
							break; /* 如果没匹配，就取下一个字节比较 */
					}
					if (j == bEscChar.length) {
						System.arraycopy(bVal, pVal, bRet, iPos, i - pVal);
						iPos += i - pVal;
						pVal += i - pVal;
						System.arraycopy(bEscChar, 0, bRet, iPos,
								bEscChar.length);
						iPos += bEscChar.length;
					}

					if (bFldEStr.length > 0) {
						for (j = 0; j < bFldEStr.length
								&& (i + j) < bVal.length; j++) {
							if (bVal[i + j] != bFldEStr[j]) /* 不相等 */
								break;
						}
						if (j == bFldEStr.length) /* 表示相等 */
						{
							System.arraycopy(bVal, pVal, bRet, iPos, i - pVal);
							iPos += i - pVal;
							pVal += i - pVal;
							System.arraycopy(bEscChar, 0, bRet, iPos,
									bEscChar.length);
							iPos += bEscChar.length;
						}
					}
				}

				// Appends the bytes after the last inserted escape.
				if (pVal < bVal.length) // 追加剩余字节
				{
					System.arraycopy(bVal, pVal, bRet, iPos, bVal.length - pVal);
					iPos += bVal.length - pVal;
				}
			}
			System.arraycopy(bFldEStr, 0, bRet, iPos, bFldEStr.length);
			iPos += bFldEStr.length;
		} else if (base.getPackMode().equals("L")) {
			byte[] bFldSStr = cfgValToByte(base.get("FldSStr"));
			byte[] bFldEStr = cfgValToByte(base.get("FldEStr"));
			// A null prefix makes encode return -4.
			byte[] bFldLenBytes = dealFldLenBytes(bVal.length);
			if (bFldLenBytes == null) {
				LogCvt.error("处理字段[" + pFldName + "失败! 字段长度字节数失败");
				return null;
			}
			int iLen = bFldSStr.length + bFldLenBytes.length + bVal.length
					+ bFldEStr.length;
			bRet = new byte[iLen];
			int iPos = 0;
			System.arraycopy(bFldSStr, 0, bRet, iPos, bFldSStr.length);
			iPos += bFldSStr.length;
			System.arraycopy(bFldLenBytes, 0, bRet, iPos, bFldLenBytes.length);
			iPos += bFldLenBytes.length;
			System.arraycopy(bVal, 0, bRet, iPos, bVal.length);
			iPos += bVal.length;
			System.arraycopy(bFldEStr, 0, bRet, iPos, bFldEStr.length);
			iPos += bFldEStr.length;
		} else if (base.getPackMode().equals("N")) {
			byte[] bEscChar = cfgValToByte(base.get("EscChar"));
			byte[] bFldSStr = cfgValToByte(base.get("FldSStr"));
			byte[] bFldEStr = cfgValToByte(base.get("FldEStr"));
			byte[] bFldNVSStr = cfgValToByte(base.get("FldNVSStr"));
			byte[] bFldPackName = cfgValToByte(pFldPackName);
			int escCount = 0;
			if (bEscChar.length <= 0 || bFldSStr.length <= 0
					&& bFldEStr.length <= 0)
				escCount = 0;
			else {
				// N mode also escapes occurrences of the start string, since the start string
				// marks each field here.
				for (int i = 0; i < bVal.length; i++) {
					int j;
					for (j = 0; j < bEscChar.length && (i + j) < bVal.length; j++) {
						if (bVal[i + j] != bEscChar[j])
							break;
					}
					if (j == bEscChar.length) {
						escCount++;
					}
					if (bFldSStr.length > 0) {
						for (j = 0; j < bFldSStr.length
								&& (i + j) < bVal.length; j++) {
							if (bVal[i + j] != bFldSStr[j])
								break;
						}
						if (j == bFldSStr.length)
							escCount++;
					}
					if (bFldEStr.length > 0) {
						for (j = 0; j < bFldEStr.length
								&& (i + j) < bVal.length; j++) {
							if (bVal[i + j] != bFldEStr[j])
								break;
						}
						if (j == bFldEStr.length)
							escCount++;
					}
				}
			}

			int iLen = bFldSStr.length + bFldPackName.length
					+ bFldNVSStr.length + bVal.length + bEscChar.length
					* escCount + bFldEStr.length;
			bRet = new byte[iLen];
			int iPos = 0;
			System.arraycopy(bFldSStr, 0, bRet, iPos, bFldSStr.length);
			iPos += bFldSStr.length;
			System.arraycopy(bFldPackName, 0, bRet, iPos, bFldPackName.length);
			iPos += bFldPackName.length;
			System.arraycopy(bFldNVSStr, 0, bRet, iPos, bFldNVSStr.length);
			iPos += bFldNVSStr.length;

			if (escCount == 0) {
				System.arraycopy(bVal, 0, bRet, iPos, bVal.length);
				iPos += bVal.length;
			} else {
				int i, j, pVal;
				for (i = 0, pVal = 0; i < bVal.length; i++) {
					for (j = 0; j < bEscChar.length && (i + j) < bVal.length; j++) {
						if (bVal[i + j] != bEscChar[j])
							break;
					}
					if (j == bEscChar.length) {
						System.arraycopy(bVal, pVal, bRet, iPos, i - pVal);
						iPos += i - pVal;
						pVal += i - pVal;
						System
								.arraycopy(bEscChar, 0, bRet, iPos,
										bEscChar.length);
						iPos += bEscChar.length;
					}

					if (bFldSStr.length > 0) {
						for (j = 0; j < bFldSStr.length
								&& (i + j) < bVal.length; j++) {
							if (bVal[i + j] != bFldSStr[j])
								break;
						}
						if (j == bFldSStr.length) {
							System.arraycopy(bVal, pVal, bRet, iPos, i - pVal);
							iPos += i - pVal;
							pVal += i - pVal;
							System.arraycopy(bEscChar, 0, bRet, iPos,
									bEscChar.length);
							iPos += bEscChar.length;
						}
					}

					if (bFldEStr.length > 0) {
						for (j = 0; j < bFldEStr.length
								&& (i + j) < bVal.length; j++) {
							if (bVal[i + j] != bFldEStr[j])
								break;
						}
						if (j == bFldEStr.length) {
							System.arraycopy(bVal, pVal, bRet, iPos, i - pVal);
							iPos += i - pVal;
							pVal += i - pVal;
							System.arraycopy(bEscChar, 0, bRet, iPos,
									bEscChar.length);
							iPos += bEscChar.length;
						}
					}
				}

				if (pVal < bVal.length) {
					System.arraycopy(bVal, pVal, bRet, iPos, bVal.length - pVal);
					iPos += bVal.length - pVal;
				}
			}
			System.arraycopy(bFldEStr, 0, bRet, iPos, bFldEStr.length);
			iPos += bFldEStr.length;
		}
		return bRet;
	}

	/**
	 * Writes at offset into packData and returns the bytes written or a negative code: -2 for a
	 * list row failure, -3 for a length failure, -4 for a framing failure, -101 for the B mode.
	 * packData must have room, or System.arraycopy throws.
	 */
	public int encode(Config cfg, byte[] packData, int offset,
			Element xmlData, String setVal) {
		String sVal = "";
		byte btmpData[];
		this.offset = offset;
		
		// A list element found through findXMLPath gives one row per child element, packed with
		// the list sub-package and written back to back; a missing element writes nothing and
		// returns 0.
		if (pFldCode.equals(FLD_ENCODE_LST)) 
		{
			int iLen = 0;
			Element elmtList = UDFPackage.findXMLPath(xmlData, pFldEncodeName);
			if (elmtList == null)
				return iLen;

			List<?> ls = elmtList.elements();
			Iterator<?> iter = ls.iterator();
			while (iter.hasNext()) {
				Element ele = (Element) iter.next();
				UDFPackage spack = new UDFPackage();
				btmpData = spack.pack(cfg, ele, cfgFile, pFldListPkgID, false);
				if ( btmpData==null)
				{
					LogCvt.error("编码字段[" + pFldName + "失败! 无法处理明细数据!");
					return -2;
				}
				else
				{
					System.arraycopy(btmpData, 0, packData, offset, btmpData.length);
					offset += btmpData.length;
					iLen += btmpData.length;
				}
			}
			length = iLen;
			return iLen;
		} 
		else 
		{
			// An explicit setVal takes priority. Otherwise the text of a direct child element
			// named by the encode name is used, and a missing child gives an empty string.
			if (setVal == null) {
				if ("".equals(pFldEncodeName) == false) {
					Element elmtTmp = xmlData.element(pFldEncodeName);
					if (elmtTmp == null)
						sVal = "";
					else
						sVal = elmtTmp.getText();
				}
			} 
			else
				sVal = setVal;


			data = dealFldCode(pFldCode, sVal);
			if (data == null) {
				LogCvt.error("编码字段[" + pFldName + "失败! 无法处理的编码值[" + sVal + "]");
				return -2;
			}

			// Encoding runs in order: conversion by FldCode, then fitting to FldLenExpr, then
			// framing, so the length prefix counts the fitted bytes.
			data = dealFldLenExpr(data);
			if (data == null) {
				LogCvt.error("编码字段[" + pFldName + "失败! 无法处理数据长度!");
				return -3;
			}

			// Head fields are written without pack-mode framing, but with the length prefix that
			// decode reads.
			if (fldType == FLD_TYPE_BODY) 
			{
				data = dealPackMode(data);
				if ( data == null) 
				{
					LogCvt.error("编码字段[" + pFldName + "失败! 无法处理数据打包!");
					return -4;
				}
			}
			else
			{
				byte[] bFldLenBytes = dealFldLenBytes(data.length);
				if (bFldLenBytes == null)
					return -4;
				data = ByteBuffer.allocate(bFldLenBytes.length + data.length).put(bFldLenBytes).put(data).array();
			}
			
			// This is checked after framing and before anything is copied, so packData stays
			// unchanged on -101.
			if (base.getPackMode().equals("B")) 
			{
				LogCvt.error("编码字段[" + pFldName + "失败! 位图模式暂未开通!");
				return -101;
			}

			System.arraycopy(data, 0, packData, offset, data.length);
			length = data.length;

			// chkRepackField receives this field only when the value came from the XML data, not
			// from setVal.
			if ( setVal==null ) base.chkRepackField(this);
			return length;
		}
	}

	public String getFldEncodeName() {
		return pFldEncodeName;
	}

	/**
	 * Start position of the last encode; decode does not update it.
	 */
	public int getOffset() {
		return offset;
	}

	public String getpFldDesc() {
		return pFldDesc;
	}

	public void setpFldDesc(String pFldDesc) {
		this.pFldDesc = pFldDesc;
	}



}
