/*
 * Builds a generic formula linkbase for an XBRL instance and prepares formula source documents to
 * go with it. createLink sets up the linkbase with its namespaces, a role reference and one
 * generic link, which it keeps in the link field. loadSource turns an InputSource into a readable
 * stream, parses it with the instance's name table, rebinds its prefixes to the taxonomy set's
 * namespaces and records the parameter and custom function names it declares in two sets.
 * importXfixFunctions serializes the linkbase document to an in-memory stream, and loadSource logs
 * parse and I/O failures to the executor's calculate session.
 */
package net.obsavex.xbrl.excel.formula;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.obsavex.xbrl.core.GenericLink;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.XbrlDocument;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.formula.CustomFunction;
import net.obsavex.xbrl.core.formula.Parameter;

import org.apache.commons.lang3.StringUtils;
import org.xml.sax.InputSource;

import system.io.FastByteArrayOutputStream;
import system.io.IOHelper;
import system.qizx.api.QName;
import system.qizx.util.NamespaceContext;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XQName;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.web.HttpUtility;

class FormulaLinkBuilder extends FormulaLinkbaseBuilder
{

  FormulaLinkBuilder(FormulaExecutor executor, XbrlInstance instance)
  {
    super(executor, instance);
  }

  /**
   * Declares the namespaces that formulas in the link may use; xfi and xfis are written as raw
   * xmlns attributes rather than through ensureNamespace, and the role reference is added before
   * the generic link that carries that role is created.
   */
  void createLink(String uri)
  {
    ensureLinkbase(uri);
    ensureNamespace(QNameConstants.genericLink);
    ensureNamespace(QNameConstants.cfConceptName);
    ensureNamespace(QNameConstants.variableArc);

    this.linkbase.setAttribute("xmlns:xfi", "http://www.xbrl.org/2008/function/instance");
    this.linkbase.setAttribute("xmlns:xfis", "http://xbrl.vendor.example/2014/function/instance/supplement");
    ensureNamespace(IQName.get("http://xbrl.org/2010/filter/aspect-cover", "aspectCover"));
    ensureNamespace(QNameConstants.pfPeriod);
    ensureNamespace(new XQName(FormulaExecutor.ReportSettingURI, "REPORT_END_DATE", FormulaExecutor.ReportSettingPrefix));

    addRoleRef("http://www.xbrl.org/2008/role/link");
    link = (GenericLink) this.linkbase.createExtendedLink(QNameConstants.genericLink);
    link.setRole("http://www.xbrl.org/2008/role/link");

  }

  GenericLink link;

  void loadSource(InputSource source)
  {
    InputStream stream = source.getByteStream();
    boolean needReload = false;

    // Without a byte stream, the system id is mapped to a local path; an existing file is opened
    // directly, otherwise the DTS's XML resolver is asked for it, and either stream is stored back
    // into the source so later readers use it.
    if (stream == null && !StringUtils.isEmpty(source.getSystemId()))
    {

      String file = HttpUtility.toLocalPath(source.getSystemId());
      File f = new File(file);
      if (f.exists())
      {
        stream = IOHelper.toInputStream(new File(file));
        source.setByteStream(stream);
      }
      else
      {
        InputSource s = this.instance.getOwnerDTS().getHandlerContext().getXmlResolver().resolveEntity("", file, file);
        if (s != null && s.getByteStream() != null)
        {
          stream = s.getByteStream();
          source.setByteStream(stream);
        }
      }
    }
    // If no stream can be found, the source is left as it was and no names are collected.
    if (stream == null)
      return;

    try
    {

      XbrlDocument doc = new XbrlDocument(source.getSystemId(),
          instance.getOwnerDocument().getNameTable());
      doc.load(source);
      XdmElement doclem = doc.getDocumentElement();
      NamespaceContext context = new NamespaceContext();
      doclem.addNamespacesTo(context);

      // align prefixes with the namespaces declared in the taxonomy set
      int count = context.size();
      // Example: if the source binds prefix p to URI A and the taxonomy set binds p to B, the
      // root's xmlns:p is rewritten to B.
      for (int i = 0; i < count; i++)
      {
        String prefix = context.getPrefix(i);
        String uri = context.getNamespaceURI(i);
        String uri2 = this.taxonomySet.getNamespaceOfPrefix(prefix);
        // A prefix unknown to the taxonomy set (xfi ...) keeps the source's namespace.
        if (!StringUtils.isEmpty(uri) && uri2 != null && !uri2.equals(uri))
        {
          doclem.setAttribute("xmlns:" + prefix, uri2);
          needReload = true;
        }
      }
      collectNames(doclem);
      // The source's byte stream has already been consumed, so the document (with its prefixes
      // aligned when needReload) is saved to memory and the source is pointed at that copy.
      {
        FastByteArrayOutputStream fos = new FastByteArrayOutputStream();
        doc.save(fos);
        source.setByteStream(fos.getInputStream());
      }
    }
    catch (XMLStreamException e)
    {
      logError(e.getMessage());
      e.printStackTrace();
    }
    catch (IOException e)
    {
      logError(e.getMessage());
      e.printStackTrace();
    }

  }

  private Set<QName> parameterNames = new HashSet<QName>();

  private Set<QName> functionNames = new HashSet<QName>();

  /**
   * Walks element children depth first; a Parameter or CustomFunction node is recorded by name and
   * not descended into, other elements are searched recursively, and the sets drop duplicate
   * names.
   */
  private void collectNames(XdmElement element)
  {
    for (XdmNode node = element.getFirstChild(); node != null; node = node
        .getNextSibling())
    {
      if (node.isElement())
      {
        if (node instanceof Parameter)
        {
          QName name = ((Parameter) node).getParameterName();
          parameterNames.add(name);
        }
        else if (node instanceof CustomFunction)
        {
          QName name = ((CustomFunction) node).getFunctionName();
          functionNames.add(name);
        }
        else if (node instanceof XdmElement)
        {
          collectNames((XdmElement) node);
        }
      }
    }
  }

  /**
   * Returns the whole linkbase document as a fresh in-memory stream, or null if saving fails; that
   * failure is printed but not logged to the session.
   */
  InputStream importXfixFunctions()
  {
    try
    {
      FastByteArrayOutputStream fos = new FastByteArrayOutputStream();
      linkbase.getOwnerDocument().save(fos);
      return fos.getInputStream();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Sends errors to the calculate session held by the executor, so they end up in its log list.
   */
  private void logError(String text)
  {
    this.executor.calculateSession.error(text);
  }

}
