/*
 * Plain string content. Its bytes use the config's "charset", falling back to
 * ContentCodec.DEFAULT_CHARSET.
 */
package com.solvetec.gcl.content.cstr;

import com.solvetec.gcl.content.Content;
import com.solvetec.gcl.content.ContentCodec;
import com.solvetec.platform.Config;

import java.io.UnsupportedEncodingException;

public class ContentStr
  extends Content
{
  private String str;
  
  public String getType() {
    return "my/string";
  }
  
  public void setStr(String string) {
    this.str = string;
  }
  
  public String getStr() {
    return this.str;
  }
  
  public String toString() {
    return this.str;
  }
  
  public byte[] getBytes(Config cfg)
  {
    try {
      // An unsupported charset name prints the trace and returns null instead of throwing.
      return this.str.getBytes(cfg.gets("charset", ContentCodec.DEFAULT_CHARSET));
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }return null;
  }
}
