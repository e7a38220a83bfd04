package net.obsavex.recognizer;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlUrlResolver;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import system.qizx.api.CompilationException;
import system.qizx.api.EvaluationException;
import system.qizx.api.Expression;
import system.qizx.api.Item;
import system.qizx.api.ItemSequence;
import system.qizx.api.QName;
import system.qizx.api.XQuerySession;
import system.qizx.api.XQuerySessionManager;
import system.qizx.util.NamespaceContext;
import system.qizx.xdm.IQName;

/**
 * Picks the kind of an XBRL instance, and the files (such as db-mapping workbooks) its reports
 * use, from a recogniser configuration:
 *
 * <pre>
 * &lt;recognizer&gt;
 *   &lt;variation name="annual"&gt;
 *     &lt;fileName pattern="regular expression on the instance file name"/&gt;
 *     &lt;test&gt;XQuery on the instance, true for this kind&lt;/test&gt;
 *     &lt;meta name="REPORT_TYPE"&gt;XQuery on the instance&lt;/meta&gt;
 *     &lt;result&gt;
 *       &lt;file type="db-mapping" view="mapping/annual.xlsx"/&gt;
 *     &lt;/result&gt;
 *   &lt;/variation&gt;
 * &lt;/recognizer&gt;
 * </pre>
 *
 * The first variation whose conditions (every fileName and test, any may be left out) all hold is
 * the instance's. The instance is the context item of the queries, whose prefixes are those
 * declared (xmlns:p) on their element or its ancestors. File locations are resolved against the configuration's base;
 * "$XBRL_CACHE_HOME" at their start stands for the taxonomy cache folder. Parsed configurations
 * are kept by base until {@link #doClearCache()}.
 */
public class Recognizer {
	private static final Logger log = LoggerFactory.getLogger(Recognizer.class);
	private static final String CACHE_HOME = "$XBRL_CACHE_HOME";
	/**
	 * Shared by all recognisers and keyed by base only, so a different stream under a cached base
	 * is ignored until doClearCache.
	 */
	private static final Map<String, Document> configCache = new ConcurrentHashMap<String, Document>();

	private final String base;
	private final List<RecVariation> variations = new ArrayList<RecVariation>();
	/**
	 * Keyed by the full query text (tests include their boolean wrapper) and the namespace
	 * context, so each query is compiled once per recogniser.
	 */
	private final Map<List<Object>, Expression> compiled = new HashMap<List<Object>, Expression>();
	/**
	 * Created on the first evaluation.
	 */
	private XQuerySession session;
	private String cacheHome;
	private String defaultFileName;

	/**
	 * @param base the configuration's location, against which its file locations are resolved
	 * @param config the configuration; it is read unless the one for this base is cached
	 */
	public Recognizer(String base, InputStream config) {
		this.base = base;
		// Without a base nothing is cached, so the stream is always parsed.
		Document doc = base != null ? configCache.get(base) : null;
		if (doc == null) {
			try {
				DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
				// Needed because children are matched by local name and xmlns declarations by
				// their namespace URI.
				f.setNamespaceAware(true);
				doc = f.newDocumentBuilder().parse(config);
			} catch (Exception e) {
				// Any parser setup or parse failure becomes IllegalArgumentException naming the
				// base.
				throw new IllegalArgumentException("Invalid recognizer configuration " + base + ": " + e.getMessage(), e);
			}
			if (base != null)
				configCache.put(base, doc);
		}
		// Variations are kept in document order, which decides which one wins in process.
		for (Element v : children(doc.getDocumentElement(), "variation"))
			variations.add(readVariation(v));
	}

