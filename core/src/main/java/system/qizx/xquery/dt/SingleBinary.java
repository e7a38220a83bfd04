/*
 * Turns a Binary's bytes into a Saxon binary atomic value: hex text when the given type is named
 * xs:hexBinary, and base64 text otherwise, including when no type is given.
 */
package system.qizx.xquery.dt;

import java.util.Base64;

import net.sf.saxon.s9api.ItemType;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmAtomicValue;

import system.qizx.util.Binary;
import system.qizx.xquery.XQItem;
import system.qizx.xquery.XQType;

/**
 * A binary value (xs:base64Binary, or xs:hexBinary when that type is given).
 */
public class SingleBinary extends XQItem
{
  public SingleBinary(Binary binary, XQType type)
  {
    super(atomic(binary, type));
  }

  private static XdmAtomicValue atomic(Binary binary, XQType type)
  {
    try
    {
      if (type != null && "xs:hexBinary".equals(type.getItemType().getName()))
      {
        StringBuilder sb = new StringBuilder();
        // Each byte gives two uppercase hex digits; masking with 0xff turns a negative byte such
        // as -1 into 255, written FF.
        for (byte b : binary.getBytes())
          sb.append(String.format("%02X", b & 0xff));
        return new XdmAtomicValue(sb.toString(), ItemType.HEX_BINARY);
      }
      return new XdmAtomicValue(Base64.getEncoder().encodeToString(binary.getBytes()),
          ItemType.BASE64_BINARY);
    }
    catch (SaxonApiException e)
    {
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }
}
