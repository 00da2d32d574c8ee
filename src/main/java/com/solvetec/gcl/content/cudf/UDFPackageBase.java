/*
 * Holds the PackageBase settings of a format file as name-to-text pairs, and owns the expression
 * parser that head and body processing share. It also keeps the fields whose values depend on
 * final package lengths. After encoding, setRepackField writes those lengths into the fields
 * registered through chkRepackField.
 */
package com.solvetec.gcl.content.cudf;

import com.solvetec.platform.Config;
import com.solvetec.platform.logback.LogCvt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.dom4j.Element;

public class UDFPackageBase {
	public static final String PACK_MODE_BITMAP = "B";// 填充模式为位图方式
	public static final String PACK_MODE_LENGTH = "L";// 填充模式为长度
	public static final String PACK_MODE_DELIMITER = "D";// 填充模式为分隔符
	public static final String PACK_MODE_NAME = "N";// 填充模式为结点名称

	/**
	 * Filled by load from the PackageBase children; a repeated child name keeps the text of the
	 * last one.
	 */
	HashMap<String, String> info = new HashMap<String, String>();

	private ArrayList<UDFPackageField> repack = new ArrayList<UDFPackageField>();// 需重新组包的字段列表

	private UDFPackageParser parser = new UDFPackageParser();

	@SuppressWarnings("unchecked")
	public boolean load(Element xmlCfg) {
		// Cleared so a reload does not keep settings from a previous format file.
		info.clear();
		// 报文整体信息指PackageBase元素
		Element elmtPackageBase = UDFPackage.findXMLPath(xmlCfg,"PackageBase");
		if (elmtPackageBase == null) {
			LogCvt.error("加载配置信息失败，未找到报文基本信息PackageBase");
			return false;
		}
		// 逐个扫描字节点，加载到info中
		List<Element> elements = elmtPackageBase.elements();
		for(Element ele : elements){
			info.put(ele.getName(), ele.getText());
		}

		return true;
	}

	/**
	 * 
	 * @Title: get
	 * @Description: 获取关键字的值
	 * @param key
	 *            关键字
	 * @param dftValue
	 *            默认值，未加载到关键字时，将返回此默认值
	 * @return String
	 * @throws
	 */
	public String get(String key, String dftValue) {
		// The default applies only to absent keys; a present but empty element yields the empty
		// string.
		if (info.containsKey(key)) {
			return info.get(key);
		}
		return dftValue;
	}

	public String get(String key) {
		return get(key, "");
	}

	/**
	 * 
	 * @Title: getPackMode
	 * @Description: 返回填充模式
	 * @param @return
	 * @return String
	 * @throws
	 */
	public String getPackMode() {
		return get("PackMode");
	}

	/**
	 * 
	 * @Title: chkRepackField
	 * @Description:将需要重新组包的字段加入到列表
	 * @param @param field
	 * @return void
	 * @throws
	 */
	public void chkRepackField(UDFPackageField field) {
		// Matching is by substring, so names that merely contain one of the three length keys are
		// also queued.
		if (field.getFldEncodeName().indexOf("_SYS_PACKLEN") >= 0
				|| field.getFldEncodeName().indexOf("_SYS_HEADLEN") >= 0
				|| field.getFldEncodeName().indexOf("_SYS_BODYLEN") >= 0) {
			repack.add(field);
		}
	}

	/**
	 * 
	 * @Title: setRepackField
	 * @Description: 组包报文前重新打包与报文长度相关的字段
	 * @param @param cfg
	 * @param @param bPackData
	 * @param @param iPkgHeadLen
	 * @param @param iPkgBodyLen
	 * @param @return
	 * @return boolean
	 * @throws
	 */
	public boolean setRepackField(Config cfg, byte[] bPackData, int iPkgHeadLen, int iPkgBodyLen) {
		String sRet = "";
		UDFPackageField field = null;
		HashMap<String, Object> mapData = null;
		for (int i = 0; i < repack.size(); i++) {
			// The lengths map is built on the first pass only, and an empty list returns true at
			// once.
			if (i == 0) {
				mapData = new HashMap<String, Object>();
				mapData.put("_SYS_PACKLEN", iPkgHeadLen + iPkgBodyLen);
				mapData.put("_SYS_HEADLEN", iPkgHeadLen);
				mapData.put("_SYS_BODYLEN", iPkgBodyLen);
			}
			field = repack.get(i);
			// Exact key names get the number directly, e.g. _SYS_PACKLEN with head 20 and body 100
			// writes 120 at the field's recorded offset. Any other queued name is evaluated by the
			// parser against the three lengths, and an empty result or a negative encode fails the
			// whole repack.
			if (field.getFldEncodeName().equals("_SYS_PACKLEN")) {
				field.encode(cfg, bPackData, field.getOffset(), null, String.valueOf(iPkgHeadLen + iPkgBodyLen));
			} else if (field.getFldEncodeName().equals("_SYS_HEADLEN")) {
				field.encode(cfg, bPackData, field.getOffset(), null, String.valueOf(iPkgHeadLen));
			} else if (field.getFldEncodeName().equals("_SYS_BODYLEN")) {
				field.encode(cfg, bPackData, field.getOffset(), null, String.valueOf(iPkgBodyLen));
			} else {
				sRet = parser.parse(cfg, field.getFldEncodeName(), mapData);
				if (sRet == null || "".equals(sRet)) {
					LogCvt.error("打包字段失败!无法设置" + field.getFldEncodeName() + "解析错误!");
					return false;
				}
				int iRet = field.encode(cfg, bPackData, field.getOffset(), null, sRet);
				if (iRet < 0) {
					LogCvt.error("打包字段失败!无法设置" + field.getFldEncodeName());
					return false;
				}
			}
		}

		return true;
	}

	public UDFPackageParser parser() {
		return parser;
	}
}
