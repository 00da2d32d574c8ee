/*
 * Wraps a fixed-format UDF byte package as XML content: unpackUdf decodes bytes through UDFPackage
 * and keeps both the XML text and the parsed ContentXml, while packUdf turns the held ContentXml
 * back into bytes. Both pick the request or response format file from Config by the flag passed
 * in. packUdf needs content set first, either by a successful unpackUdf or by setContent.
 */
package com.solvetec.gcl.content.cudf;

import com.solvetec.gcl.content.Content;
import com.solvetec.gcl.content.ContentCodec;
import com.solvetec.gcl.content.ContentDecoder;
import com.solvetec.gcl.content.cxml.ContentXml;
import com.solvetec.platform.Config;
import com.solvetec.platform.logback.LogCvt;

import java.nio.ByteBuffer;

public class ContentUdf extends Content {

	private ContentXml content = null;
	private String unpackXml = "";

	public static final String Type_Udf = "my/udf";

	public ContentUdf() {
		super();
	}

	@Override
	public String getType() {
		return Type_Udf;
	}

	@Override
	public byte[] getBytes(Config cfg) throws Exception {
		return ContentUdfCodec.getInstance().encode(this, cfg);
	}

	/**
	 * 解包
	 * 
	 * @param inBytes
	 * @param cfg
	 * @param reqFlag
	 * @param reqPkgID
	 * @return
	 * @throws Exception
	 */
	public boolean unpackUdf(byte[] inBytes, Config cfg, int reqFlag, String reqPkgID) throws Exception {

		String cfgFile = cfg.gets("ReqUdfCfgFile");
		// For responses the RspUdfCfgFile format is used and a given ID gains the RSP_ prefix,
		// e.g. 0101 becomes RSP_0101; an empty ID stays empty, so the body is then chosen by
		// PkgIDExpr instead.
		if (reqFlag == ContentCodec.PKG_FLAG_RSP) {
			cfgFile = cfg.gets("RspUdfCfgFile");
			if (!"".equals(reqPkgID)) {
				reqPkgID = "RSP_" + reqPkgID;
			}
		}

		UDFPackage pkg = new UDFPackage();
		int iLen = pkg.unpack(cfg, inBytes, 0, cfgFile, reqPkgID, true);

		if (iLen < 0) {
			LogCvt.error("解包失败!" + iLen);
			return false;
		}
		// Unconsumed trailing bytes count as failure, e.g. 120 bytes in but 100 decoded.
		if (iLen != inBytes.length) {
			LogCvt.error("解包失败!数据包字节数：" + inBytes.length + "，解包字节数：" + iLen);
			return false;
		}

		// 获取解包后xml格式数据
		unpackXml = pkg.getUnpackXmlWithRoot();
		content = (ContentXml) ContentDecoder.decode("my/xml",
				ByteBuffer.wrap(unpackXml.getBytes()), new Config());
		return true;
	}

	public String getUnpackXml() {
		return unpackXml;
	}

	public ContentXml toXML() {
		return content;
	}

	public void setContent(ContentXml content) {
		this.content = content;
	}

	/**
	 * 打包
	 * 
	 * @param cfg
	 * @param reqFlag
	 * @return
	 * @throws Exception
	 */
	public byte[] packUdf(Config cfg, int reqFlag) throws Exception {

		String pkgID = "";
		String cfgFile = cfg.gets("ReqUdfCfgFile");
		if (reqFlag == ContentCodec.PKG_FLAG_RSP) {
			cfgFile = cfg.gets("RspUdfCfgFile");
		}

		UDFPackage pkg = new UDFPackage();
		return pkg.pack(cfg, content.getRoot(), cfgFile, pkgID, true);
	}

	public static void main(String[] argv) {

	}

}
