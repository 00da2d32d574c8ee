package com.solvetec.gcl.content.csop;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the absent SOP packing library (缺失的 SOP 打包库的替代实现). It does NOT speak the
 * real SOP wire format: it does plain fixed-width packing driven by map files, so that a packet it
 * packs can be unpacked again with the same map files.
 *
 * Field pool (getPool): top-level name -> String or byte[]; package name -> HashMap whose entries
 * are field name -> String/byte[], or grid (form) name -> HashMap of column -> String[]/byte[][]
 * (one value a row). Packing adds "<field>.offset" -> start offset in the packet (decimal String).
 *
 * Map file (in the home directory; a name is tried as given, then with ".map" appended):
 *   # comment                '#' starts a comment up to the end of the line; blank lines ignored
 *   NAME LEN                 top-level field NAME, LEN bytes
 *   PKG.NAME LEN             field NAME of package PKG
 *   PKG.FORM.COL LEN ROWS    grid column COL of form FORM in package PKG: ROWS cells of LEN bytes
 * Fields are packed in file order, files in list order, with no separators. A value is encoded in
 * GBK (byte[] values as given), truncated or right-padded with spaces to LEN bytes; an absent
 * field packs as spaces. Unpacking cuts the same slices, decodes GBK and strips trailing spaces,
 * so every value comes back as a String.
 *
 * sop.xml (in the home directory): any root element; each child element is a top-level default
 * field (ContentSop merges them into the pool before packing). SYSMAPFN lists the map file names,
 * comma separated, e.g. <sop><SYSMAPFN>head,body</SYSMAPFN><SYPINFLG>0</SYPINFLG></sop>.
 * Unpacking without a map file name uses that SYSMAPFN.
 *
 * getPktXML: <ROOT><F>v</F><PKG><F>v</F><FORM><row><COL>v</COL>...</row>...</FORM></PKG></ROOT>
 * (one line, no declaration, names sorted), the shape XML2Sop reads back.
 */
public class Sopapi {
	private static final Charset GBK = Charset.forName("GBK");

	public int errcode;
	public String errmsg;

	private String home;
	private final HashMap<String, Object> pool = new HashMap<String, Object>();

	/** 一个映射行: name 原样, path 按 '.' 拆分, rows=0 表示非表格字段 */
	private record Item(String name, String[] path, int len, int rows) {
		int size() { return len * Math.max(rows, 1); }
	}

	public Sopapi() {
	}

	/** Directory holding sop.xml and the map files. */
	public void setHome(String dir) { home = dir; }

	/** The live pool. */
	public HashMap getPool() { return pool; }

	@SuppressWarnings("unchecked")
	public boolean put(HashMap m) {
		if (m != null) pool.putAll(m);
		return m != null;
	}

	/** obj null: top-level field; otherwise field key of package obj. */
	public boolean put(String obj, String key, String value) { return putField(obj, key, value); }
	public boolean put(String obj, String key, byte[] value) { return putField(obj, key, value); }

	/** Grid column key of form in package obj (obj null: a top-level form), one value a row. */
	public boolean put(String obj, String form, String key, String[] values) { return putColumn(obj, form, key, values); }
	public boolean put(String obj, String form, String key, byte[][] values) { return putColumn(obj, form, key, values); }

	/** 取字段值; 不存在或不是标量时返回 null */
	public String getStr(String obj, String key) {
		Object v = obj == null ? pool.get(key) : lookup(new String[] { obj, key });
		return v instanceof byte[] b ? new String(b, GBK) : v instanceof String str ? str : null;
	}

	/** Packs into buf; returns the length, or a negative errcode. Client and server pack alike. */
	public int convertPoolToPkt(byte[] buf, String[] mapFiles) { return pack(buf, mapFiles); }
	public int convertPoolToPktServer(byte[] buf, String[] mapFiles) { return pack(buf, mapFiles); }

