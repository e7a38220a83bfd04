/*
 * Loads an XBRL entry point (a zip package or a local instance or schema) and records the loader's
 * messages. From the loaded taxonomy it then writes a template package: a new schema importing the
 * source schemas, plus presentation, calculation and label linkbases copied under renumbered
 * roles. run calls loadDocument, which sets up a ProcessingContext, picks the entry inside a zip
 * through findEntryPoint and seeds the loader from the shared cache. It then calls
 * buildTemplateSchema, which calls buildLinkbases. Those steps share the instance fields loader,
 * taxonomy, templateSchema, templateDts, xsdEntry and the role map, so they must run in that order
 * on one builder.
 */
package net.obsavex.xbrl.conformance;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import net.obsavex.xbrl.conformance.cache.CacheDocument;
import net.obsavex.xbrl.core.CalculationArc;
import net.obsavex.xbrl.core.ExtendedLink;
import net.obsavex.xbrl.core.ExtendedLinkSummary;
import net.obsavex.xbrl.core.HandlerContext;
import net.obsavex.xbrl.core.IXbrlDocument;
import net.obsavex.xbrl.core.Label;
import net.obsavex.xbrl.core.Linkbase;
import net.obsavex.xbrl.core.MsgLevel;
import net.obsavex.xbrl.core.PresentationArc;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.Relationship;
import net.obsavex.xbrl.core.RelationshipSet;
import net.obsavex.xbrl.core.RoleType;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlContentType;
import net.obsavex.xbrl.core.XbrlDocument;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlLoader;
import net.obsavex.xbrl.core.XbrlMessage;
import net.obsavex.xbrl.core.XbrlSchema;
import net.obsavex.xbrl.core.XbrlUrlResolver;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.StopWatch;
import org.xml.sax.InputSource;

import system.io.FastByteArrayOutputStream;
import system.io.IOHelper;
import system.io.compression.ZipStream;
import system.qizx.api.DataModelException;
import system.qizx.api.QName;
import system.qizx.api.util.time.DateTimeException;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.xml.schema.XmlSchemaForm;
import system.xml.schema.XmlSchemaImport;

/**
 * Each builder keeps its role map and counter across calls to run, so running twice on one
 * instance continues the numbering.
 */
class CasTemplateBuilder {
	private XbrlLoader loader;
	private TaxonomySet taxonomy;
	private XbrlInstance instance;
	/**
	 * One cache shared by every builder; the static block at the end fills it when the class is
	 * loaded.
	 */
	private static CacheDocument cacheDocument = new CacheDocument();
	
	/**
	 * Schema entry of the current package: the last .xsd entry that findEntryPoint saw, or the
	 * sibling .xsd path of a local .xml entry.
	 */
	private String xsdEntry;
	
	/**
	 * Handler passed to the loader; it collects messages at Info level or above and builds a
	 * numbered HTML log of them.
	 */
	class ProcessingContext extends HandlerContext {
		private StringBuilder logHtml = new StringBuilder();
		/**
		 * Only messages with id "0" are added here, each ending in a line break tag.
		 */
		private StringBuilder rawLog = new StringBuilder();
		private StopWatch stopWatch;
		/**
		 * Gives the running number shown before each entry in logHtml.
		 */
		private volatile int messageCount = 0;
		
		List<XbrlMessage> messages = new ArrayList<XbrlMessage>();

		/**
		 * Filled lazily on the first findLabel call and then reused for later lookups.
		 */
		private Collection<RelationshipSet> labelRelations;

		public ProcessingContext() {
			stopWatch = new StopWatch();
			stopWatch.start();
		}
		
		/**
		 * Returns the role URI quoted after roleURI, or the first http token after " role ",
		 * passed through normalizeRole; null when neither pattern is found.
		 */
		private String extractRoleUri(String message) {
			int i = message.indexOf("roleURI");
			if (i != -1) {
				// The 9 characters of roleURI=" are skipped to reach the value; starting the
				// search for the closing quote one character later needs the value to be at least
				// one character long.
				int end = message.indexOf("\"", i + 10);
				if (end != -1)
					return normalizeRole(message.substring(i + 9, end));
			}
			else {
				// This branch runs only when roleURI is absent; the value ends at the next space,
				// or runs to the end of the text when no space follows.
				int k = message.indexOf(" role ");
				if (k != -1) {
					i = message.indexOf("http://", k);
					if (i != -1) {
						int end = message.indexOf(" ", i);
						if (end != -1)
							return normalizeRole(message.substring(i, end).trim());
						else
							return normalizeRole(message.substring(i).trim());
					}
				}
			}
			return null;
		}
		
