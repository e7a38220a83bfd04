package system.qizx.xquery;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamException;

import net.sf.saxon.expr.instruct.GlobalParam;
import net.sf.saxon.expr.instruct.GlobalVariable;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.Serializer;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathExecutable;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XQueryCompiler;
import net.sf.saxon.s9api.XQueryEvaluator;
import net.sf.saxon.s9api.XQueryExecutable;
import net.sf.saxon.s9api.XdmEmptySequence;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNodeKind;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.s9api.XmlProcessingError;

import system.qizx.api.CompilationException;
import system.qizx.api.EvaluationException;
import system.qizx.api.IVariableScope;
import system.qizx.api.Item;
import system.qizx.api.ItemSequence;
import system.qizx.api.Message;
import system.qizx.api.QName;
import system.qizx.api.util.DefaultModuleResolver;
import system.qizx.util.NamespaceContext;
import system.qizx.xdm.IQName;
import system.qizx.xdm.SaxonMirror;
import system.qizx.xdm.XdmAttribute;
import system.qizx.xdm.XdmComment;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.qizx.xdm.XdmText;

/**
 * Hands compilation and evaluation of queries to Saxon (s9api). An expression is compiled as
 * XPath when it is one (its free variables are then taken as external variables), else as
 * XQuery, with the variables of the static context, and any it references without declaring,
 * declared external. Tree nodes reach Saxon through {@link SaxonMirror}; result nodes that are
 * views of tree nodes come back as those very nodes.
 */
public final class SaxonBridge
{
  private static final Processor processor = new Processor(false);

  /** Prefixes the function libraries declare, for queries that use them without declaring. */
  static final Map<String, String> libraryNamespaces = new ConcurrentHashMap<String, String>();

  private static final Map<String, Compiled> selectCache = new ConcurrentHashMap<String, Compiled>();

  private static final Pattern PREFIX = Pattern.compile("(?<![\\w.\\-:])([A-Za-z_][\\w.\\-]*):(?=[A-Za-z_*])");

  private static final Pattern UNDECLARED = Pattern.compile(
      "(?:Variable \\$(\\S+?)\\s+has not been declared|Unresolved reference to variable \\$([^\\s.,;]+))");

  private static final Pattern PROLOG = Pattern.compile(
      "\\s*(?:xquery\\s+version\\s+(?:\"[^\"]*\"|'[^']*')(?:\\s+encoding\\s+(?:\"[^\"]*\"|'[^']*'))?\\s*;"
          + "|declare\\s+(?:default\\s+(?:element|function)\\s+namespace|namespace|boundary-space"
          + "|base-uri|construction|ordering|copy-namespaces|default\\s+order|default\\s+collation)"
          + "[^;]*;|import\\s+(?:module|schema)[^;]*;|\\(:(?s:.*?):\\))");

  private static final Set<String> PREDECLARED = new java.util.HashSet<String>(
      java.util.Arrays.asList("xml", "xs", "xsi", "fn", "local", "saxon", "math", "map",
          "array", "err", "output"));

  private SaxonBridge()
  {
  }

  public static BasicStaticContext newStaticContext(String baseURI)
  {
    return new BasicStaticContext(new PredefinedModule(processor), baseURI);
  }

  // ---------------------------------------------------------------- compilation

  /** A compiled query, ready to be evaluated any number of times. */
  public static final class Compiled
  {
    private final XPathExecutable xpath;

    private final XQueryExecutable xquery;

    private final QName[] variables;

    /** Variables that have no default value in the query. */
    private final Set<QName> required;

    Compiled(XPathExecutable xpath, XQueryExecutable xquery, QName[] variables,
        Set<QName> required)
    {
      this.xpath = xpath;
      this.xquery = xquery;
      this.variables = variables;
      this.required = required;
    }

    public QName[] getVariableNames()
    {
      return variables.clone();
    }

