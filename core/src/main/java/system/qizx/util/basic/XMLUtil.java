/*
 * isNCName checks the first char against the name-start ranges and each later char against those
 * ranges plus digits, hyphen, period and the combining ranges. Colon is in neither set, so "a:b"
 * fails, as do "", "1a" and "-ab".
 */
package system.qizx.util.basic;

/**
 * Checks on XML names.
 */
public final class XMLUtil
{
  private XMLUtil()
  {
  }

  /** True for a name without colon that XML 1.0 (fifth edition) allows. */
  public static boolean isNCName(String s)
  {
    if (s == null || s.length() == 0)
      return false;
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if (i == 0 ? !isNameStart(c) : !isNameChar(c))
        return false;
    }
    return true;
  }

  private static boolean isNameStart(char c)
  {
    // Chars are UTF-16 units, so a character above U+FFFF arrives as two surrogates, each let
    // through here by range alone.
    return (c >= 'A' && c <= 'Z') || c == '_' || (c >= 'a' && c <= 'z')
        || (c >= 0xC0 && c <= 0xD6) || (c >= 0xD8 && c <= 0xF6) || (c >= 0xF8 && c <= 0x2FF)
        || (c >= 0x370 && c <= 0x37D) || (c >= 0x37F && c <= 0x1FFF)
        || (c >= 0x200C && c <= 0x200D) || (c >= 0x2070 && c <= 0x218F)
        || (c >= 0x2C00 && c <= 0x2FEF) || (c >= 0x3001 && c <= 0xD7FF)
        || (c >= 0xF900 && c <= 0xFDCF) || (c >= 0xFDF0 && c <= 0xFFFD)
        || Character.isSurrogate(c);
  }

  private static boolean isNameChar(char c)
  {
    return isNameStart(c) || c == '-' || c == '.' || (c >= '0' && c <= '9') || c == 0xB7
        || (c >= 0x300 && c <= 0x36F) || (c >= 0x203F && c <= 0x2040);
  }
}