		//注意，处理URI结尾是单个字母的情况，这种格式<link:roleRef roleURI="http://www.xbrl.org/2003/role/reference"...
		private String normalizeRole(String ref) {
			// Drops the last character when it is a lowercase letter and at least five characters
			// follow the last slash. For example "a/b/reference" has "reference" after the slash,
			// so it becomes "a/b/referenc"; "a/b/x1" and "a/b/abc" are kept.
			if (!StringUtils.isEmpty(ref)) {
				int k = ref.lastIndexOf("/");
				char c = ref.charAt(ref.length() - 1);
				if (k != -1 && ref.length() - k >= 6 && c >= 'a' && c <= 'z')
					return ref.substring(0, ref.length() - 1);
			}
			return ref;
		}
		
		private String extractContextRef(String message) {
			int i = message.indexOf("@contextRef");
			if (i != -1) {
				int k = message.lastIndexOf(",", i);
				if (k != -1) {
					// The space search starts three characters before the comma, so the token must
					// be at least two characters long. For "x Cash1, @contextRef" the comma is at
					// 7 and the space at 1, giving "Cash1".
					int end = message.lastIndexOf(" ", k - 3);
					if (end != -1)
						return message.substring(end + 1, k);
				}
			}
			else {
				int from = message.indexOf(" from ");
				if (from != -1) {
					// Starting two characters past " from " skips the first characters of the
					// token, so a space inside them is not taken as its end.
					int end = message.indexOf(" ", from + 8);
					if (end != -1)
						return message.substring(from + 6, end).trim();
				}
				int n = message.indexOf("[");
				if (n != -1) {
					int end = message.lastIndexOf(" ", n);
					if (end != -1)
						return message.substring(end + 1, n).trim();
				}
			}
			return "";
		}

		/**
		 * Gives the text of the first Chinese label in the standard label role on an optional
		 * relationship from the concept; returns an empty string when there is no active DTS, the
		 * concept is unknown, or no such label exists.
		 */
		private String findLabel(String concept) {
			TaxonomySet ts = loader.getActiveDTS();
			if (ts != null) {
				XbrlConcept c = ts.getConcept(concept);
				if (c != null) {
					if (labelRelations == null)
						labelRelations = ts.getLabelRelationships();
					
		        	for (RelationshipSet rs : labelRelations) {
		        		for (Relationship rel : rs.getChildren(c)) {
		        			if (rel.isOptional() && rel.toTarget() instanceof Label) {
		        				Label lab = (Label) rel.toTarget();
		        				if (lab.getLang().startsWith("zh") && 
		        						lab.getRole().equals("http://www.xbrl.org/2003/role/label")) {
		        					return lab.getInnerText(); 
		        				}
		        			}
		        		}
		        	}
				}
			}
			return "";
		}

		@Override
		public void sendMessage(XbrlMessage xbrlMessage) {
			if (xbrlMessage != null) {
				if (xbrlMessage.getId().equals("0")) {
					rawLog.append(xbrlMessage.getMessage()).append("<BR/>");
					System.out.println(xbrlMessage.getMessage());
				}
				else if (xbrlMessage.getId().equals("1")) {
					System.out.println(xbrlMessage.getMessage());
				}else if (xbrlMessage.getLevel().intValue() >= MsgLevel.Info.intValue()) {
					// Kept messages become the list that loadDocument returns.
					messages.add(xbrlMessage);
					
					String msg = xbrlMessage.getMessage();
					if (msg.startsWith("Calculation")) {
						// Calculation and CAS messages get a tag of the form "role","reference";
						// only Calculation messages also have their text rewritten with labels.
						String roleUri = extractRoleUri(msg);
						if (roleUri != null) {
							String ctxRef = extractContextRef(msg);
							if (ctxRef != null) {
								xbrlMessage.setTag("\"" + roleUri + "\",\"" + ctxRef + "\"");
								// Every occurrence of the extracted reference in the text is
								// prefixed with its Chinese label; an empty reference leaves the
								// text as it is.
								if (!ctxRef.isEmpty())
									msg = msg.replace(ctxRef, findLabel(ctxRef) + " " + ctxRef);
								xbrlMessage.setMessage(msg);
							}
						}
					}
					else if (msg.startsWith("CAS")) {
						String roleUri = extractRoleUri(msg);
						if (roleUri != null) {
							String ctxRef = extractContextRef(msg);
							if (ctxRef != null) {
								xbrlMessage.setTag("\"" + roleUri + "\",\"" + ctxRef + "\"");
							}
						}
					}
					// The message is written after any rewriting above, so the HTML log shows the
					// labelled text.
					logHtml.append("<span style='color:red'>").append(++messageCount).append(": ");
					logHtml.append(xbrlMessage.getMessage());
					logHtml.append("</span><BR/>");
				}
			}
		}
	}
	
