/*
 * Singleton codec that parses XML bytes into ContentEsb and serialises ContentEsb back to XML
 * bytes. EsbPackage does the mapping between dom4j elements and the entity tree in both
 * directions.
 */
package com.solvetec.gcl.content.cesb;

import com.solvetec.gcl.content.Content;
import com.solvetec.gcl.content.ContentCodec;
import com.solvetec.gcl.content.ParseResult;
import com.solvetec.gcl.content.cesb.pack.EsbPackage;
import com.solvetec.platform.Config;

import java.io.StringReader;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class ContentEsbCodec extends ContentCodec {

	static ContentEsbCodec inst = new ContentEsbCodec();
	
	public static ContentEsbCodec getInstance() {
		return inst;
	}
	
	@Override
	public ParseResult<? extends Content> decode(final byte[] inBytes, final Config cfg)
			throws Exception {
		String charset = null;
		// The charset comes only from cfg, falling back to DEFAULT_CHARSET when the key is absent.
		if(cfg != null) charset = cfg.gets("charset", DEFAULT_CHARSET);
		
		// external entities and DTDs are not resolved for incoming data
		SAXReader reader = new SAXReader();
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Element rootEl = reader.read(new StringReader(new String(inBytes, charset))).getRootElement();
		EsbPackage esbPack = new EsbPackage();
		ParseResult<ContentEsb> result = new ParseResult<ContentEsb>();
		result.content = esbPack.getCEsbByRootEL(rootEl);
		// The whole input is parsed as one document, so all of its bytes count as consumed.
		result.nConsume = inBytes.length;
		return result;
	}

	@Override
	public byte[] encode(final Content content, final Config cfg) throws Exception {
		ContentEsb contentEsb = (ContentEsb)content;
		EsbPackage esbPack = new EsbPackage();
		Element rootEl = esbPack.getRootEl(contentEsb);
		String data = rootEl.asXML();
		// Clearing runs after asXML, so the returned text still carries the full tree.
		rootEl.clearContent();
		// Encoding reads cfg directly, so this method needs a non-null Config.
		return data.getBytes(cfg.gets("charset", DEFAULT_CHARSET));
	}

}