    public ItemSequence evaluate(Item current, Map<QName, Item> bindings,
        NamespaceContext scope) throws EvaluationException
    {
      try
      {
        XdmValue result;
        if (xpath != null)
        {
          XPathSelector sel = xpath.load();
          if (current != null)
            sel.setContextItem(toContextItem(current));
          for (QName v : variables)
            sel.setVariable(toSaxon(v), variableValue(v, bindings, scope, true));
          result = sel.evaluate();
        }
        else
        {
          XQueryEvaluator ev = xquery.load();
          if (current != null)
            ev.setContextItem(toContextItem(current));
          for (QName v : variables)
          {
            XdmValue value = variableValue(v, bindings, scope, required.contains(v));
            if (value != null)
              ev.setExternalVariable(toSaxon(v), value);
          }
          result = ev.evaluate();
        }
        ResultSequence seq = new ResultSequence();
        for (XdmItem item : result)
          seq.addItem(fromSaxon(item));
        return seq;
      }
      catch (SaxonApiException e)
      {
        throw new EvaluationException(e.getMessage(), e);
      }
      catch (RuntimeException e)
      {
        throw new EvaluationException(String.valueOf(e.getMessage()), e);
      }
    }
  }

  /** Value of a variable: its binding, else the scope's value, else () when one is required. */
  private static XdmValue variableValue(QName name, Map<QName, Item> bindings,
      NamespaceContext scope, boolean required)
  {
    Item value = bindings.get(name);
    if (value == null && !bindings.containsKey(name) && scope != null)
      value = scope.getVariableValue(name);
    if (value == null)
      return required ? XdmEmptySequence.getInstance() : null;
    return toSaxon(value);
  }

  /** Compiles a query for a session. */
  public static Compiled compile(String query, NamespaceContext namespaces,
      BasicStaticContext context, DefaultModuleResolver resolver) throws CompilationException
  {
    return compile(query, namespaces, null, context, resolver);
  }

  /** Evaluates a query with a node as context item. */
  public static ItemSequence select(XdmNode node, String query, NamespaceContext namespaces)
      throws CompilationException, EvaluationException
  {
    return compile(query, namespaces, node, null, null).evaluate(node,
        new LinkedHashMap<QName, Item>(), namespaces);
  }

  private static Compiled compile(String query, NamespaceContext namespaces, XdmNode focus,
      BasicStaticContext context, DefaultModuleResolver resolver) throws CompilationException
  {
    if (query == null)
      throw new CompilationException("no query");
    Map<String, String> ns = resolvePrefixes(query, namespaces, focus);
    URI base = baseURI(namespaces, context, focus);
    // Queries run on nodes repeat a lot; their compiled form depends only on these three.
    String key = context == null && resolver == null ? query + '\u0000' + ns + '\u0000' + base
        : null;
    if (key != null)
    {
      Compiled cached = selectCache.get(key);
      if (cached != null)
        return declared(cached, namespaces, context);
    }
    Compiled c = compile(query, ns, base, context, resolver);
    if (key != null)
    {
      if (selectCache.size() >= 1000)
        selectCache.clear();
      selectCache.put(key, c);
    }
    return declared(c, namespaces, context);
  }

  /**
   * A compile context that is an {@link IVariableScope} declares the variables bound nowhere else
   * (neither in the query nor in the static context) through its lookupVariable; one it does not
   * know is refused.
   */
  private static Compiled declared(Compiled c, NamespaceContext namespaces,
      BasicStaticContext context) throws CompilationException
  {
    if (namespaces instanceof IVariableScope)
      for (QName v : c.variables)
        if (c.required.contains(v)
            && (context == null || !java.util.Arrays.asList(context.getVariableNames()).contains(v))
            && namespaces.lookupVariable(v) == null)
          throw new CompilationException("err:XPST0008: variable $" + v + " is not declared");
    return c;
  }

  private static Compiled compile(String query, Map<String, String> ns, URI base,
      BasicStaticContext context, DefaultModuleResolver resolver) throws CompilationException
  {
    // XPath first: free variables become external variables by themselves.
    XPathCompiler xc = processor.newXPathCompiler();
    xc.setAllowUndeclaredVariables(true);
    if (base != null)
      xc.setBaseURI(base);
    for (Map.Entry<String, String> e : ns.entrySet())
      xc.declareNamespace(e.getKey(), e.getValue());
    try
    {
      XPathExecutable x = xc.compile(query);
      List<QName> vars = new ArrayList<QName>();
      for (Iterator<net.sf.saxon.s9api.QName> it = x.iterateExternalVariables(); it.hasNext();)
        vars.add(fromSaxon(it.next()));
      return new Compiled(x, null, vars.toArray(new QName[vars.size()]),
          new java.util.HashSet<QName>(vars));
    }
    catch (SaxonApiException xpathError)
    {
      return compileXQuery(query, ns, base, context, resolver);
    }
  }

