/*
 * Builds a DTS from an entry point and further documents. Each load creates a new TaxonomySet over
 * the optional base DTS, gives it the handler context and a name table, and runs a first-in
 * first-out discovery queue. Each queued URI is resolved, read into memory, classified by its root
 * element and followed through imports, includes, linkbase references, simple links and locator
 * hrefs. Schemas and linkbases join the DTS, while instances go to a map kept across loads. After
 * discovery the DTS is compiled, then each instance it owns has its links processed and, when the
 * options allow, its XBRL 2.1 checks run.
 */
package net.obsavex.xbrl.core;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.io.IOUtils;
import org.xml.sax.InputSource;

import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.xml.XmlNameTable;
import system.xml.schema.XmlSchema;
import system.xml.schema.XmlSchemaExternal;

/**
 * Loads an entry point (a schema, a linkbase or an instance; a file path, a URL, or a URL under a zip mapping
 * such as {@code http://zip.local/}) and discovers its DTS by the rules of XBRL 2.1 4 and 5: schemaRef,
 * linkbaseRef, xs:import and xs:include, locator hrefs, roleRef and arcroleRef. Documents of http(s) URLs (other
 * than zip mappings) come from the cache and are read-only.
 */
public class XbrlLoader {
	/**
	 * Volatile for the double-checked locking in getXbrlCore.
	 */
	private static volatile TaxonomySet xbrlCore;

	/**
	 * Taken from the base DTS, set explicitly, or created lazily by getHandlerContext.
	 */
	private HandlerContext handlerContext;
	private final TaxonomySet baseTaxonomySet;
	private TaxonomySet activeDTS;
	/**
	 * Every DTS this loader has created, in creation order; activeDTS is the latest.
	 */
	private final List<TaxonomySet> discovered = new ArrayList<>();
	/**
	 * Instance documents by TaxonomySet.key, kept across loads; a URI found here is never queued
	 * again.
	 */
	private final Map<String, IXbrlDocument> instanceDocuments = new LinkedHashMap<>();
	/**
	 * When set, preferred over the base DTS's name table for new DTSs.
	 */
	private XmlNameTable nameTable;

	public XbrlLoader() {
		this(null);
	}

	/** A loader whose next DTS is built over a base DTS (its handler context is shared). */
	public XbrlLoader(TaxonomySet base) {
		this.baseTaxonomySet = base;
		if (base != null)
			this.handlerContext = base.getHandlerContext();
	}

	public static XbrlLoader create(TaxonomySet base) {
		return new XbrlLoader(base);
	}

	/** The DTS of the XBRL 2.1 schemas (instance, linkbase, xl, xlink). */
	public static TaxonomySet getXbrlCore() {
		// Built once under the class lock from the standard location of the instance namespace,
		// with messages silenced; later calls read the volatile field without locking.
		TaxonomySet core = xbrlCore;
		if (core == null) {
			synchronized (XbrlLoader.class) {
				if (xbrlCore == null) {
					XbrlLoader loader = new XbrlLoader();
					loader.getHandlerContext().setDefaultSilence(true);
					loader.load(XbrlConstants.StandardSchemaLocations.get(XbrlConstants.Xbrli));
					xbrlCore = loader.getActiveDTS();
				}
				core = xbrlCore;
			}
		}
		return core;
	}

	/** A schema of the XBRL core DTS by namespace (a standard schema is loaded into it when asked). */
	public static XmlSchema getCoreSchema(String ns) {
		TaxonomySet core = getXbrlCore();
		// The lock on the core DTS keeps two threads from attaching the same standard schema.
		synchronized (core) {
			if (!core.contains(ns))
				core.attachStandardSchema(ns);
		}
		return core.getSchema(ns);
	}

	public HandlerContext getHandlerContext() {
		if (handlerContext == null)
			handlerContext = new HandlerContext();
		return handlerContext;
	}

	public void setHandlerContext(HandlerContext context) {
		this.handlerContext = context;
		if (activeDTS != null)
			activeDTS.setHandlerContext(context);
	}

