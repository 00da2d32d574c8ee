/*
 * Content backed by a Sopapi field pool, which the put methods fill. packSop serialises the pool
 * to bytes and unpackSop parses bytes back into it. Before packing, defaults from SopHome/sop.xml
 * are merged under the pool's own values. The bytes are built from the SYSMAPFN map files, PIN
 * offsets are patched in, and a MAC step may run through a BasicSopParser. Pack failures are
 * logged and return null rather than throwing.
 */
package com.solvetec.gcl.content.csop;

import com.solvetec.gcl.content.Content;
import com.solvetec.gcl.content.ContentCodec;
import com.solvetec.platform.Config;
import com.solvetec.platform.logback.LogCvt;
import com.solvetec.platform.pubfunc.Tools;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class ContentSop extends Content {
    public static final String Type_Sop = "my/sop";
    /**
     * Each ContentSop owns its own pool, and every pack and unpack call reads or writes this same
     * instance.
     */
    private Sopapi sop = new Sopapi();

    public HashMap<String, Object> getAll() {
        return sop.getPool();
    }

    public boolean putAll(HashMap<String, Object> obj) {
        return sop.put(obj);
    }

    public boolean put(String obj, String key, String value) {
        return sop.put(obj, key, value);
    }

    public boolean put(String obj, String key, byte[] value) {
        return sop.put(obj, key, value);
    }

    public boolean put(String obj, String form, String key, String[] value) {
        return sop.put(obj, form, key, value);
    }

    public boolean put(String obj, String form, String key, byte[][] value) {
        return sop.put(obj, form, key, value);
    }

    public String getUnpackXML() {
        return sop.getPktXML();
    }

    public byte[] packSop(Config cfg, int reqFlag) throws Exception {
        byte[] data;
        // Collects the sop.xml defaults first and the pool entries second, so a pool value
        // replaces a default with the same key.
        HashMap<String, Object> hm = new HashMap();
        String sopHome = cfg.gets("SopHome", "");
        if (sopHome.equals("") == false) {
            this.sop.setHome(System.getProperty("WORKDIR") + "/" + sopHome);

            File f = new File(System.getProperty("WORKDIR") + "/" + sopHome + "/sop.xml");
            SAXReader sax = new SAXReader();
            Document doc = sax.read(f);
            Element root = doc.getRootElement();

            for (int i = 0; i < root.nodeCount(); ++i) {
                Node node = root.node(i);

                // Only named element children of the root are taken, each mapped to its text. Text
                // and comment nodes are skipped.
                if ((node instanceof Element) && (node.getName() != null) && (!node.getName().equals(""))) {
                    hm.put(node.getName(), node.getText());
                }
            }

        }

        HashMap pool = this.sop.getPool();
        Iterator iter = pool.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            String key = entry.getKey().toString();
            Object obj = entry.getValue();
            // Entries with an empty key are dropped from the merge.
            if ((key != null) && (key.equals("") == false)) {
                hm.put(key, obj);
            }
        }

        // The merged map is written back into the pool, so the defaults stay in it after packing.
        this.sop.put(hm);

        // SYSMAPFN is required. It is a comma list with spaces removed, so "a, b" becomes
        // ["a","b"].
        String mapfile = this.sop.getStr(null, "SYSMAPFN");
        if ((mapfile == null) || (mapfile.trim().equals(""))) {
            LogCvt.error("Error: Cannot get SOP Mapfile name.");
            return null;
        }

        int iLen = 0;
        // Packing writes into this fixed 8192-byte buffer. The result is then cut to the returned
        // length.
        byte[] buffer = new byte[8192];


        // Request packets use convertPoolToPkt and response packets use the server variant. Any
        // other flag returns null.
        if (reqFlag == ContentCodec.PKG_FLAG_REQ) {
            iLen = this.sop.convertPoolToPkt(buffer, mapfile.replaceAll(" ", "").split(","));
        } else if (reqFlag == ContentCodec.PKG_FLAG_RSP) {
            iLen = this.sop.convertPoolToPktServer(buffer, mapfile.replaceAll(" ", "").split(","));
        } else {
            LogCvt.error("Error: reqFlag = " + reqFlag);
            return null;
        }

        // A zero or negative length means the pack failed, and the pool's errcode and errmsg are
        // logged.
        if (iLen <= 0) {
            LogCvt.error("Error for pack: " + mapfile + ". Ret=" + iLen + "ErrCode=" + this.sop.errcode + " ErrMsg=" + this.sop.errmsg);

            return null;
        }
        data = new byte[iLen];
        System.arraycopy(buffer, 0, data, 0, iLen);

        String sysPinFlg = this.sop.getStr(null, "SYPINFLG");
        String syMIMPYLOffset = this.sop.getStr(null, "SYMIMPYL.offset");
        // PIN patching runs only when SYPINFLG is "1" and SYMIMPYL.offset exists. Each listed
        // field that has an ".offset" entry writes that offset as 2 bytes and moves the write
        // position on by 2. For example, a start of 10 and fields at 40 and 56 fill bytes 10–11
        // with 40 and bytes 12–13 with 56. A field with no offset is skipped without moving on.
        if ((sysPinFlg != null) && (sysPinFlg.equals("1")) && (syMIMPYLOffset != null)) {
            String pinFields = this.sop.getStr(null, "SYSPINFIELDS");
            int iOffset = Integer.parseInt(syMIMPYLOffset);
            String[] ss;
            int length = (ss = pinFields.split(",")).length;
            for (int i = 0; i < length; ++i) {
                String pinField = ss[i];
                pinField = pinField.trim();
                String pinFieldOffset = this.sop.getStr(null, pinField + ".offset");
                if ((pinFieldOffset != null) && (pinFieldOffset.equals("") == false)) {
                    LogCvt.info("==> Deal Pin Field: [" + pinField + "] OFFSET=" + pinFieldOffset);

                    byte[] bPinOffset = Tools.short2byte(Integer.parseInt(pinFieldOffset));

                    System.arraycopy(bPinOffset, 0, data, iOffset, 2);
                    iOffset += 2;
                }

            }

        }

        String msgSecId = cfg.gets("MsgSecId", "");

        // SYSMACFLAG is read only when SYMACFLG is absent entirely.
        String syMACFLG = this.sop.getStr(null, "SYMACFLG");
        if (syMACFLG == null) {
            syMACFLG = this.sop.getStr(null, "SYSMACFLAG");
        }

        // The MAC step runs only when the flag is "1" and MsgSecId is configured. Any Throwable
        // from loading or running the parser makes the pack return null.
        if (syMACFLG != null && syMACFLG.equals("1") && !msgSecId.equals("")) {
            try {
                processMac(cfg, data, msgSecId);
            } catch (Throwable e) {
                LogCvt.error(e.getMessage(), e);
                return null;
            }
        }

        return data;
    }

    private void processMac(Config cfg, byte[] data, String msgSecId) throws Throwable {
        BasicSopParser parser = BasicSopParser.getSOPPackageParserInstance(cfg);
        parser.processMac(cfg, data, msgSecId);
    }

    /**
     * Mirrors packSop's choice of method: request packets are parsed with the server variant,
     * responses with convertPktToPool. Only a negative return counts as failure.
     */
    public boolean unpackSop(byte[] inBytes, Config cfg, int reqFlag)
            throws Exception {
        // The one-argument gets may yield null, hence the extra null check here.
        String sopHome = cfg.gets("SopHome");
        if ((sopHome != null) && (sopHome.equals("") == false)) {
            this.sop.setHome(System.getProperty("WORKDIR") + "/" + sopHome);
        }
        int iLen = inBytes.length;
        int iRet = 0;
        if (reqFlag == ContentCodec.PKG_FLAG_REQ)
            iRet = this.sop.convertPktToPoolServer(inBytes, iLen, "");
        else if (reqFlag == ContentCodec.PKG_FLAG_RSP)
            iRet = this.sop.convertPktToPool(inBytes, iLen);
        else {
            LogCvt.error("Error: reqFlag = " + reqFlag);
            return false;
        }
        if (iRet < 0) {
            LogCvt.error("==> Error: Cannot unpack sop to byte. ret=" + iRet);
            return false;
        }
        LogCvt.info("SOP解包信息:\n" + this.sop.getPktXML() + "\n");

        return true;
    }

    public String getType() {
        return Type_Sop;
    }

    /**
     * Delegates to the codec, which packs with its own request flag, so this can return null.
     */
    public byte[] getBytes(Config cfg) throws Exception {
        return ContentSopCodec.getInstance().encode(this, cfg);
    }
}
