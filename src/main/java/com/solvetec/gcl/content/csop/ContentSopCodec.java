/*
 * Singleton codec for SOP packets. decode unpacks bytes into a ContentSop but returns the XML form
 * made by Sop2XML, not the ContentSop itself. encode expects a ContentSop and packs it. Both
 * directions take the request or response flag from getReqFlag().
 */
package com.solvetec.gcl.content.csop;

import com.solvetec.gcl.content.Content;
import com.solvetec.gcl.content.ContentCodec;
import com.solvetec.gcl.content.ParseResult;
import com.solvetec.gcl.content.converter.Sop2XML;
import com.solvetec.platform.Config;

public class ContentSopCodec
  extends ContentCodec
{
  static ContentSopCodec inst = new ContentSopCodec();
  
  public static ContentSopCodec getInstance() {
    return inst;
  }
  
  public ParseResult<? extends Content> decode(byte[] inBytes, Config cfg) throws Exception {
    ContentSop sop = new ContentSop();
    // A failed unpack throws; otherwise the pool is converted to XML and the whole input counts
    // as consumed.
    if (!sop.unpackSop(inBytes, cfg, getReqFlag()))
      throw new Exception("SOP解包失败!");
    Sop2XML sop2xml = new Sop2XML();
    ParseResult<Content> result = new ParseResult<Content>();
    result.content = sop2xml.convert(sop);
    result.nConsume = inBytes.length;
    return result;
  }
  
  public byte[] encode(Content content, Config cfg) throws Exception {
    // Any Content other than ContentSop fails here with a ClassCastException.
    ContentSop sop = (ContentSop)content;
    // A failed pack yields null, which is passed through unchanged.
    byte[] res = sop.packSop(cfg, getReqFlag());
    return res;
  }
}
