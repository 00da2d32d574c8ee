/*
 * Maps the command names of a key-value message format to field tables for requests, responses and
 * failed responses, plus one table of header fields; each table row gives a field name, a length
 * and an example. getMap uses these tables to cut a flat message map down to its header fields, or
 * to the body fields of the command that the message carries. It picks the failure table when 操作结果
 * is present and not "0". The three lookup maps are static and only the constructor fills them, so
 * an instance (for example from getInstance) must exist before body lookups can find anything.
 * Header lookups work without an instance.
 */
package com.solvetec.gcl.content.kv;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class ExampleCommonFields extends CommonFields {

	/**
	 * Keyed by the command text, in both its plain form and its ": "-prefixed form; each value is
	 * one of the String[][] tables below. Because it is static, every instance shares it.
	 */
	private static final Map<String, Object> reqstructMap = new TreeMap<String, Object>();
	/**
	 * Keyed like reqstructMap, but holds the normal response tables. getMap falls back to it
	 * whenever no error table applies.
	 */
	private static final Map<String, Object> respstructMap = new TreeMap<String, Object>();
	/**
	 * Holds the response tables used when 操作结果 is present and not "0". Only the fee-query, top-up
	 * and bill-creation commands have entries here; the others keep their normal response table.
	 */
	private static final Map<String, Object> errorMap = new TreeMap<String, Object>();

	/**
	 * Returns a new map holding only those entries of hm whose keys appear in the chosen table and
	 * whose values are non-null. hm itself is not changed. Any headOrBody other than "head" or
	 * "body", or a command with no table, gives an empty map.
	 */
	public static HashMap<String, Object> getMap(HashMap<String, Object> hm,String headOrBody,String command, String type) {
		// The result is always a fresh map, even on the empty-result paths, so callers can change
		// it without touching hm.
		HashMap<String, Object> child = new HashMap<String, Object>();

		// The header branch ignores both command and type and reads only the static headFields
		// table, so it works even before any instance has been built.
		if ("head".equals(headOrBody)) {
			for (int i = 0; i < headFields.length; i++) {
				String key = headFields[i][0];
				// Header and body fields are read from the same flat map, so one message map can
				// be passed once with "head" and once with "body".
				Object val = hm.get(key);
				if (val != null)
					child.put(key, val);
			}
			return child;
		} else if ("body".equals(headOrBody)) {
			// command is the key in hm whose value is the command text. The request tables start
			// with 命令 and the response tables with 回应, and those values match the lookup keys. If
			// hm has nothing under command, cmd is null and the TreeMap lookups below throw
			// NullPointerException. A non-String value can throw ClassCastException.
			Object cmd = hm.get(command);
			String[][] body = null;
			// type must not be null on this path, because it is dereferenced here. The "req" test
			// below is null-tolerant.
			if(type.equals("resp")){
				// A response without 操作结果 is always filtered by the normal table, even for
				// commands that have an error table.
				if(hm.get("操作结果")==null){
					body = (String[][]) respstructMap.get(cmd);
				}else{
					// Only the text "0" after trimming counts as success, so " 0 " succeeds while
					// "00" or "1" select the error table, where the command has one.
					String respmsg = hm.get("操作结果").toString().trim();
					// Example: hm = {回应: "话费充值/充值", 充值金额: "10", 扣款金额: "9.8", 操作结果: "1", 错误描述: "x"}
					// with command "回应" and type "resp". The command has an error table, so the
					// result keeps only 回应, 操作结果 and 错误描述, and drops both amounts.
					if (!"0".equals(respmsg) && errorMap.get(cmd) != null){
						body = (String[][]) errorMap.get(cmd);
					}else{
						body = (String[][]) respstructMap.get(cmd);
					}	
				}
			}else if("req".equals(type)){
				body = (String[][]) reqstructMap.get(cmd);
			}
			// Reached when the command has no registered table, when the constructor has not run
			// yet, or when type is neither "resp" nor "req".
			if (body == null)
				return child;
			// Only the first column of each row is used here; the length and example columns play
			// no part in the filtering.
			for (int i = 0; i < body.length; i++) {
				String key = body[i][0];
				Object val = hm.get(key);
				if (val != null)
					child.put(key, val);
			}
			return child;
		}
		// Any headOrBody value other than "head" or "body", including null, ends here.
		return child;
	}

	/**************************************** 以下是正确的请求字段 ****************************************/                                                //字段名   字段长度	  示例

	public static final String[][] req_body_hfflcx = new String[][] { { "命令", "20", "话费充值/查询费率" }, { "运营商", "20", "移动|联通|电信" }, { "手机号", "11", "" }, { "充值金额", "17", "" }, };
	/**
	 * Each table row is {name, length, example}. The length is text, not always a number:
	 * elsewhere it is "n", "7 or 8" or "". The first row of a response table names the command the
	 * table belongs to.
	 */
	public static final String[][] resp_body_hfflcx = new String[][] { { "回应", "20", "话费充值/查询费率" }, { "充值金额", "17", "" }, { "扣款金额", "17", "" }, { "操作结果", "10", "" }, { "错误描述", "100", "" }, };
	
	/**
	 * Same as the normal fee-query response, minus 扣款金额.
	 */
	public static final String[][] resp_body_hfflcx_error = new String[][] { { "回应", "20", "话费充值/查询费率" },{ "充值金额", "17", "" }, { "操作结果", "10", "" }, { "错误描述", "100", "" }, };
	
	public static final String[][] req_body_zfbflcx = new String[][] { { "命令", "20", "支付宝/查询费率" }, { "业务类型", "20", "14204|13204" }, { "费率规则", "14", "" }, { "金额", "17", "" } };
	public static final String[][] resp_body_zfbflcx = new String[][] { { "回应", "20", "支付宝/查询费率" }, { "业务类型", "17", "" }, { "金额", "17", "" }, { "费率", "17", "" }, { "费率规则", "14", "" }, { "费率描述", "100", "" }, { "操作结果", "10", "" }, { "错误描述", "100", "" }, };
	
	/**
	 * Drops 费率, 费率规则 and 费率描述 from the normal response, but keeps 业务类型 and 金额.
	 */
	public static final String[][] resp_body_zfbflcx_error = new String[][] { { "回应", "20", "支付宝/查询费率" },{ "业务类型", "17", "" }, { "金额", "17", "" }, { "操作结果", "10", "" }, { "错误描述", "100", "" }, };
	
	
	public static final String[][] req_body_hfcz = new String[][] { { "命令", "20", "话费充值/充值" }, { "创建方流水", "20", "" }, { "运营商", "20", "移动|联通|电信" }, { "手机号", "11", "" }, { "充值金额", "17", "" }, { "扣款金额", "17", "" } };
	public static final String[][] resp_body_hfcz = new String[][] { { "回应", "20", "话费充值/充值" }, { "充值金额", "17", "" }, { "扣款金额", "17", "" }, { "操作结果", "10", "" }, { "错误描述", "100", "" } };
	
	/**
	 * Keeps only the command row, 操作结果 and 错误描述.
	 */
	public static final String[][] resp_body_hfcz_error = new String[][] { { "回应", "20", "话费充值/充值" },{ "操作结果", "10", "" }, { "错误描述", "100", "" } };
	
	public static final String[][] req_body_zfbzz = new String[][] { { "命令", "20", "账单/1创建" }, { "创建方流水", "16", "" }, { "授权", "10", "连接授权" }, { "创建人", "50", "" }, { "支付人", "100", "" }, { "收款人", "100", "" }, { "附加参数", "100", "" }, { "账单类型", "30", "普通账单" }, { "币种", "6", "人民币" }, { "金额", "17", "" }, { "说明", "200", "" }, { "有效期", "20", "" }, { "费率规则", "14", "" } };
	public static final String[][] resp_body_zfbzz = new String[][] { { "回应", "20", "账单/1创建" }, { "操作结果", "10", "" }, { "错误描述", "100", "" }, { "创建方流水", "16", "" }, { "账单流水号", "20", "" }, { "账单状态", "10", "" }, { "费率", "17", "" }, { "费率规则", "14", "" }, { "费率描述", "100", "" }, { "支付类型", "30", "" }, { "支付路径", "100", "" }, { "创建时间", "30", "" } };
	
	/**
	 * Same three-field shape as the top-up error table, for bill creation.
	 */
	public static final String[][] resp_body_zfbzz_error = new String[][] { { "回应", "20", "账单/1创建" }, { "操作结果", "10", "" }, { "错误描述", "100", "" } };
	
	
	public static final String[][] req_body_zfbkk = new String[][] { { "命令", "20", "支付/1请求支付" }, { "创建方流水", "16", "" }, { "支付人", "100", "" }, { "收款人", "100", "" }, { "支付类型", "20", "" }, { "币种", "6", "人民币" }, { "金额", "17", "" }, { "说明", "200", "" } };
	/**
	 * From this table on, 操作结果 is given a length of 6, not the 10 used in the tables above.
	 * Lengths belong to each table, not to each field name.
	 */
	public static final String[][] resp_body_zfbkk = new String[][] { { "回应", "20", "支付/1请求支付" }, { "操作结果", "6", "" }, { "错误描述", "200", "" }, { "支付时间", "20", "" }, { "支付流水号", "20", "" }, { "支付凭据", "100", "" } };
	
	
	public static final String[][] req_body_zfbzfcz = new String[][] { { "命令", "20", "支付/3支付冲正" }, { "支付流水号", "20", "" } };
	public static final String[][] resp_body_zfbzfcz = new String[][] { { "回应", "20", "支付/3支付冲正" }, { "支付流水号", "20", "" }, { "支付人", "100", "" }, { "收款人", "100", "" }, { "币种", "6", "人民币" }, { "支付类型", "20", "" }, { "支付时间", "20", "" }, { "冲正时间", "20", "" }, { "操作结果", "6", "" }, { "错误描述", "200", "" }, { "说明", "200", "" } };

	
	/**
	 * The paid, payment-failed, timeout and exception notification requests share this exact field
	 * list; only the command text in the first row differs. Their responses share one four-field
	 * shape too.
	 */
	public static final String[][] req_body_zfbcgtz = new String[][] { { "命令", "20", "账单/9已支付通知" }, { "账单流水号", "16", "" }, { "创建人", "200", "" }, { "支付人", "100", "" }, { "收款人", "100", "" }, { "附加参数", "100", "" }, { "账单类型", "50", "" }, { "币种", "6", "人民币" }, { "金额", "17", "" }, { "费率", "17", "" }, { "有效期", "20", "" }, { "账单状态", "10", "" }, { "创建时间", "20", "" }, { "支付流水号1", "20", "" }, { "支付结果1", "6", "" }, { "支付凭据1", "20", "" }, { "支付流水号2", "20", "" }, { "支付结果2", "6", "" }, { "支付凭据2", "20", "" }, { "说明", "200", "" } };
	public static final String[][] resp_body_zfbcgtz = new String[][] { { "回应", "20", "账单/9已支付通知" }, { "账单流水号", "16", "" }, { "操作结果", "6", "" }, { "错误描述", "200", "" } };
	
	
	public static final String[][] req_body_zfbsbtz = new String[][] { { "命令", "20", "账单/11支付失败通知" }, { "账单流水号", "16", "" }, { "创建人", "200", "" }, { "支付人", "100", "" }, { "收款人", "100", "" }, { "附加参数", "100", "" }, { "账单类型", "50", "" }, { "币种", "6", "人民币" }, { "金额", "17", "" }, { "费率", "17", "" }, { "有效期", "20", "" }, { "账单状态", "10", "" }, { "创建时间", "20", "" }, { "支付流水号1", "20", "" }, { "支付结果1", "6", "" }, { "支付凭据1", "20", "" }, { "支付流水号2", "20", "" }, { "支付结果2", "6", "" }, { "支付凭据2", "20", "" }, { "说明", "200", "" } };
	public static final String[][] resp_body_zfbsbtz = new String[][] { { "回应", "20", "账单/11支付失败通知" }, { "账单流水号", "16", "" }, { "操作结果", "6", "" }, { "错误描述", "200", "" } };

	
	public static final String[][] req_body_zfbcstz = new String[][] { { "命令", "20", "账单/15超时通知" }, { "账单流水号", "16", "" }, { "创建人", "200", "" }, { "支付人", "100", "" }, { "收款人", "100", "" }, { "附加参数", "100", "" }, { "账单类型", "50", "" }, { "币种", "6", "人民币" }, { "金额", "17", "" }, { "费率", "17", "" }, { "有效期", "20", "" }, { "账单状态", "10", "" }, { "创建时间", "20", "" }, { "支付流水号1", "20", "" }, { "支付结果1", "6", "" }, { "支付凭据1", "20", "" }, { "支付流水号2", "20", "" }, { "支付结果2", "6", "" }, { "支付凭据2", "20", "" }, { "说明", "200", "" } };
	public static final String[][] resp_body_zfbcstz = new String[][] { { "回应", "20", "账单/15超时通知" }, { "账单流水号", "16", "" }, { "操作结果", "6", "" }, { "错误描述", "200", "" } };
	
	
	public static final String[][] req_body_zfbyctz = new String[][] { { "命令", "20", "账单/16异常通知" }, { "账单流水号", "16", "" }, { "创建人", "200", "" }, { "支付人", "100", "" }, { "收款人", "100", "" }, { "附加参数", "100", "" }, { "账单类型", "50", "" }, { "币种", "6", "人民币" }, { "金额", "17", "" }, { "费率", "17", "" }, { "有效期", "20", "" }, { "账单状态", "10", "" }, { "创建时间", "20", "" }, { "支付流水号1", "20", "" }, { "支付结果1", "6", "" }, { "支付凭据1", "20", "" }, { "支付流水号2", "20", "" }, { "支付结果2", "6", "" }, { "支付凭据2", "20", "" }, { "说明", "200", "" } };                                                             
	public static final String[][] resp_body_zfbyctz = new String[][] { { "回应", "20", "账单/16异常通知" }, { "账单流水号", "16", "" }, { "操作结果", "6", "" }, { "错误描述", "200", "" } };
	
	public static final String[][] req_body_zfbjytktz = new String[][] { { "命令", "20", "账单/12支付已退款通知" }, { "账单流水号", "16", "" }, { "账单状态", "10", "" }, { "说明", "200", "" } };
	public static final String[][] resp_body_zfbjytktz = new String[][] { { "回应", "20", "账单/12支付已退款通知" }, { "账单流水号", "16", "" }, { "操作结果", "6", "" }, { "错误描述", "200", "" } };
	
	
	/**
	 * The length of 创建方流水 is empty in this request, but 16 in the matching response.
	 */
	public static final String[][] req_body_zfbdzcx = new String[][] { { "命令", "20", "支付/4查询" }, { "创建方流水", "", "" } };                                                           
	public static final String[][] resp_body_zfbdzcx = new String[][] { { "回应", "20", "支付/4查询" }, { "创建方流水", "16", "" }, { "支付流水号", "20", "" }, { "支付时间", "20", "" }, { "冲正状态", "10", "" }, { "支付状态", "10", "" }, { "操作结果", "6", "" }, { "错误描述", "200", "" }, };
	
	
	public static final String[][] req_body_zfbzhcx = new String[][] { { "命令", "20", "查询/账户余额" }, { "账户类型", "10", "" }, { "账户名", "50", "" }, { "账号", "20", "" } };
	/**
	 * The lengths of 操作结果 and 错误描述 are empty here, so code that reads the length column must allow
	 * blank values.
	 */
	public static final String[][] resp_body_zfbzhcx = new String[][] { { "回应", "20", "查询/账户余额" }, { "余额", "17", "" }, { "操作结果", "", "" }, { "错误描述", "", "" } };
	
	
	public static final String[][] req_body_zfbzhmx = new String[][] { { "命令", "20", "账单/13对账" }, { "账单日期", "20", "" } };
	/**
	 * 文件内容 has the largest length of any field here, 5000.
	 */
	public static final String[][] resp_body_zfbzhmx = new String[][] { { "回应", "20", "账单/13对账" }, { "账单日期", "20", "" }, { "操作结果", "6", "" }, { "错误描述", "200", "" }, { "文件内容", "5000", "" }, };
	
	

	/**************************************** 以下是所有字段的长度说明 ****************************************/                                                //字段名   字段长度	  示例
	public static final String[][] headFields = new String[][] { 
		//报文头详细描述
		{ "signMethod", "3", ""}, { "sign", "n", ""}, { "from", "n", ""}, { "to", "n", ""}, { "type", "7 or 8", ""}, { "id", "14", ""}, { "contentType", "8", ""}, { "keepliver", "6", ""}, { "contentCharset", "6", ""} 
		};
	
	

	/**
	 * Each construction puts the same arrays under the same keys again; TreeMap.put replaces them,
	 * so repeated construction leaves the maps unchanged.
	 */
	public ExampleCommonFields()  {
		
		/**************************************** 以下是正确的请求报文体 ****************************************/
		reqstructMap.put("话费充值/查询费率", req_body_hfflcx);
		respstructMap.put("话费充值/查询费率", resp_body_hfflcx);
		// The ": "-prefixed key points to the same array as the plain key, so a command value that
		// carries that prefix resolves to the same table.
		reqstructMap.put(": 话费充值/查询费率", req_body_hfflcx);
		respstructMap.put(": 话费充值/查询费率", resp_body_hfflcx);
		errorMap.put("话费充值/查询费率", resp_body_hfflcx_error);
		errorMap.put(": 话费充值/查询费率", resp_body_hfflcx_error);
		
		
		reqstructMap.put("支付宝/查询费率", req_body_zfbflcx);
		respstructMap.put("支付宝/查询费率", resp_body_zfbflcx);
		reqstructMap.put(": 支付宝/查询费率", req_body_zfbflcx);
		respstructMap.put(": 支付宝/查询费率", resp_body_zfbflcx);
		errorMap.put("支付宝/查询费率", resp_body_zfbflcx_error);
		errorMap.put(": 支付宝/查询费率", resp_body_zfbflcx_error);
		
		
		reqstructMap.put("话费充值/充值", req_body_hfcz);
		respstructMap.put("话费充值/充值", resp_body_hfcz);
		reqstructMap.put(": 话费充值/充值", req_body_hfcz);
		respstructMap.put(": 话费充值/充值", resp_body_hfcz);
		errorMap.put("话费充值/充值", resp_body_hfcz_error);
		errorMap.put(": 话费充值/充值", resp_body_hfcz_error);
		
		
		// Bill creation is the last command to get both a normal and an error response table.
		reqstructMap.put("账单/1创建", req_body_zfbzz);
		respstructMap.put("账单/1创建", resp_body_zfbzz);
		reqstructMap.put(": 账单/1创建", req_body_zfbzz);
		respstructMap.put(": 账单/1创建", resp_body_zfbzz);
		errorMap.put("账单/1创建", resp_body_zfbzz_error);
		errorMap.put(": 账单/1创建", resp_body_zfbzz_error);
		
		
		// No error table is registered for this command or for any command registered after it;
		// their failed responses are filtered by the normal response table.
		reqstructMap.put("支付/1请求支付", req_body_zfbkk);
		respstructMap.put("支付/1请求支付", resp_body_zfbkk);
		reqstructMap.put(": 支付/1请求支付", req_body_zfbkk);
		respstructMap.put(": 支付/1请求支付", resp_body_zfbkk);
		
		
		reqstructMap.put("支付/3支付冲正", req_body_zfbzfcz);
		respstructMap.put("支付/3支付冲正", resp_body_zfbzfcz);
		reqstructMap.put(": 支付/3支付冲正", req_body_zfbzfcz);
		respstructMap.put(": 支付/3支付冲正", resp_body_zfbzfcz);
		
		
		
		reqstructMap.put("账单/9已支付通知", req_body_zfbcgtz);
		respstructMap.put("账单/9已支付通知", resp_body_zfbcgtz);
		reqstructMap.put(": 账单/9已支付通知", req_body_zfbcgtz);
		respstructMap.put(": 账单/9已支付通知", resp_body_zfbcgtz);
		
		reqstructMap.put("账单/11支付失败通知", req_body_zfbsbtz);
		respstructMap.put("账单/11支付失败通知", resp_body_zfbsbtz);
		reqstructMap.put(": 账单/11支付失败通知", req_body_zfbsbtz);
		respstructMap.put(": 账单/11支付失败通知", resp_body_zfbsbtz);
		
		
		reqstructMap.put("账单/15超时通知", req_body_zfbcstz);
		respstructMap.put("账单/15超时通知", resp_body_zfbcstz);
		reqstructMap.put(": 账单/15超时通知", req_body_zfbcstz);
		respstructMap.put(": 账单/15超时通知", resp_body_zfbcstz);
		
		reqstructMap.put("账单/16异常通知", req_body_zfbyctz);
		respstructMap.put("账单/16异常通知", resp_body_zfbyctz);
		reqstructMap.put(": 账单/16异常通知", req_body_zfbyctz);
		respstructMap.put(": 账单/16异常通知", resp_body_zfbyctz);
		
		
		reqstructMap.put("账单/12支付已退款通知", req_body_zfbjytktz);
		respstructMap.put("账单/12支付已退款通知", resp_body_zfbjytktz);
		reqstructMap.put(": 账单/12支付已退款通知", req_body_zfbjytktz);
		respstructMap.put(": 账单/12支付已退款通知", resp_body_zfbjytktz);
		
		
		// Registers the payment query, whose request table has an empty length for 创建方流水.
		reqstructMap.put("支付/4查询", req_body_zfbdzcx);
		respstructMap.put("支付/4查询", resp_body_zfbdzcx);
		reqstructMap.put(": 支付/4查询", req_body_zfbdzcx);
		respstructMap.put(": 支付/4查询", resp_body_zfbdzcx);
		
		
		reqstructMap.put("查询/账户余额", req_body_zfbzhcx);
		respstructMap.put("查询/账户余额", resp_body_zfbzhcx);
		reqstructMap.put(": 查询/账户余额", req_body_zfbzhcx);
		respstructMap.put(": 查询/账户余额", resp_body_zfbzhcx);
		
		
		// Reconciliation is the last command registered. A command text missing from these puts
		// has no table, and getMap returns an empty body for it.
		reqstructMap.put("账单/13对账", req_body_zfbzhmx);
		respstructMap.put("账单/13对账", resp_body_zfbzhmx);
		reqstructMap.put(": 账单/13对账", req_body_zfbzhmx);
		respstructMap.put(": 账单/13对账", resp_body_zfbzhmx);
		
	}

	/**
	 * Returns the shared static map itself, so anything a caller puts into it changes getMap's
	 * choices for every instance.
	 */
	@Override
	public Map<String, Object> getErrorMap() {
		return errorMap;
	}

	/**
	 * Returns the shared static request map, with the same sharing as getErrorMap.
	 */
	@Override
	public Map<String, Object> getRequestMap() {
		return reqstructMap;
	}

	/**
	 * Returns the shared static response map, with the same sharing as getErrorMap.
	 */
	@Override
	public Map<String, Object> getResponseMap() {
		return respstructMap;
	}
	
	/**
	 * Builds a new instance on each call; its constructor also fills the static maps, so calling
	 * it before getMap makes body lookups work.
	 */
	public static ExampleCommonFields getInstance() {
		return new ExampleCommonFields();
	}

}