  private static Compiled compileXQuery(String query, Map<String, String> ns, URI base,
      BasicStaticContext context, DefaultModuleResolver resolver) throws CompilationException
  {
    Set<String> declared = new LinkedHashSet<String>();
    if (context != null)
      for (QName v : context.getVariableNames())
        declared.add("Q{" + v.getNamespaceURI() + "}" + v.getLocalPart());
    Matcher m = PROLOG.matcher(query);
    int prologEnd = 0;
    while (m.find(prologEnd) && m.start() == prologEnd)
      prologEnd = m.end();
    for (int attempt = 0;; attempt++)
    {
      StringBuilder text = new StringBuilder(query.substring(0, prologEnd));
      for (String v : declared)
        text.append(" declare variable $").append(v).append(" external;");
      text.append(query.substring(prologEnd));
      XQueryCompiler qc = processor.newXQueryCompiler();
      if (base != null)
        qc.setBaseURI(base);
      if (resolver != null)
        qc.setModuleURIResolver(resolver);
      for (Map.Entry<String, String> e : ns.entrySet())
        qc.declareNamespace(e.getKey(), e.getValue());
      List<XmlProcessingError> errors = new ArrayList<XmlProcessingError>();
      qc.setErrorList(errors);
      try
      {
        XQueryExecutable exec = qc.compile(text.toString());
        List<QName> vars = new ArrayList<QName>();
        Set<QName> required = new java.util.HashSet<QName>();
        for (GlobalVariable gv : exec.getUnderlyingCompiledQuery().getMainModule()
            .getAllGlobalVariables())
          if (gv instanceof GlobalParam)
          {
            StructuredQName n = gv.getVariableQName();
            QName q = IQName.get(n.getURI(), n.getLocalPart());
            vars.add(q);
            if (gv.isRequiredParam() || ((GlobalParam) gv).isImplicitlyRequiredParam()
                || gv.getBody() == null)
              required.add(q);
          }
        return new Compiled(null, exec, vars.toArray(new QName[vars.size()]), required);
      }
      catch (SaxonApiException e)
      {
        String missing = null;
        for (XmlProcessingError err : errors)
        {
          Matcher u = UNDECLARED.matcher(err.getMessage());
          String name = u.find() ? (u.group(1) != null ? u.group(1) : u.group(2)) : null;
          if (name != null && !declared.contains(name))
          {
            missing = name;
            break;
          }
        }
        if (missing != null && attempt < 100)
        {
          declared.add(missing);
          continue;
        }
        List<Message> messages = new ArrayList<Message>();
        for (XmlProcessingError err : errors)
          messages.add(new Message(err.getMessage(), err.getLocation() == null ? null
              : err.getLocation().getSystemId(), err.getLocation() == null ? -1
              : err.getLocation().getLineNumber(), err.getLocation() == null ? -1
              : err.getLocation().getColumnNumber()));
        throw new CompilationException(e.getMessage(), messages, e);
      }
    }
  }

  private static URI baseURI(NamespaceContext namespaces, BasicStaticContext context,
      XdmNode focus)
  {
    String base = namespaces != null ? namespaces.getBaseURI() : null;
    if (base == null && context != null)
      base = context.getBaseURI();
    if (base == null && focus != null)
      base = focus.getBaseURI();
    if (base == null)
      return null;
    try
    {
      URI uri = new URI(base.replace('\\', '/').replace(" ", "%20"));
      return uri.isAbsolute() ? uri : new java.io.File(base).getAbsoluteFile().toURI();
    }
    catch (URISyntaxException e)
    {
      return new java.io.File(base).getAbsoluteFile().toURI();
    }
  }

  /** Namespaces of the prefixes the query text uses, as far as they can be resolved. */
  private static Map<String, String> resolvePrefixes(String query, NamespaceContext namespaces,
      XdmNode focus)
  {
    Map<String, String> result = new LinkedHashMap<String, String>();
    if (namespaces != null)
      for (int i = 0; i < namespaces.size(); i++)
        if (namespaces.getPrefix(i).length() > 0 && namespaces.getNamespaceURI(i).length() > 0)
          result.put(namespaces.getPrefix(i), namespaces.getNamespaceURI(i));
    XdmElement scope = null;
    if (focus != null)
    {
      scope = focus instanceof XdmElement ? (XdmElement) focus : focus.getParent();
      if (scope instanceof XdmDocument)
        scope = ((XdmDocument) scope).getDocumentElement();
    }
    Matcher m = PREFIX.matcher(query);
    while (m.find())
    {
      String prefix = m.group(1);
      String uri = namespaces != null ? namespaces.getNamespaceURI(prefix) : null;
      if ((uri == null || uri.length() == 0) && PREDECLARED.contains(prefix))
        continue;
      if ((uri == null || uri.length() == 0) && scope != null)
        uri = scope.getNamespaceOfPrefix(prefix);
      if (uri == null || uri.length() == 0)
        uri = libraryNamespaces.get(prefix);
      if (uri != null && uri.length() > 0)
        result.put(prefix, uri);
    }
    return result;
  }