	public void setNameTable(XmlNameTable nameTable) {
		this.nameTable = nameTable;
	}

	public TaxonomySet getActiveDTS() {
		return activeDTS;
	}

	public TaxonomySet[] getDiscoveredTaxonomySets() {
		return discovered.toArray(new TaxonomySet[discovered.size()]);
	}

	/** A document loaded by this loader (of the DTS, or an instance). */
	public IXbrlDocument getDocument(String uri) {
		IXbrlDocument d = instanceDocuments.get(TaxonomySet.key(uri));
		if (d == null && activeDTS != null)
			d = activeDTS.getDocument(uri);
		return d;
	}

	// ---- loading ----

	public void load(String entry) {
		load(entry, null, null);
	}

	public void load(InputSource source) {
		// A byte stream on the source is registered with the resolver under the absolute system id
		// before that URI is loaded; a RuntimeException while registering is reported and ends the
		// load.
		String uri = source.getSystemId();
		if (uri == null || uri.isEmpty()) {
			sendError("xbrl.load", "a document to load needs its system id (its location)");
			return;
		}
		if (source.getByteStream() != null) {
			try {
				getHandlerContext().getXmlResolver().addFileMapping(absolute(uri), source.getByteStream());
			} catch (RuntimeException e) {
				sendError("xbrl.load", "cannot read " + uri + ": " + e.getMessage());
				return;
			}
		}
		load(uri, null, null);
	}

	public void load(String entry, String[] moreDocuments) {
		load(entry, moreDocuments, null);
	}

	/** Loads an entry point and further documents into a new DTS, with a handler context. */
	public void load(String entry, String[] moreDocuments, HandlerContext context) {
		if (context != null)
			setHandlerContext(context);
		// Each call starts a fresh DTS and makes it active; earlier ones stay in discovered.
		TaxonomySet dts = new TaxonomySet(baseTaxonomySet);
		dts.setHandlerContext(getHandlerContext());
		// The name table set on this loader comes first, then the base DTS's, else null.
		dts.setNameTable(nameTable != null ? nameTable : baseTaxonomySet != null ? baseTaxonomySet.getNameTable() : null);
		String uri = absolute(entry);
		dts.setEntryFile(uri);
		activeDTS = dts;
		discovered.add(dts);
		Discovery d = new Discovery(dts);
		d.add(uri);
		if (moreDocuments != null)
			for (String m : moreDocuments)
				if (m != null)
					d.add(absolute(m));
		// Discovery finishes and the DTS is compiled before any instance is processed.
		d.run();
		dts.compile();
		// The map also holds instances of earlier loads; only those owned by the new DTS are
		// processed.
		for (IXbrlDocument doc : instanceDocuments.values())
			if (doc instanceof XbrlDocument && ((XbrlDocument) doc).getDocumentElement() instanceof XbrlInstance
					&& ((XbrlDocument) doc).getOwnerDTS() == dts) {
				XbrlInstance inst = (XbrlInstance) ((XbrlDocument) doc).getDocumentElement();
				new TaxonomyProcessor(dts, dts.getProcessContext()).processLinkbase((XbrlDocument) doc);
				// Both the general validate switch and validateInstance must be on.
				if (getHandlerContext().getOptions().isValidate() && getHandlerContext().getOptions().isValidateInstance())
					validateInstance(inst);
			}
	}

	/** Loads more documents (a standard schema ...) into the active DTS. */
	void loadInto(String uri) {
		// Falls back to the base DTS when nothing was loaded yet, and does nothing when neither
		// exists.
		if (activeDTS == null)
			activeDTS = baseTaxonomySet;
		if (activeDTS == null)
			return;
		Discovery d = new Discovery(activeDTS);
		d.add(absolute(uri));
		d.run();
		activeDTS.compile();
	}

	/** Runs the XBRL 2.1 checks of an instance; the messages go to the handler context. */
	public void validateInstance(XbrlInstance instance) {
		instance.validateXbrl21();
	}