	/**
	 * Picks the entry to load from the zip, in this order: givenEntry if it exists; the first
	 * entry ending in the zip's base name plus .xml or .xsd; the first XBRL instance; the last
	 * .xsd entry; else null. Also sets xsdEntry to the last .xsd entry seen, or null.
	 */
	private String findEntryPoint(ZipStream zs, String fileName, String givenEntry) {
		// Reset first so that a package without any .xsd does not keep the value from an earlier
		// call.
		xsdEntry = null;
		
		try {
			if (givenEntry != null && zs.getEntry(givenEntry) != null)
				return givenEntry;
		} catch (IOException e) {
			// A failed lookup of the given entry is only printed, and the search below goes on.
			e.printStackTrace();
		}
		
		// Handles both slash styles. For example "d:/in/abc.zip" gives "abc", so the names
		// searched for are abc.xml and abc.xsd.
		int i = Math.max(fileName.lastIndexOf("/"), fileName.lastIndexOf("\\"));
		if (i != -1)
			fileName = fileName.substring(i + 1);
		
		String xbrlName = fileName != null ? fileName.replace(".zip", "") : null;

		String xbrlFile = xbrlName +".xml";
		String xsdFile = xbrlName +".xsd";
		
		String xbrlEntry = null;
		String firstInstance = null;
		String lastXsd = null;
		
		Collection<String> entries = zs.getEntries();
		for (String entry : entries) {
			try {
				// Entries are probed as instances only until a name match or a first instance is
				// found, so later entries are not read for this test.
				if (xbrlEntry == null && firstInstance == null && 
						XbrlHelper.isXbrlInstance(zs.getEntry(entry)))
					firstInstance = entry;
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			if (entry.endsWith(".xsd")) {
				lastXsd = entry;
				xsdEntry = entry; // 同时也定位出xsd文件名
			}
			
			// Only the first name match counts, and an .xml or .xsd match is taken in whichever
			// order the zip lists them.
			if (xbrlEntry == null) {
				if (entry.endsWith(xbrlFile)) {
					// The full entry path is returned, so a match in a subfolder is found.
					xbrlEntry = entry;
				}else if (entry.endsWith(xsdFile)) {
					xbrlEntry = entry;
				}
			}
		}
		
		if (xbrlEntry != null)
			return xbrlEntry;
		
		if (firstInstance != null)
			return firstInstance;
		
		if (lastXsd != null)
			return lastXsd;
		
		return null;
	}
	
	/**
	 * Set by each loadDocument call; addMessage writes into its message list.
	 */
	private  ProcessingContext context;

	/**
	 * Returns null when no entry path is given; otherwise it loads the entry and builds the
	 * template when a DTS results, and returns the messages collected while loading and building.
	 */
	private List<XbrlMessage> loadDocument(RunOptions options) throws IOException,
			DataModelException, DateTimeException {
		if (options.entryPath == null)
			return null;

		String xbrlEntry = options.entryPath;

		TaxonomySet base = null;
		// A new context per call, so the messages and logs of earlier runs are not carried over.
		context = new ProcessingContext();
		context.setDefaultLang("zh-CN");

		context.getOptions().setValidateFormula(options.validateFormula);
		context.getOptions().setParallelEnabled(options.parallelEnabled);
		context.getOptions().setValidateUtr(true);

		context.getOptions().setTraceFormula(options.traceFormula);
		context.getOptions().setTraceLoading(options.traceLoading);

		XbrlUrlResolver uriResolver = new XbrlUrlResolver();
		context.setXmlResolver(uriResolver);

		// 检查xbrlEntry是否是zip文件
		if (StringUtils.endsWithIgnoreCase(xbrlEntry, ".zip")) {
			ZipStream zs;
			if (options.resolveEntities) {
				// With resolveEntities on, the zip path goes through the resolver first; the path
				// is opened directly when the resolver gives no byte stream.
				InputSource source = uriResolver.resolveEntity("", xbrlEntry, "");
				if (source != null && source.getByteStream() != null)
					zs = new ZipStream(source.getByteStream());
				else
					zs = new ZipStream(xbrlEntry);
			}
			else
				zs = new ZipStream(xbrlEntry);
			
			String entryName = findEntryPoint(zs, options.entryPath, null);
			if (entryName == null) {
				throw new IllegalArgumentException("未找到校验的入口文件");
			}

			// The chosen entry is loaded through a fixed local URL prefix that the next line maps
			// to this zip; a leading slash is removed so the prefix and entry join with one slash.
			xbrlEntry = "http://zip.local/" + (entryName.charAt(0) == '/' ? entryName.substring(1) : entryName);
			uriResolver.addZipMapping("http://zip.local/", zs, "", true);
			context.setXmlResolver(uriResolver);
			
			if (!StringUtils.isEmpty(xsdEntry)) {
				// xsdEntry was set by findEntryPoint just above; the cache gives a base taxonomy
				// for that schema, which the loader is seeded with.
				base = cacheDocument.getBaseTaxonomySet(zs.getEntry(xsdEntry));
			}
		}
		else if (xbrlEntry.endsWith(".xml")) {
			// For a local instance, a schema with the same name next to it is used to look up the
			// base taxonomy; the stream is closed even if the lookup throws.
			xsdEntry = xbrlEntry.substring(0, xbrlEntry.length() - 4) + ".xsd";
			if (new File(xsdEntry).exists()) {
				FileInputStream fis = new FileInputStream(xsdEntry);
				try {
					base = cacheDocument.getBaseTaxonomySet(fis);
				} finally {
					fis.close();
				}
			}
		}
		
		String[] externalEntries = null;		
		// Without a base taxonomy a fresh loader is used and the whole DTS is loaded from the
		// entry.
		loader = base != null ? XbrlLoader.create(base) : new XbrlLoader();
		loader.setHandlerContext(context);

		// Up to two extra schemas are loaded together with the entry; empty values are skipped.
		if (!StringUtils.isEmpty(options.extraSchema) || !StringUtils.isEmpty(options.extraSchema2)) {
			List<String> extraEntries = new ArrayList<>();
			if (!StringUtils.isEmpty(options.extraSchema))
				extraEntries.add(options.extraSchema);
			
			if (!StringUtils.isEmpty(options.extraSchema2)) 
				extraEntries.add(options.extraSchema2);
			
			externalEntries = extraEntries.toArray(new String[extraEntries.size()]);
		}

		if (externalEntries == null) {
			loader.load(xbrlEntry);
		} else {
			loader.load(xbrlEntry, externalEntries);
		}

		// The instance root is the first child of the document that is an XbrlInstance; it stays
		// unset when the entry is not an instance document.
		IXbrlDocument doc = loader.getDocument(xbrlEntry);
		if (doc != null && doc.getContentType().contains(XbrlContentType.Instance) && doc instanceof XbrlDocument) {
			XbrlDocument xd = (XbrlDocument) doc;
			for (XdmNode n = xd.firstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof XbrlInstance) {
					instance = (XbrlInstance) n;
					break;
				}
			}
		}

		taxonomy = loader.getActiveDTS();
		if (taxonomy != null)
			buildTemplateSchema();
		
		// 加载得到的消息列表
		return context.messages;
	}
	