	/** Unpacks with the maps named by SYSMAPFN in sop.xml. */
	public int convertPktToPool(byte[] data, int len) { return convertPktToPoolServer(data, len, ""); }

	/** Unpacks into the pool; returns the bytes consumed, or a negative errcode. */
	public int convertPktToPoolServer(byte[] data, int len, String mapFile) {
		String names = (mapFile == null || mapFile.trim().isEmpty()) ? sysMapFn() : mapFile;
		List<Item> items = names == null ? null : loadMaps(names.replace(" ", "").split(","));
		if (items == null) return errcode;
		len = Math.min(len, data.length);
		int pos = 0;
		for (Item it : items) {
			if (pos + it.size() > len) {
				return fail(-4, "packet too short: field " + it.name + " needs bytes " + pos + ".." + (pos + it.size()) + ", packet has " + len);
			}
			String[] p = it.path;
			if (it.rows > 0) {
				String[] col = new String[it.rows];
				for (int r = 0; r < it.rows; r++) col[r] = text(data, pos + r * it.len, it.len);
				putColumn(p[0], p[1], p[2], col);
			} else {
				putField(p.length == 1 ? null : p[0], p[p.length - 1], text(data, pos, it.len));
			}
			pos += it.size();
		}
		return ok(pos);
	}

	/** The pool as one XML document, root ROOT (see the class comment). */
	public String getPktXML() {
		StringBuilder sb = new StringBuilder("<ROOT>");
		sorted(pool).forEach((k, v) -> xml(sb, k, v));
		return sb.append("</ROOT>").toString();
	}

	private boolean putField(String obj, String key, Object value) {
		if (key == null || key.isEmpty()) return false;
		(obj == null ? pool : child(pool, obj)).put(key, value);
		return true;
	}

	private boolean putColumn(String obj, String form, String key, Object[] values) {
		if (form == null || form.isEmpty() || key == null || key.isEmpty()) return false;
		child(obj == null ? pool : child(pool, obj), form).put(key, values);
		return true;
	}

	/** 取 (必要时新建) parent 下名为 name 的子表 */
	@SuppressWarnings("unchecked")
	private static HashMap<String, Object> child(HashMap<String, Object> parent, String name) {
		Object o = parent.get(name);
		if (!(o instanceof HashMap)) parent.put(name, o = new HashMap<String, Object>());
		return (HashMap<String, Object>) o;
	}

	private Object lookup(String[] path) {
		Object cur = pool;
		for (String seg : path) cur = cur instanceof Map<?, ?> m ? m.get(seg) : null;
		return cur;
	}

	private int pack(byte[] buf, String[] mapFiles) {
		List<Item> items = loadMaps(mapFiles);
		if (items == null) return errcode;
		int pos = 0;
		for (Item it : items) {
			if (pos + it.size() > buf.length) return fail(-3, "buffer of " + buf.length + " bytes too small at field " + it.name);
			pool.put(it.name + ".offset", String.valueOf(pos));
			Object v = lookup(it.path);
			for (int r = 0; r < Math.max(it.rows, 1); r++) {
				Object cell = it.rows == 0 ? v : (v instanceof Object[] a && r < a.length ? a[r] : null);
				byte[] b = cell instanceof byte[] bs ? bs : cell == null || cell instanceof Map ? new byte[0] : cell.toString().getBytes(GBK);
				int n = Math.min(b.length, it.len);
				System.arraycopy(b, 0, buf, pos, n);
				Arrays.fill(buf, pos + n, pos + it.len, (byte) ' ');
				pos += it.len;
			}
		}
		return ok(pos);
	}

