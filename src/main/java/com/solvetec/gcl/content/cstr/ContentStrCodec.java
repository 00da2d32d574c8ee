/*
 * Singleton codec that maps a whole byte array to a ContentStr and back, using the same configured
 * charset both ways.
 */
package com.solvetec.gcl.content.cstr;

import com.solvetec.gcl.content.Content;
import com.solvetec.gcl.content.ContentCodec;
import com.solvetec.gcl.content.ParseResult;
import com.solvetec.platform.Config;

public class ContentStrCodec extends ContentCodec {
    static ContentStrCodec inst = new ContentStrCodec();

    public static ContentStrCodec getInstance() {
        return inst;
    }

    public ParseResult<? extends Content> decode(byte[] inBytes, Config cfg) throws Exception {
        ParseResult<ContentStr> result = new ParseResult();
        result.content = new ContentStr();

        // There is no framing: the whole input counts as consumed, and empty input gives an empty
        // string.
        result.nConsume = inBytes.length;
        // Decoding uses the configured charset, as encode does.
        result.content.setStr(new String(inBytes, cfg.gets("charset", ContentCodec.DEFAULT_CHARSET)));
        return result;
    }

    public byte[] encode(Content content, Config cfg) throws Exception {
        // Requires a ContentStr whose string is set.
        return ((ContentStr) content).getStr().getBytes(cfg.gets("charset", ContentCodec.DEFAULT_CHARSET));
    }
}