	private RecVariation readVariation(Element v) {
		RecVariation rv = new RecVariation(v.getAttribute("name"));
		// Child elements with other local names are ignored, in any namespace.
		for (Element e : children(v, null)) {
			String n = e.getLocalName();
			if ("fileName".equals(n)) {
				// The pattern must match the whole simple name; an invalid pattern makes the
				// constructor throw PatternSyntaxException.
				rv.fileNamePatterns.add(Pattern.compile(e.getAttribute("pattern"), Pattern.CASE_INSENSITIVE));
			} else if ("test".equals(n)) {
				rv.tests.add(new RecVariation.Query(e.getTextContent().trim(), namespaces(e)));
			} else if ("meta".equals(n)) {
				// A repeated meta name replaces the earlier query.
				rv.metas.put(e.getAttribute("name"), new RecVariation.Query(e.getTextContent().trim(), namespaces(e)));
			} else if ("result".equals(n)) {
				for (Element file : children(e, "file"))
					rv.getResult().getFiles().add(new RecFile(this, file.getAttribute("type"), file.getAttribute("view")));
			}
		}
		return rv;
	}

	/** The xmlns:p declarations in scope on the element, the nearest last. */
	private static NamespaceContext namespaces(Element e) {
		List<Element> chain = new ArrayList<Element>();
		// Collected root first, so declarations nearer the element are added later.
		for (Node n = e; n instanceof Element; n = n.getParentNode())
			chain.add(0, (Element) n);
		NamespaceContext ns = new NamespaceContext();
		for (Element el : chain) {
			NamedNodeMap attrs = el.getAttributes();
			for (int i = 0; i < attrs.getLength(); i++) {
				Node a = attrs.item(i);
				// Only prefixed declarations are taken; a default xmlns has a null prefix and is
				// skipped.
				if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(a.getNamespaceURI()) && a.getPrefix() != null)
					ns.addMapping(a.getLocalName(), a.getNodeValue());
			}
		}
		return ns;
	}

	private static List<Element> children(Element parent, String localName) {
		List<Element> list = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			// Direct children only, in any namespace; a null localName takes every element.
			if (n instanceof Element && (localName == null || localName.equals(n.getLocalName())))
				list.add((Element) n);
		}
		return list;
	}

	/** Forgets the parsed configurations, so that the next recognisers read theirs again. */
	public static void doClearCache() {
		// Recognisers already built keep their variations; only later constructions parse again.
		configCache.clear();
	}

	public List<RecVariation> getVariations() {
		return variations;
	}

	/**
	 * Sets the instance about to be loaded (the file name process uses when given none) and
	 * takes the taxonomy cache folder, for "$XBRL_CACHE_HOME" in file locations, from its
	 * resolver.
	 */
	public void setXbrlCacheHome(String fileName, XbrlUrlResolver resolver) {
		this.defaultFileName = fileName;
		// A null resolver keeps the cache folder set before.
		if (resolver != null)
			this.cacheHome = resolver.getCacheBase();
	}

	/** A file location of the configuration, resolved. */
	String resolve(String location) {
		// Null and empty locations come back unchanged.
		if (StringUtils.isEmpty(location))
			return location;
		// The prefix is matched ignoring case and the slashes after it are dropped, e.g.
		// "$XBRL_CACHE_HOME/a/b.xlsx" gives the cache folder joined with "a/b.xlsx".
		if (StringUtils.startsWithIgnoreCase(location, CACHE_HOME)) {
			// Without a resolver, a new default resolver supplies the cache folder on every call.
			String home = cacheHome != null ? cacheHome : new XbrlUrlResolver().getCacheBase();
			String rest = StringUtils.stripStart(location.substring(CACHE_HOME.length()), "/\\");
			return new File(home, rest).getPath();
		}
		// The scheme pattern needs two or more characters before the colon, so a drive letter such
		// as "C:" is not taken for a URL scheme.
		if (new File(location).isAbsolute() || location.matches("^[a-zA-Z][a-zA-Z0-9+.-]+:.*") || StringUtils.isEmpty(base))
			return location;
		// A file-path base resolves against its parent folder, e.g. base "cfg/rec.xml" and
		// "mapping/a.xlsx" give "cfg/mapping/a.xlsx" with the platform separator.
		if (new File(base).isAbsolute() || !base.matches("^[a-zA-Z][a-zA-Z0-9+.-]+:.*"))
			return new File(new File(base.replace('\\', '/')).getParentFile(), location.replace('\\', '/')).getPath();
		try {
			// A URL base: backslashes become slashes and spaces are escaped so URI.create accepts
			// both, and the location resolves like a relative link.
			return URI.create(base.replace('\\', '/').replace(" ", "%20")).resolve(location.replace('\\', '/').replace(" ", "%20")).toString();
		} catch (IllegalArgumentException e) {
			// A base or location that still does not parse as a URI falls back to file resolution.
			return new File(new File(base).getParentFile(), location).getPath();
		}
	}

	/**
	 * Recognises the instance; null when no variation matches.
	 *
	 * @param fileName the instance's file name, for the fileName conditions
	 */
	public synchronized RecognitionResult process(XbrlInstance instance, String fileName) {
		// An explicit name wins over the one given to setXbrlCacheHome. The method is synchronized
		// because the compiled queries, their current item and the session are shared.
		String name = fileName != null ? fileName : defaultFileName;
		// The first matching variation wins; one whose queries fail to compile or evaluate, metas
		// included, is logged and skipped, and the next is tried.
		for (RecVariation v : variations) {
			try {
				if (!matches(v, instance, name))
					continue;
				List<ResultFile> files = new ArrayList<ResultFile>();
				for (RecFile f : v.getResult().getFiles())
					files.add(new ResultFile(f.getType(), f.getViewFile()));
				Map<QName, Item> meta = new LinkedHashMap<QName, Item>();
				for (Map.Entry<String, RecVariation.Query> m : v.metas.entrySet())
					meta.put(IQName.get(m.getKey()), evaluate(m.getValue().text, m.getValue().namespaces, instance));
				return new RecognitionResult(files, meta);
			} catch (CompilationException e) {
				log.error("variation " + v.name + ": " + e.getMessage(), e);
			} catch (EvaluationException e) {
				log.error("variation " + v.name + ": " + e.getMessage(), e);
			}
		}
		return null;
	}

	private boolean matches(RecVariation v, XbrlInstance instance, String fileName)
			throws CompilationException, EvaluationException {
		for (Pattern p : v.fileNamePatterns) {
			// Only the part after the last slash or backslash is matched, e.g. "in/x/a.xml" gives
			// "a.xml"; a null name is matched as empty.
			String simple = fileName == null ? "" : fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
			if (!p.matcher(simple).matches())
				return false;
		}
		for (RecVariation.Query test : v.tests) {
			// The boolean() wrapper turns any result, such as a node sequence, into its effective
			// boolean value; the inner parentheses keep a comma sequence as one argument.
			ItemSequence seq = evaluate("boolean((" + test.text + "))", test.namespaces, instance);
			// An empty result or any value but "true" fails the variation.
			if (!seq.moveToNextItem() || !"true".equals(seq.getCurrentItem().getString()))
				return false;
		}
		return true;
	}

	private ItemSequence evaluate(String query, NamespaceContext namespaces, XbrlInstance instance)
			throws CompilationException, EvaluationException {
		// The key pairs the text with its namespace context, so the same text under another
		// context is compiled separately.
		List<Object> key = Arrays.asList(query, namespaces);
		Expression expr = compiled.get(key);
		if (expr == null) {
			expr = getSession().compileExpression(query, namespaces);
			compiled.put(key, expr);
		}
		// The instance is the context item of every query.
		expr.setCurrentItem(instance);
		return expr.evaluate();
	}

	private XQuerySession getSession() {
		if (session == null) {
			URL moduleBase;
			try {
				// A base with a colon that is not an absolute file path is taken as a URL;
				// otherwise the base file, or the working folder, gives the module base.
				moduleBase = base != null && base.contains(":") && !new File(base).isAbsolute() ? new URL(base)
						: new File(base != null ? base : ".").getAbsoluteFile().toURI().toURL();
			} catch (MalformedURLException e) {
				// A malformed URL base falls back to the working folder.
				try {
					moduleBase = new File(".").toURI().toURL();
				} catch (MalformedURLException e2) {
					throw new IllegalStateException(e2);
				}
			}
			session = new XQuerySessionManager(moduleBase).createSession();
		}
		return session;
	}
}