	/**
	 * The generated schema and the DTS loaded from it; buildTemplateSchema sets both before
	 * buildLinkbases reads them.
	 */
	private XbrlSchema templateSchema;
	private TaxonomySet templateDts;
	
	/**
	 * Builds the template in an in-memory zip. The schema and five empty linkbases are written
	 * first, then loaded as a DTS on top of the source taxonomy, filled by buildLinkbases, and
	 * written back before the zip is saved.
	 */
	private void buildTemplateSchema() throws IOException {
		ZipStream zs = new ZipStream();
		XbrlSchema schema = new XbrlSchema(ZipStream.FILE_DOMAIN + "vendor.xsd");
		schema.setTargetNamespace("http://www.vendor.example/cas/2014-12-31");
		schema.setAttributeFormDefault(XmlSchemaForm.UNQUALIFIED);
		schema.setElementFormDefault(XmlSchemaForm.QUALIFIED);
		schema.getNamespaceContext().add("vendor", "http://www.vendor.example/cas/2014-12-31");
		schema.getNamespaceContext().add("link", "http://www.xbrl.org/2003/linkbase");
		schema.getNamespaceContext().add("nonnum", "http://www.xbrl.org/dtr/type/non-numeric");
		schema.getNamespaceContext().add("num", "http://www.xbrl.org/dtr/type/numeric");
		schema.getNamespaceContext().add("xbrldt", "http://xbrl.org/2005/xbrldt");
		schema.getNamespaceContext().add("xbrli", "http://www.xbrl.org/2003/instance");
		schema.getNamespaceContext().add("xlink", "http://www.w3.org/1999/xlink");
		schema.getNamespaceContext().add("xsd", "http://www.w3.org/2001/XMLSchema");
		
		// Standard imports for the instance schema, the data type registry types and dimensions,
		// matching the prefixes declared above.
		XmlSchemaImport imp = new XmlSchemaImport(schema);
		imp.setNamespace("http://www.xbrl.org/2003/instance");
		imp.setSchemaLocation("http://www.xbrl.org/2003/xbrl-instance-2003-12-31.xsd");
		schema.getExternals().add(imp);
		
		imp = new XmlSchemaImport(schema);
		imp.setNamespace("http://www.xbrl.org/dtr/type/non-numeric");
		imp.setSchemaLocation("http://www.xbrl.org/dtr/type/nonNumeric-2009-12-16.xsd");
		schema.getExternals().add(imp);
		
		imp = new XmlSchemaImport(schema);
		imp.setNamespace("http://www.xbrl.org/dtr/type/numeric");
		imp.setSchemaLocation("http://www.xbrl.org/dtr/type/numeric-2009-12-16.xsd");
		schema.getExternals().add(imp);

		imp = new XmlSchemaImport(schema);
		imp.setNamespace("http://xbrl.org/2005/xbrldt");
		imp.setSchemaLocation("http://www.xbrl.org/2005/xbrldt-2005.xsd");
		schema.getExternals().add(imp);
		
		// Must run before the schema is saved so that its linkbase references are part of the
		// saved schema.
		addLinkbase(schema, QNameConstants.presentationLink, zs, "vendor-presentation.xml");
		addLinkbase(schema, QNameConstants.definitionLink, zs, "vendor-definition.xml");
		addLinkbase(schema, QNameConstants.calculationLink, zs, "vendor-calculation.xml");
		addLinkbase(schema, QNameConstants.labelLink, zs, "vendor-label-cn.xml");
		addLinkbase(schema, QNameConstants.labelLink, zs, "vendor-label-en.xml");
		
		// 导入财政部分类标准中除入口和角色文件之外的schema
		for (IXbrlDocument doc : taxonomy.getDocuments()) {
			// Only schemas from the source taxonomy's host are imported, and entry point and role
			// schemas are left out, so the template gets the concepts but not the source roles.
			if (doc.getContentType().contains(XbrlContentType.Schema) && doc instanceof XbrlSchema) {
				XbrlSchema xsd = (XbrlSchema) doc;
				String url = xsd.getBaseURI();
				if (url != null && url.startsWith("http://xbrl.mof.gov.cn")) {
					if (!url.contains("entry_point") && !url.contains("/rol_")) {
						imp = new XmlSchemaImport(schema);
						imp.setNamespace(xsd.getTargetNamespace());
						imp.setSchemaLocation(xsd.getBaseURI());
						schema.getExternals().add(imp);
					}
				}
			}
		}
		
		FastByteArrayOutputStream fao = new FastByteArrayOutputStream();
		schema.save(fao);
		zs.putEntry("vendor.xsd", fao.toByteArray());
		
		// The new loader starts from the source taxonomy and maps the file domain to the in-memory
		// zip, so the template schema and its linkbases are read from there.
		XbrlLoader newLoader = XbrlLoader.create(taxonomy);
		newLoader.getHandlerContext().getXmlResolver().addZipMapping(ZipStream.FILE_DOMAIN, zs);
		newLoader.load(schema.getBaseURI());
				
		templateDts = newLoader.getActiveDTS();
		templateSchema = (XbrlSchema) newLoader.getDocument(ZipStream.FILE_DOMAIN + "vendor.xsd");
		
		// Fills the loaded linkbase documents; it needs templateDts and templateSchema set above.
		buildLinkbases(zs);

		// Documents under the file domain are saved again, replacing the empty linkbases and the
		// schema written earlier with their filled versions.
		for (IXbrlDocument doc : templateDts.getDocuments()) {
			String url = doc.getBaseURI();
			if (url.startsWith(ZipStream.FILE_DOMAIN)) {
				String entry = IOHelper.getFileName(url);
				FastByteArrayOutputStream bo = new FastByteArrayOutputStream();
				doc.save(bo);
				zs.putEntry(entry, bo.toByteArray());
			}
		}
		
		final String saveFileSameWithRules = "C:\\template.zip";
		zs.save(saveFileSameWithRules);
		// The save location is reported through the run's message list.
		addMessage("文件保存在：" + saveFileSameWithRules);
	}
	
