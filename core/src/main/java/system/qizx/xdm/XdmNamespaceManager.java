package system.qizx.xdm;

import system.qizx.api.Node;
import system.qizx.util.NamespaceContext;

/**
 * Namespace context of a focus node: a prefix resolves to the namespace in scope on the node,
 * then to the mappings added to this context.
 */
public class XdmNamespaceManager extends NamespaceContext
{
  private static final long serialVersionUID = 1L;

  private final Node focusNode;

  public XdmNamespaceManager(Node focusNode)
  {
    this.focusNode = focusNode;
  }

  public Node getFocusNode()
  {
    return focusNode;
  }

  @Override
  public String getNamespaceURI(String prefix)
  {
    if (focusNode instanceof XdmNode)
    {
      XdmNode n = (XdmNode) focusNode;
      // A node that is not an element resolves through its parent element, and a document resolves
      // through its document element.
      XdmElement e = n instanceof XdmElement ? (XdmElement) n : n.getParent();
      if (e instanceof XdmDocument)
        e = ((XdmDocument) e).getDocumentElement();
      if (e != null)
      {
        String uri = e.getNamespaceOfPrefix(prefix);
        // An empty URI counts as an answer only for the default prefix, where it undeclares the
        // default namespace; for any other prefix the lookup falls through to the added mappings.
        if (uri != null && (uri.length() > 0 || prefix == null || prefix.length() == 0))
          return uri;
      }
    }
    return super.getNamespaceURI(prefix);
  }
}