	/**
	 * When the parsed URI is not absolute the entry is taken as a path under the working
	 * directory, and the result is normalized, so dir/../a.xsd becomes the file URI of a.xsd
	 * there; null gives null and any failure returns the input unchanged.
	 */
	static String absolute(String entry) {
		if (entry == null)
			return null;
		try {
			URI u = XbrlUrlResolver.toUri(entry);
			if (!u.isAbsolute())
				u = new java.io.File(entry).getAbsoluteFile().toURI();
			return u.normalize().toString();
		} catch (Exception e) {
			return entry;
		}
	}

	private void sendError(String id, String text) {
		getHandlerContext().sendMessage(new XbrlMessage(id, text, MsgLevel.Error, null));
	}

	/** A document of an http(s) URL (other than a zip mapping) or of the shipped resources is read-only. */
	static boolean isReadOnlyUri(String uri) {
		return (uri.startsWith("http://") || uri.startsWith("https://")) && !uri.startsWith("http://zip.local/")
				|| uri.startsWith("jar:");
	}

	/** The discovery queue of one load. */
	private class Discovery {
		private final TaxonomySet dts;
		/**
		 * First in, first out, so discovery proceeds breadth-first from the entry point.
		 */
		private final Deque<String> queue = new ArrayDeque<>();

		Discovery(TaxonomySet dts) {
			this.dts = dts;
		}

		/**
		 * A URI is queued only once, and never when the DTS or the instance map already holds it.
		 */
		void add(String uri) {
			if (uri != null && !queue.contains(uri) && dts.getDocument(uri) == null
					&& !instanceDocuments.containsKey(TaxonomySet.key(uri)))
				queue.add(uri);
		}

		void run() {
			// Each URI is re-checked at poll time so one already present is skipped; a document
			// that fails is reported and discovery goes on.
			while (!queue.isEmpty()) {
				String uri = queue.poll();
				if (dts.getDocument(uri) != null || instanceDocuments.containsKey(TaxonomySet.key(uri)))
					continue;
				try {
					loadOne(uri);
				} catch (Exception e) {
					sendError("xbrl.load", "cannot load " + uri + ": " + e.getMessage());
					LogWatch.debug(e);
				}
			}
		}

		private void loadOne(String uri) throws Exception {
			getHandlerContext().traceDiscovery(uri);
			XbrlUrlResolver resolver = getHandlerContext().getXmlResolver();
			// A missing stream is reported as document not found and the URI is dropped.
			InputSource source = resolver.resolveEntity("", uri, "");
			InputStream in = source == null ? null : source.getByteStream();
			if (in == null) {
				sendError("xbrl.4.2", "document not found: " + uri);
				return;
			}
			byte[] bytes;
			try {
				// The whole document is read into memory so it can be parsed twice, once to find
				// the root name and once fully; the stream is closed even when reading fails.
				bytes = IOUtils.toByteArray(in);
			} finally {
				in.close();
			}
			String[] root = rootName(bytes);
			boolean readOnly = isReadOnlyUri(uri);
			// A schema is recognised by a root named schema in the XSD namespace; everything else
			// is parsed as an XBRL document.
			if (XbrlConstants.XSD.equals(root[0]) && "schema".equals(root[1])) {
				XbrlSchema schema = new XbrlSchema(uri, dts.getNameTable());
				schema.read(new ByteArrayInputStream(bytes), uri);
				schema.setReadOnly(readOnly);
				dts.addDocument(schema);
				discoverSchema(schema);
			} else {
				XbrlDocument doc = new XbrlDocument(uri, dts.getNameTable());
				doc.load(new ByteArrayInputStream(bytes));
				doc.setBaseURI(uri);
				doc.setReadOnly(readOnly);
				doc.setSchemas(dts);
				doc.setModified(false);
				XdmElement e = doc.getDocumentElement();
				// Instances go to the loader's map, not the DTS; linkbases join the DTS; other
				// roots are reported and dropped.
				if (e instanceof XbrlInstance) {
					doc.addContentType(XbrlContentType.Instance);
					((XbrlInstance) e).setOwnerDTS(dts);
					instanceDocuments.put(TaxonomySet.key(uri), doc);
					discoverRefs(doc, e);
				} else if (e instanceof Linkbase) {
					dts.addDocument(doc);
					discoverRefs(doc, e);
				} else {
					sendError("xbrl.4", uri + " is neither a schema, a linkbase nor an instance");
				}
			}
		}

