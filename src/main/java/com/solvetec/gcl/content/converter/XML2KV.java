/*
 * Renders an XML message as KV text. It first maps the message with XML2Jason, then writes the
 * fields of its KV_HEAD, KV_BODY and KV_FOOT sections into one string. Head fields follow the
 * order of ContentKV.headFields, and body fields follow the layout that commonFields gives for the
 * message's command. Fields missing from those tables are left out. setCommonFields must be called
 * before converting a message that has a KV_BODY, or getInstance throws.
 */
package com.solvetec.gcl.content.converter;

import com.solvetec.gcl.content.Content;
import com.solvetec.gcl.content.cmap.ContentMap;
import com.solvetec.gcl.content.cxml.ContentXml;
import com.solvetec.gcl.content.kv.CommonFields;
import com.solvetec.gcl.content.kv.ContentKV;
import com.solvetec.platform.Config;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 
 * <pre>
 * Comments: xml报文转换为kv报文  
 * </pre>
 * 
 */
public class XML2KV implements Convertor {

	/**
	 * Supplies the request and response command field names and the body layouts keyed by command
	 * value; it stays null until setCommonFields is called.
	 */
	private CommonFields commonFields;

	public void setCommonFields(CommonFields commonFields) {
		this.commonFields = commonFields;
	}

	private CommonFields getInstance() {
		if (commonFields == null) {
			throw new RuntimeException("Please inherit CommonFields.class at first , and set up before use XML2KV !!!");
		}
		return commonFields;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public Content convert(Content c) throws Exception {

		ContentXml xml = (ContentXml) c;
		XML2Jason x2j = new XML2Jason();
		ContentMap c_map = (ContentMap) x2j.convert(xml);
		StringBuffer buffer = new StringBuffer("");
		// 交易内容报文头部
		if (c_map.get("KV_HEAD") != null) {
			// Each section is expected as a list whose first item is a list whose first item is
			// the field map. An empty list at either level skips the section.
			ArrayList array = (ArrayList) c_map.get("KV_HEAD");
			if (!array.isEmpty()) {
				ArrayList arr = (ArrayList) array.get(0);
				if (!arr.isEmpty()) {
					HashMap<String, Object> k_v_h = (HashMap<String, Object>) arr.get(0);
					Object[] keys = k_v_h.keySet().toArray();
					// The outer loop fixes the output order. The inner search only checks that the
					// key is present, so a head field absent from the map writes nothing, and a
					// map key not in headFields is dropped.
					for (int i = 0; i < ContentKV.headFields.length; i++) {
						String field = ContentKV.headFields[i][0];
						for (int j = 0; j < keys.length; j++) {
							String key = keys[j].toString();
							if (field.equals(key)) {
								buffer.append(key).append(" ").append(k_v_h.get(key)).append("\n");
								break;
							}
						}
					}
				}
			}
		}
		
		if (c_map.get("KV_BODY") != null) {
			CommonFields commonFields = getInstance();
			ArrayList array = (ArrayList) c_map.get("KV_BODY");
			if (!array.isEmpty()) {
				ArrayList arr = (ArrayList) array.get(0);
				if (!arr.isEmpty()) {
					HashMap<String, Object> k_v_b = (HashMap<String, Object>) arr.get(0);
					Object[] keys = k_v_b.keySet().toArray();
					// 报文体内容
					buffer.append("content:").append("\n");
					// The request command field is tried first. The response command field picks a
					// layout from the response map only when the request command is absent.
					Object cmd = k_v_b.get(commonFields.getRequestCommand());
					String[][] struct = null;
					if (cmd != null) {
						struct = (String[][]) commonFields.getRequestMap().get(cmd);
					}
					if (cmd == null) {
						struct = (String[][]) commonFields.getResponseMap().get(k_v_b.get(commonFields.getResponseCommand()));
					}
					// Stops the conversion when neither command resolves to a layout, instead of
					// emitting a body with no fields.
					if (struct == null) {
						throw new Exception("KV_BODY: no body layout for its command");
					}
					// Same ordering rule as the head; key and value are separated by
					// ContentKV.separator_field.
					for (int i = 0; i < struct.length; i++) {
						String field = struct[i][0];
						for (int j = 0; j < keys.length; j++) {
							String key = keys[j].toString();
							if (field.equals(key)) {
								buffer.append(key).append(ContentKV.separator_field).append(k_v_b.get(key)).append("\n");
								break;
							}
						}
					}
				}
			}
		}

		// 交易内容报文尾部
		if (c_map.get("KV_FOOT") != null) {
			ArrayList array = (ArrayList) c_map.get("KV_FOOT");
			if (!array.isEmpty()) {
				ArrayList arr = (ArrayList) array.get(0);
				if (!arr.isEmpty()) {
					HashMap<String, Object> k_v_f = (HashMap<String, Object>) arr.get(0);
					Object[] keys = k_v_f.keySet().toArray();
					// Foot keys come in HashMap iteration order, not from a layout, and each key
					// is followed directly by its value.
					buffer.append("content:").append("\n");
					for (int i = 0; i < keys.length; i++) {
						String key = keys[i].toString();
						buffer.append(key).append("").append(k_v_f.get(key)).append("");
					}
				}
			}
		}
		Config cfg = new Config();
		cfg.set("charset", Charset.defaultCharset().displayName());
		ContentKV c_kv = new ContentKV();
		c_kv.setKV_STR(buffer.toString());
		return c_kv;
	}
}
