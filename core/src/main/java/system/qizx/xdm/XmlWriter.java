/*
 * Each node written by writeDocument or writeNode starts with an empty prefix scope, and write
 * dispatches on the node type. An element copies the scope it inherits, adds its own declarations,
 * and binds any missing prefixes for its name and attributes. It writes all declarations before
 * the attributes and passes the extended scope down to its children.
 */
package system.qizx.xdm;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes nodes as XML markup. The declarations an element holds are written as they are; any
 * namespace that an element or attribute name uses and that is not bound in scope gets a
 * declaration, so the output is always namespace well-formed.
 */
final class XmlWriter
{
  private final Writer out;

  XmlWriter(Writer out)
  {
    this.out = out;
  }

  void writeDocument(XdmDocument doc, String encoding) throws IOException
  {
    // The encoding is only named in the declaration; the Writer given to the constructor does the
    // actual encoding.
    out.write("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>");
    for (XdmNode n = doc.first; n != null; n = n.next)
    {
      // Text directly under the document is skipped, and every other child starts on a new line.
      if (n instanceof XdmText)
        continue;
      out.write("\n");
      // A fresh map per top-level node, so no declaration is assumed to carry over from one
      // sibling to the next.
      write(n, new HashMap<String, String>());
    }
    out.write("\n");
    out.flush();
  }

  /** Writes one node; its markup is self-contained (no declaration is inherited). */
  void writeNode(XdmNode n, XdmNode context) throws IOException
  {
    if (n instanceof XdmDocument)
    {
      for (XdmNode c = n.first; c != null; c = c.next)
        write(c, new HashMap<String, String>());
    }
    else
      write(n, new HashMap<String, String>());
    out.flush();
  }

  private void write(XdmNode n, Map<String, String> scope) throws IOException
  {
    if (n instanceof XdmText)
    {
      StringBuilder sb = new StringBuilder();
      // In text, only &, <, > and carriage returns are escaped; quotes, newlines and tabs stay
      // literal.
      escape(sb, ((XdmText) n).value, false);
      out.write(sb.toString());
    }
    else if (n instanceof XdmComment)
    {
      out.write("<!--");
      out.write(((XdmComment) n).value);
      out.write("-->");
    }
    else if (n instanceof XdmAttribute)
    {
      // An attribute written on its own gives just its escaped value, without a name.
      StringBuilder sb = new StringBuilder();
      escape(sb, ((XdmAttribute) n).value, false);
      out.write(sb.toString());
    }
    else if (n instanceof XdmNSAttribute)
    {
      StringBuilder sb = new StringBuilder();
      escape(sb, ((XdmNSAttribute) n).value, false);
      out.write(sb.toString());
    }
    else if (n instanceof XdmElement)
      writeElement((XdmElement) n, scope);
  }