	/**
	 * Message without id or level; it goes straight into the list and bypasses sendMessage.
	 */
	private void addMessage(String msg) {
		XbrlMessage m = new XbrlMessage();
		m.setMessage(msg);
		context.messages.add(m);
	}

 	static {
		// A failure to parse the cache is only printed, and class loading continues.
		try {
			InputStream is = CasTemplateBuilder.class.getResourceAsStream("/taxonomy-cache.xml");
			cacheDocument.load(is);
		} catch (XMLStreamException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Maps each source role URI to its generated URI, so presentation and calculation links of the
	 * same source role share one role.
	 */
	private Map<String, String > roleUris = new HashMap<String, String>();
	/**
	 * Grows by 10 for each new source role.
	 */
	private int roleCounter;
	
	private void buildLinkbases(ZipStream zs) {
		buildPresentationLinks();
		buildCalculationLinks();
		copyLabels();
	}
	
	// 为原角色生成新的角色URI，同一角色只生成一次
	private String mapRoleUri(String roleUri) {
		// The role name is the text after the last '-' or '/'.
		int k1 = roleUri.lastIndexOf('-');
		int k2 = roleUri.lastIndexOf('/');
		int k = Math.max(k1, k2);
		String name = roleUri.substring(k + 1);
		String existed = roleUris.get(roleUri);
		if (existed != null)
			return existed;
		
		// Zero-padded to six digits and followed by "2". For example the first new role
		// "a/b-balance" gives name "balance", counter 10, serial "000010", and the URI prefix plus
		// "balance/0000102".
		roleCounter += 10;
		String serial = Integer.toString(roleCounter);
		for (int i = serial.length(); i <= 5; ++i) {
			serial = "0" + serial;
		}
		String rolePrefix = "http://www.vendor.example/role/cas/"; 
		String newRoleUri = rolePrefix + name +  "/" + serial + "2";
		roleUris.put(roleUri, newRoleUri);
		
		return newRoleUri;
	}
	
	/**
	 * Each source presentation set is copied twice, into a link under the "...2" role and a link
	 * under a matching "...4" role, with the same arcs in both. The last document ending in
	 * presentation.xml receives them.
	 */
	private void buildPresentationLinks() {
		Linkbase bkPre = null;
		for (IXbrlDocument doc : templateDts.getDocuments()) {
			if (doc.getBaseURI().endsWith("presentation.xml")) {
				bkPre = XbrlHelper.getLinkbase(doc);
			}
		}

		for (RelationshipSet rs : taxonomy.getPresentationRelationships()) {
			String oldRoleUri = rs.getRoleURI(), 
					roleUri = mapRoleUri(oldRoleUri);
			RoleType rtCn = null, rtEn = null;
			RoleType oldRoleType = taxonomy.getRoleTypes().getSingle(oldRoleUri);
			if (oldRoleType != null) {
				// roleName is the serial part, for example "0000102".
				String roleName = roleUri.substring(roleUri.lastIndexOf("/") + 1);
				String rtUri = roleUri;
				rtCn = templateSchema.createRoleType(rtUri, "RT_" + roleName);
				rtCn.setDefinitionText("[" + roleName + "]" +  oldRoleType.getDefinitionText());
				rtCn.addUsedOn(QNameConstants.presentationLink);
				rtCn.addUsedOn(QNameConstants.calculationLink);
				rtCn.addUsedOn(QNameConstants.definitionLink);
				templateSchema.addRoleType(rtCn);
				
				// roleName has no slash, so this takes all but its last character and adds "4":
				// "0000102" becomes "0000104".
				String roleName2 = roleName.substring(roleName.lastIndexOf("/") + 1, roleName.length() - 1) + "4";
				rtUri = roleUri.replace(roleName, roleName2);
				rtEn = templateSchema.createRoleType(rtUri, "RT_" + roleName2);
				rtEn.setDefinitionText("[" + roleName2 + "]" +  oldRoleType.getDefinitionText());
				rtEn.addUsedOn(QNameConstants.presentationLink);
				rtEn.addUsedOn(QNameConstants.calculationLink);
				rtEn.addUsedOn(QNameConstants.definitionLink);
				templateSchema.addRoleType(rtEn);
			}
			
			// Without a role type the source role is kept and only one link is built.
			if (rtCn != null)
				bkPre.addRoleRef(rtCn);
			if (rtEn != null)
				bkPre.addRoleRef(rtEn);

			// The link gets the new role when a role type was created and keeps the source role
			// otherwise.
			ExtendedLink ext = bkPre.createExtendedLink(QNameConstants.presentationLink);
			ext.setRole(rtCn != null ? rtCn.getRoleURI() : oldRoleUri);
			bkPre.appendChild(ext);
			addPresentationRelationships(new ExtendedLinkSummary(ext, templateDts), rs);
			if (rtEn == null)
				continue;
			
			ext = bkPre.createExtendedLink(QNameConstants.presentationLink);
			ext.setRole(rtEn.getRoleURI());
			bkPre.appendChild(ext);
			addPresentationRelationships(new ExtendedLinkSummary(ext, templateDts), rs);
		}
	}
	
	/**
	 * Copies each source calculation set once under its generated role. It reuses the role type
	 * that buildPresentationLinks made for the same source role, and creates one only when none
	 * exists.
	 */
	private void buildCalculationLinks() {
		Linkbase bkCal = null;
		for (IXbrlDocument doc : templateDts.getDocuments()) {
			if (doc.getBaseURI().endsWith("calculation.xml")) {
				bkCal = XbrlHelper.getLinkbase(doc);
			}
		}
		
		for (RelationshipSet rs : taxonomy.getCalculationRelationships()) {
			String oldRoleUri = rs.getRoleURI(), 
					roleUri = mapRoleUri(oldRoleUri);
			RoleType rt = null;
			RoleType oldRoleType = taxonomy.getRoleTypes().getSingle(oldRoleUri);
			rt = templateSchema.getRoleTypes().getSingle(roleUri);
			if (oldRoleType != null && rt == null) {
				String roleName = roleUri.substring(roleUri.lastIndexOf("/") + 1);
				rt = templateSchema.createRoleType(roleUri, "RT_" + roleName);
				rt.setDefinitionText("[" + roleName + "]" +  oldRoleType.getDefinitionText());
				templateSchema.addRoleType(rt);
				rt.addUsedOn(QNameConstants.presentationLink);
				rt.addUsedOn(QNameConstants.calculationLink);
				rt.addUsedOn(QNameConstants.definitionLink);
			}

			// Without a source role type the link keeps the source role and no role reference is
			// added.
			if (rt != null)
				bkCal.addRoleRef(rt);
			ExtendedLink ext = bkCal.createExtendedLink(QNameConstants.calculationLink);
			ext.setRole(rt != null ? rt.getRoleURI() : oldRoleUri);
			bkCal.appendChild(ext);
			addCalculationRelationships(new ExtendedLinkSummary(ext, templateDts), rs);
		}
	}
	
	/**
	 * Copies each arc between two concepts into the link, keeping arc name, arcrole, order, use
	 * and any preferred label; arcs whose ends are not both concepts are skipped.
	 */
	private void addPresentationRelationships(ExtendedLinkSummary ld, RelationshipSet rs) {
        Map<QName, String> attrs = new HashMap<QName, String>();
        for (Relationship rel : rs.getRelationships()) {
            XbrlConcept from = rel.fromConcept();
            XbrlConcept to = rel.toConcept();
            if (from == null || to == null)
                continue;

            // The attribute map is reused for each arc, so it is cleared so that a preferred label
            // does not carry over to the next arc.
            attrs.clear();
            PresentationArc arc = (PresentationArc) rel.arc();
            if (!StringUtils.isEmpty(arc.getPreferredLabel()))
                attrs.put(QNameConstants.preferredLabel, arc.getPreferredLabel());

            ld.addRelationship(from, to, rel.arc().getNodeName(),
                    rel.arcrole(), rel.arc().getOrder().toPlainString(),
                    0, rel.arc().getUse(), attrs);
        }
    }
    
    /**
     * Same copying as for presentation arcs, carrying the weight instead. A weight of -1, for
     * example, is written as "-1".
     */
    private void addCalculationRelationships(ExtendedLinkSummary ld, RelationshipSet rs) {
        Map<QName, String> attrs = new HashMap<QName, String>();
        for (Relationship rel : rs.getRelationships()) {
            XbrlConcept from = rel.fromConcept();
            XbrlConcept to = rel.toConcept();
            if (from == null || to == null)
                continue;

            attrs.clear();
            CalculationArc arc = (CalculationArc) rel.arc();
            attrs.put(QNameConstants.weight, arc.getWeight().toPlainString());

            ld.addRelationship(from, to, rel.arc().getNodeName(),
                    rel.arcrole(), rel.arc().getOrder().toPlainString(),
                    0, rel.arc().getUse(), attrs);
        }
    }
	
	/**
	 * Copies concept labels into the Chinese or English label linkbase by language prefix zh or
	 * en; labels in any other language are skipped.
	 */
	private void copyLabels() {
		Linkbase bk = null;
		ExtendedLinkSummary extCn = null, extEn = null;
		for (IXbrlDocument doc : templateDts.getDocuments()) {
			// The Chinese and English links are found by the -cn.xml and -en.xml name endings and
			// the standard link role that addLinkbase set.
			bk = XbrlHelper.getLinkbase(doc);
			if (bk != null && doc.getBaseURI().endsWith("-cn.xml")) {
				ExtendedLink ext = bk.getExtendedLink(QNameConstants.labelLink, "http://www.xbrl.org/2003/role/link");
				if (ext != null) {
					extCn = new ExtendedLinkSummary(ext, templateDts);
				}
			}else if (bk != null && doc.getBaseURI().endsWith("-en.xml")) {
				ExtendedLink ext = bk.getExtendedLink(QNameConstants.labelLink, "http://www.xbrl.org/2003/role/link");
				if (ext != null) {
					extEn = new ExtendedLinkSummary(ext, templateDts);
				}
			}
		}
		
		for (RelationshipSet rs : taxonomy.getLabelRelationships()) {
			for (Relationship rel : rs.getRelationships()) {
				XbrlConcept from = rel.fromConcept();
				Label to = rel.toTarget() instanceof Label ? (Label) rel.toTarget() : null;
				
				if (from != null && to != null) {
					if (to.getLang().startsWith("zh")) {
						if (extCn != null) {
							String role = to.getRole();
							// A label in a non-standard role needs a role reference in the target
							// linkbase, taken from the source taxonomy's role type when one is
							// found.
							if (!Label.isXbrl21StandardRole(role)) {
								RoleType rt = taxonomy.getRoleTypes().getSingle(role);
								if (rt != null)
									extCn.getExtendedLink().getOwnerLinkbase().addRoleRef(rt);
							}

							extCn.addRelationship(from, to, rel.arc().getOrder().toPlainString());
						}
					}else if (to.getLang().startsWith("en")) {
						if (extEn != null) {
							String role = to.getRole();
							if (!Label.isXbrl21StandardRole(role)) {
								RoleType rt = taxonomy.getRoleTypes().getSingle(role);
								if (rt != null)
									extEn.getExtendedLink().getOwnerLinkbase().addRoleRef(rt);
							}

							extEn.addRelationship(from, to, rel.arc().getOrder().toPlainString());
						}
					}
				}
			}
		}
	}

	/**
	 * Creates a linkbase document under the file domain with one empty extended link of the given
	 * type in the standard link role, references it from the schema, and writes it into the zip as
	 * a placeholder.
	 */
	private void addLinkbase(XbrlSchema schema, QName linktype, ZipStream zs, String entry) throws IOException {
		XbrlDocument bk = new XbrlDocument(ZipStream.FILE_DOMAIN + entry, schema.getNameTable());
		bk.addContentType(XbrlContentType.Linkbase);
		{
			Linkbase root = (Linkbase) bk.createElement(QNameConstants.linkbase);
			bk.appendChild(root);
			root.addNamespace(bk.createNSAttribute("link", "http://www.xbrl.org/2003/linkbase"));
			root.addNamespace(bk.createNSAttribute("xlink", "http://www.w3.org/1999/xlink"));
			root.addNamespace(bk.createNSAttribute("xsi", "http://www.w3.org/2001/XMLSchema-instance"));
			root.setAttribute("schemaLocation", "http://www.w3.org/2001/XMLSchema-instance", 
					"http://www.xbrl.org/2003/linkbase http://www.xbrl.org/2003/xbrl-linkbase-2003-12-31.xsd");
			
			XdmElement ext = bk.createElement(linktype);
			ext.setAttribute(QNameConstants.xlinkRole, "http://www.xbrl.org/2003/role/link");
			ext.setAttribute(QNameConstants.xlinkType, "extended");
			root.appendChild(ext);
			schema.addLinkbaseRef(bk);
		}

		FastByteArrayOutputStream out = new FastByteArrayOutputStream();
		bk.save(out);
		zs.putEntry(entry, out.toByteArray());
	}

	/**
	 * Entry point for callers; it returns null when no entry path is set.
	 */
	List<XbrlMessage> run(RunOptions options) throws IOException, DataModelException, DateTimeException {
		return loadDocument(options);
	}
}