	/** 读取并解析映射文件列表; 失败时设置 errcode/errmsg 并返回 null */
	private List<Item> loadMaps(String[] names) {
		List<Item> items = new ArrayList<Item>();
		for (String name : names == null ? new String[0] : names) {
			if (name == null || name.trim().isEmpty()) continue;
			File f = new File(home, name.trim());
			if (!f.isFile()) f = new File(home, name.trim() + ".map");
			List<String> lines;
			try {
				lines = Files.readAllLines(f.toPath(), GBK);
			} catch (Exception e) {
				fail(-1, "cannot read map file " + name.trim() + " in " + home + ": " + e);
				return null;
			}
			for (int i = 0; i < lines.size(); i++) {
				String line = lines.get(i).replaceAll("#.*", "").trim();
				if (line.isEmpty()) continue;
				String[] t = line.split("\\s+"), path = t[0].split("\\.");
				// 三段名 (表格列) 当且仅当给出行数
				try {
					if ((path.length == 3) != (t.length == 3)) throw new IllegalArgumentException();
					items.add(new Item(t[0], path, Integer.parseInt(t[1]), t.length == 3 ? Integer.parseInt(t[2]) : 0));
				} catch (RuntimeException e) {
					fail(-2, "bad line " + (i + 1) + " in map file " + f + ": " + lines.get(i));
					return null;
				}
			}
		}
		if (items.isEmpty()) fail(-2, "no fields in map files " + Arrays.toString(names));
		return items.isEmpty() ? null : items;
	}

	/** SYSMAPFN from <home>/sop.xml; null (with errcode set) when absent */
	private String sysMapFn() {
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(home, "sop.xml")).getDocumentElement();
			for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element && "SYSMAPFN".equals(n.getNodeName()) && !n.getTextContent().isBlank()) return n.getTextContent().trim();
			}
			fail(-5, "no SYSMAPFN in " + new File(home, "sop.xml"));
		} catch (Exception e) {
			fail(-1, "cannot read sop.xml in " + home + ": " + e);
		}
		return null;
	}

	/** 去掉右侧填充空格后按 GBK 解码 */
	private static String text(byte[] data, int pos, int len) {
		int end = pos + len;
		while (end > pos && data[end - 1] == ' ') end--;
		return new String(data, pos, end - pos, GBK);
	}

	private static TreeMap<String, Object> sorted(Map<?, ?> m) {
		TreeMap<String, Object> t = new TreeMap<String, Object>();
		m.forEach((k, v) -> t.put(k == null ? "" : k.toString(), v));
		t.remove("");
		return t;
	}

	/** 标量 -> <k>v</k>; 值全为数组的表 -> 表格 (row 元素); 其它表 -> 包 */
	private static void xml(StringBuilder sb, String name, Object v) {
		if (!(v instanceof Map<?, ?> map)) {
			String s = v instanceof byte[] b ? new String(b, GBK) : v == null || v instanceof Object[] ? "" : v.toString();
			sb.append('<').append(name).append('>').append(escape(s)).append("</").append(name).append('>');
			return;
		}
		TreeMap<String, Object> m = sorted(map);
		int rows = 0;
		boolean grid = true;
		for (Object o : m.values()) {
			grid &= o instanceof Object[];
			rows = o instanceof Object[] a ? Math.max(rows, a.length) : rows;
		}
		if (m.isEmpty() || (grid && rows == 0)) return;
		sb.append('<').append(name).append('>');
		for (int r = 0; r < (grid ? rows : 1); r++) {
			sb.append(grid ? "<row>" : "");
			for (Map.Entry<String, Object> e : m.entrySet()) {
				Object[] a = grid ? (Object[]) e.getValue() : null;
				xml(sb, e.getKey(), grid ? (r < a.length ? a[r] : null) : e.getValue());
			}
			sb.append(grid ? "</row>" : "");
		}
		sb.append("</").append(name).append('>');
	}

	/** 转义 & < >, 并把 XML 不允许的控制字符换成空格 */
	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F]", " ");
	}

	private int fail(int code, String msg) {
		errcode = code;
		errmsg = msg;
		return code;
	}

	private int ok(int len) { fail(0, ""); return len; }
}
