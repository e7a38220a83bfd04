package system.qizx.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import system.qizx.api.Item;
import system.qizx.api.QName;
import system.qizx.xquery.op.GlobalVariable;

/**
 * Static context handed to the compilation of an expression: prefix to namespace mappings, a
 * base URI, and the variables it declares ({@link #lookupVariable}) with their values
 * ({@link #getVariableValue}). Subclasses supply the variables.
 */
public class NamespaceContext implements Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * Parallel lists: prefix i pairs with URI i. Duplicates are kept, and the last one wins.
   */
  private final List<String> prefixes = new ArrayList<String>();

  private final List<String> uris = new ArrayList<String>();

  public NamespaceContext()
  {
  }

  /** Maps a prefix ("" for the default element namespace); a later mapping hides an earlier. */
  public void addMapping(String prefix, String namespaceURI)
  {
    // A null prefix or URI is stored as "".
    prefixes.add(prefix == null ? "" : prefix);
    uris.add(namespaceURI == null ? "" : namespaceURI);
  }

  public int size()
  {
    return prefixes.size();
  }

  public String getPrefix(int index)
  {
    return prefixes.get(index);
  }

  public String getNamespaceURI(int index)
  {
    return uris.get(index);
  }

  /** Namespace of a prefix by the latest mapping, or null. */
  public String getNamespaceURI(String prefix)
  {
    String p = prefix == null ? "" : prefix;
    // Searched from the end, so the latest mapping of a prefix wins.
    for (int i = prefixes.size() - 1; i >= 0; i--)
      if (prefixes.get(i).equals(p))
        return uris.get(i);
    return null;
  }

  /** Base URI for resolving relative URIs in an expression; null for the session's. */
  public String getBaseURI()
  {
    // Subclasses override this to supply a base URI.
    return null;
  }

  /** Value of a variable this context declares, or null. */
  public Item getVariableValue(QName varName)
  {
    // Subclasses override this to supply values; here no variable has one.
    return null;
  }

  /** Declaration of a variable this context knows, or null. */
  public GlobalVariable lookupVariable(QName varName)
  {
    // Subclasses override this; here no variable is declared.
    return null;
  }
}