		private void discoverSchema(XbrlSchema schema) {
			// An import without schemaLocation falls back to the standard location of its
			// namespace; other externals without a location are skipped.
			for (XmlSchemaExternal ext : schema.getExternals()) {
				String loc = ext.getSchemaLocation();
				if (loc == null || loc.trim().isEmpty()) {
					if (ext instanceof system.xml.schema.XmlSchemaImport) {
						String ns = ((system.xml.schema.XmlSchemaImport) ext).getNamespace();
						loc = XbrlConstants.StandardSchemaLocations.get(ns);
					}
					if (loc == null)
						continue;
				}
				add(resolve(schema.getSourceURI(), loc));
			}
			// Embedded linkbases are followed like external ones, and their extended links are
			// processed at once.
			for (Linkbase lb : schema.getEmbeddedLinkbases()) {
				discoverRefs(schema.getAppinfoDocument(), lb);
				for (ExtendedLink l : lb.getExtendedLinks())
					dts.ensureProcessed(l);
			}
			for (LinkbaseRef ref : schema.getLinkbaseRefs()) {
				if (skipped(ref.getRole()))
					continue;
				URI u = ref.getDiscoveredUri(null);
				if (u != null)
					add(u.toString());
			}
		}

		/**
		 * True for presentation or reference linkbase references when the accelerate options ask
		 * to skip that kind of linkbase.
		 */
		private boolean skipped(String role) {
			java.util.EnumSet<AccelerateType> acc = getHandlerContext().getOptions().getAccelerateType();
			if (XbrlConstants.PresentationLinkbaseRef.equals(role) && acc.contains(AccelerateType.NoPresentationLinkLoading))
				return true;
			return XbrlConstants.ReferenceLinkbaseRef.equals(role) && acc.contains(AccelerateType.NoReferenceLinkeLoading);
		}

		private void discoverRefs(XbrlDocument doc, XdmElement root) {
			// Only direct children of the root are scanned; for locators the fragment after # is
			// cut off, and an empty path, pointing into the same document, is skipped.
			for (XdmNode n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof LinkbaseRef && skipped(((LinkbaseRef) n).getRole()))
					continue;
				if (n instanceof SimpleLink) {
					URI u = ((SimpleLink) n).getDiscoveredUri(null);
					if (u != null)
						add(u.toString());
				} else if (n instanceof ExtendedLink) {
					for (Locator l : ((ExtendedLink) n).children(Locator.class)) {
						String href = l.getHref();
						if (href == null)
							continue;
						int hash = href.indexOf('#');
						String path = (hash < 0 ? href : href.substring(0, hash)).trim();
						if (!path.isEmpty())
							add(resolve(doc.getBaseURI(), path));
					}
				}
			}
		}

		private String resolve(String base, String location) {
			// When the resolver gives no URI, the location is queued as given.
			URI u = getHandlerContext().getXmlResolver().resolveUri(base, location.trim());
			return u == null ? location : u.normalize().toString();
		}
	}

	/** The namespace and local name of the root element of a document. */
	static String[] rootName(byte[] bytes) throws Exception {
		// DTD support is off; the first start element gives the answer, no namespace becomes the
		// empty string, and a document without an element throws IOException.
		XMLInputFactory f = XMLInputFactory.newInstance();
		f.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		XMLStreamReader r = f.createXMLStreamReader(new ByteArrayInputStream(bytes));
		try {
			while (r.hasNext()) {
				if (r.next() == XMLStreamConstants.START_ELEMENT)
					return new String[] { r.getNamespaceURI() == null ? "" : r.getNamespaceURI(), r.getLocalName() };
			}
		} finally {
			r.close();
		}
		throw new IOException("no root element");
	}
}