  // ---------------------------------------------------------------- conversions

  private static net.sf.saxon.s9api.QName toSaxon(QName name)
  {
    return new net.sf.saxon.s9api.QName(name.getNamespaceURI(), name.getLocalPart());
  }

  private static QName fromSaxon(net.sf.saxon.s9api.QName name)
  {
    return IQName.get(name.getNamespace(), name.getLocalName());
  }

  private static XdmItem toContextItem(Item item)
  {
    XdmValue v = toSaxon(item);
    if (v instanceof XdmItem)
      return (XdmItem) v;
    if (v.size() > 0)
      return v.itemAt(0);
    throw new IllegalArgumentException("the context item is an empty sequence");
  }

  /** Engine value of an item; an item sequence gives all its items. */
  static XdmValue toSaxon(Item item)
  {
    if (item == null)
      return XdmEmptySequence.getInstance();
    if (item instanceof XdmNode)
      return new net.sf.saxon.s9api.XdmNode(SaxonMirror.wrap((XdmNode) item,
          processor.getUnderlyingConfiguration()));
    if (item instanceof XQItem)
      return ((XQItem) item).getValue();
    if (item instanceof ResultSequence)
    {
      List<XdmItem> items = new ArrayList<XdmItem>();
      for (Item i : ((ResultSequence) item).getItems())
        for (XdmItem x : toSaxon(i))
          items.add(x);
      return new XdmValue(items);
    }
    if (item instanceof ItemSequence)
    {
      Item cur = ((ItemSequence) item).getCurrentItem();
      return cur == null || cur == item ? XdmEmptySequence.getInstance() : toSaxon(cur);
    }
    if (item.isNode() && item.getNode() instanceof XdmNode)
      return toSaxon(item.getNode());
    try
    {
      return new net.sf.saxon.s9api.XdmAtomicValue(item.getString());
    }
    catch (EvaluationException e)
    {
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }

  /** Item of an engine item: a tree node for views of tree nodes, else a new node or a value. */
  static Item fromSaxon(XdmItem item)
  {
    if (item instanceof net.sf.saxon.s9api.XdmNode)
    {
      net.sf.saxon.s9api.XdmNode n = (net.sf.saxon.s9api.XdmNode) item;
      XdmNode mine = SaxonMirror.unwrap(n.getUnderlyingNode());
      if (mine != null)
        return mine;
      return materialize(n);
    }
    return new XQItem(item);
  }

  /** Copies a node the query built into a tree of its own. */
  private static XdmNode materialize(net.sf.saxon.s9api.XdmNode n)
  {
    XdmNodeKind kind = n.getNodeKind();
    XdmDocument doc = new XdmDocument();
    switch (kind)
    {
      case DOCUMENT:
      case ELEMENT:
      {
        try
        {
          Serializer s = processor.newSerializer();
          s.setOutputProperty(Serializer.Property.OMIT_XML_DECLARATION, "yes");
          s.setOutputProperty(Serializer.Property.INDENT, "no");
          String xml = s.serializeNodeToString(n);
          if (kind == XdmNodeKind.DOCUMENT)
          {
            doc.loadXml(xml);
            return doc;
          }
          doc.loadXml(xml);
          return doc.getDocumentElement();
        }
        catch (SaxonApiException e)
        {
          throw new IllegalStateException(e.getMessage(), e);
        }
        catch (XMLStreamException e)
        {
          throw new IllegalStateException(e.getMessage(), e);
        }
      }
      case ATTRIBUTE:
        return new XdmAttribute(n.getNodeName().getPrefix(), n.getNodeName().getLocalName(),
            n.getNodeName().getNamespace(), n.getStringValue(), doc);
      case COMMENT:
        return doc.createComment(n.getStringValue());
      default:
        return new XdmText(doc, n.getStringValue());
    }
  }
}