  private void writeElement(XdmElement e, Map<String, String> outer) throws IOException
  {
    // A copy, so bindings added here reach only this element's children and not its siblings or
    // parent.
    Map<String, String> scope = new HashMap<String, String>(outer);
    // Insertion order puts the element's own declarations first and generated ones after, and they
    // are written in that order.
    Map<String, String> decls = new java.util.LinkedHashMap<String, String>();
    for (XdmNSAttribute a = e.firstNS; a != null; a = (XdmNSAttribute) a.next)
    {
      decls.put(a.getDeclaredPrefix(), a.value);
      scope.put(a.getDeclaredPrefix(), a.value);
    }
    String prefix = e.name.getPrefix();
    String ns = e.name.getNamespaceURI();
    String bound = scope.get(prefix);
    // An unqualified element drops any prefix; under a non-empty default namespace it gets
    // xmlns="", e.g. <b> inside <a xmlns="urn:x">.
    if (ns.length() == 0)
    {
      prefix = "";
      String dflt = scope.get("");
      if (dflt != null && dflt.length() > 0)
      {
        decls.put("", "");
        scope.put("", "");
      }
    }
    else if (!ns.equals(bound))
    {
      // If this element itself binds the prefix to another URI, a fresh nsN prefix is used instead
      // of overriding that declaration.
      if (decls.containsKey(prefix))
        prefix = newPrefix(scope, ns);
      decls.put(prefix, ns);
      scope.put(prefix, ns);
    }
    StringBuilder sb = new StringBuilder();
    sb.append('<');
    // The same qualified name is used for the end tag.
    String qname = prefix.length() == 0 ? e.name.getLocalPart() : prefix + ":" + e.name.getLocalPart();
    sb.append(qname);
    // Attributes are built in a separate buffer because binding their prefixes can add
    // declarations, which must come first in the start tag.
    StringBuilder attrs = new StringBuilder();
    for (XdmAttribute a = e.firstAttr; a != null; a = (XdmAttribute) a.next)
    {
      String ans = a.name.getNamespaceURI();
      String ap = a.name.getPrefix();
      attrs.append(' ');
      if (ans.length() > 0)
      {
        // The xml namespace is always written with the xml prefix and is never declared.
        if (XdmElement.XML_NS.equals(ans))
          ap = "xml";
        else if (ap.length() == 0 || !ans.equals(scope.get(ap)))
        {
          String found = null;
          // Any prefix already bound to the URI is reused; with several candidates, the choice
          // follows the iteration order of the hash map.
          for (Map.Entry<String, String> s : scope.entrySet())
            if (ans.equals(s.getValue()) && s.getKey().length() > 0)
            {
              found = s.getKey();
              break;
            }
          if (found == null)
          {
            // The attribute's own prefix is kept when it is unbound, else the next free nsN is
            // taken.
            found = ap.length() > 0 && !scope.containsKey(ap) ? ap : newPrefix(scope, ans);
            decls.put(found, ans);
            scope.put(found, ans);
          }
          ap = found;
        }
        attrs.append(ap).append(':');
      }
      attrs.append(a.name.getLocalPart()).append("=\"");
      // Escaping as an attribute turns quotes, newlines and tabs into references, so they survive
      // attribute-value normalization.
      escape(attrs, a.value, true);
      attrs.append('"');
    }
    for (Map.Entry<String, String> d : decls.entrySet())
    {
      sb.append(d.getKey().length() == 0 ? " xmlns" : " xmlns:" + d.getKey()).append("=\"");
      escape(sb, d.getValue(), true);
      sb.append('"');
    }
    sb.append(attrs);
    // An element without children is written as an empty-element tag.
    if (e.first == null)
    {
      sb.append("/>");
      out.write(sb.toString());
      return;
    }
    sb.append('>');
    out.write(sb.toString());
    for (XdmNode c = e.first; c != null; c = c.next)
      write(c, scope);
    out.write("</" + qname + ">");
  }

  /**
   * Returns the first of ns0, ns1, ... that is not a key of the scope; e.g. with ns0 bound it
   * returns ns1.
   */
  private static String newPrefix(Map<String, String> scope, String ns)
  {
    for (int i = 0;; i++)
    {
      String p = "ns" + i;
      if (!scope.containsKey(p))
        return p;
    }
  }

  static void escape(StringBuilder sb, String s, boolean attribute)
  {
    // A null string writes nothing.
    if (s == null)
      return;
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      switch (c)
      {
        case '&':
          sb.append("&amp;");
          break;
        case '<':
          sb.append("&lt;");
          break;
        case '>':
          sb.append("&gt;");
          break;
        case '"':
          sb.append(attribute ? "&quot;" : "\"");
          break;
        case '\n':
          sb.append(attribute ? "&#10;" : "\n");
          break;
        case '\r':
          // Carriage returns are always written as a reference, so parsers do not normalize them
          // away.
          sb.append("&#13;");
          break;
        case '\t':
          sb.append(attribute ? "&#9;" : "\t");
          break;
        default:
          sb.append(c);
      }
    }
  }
}
