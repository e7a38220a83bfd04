/*
 * Runs one XBRL validation pass and turns its messages into a result list and a log file. validate
 * calls runValidation, which picks the entry document (searching inside a zip when needed) and
 * seeds the loader from a cached base taxonomy matched by schema. It then loads the DTS and, as
 * RunOptions asks, runs formulas, the CAS filing processor, cleaning and taxonomy export. Messages
 * reach MessageCollector through the loader's handler context. validate then sorts them, appends
 * cleaner and export notes, tags each with its level and writes them beside the instance. The
 * instance fields hold state written by runValidation and read by validate and MessageCollector,
 * while the taxonomy cache is static and shared by all runners.
 */
package net.obsavex.xbrl.conformance;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import net.obsavex.xbrl.conformance.cache.CacheDocument;
import net.obsavex.xbrl.conformance.statistic.TaxonomyTree;
import net.obsavex.xbrl.core.HandlerContext;
import net.obsavex.xbrl.core.IXbrlDocument;
import net.obsavex.xbrl.core.Label;
import net.obsavex.xbrl.core.MsgLevel;
import net.obsavex.xbrl.core.ProcessContext;
import net.obsavex.xbrl.core.Relationship;
import net.obsavex.xbrl.core.RelationshipSet;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlContentType;
import net.obsavex.xbrl.core.XbrlDocument;
import net.obsavex.xbrl.core.XbrlEnviroment;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlLoader;
import net.obsavex.xbrl.core.XbrlMessage;
import net.obsavex.xbrl.core.XbrlUrlResolver;
import net.obsavex.xbrl.core.formula.FormulaProcessor;
import net.obsavex.xbrl.core.messages.MessageManager;
import net.obsavex.xbrl.filing.DisclosureSystemType;
import net.obsavex.xbrl.filing.IFilingProcessor;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.time.StopWatch;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.xml.sax.InputSource;

import system.io.compression.ZipStream;
import system.qizx.api.DataModelException;
import system.qizx.api.ItemSequence;
import system.qizx.api.QName;
import system.qizx.api.util.time.Date;
import system.qizx.api.util.time.DateTimeException;
import system.qizx.util.basic.FileUtil;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmNode;
import system.qizx.xquery.ResultSequence;
import system.qizx.xquery.XQItemType;
import system.qizx.xquery.dt.SingleMoment;
import system.web.HttpUtility;

/**
 * 标准校验的执行和结果输出
 */
class ConformanceRunner {
	private XbrlLoader loader;
	private TaxonomySet taxonomy;
	private XbrlInstance instance;
	private ProcessContext processContext;
	/**
	 * Shared by all runners and filled once from the classpath taxonomy-cache.xml by the static
	 * block below; a load failure is only printed.
	 */
	private static CacheDocument cacheDocument = new CacheDocument();
	/**
	 * Set by findEntryPoint to the last .xsd entry of a zip, or by runValidation to the sibling
	 * .xsd of an .xml entry; used to pick the cached base taxonomy.
	 */
	private String schemaEntry;
	/**
	 * Fix notes from CommonCleaner, appended after the sorted messages in validate.
	 */
	private List<XbrlMessage> fixedMessages;
	/**
	 * The runner's own notes, such as the export path, appended last in validate.
	 */
	final List<XbrlMessage> messages = new ArrayList<>();

	static {
		// 加载分类标准入口
		try {
			cacheDocument.load(ConformanceRunner.class.getResourceAsStream("/taxonomy-cache.xml"));
		} catch (XMLStreamException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 查找ZIP文件中的入口文件的路径
	 */
	private String findEntryPoint(ZipStream zip, String filename, String entry) {
		// Reset so that a schema from an earlier call is not reused when this zip holds no .xsd.
		schemaEntry = null;
		// zip包中指定的入口文件一般有效
		try {
			// An entry named explicitly wins when it exists in the archive; runValidation passes
			// null, so there the search below decides.
			if (entry != null && zip.getEntry(entry) != null) {
				return entry;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		String exactXmlName = null;
		String firstInstance = null;
		String anyXsd = null;

		// Strips any directory part, whether separated by '/' or '\'. For example 'in/report.zip'
		// gives base name 'report', so entries ending in 'report.xml' or 'report.xsd' are
		// preferred.
		int pos = Math.max(filename.lastIndexOf("/"), filename.lastIndexOf("\\"));
		if (pos != -1) {
			filename = filename.substring(pos + 1);
		}
		String baseName = filename != null ? filename.replace(".zip", "") : null;
		String exactXml = baseName + ".xml";
		String exactXsd = baseName + ".xsd";
		for (String zipEntry : zip.getEntries()) {
			try {
				// Remembers only the first entry recognised as an instance, and stops testing
				// entries once a name match is found.
				if (exactXmlName == null && firstInstance == null && XbrlHelper.isXbrlInstance(zip.getEntry(zipEntry))) {
					firstInstance = zipEntry;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// 记录最后一个找到的schema file
			if (zipEntry.endsWith(".xsd")) {
				anyXsd = zipEntry;
				schemaEntry = zipEntry;
			}
			// 未找到完全符合的XML文件，如果存在相同文件名的xml也接受为入口文件
			if (exactXmlName == null) {
				// This is a suffix match, so 'sub/report.xml' also counts; the first match,
				// whether .xml or .xsd, is kept.
				if (zipEntry.endsWith(exactXml))
					exactXmlName = zipEntry;
				else if (zipEntry.endsWith(exactXsd))
					exactXmlName = zipEntry;
			}
		}
		// Priority is name match, then first instance, then last .xsd; null makes runValidation
		// throw.
		if (exactXmlName != null)
			return exactXmlName;
		else if (firstInstance != null)
			return firstInstance;
		else if (anyXsd != null)
			return anyXsd;
		return null;
	}

	/**
	 * Returns null without an entry path, otherwise the collector's message list after loading and
	 * the optional processing steps.
	 */
	private List<XbrlMessage> runValidation(RunOptions opt) throws IOException, DataModelException, DateTimeException {
		if (opt.entryPath == null)
			return null;

		String entryDocument = opt.entryPath;
		TaxonomySet entryTaxonomy = null;
		MessageCollector listener = new MessageCollector();
		// UTR validation, auto fix and DTS enhancement are always on; the other switches follow
		// RunOptions.
		listener.setDefaultLang("zh-CN");
		listener.getOptions().setValidateFormula(opt.validateFormula);
		listener.getOptions().setParallelEnabled(opt.parallelEnabled);
		listener.getOptions().setValidateUtr(true);
		listener.getOptions().setTraceFormula(opt.traceFormula);
		listener.getOptions().setTraceLoading(opt.traceLoading);
		listener.getOptions().setAutoFix(true);
		listener.getOptions().setAutoEnhanceDTS(true);
		listener.getOptions().setRaiseDefaultAssertionOKMessage(opt.raiseDefaultAssertion);
		listener.getOptions().setRaiseDefaultAssertionMessage(opt.raiseDefaultAssertion);
		XbrlUrlResolver resolver = new XbrlUrlResolver();
		listener.setXmlResolver(resolver);

		if (StringUtils.endsWithIgnoreCase(entryDocument, ".zip")) {
			// 处理ZIP包
			ZipStream zip = null;
			if (opt.resolveEntities) {
				// With entity resolution on, the resolver may supply the zip bytes; if it gives no
				// stream, the path is opened directly.
				InputSource zipData = resolver.resolveEntity("", entryDocument, "");
				if (zipData != null && zipData.getByteStream() != null) {
					zip = new ZipStream(zipData.getByteStream());
				} else {
					zip = new ZipStream(entryDocument);
				}
			} else {
				zip = new ZipStream(entryDocument);
			}
			String entry = findEntryPoint(zip, opt.entryPath, null);
			if (entry != null) {
				// 已找到入口文件
				entryDocument = "http://zip.local/" + (entry.charAt(0) == '/' ? entry.substring(1) : entry);
				resolver.addZipMapping("http://zip.local/", zip, "", true);
				listener.setXmlResolver(resolver);
				if (!StringUtils.isEmpty(schemaEntry)) {
					entryTaxonomy = cacheDocument.getBaseTaxonomySet(zip.getEntry(schemaEntry));
				}
			} else {
				throw new IllegalArgumentException("未找到校验的入口文件");
			}
		} else if (entryDocument.endsWith(".xml")) {
			// For a plain .xml entry the sibling schema is tried, e.g. 'a/b.xml' gives 'a/b.xsd';
			// if it is absent the loader starts without a base taxonomy.
			schemaEntry = entryDocument.substring(0, entryDocument.length() - 4) + ".xsd";
			if (new File(schemaEntry).exists()) {
				FileInputStream fis = new FileInputStream(schemaEntry);
				try {
					entryTaxonomy = cacheDocument.getBaseTaxonomySet(fis);
				} finally {
					fis.close();
				}
			}
		}

		// A cached base taxonomy seeds the loader; without one a fresh loader is used.
		loader = entryTaxonomy != null ? XbrlLoader.create(entryTaxonomy) : new XbrlLoader();
		loader.setHandlerContext(listener);
		String[] extraEntries = null;
		// Up to two extra schemas are loaded together with the entry, in the order given.
		if (!StringUtils.isEmpty(opt.extraSchema) || !StringUtils.isEmpty(opt.extraSchema2)) {
			ArrayList<String> lstEntries = new ArrayList<>();
			if (!StringUtils.isEmpty(opt.extraSchema)) {
				lstEntries.add(opt.extraSchema);
			}
			if (!StringUtils.isEmpty(opt.extraSchema2)) {
				lstEntries.add(opt.extraSchema2);
			}
			extraEntries = lstEntries.toArray(new String[lstEntries.size()]);
		}

		if (extraEntries == null)
			loader.load(entryDocument);
		else
			loader.load(entryDocument, extraEntries);

		IXbrlDocument doc = loader.getDocument(entryDocument);
		if (doc != null && doc.getContentType().contains(XbrlContentType.Instance)) {
			if (doc instanceof XbrlDocument) {
				// The first XbrlInstance among the document's top-level children is used.
				for (XdmNode child = ((XbrlDocument) doc).firstChild(); child != null; child = child.getNextSibling()) {
					if (child instanceof XbrlInstance) {
						instance = (XbrlInstance) child;
						break;
					}
				}
			}
		}

		// The active DTS is also what MessageCollector.findLabel reads through the loader field.
		this.taxonomy = loader.getActiveDTS();
		if (taxonomy != null) {
			this.processContext = new ProcessContext(taxonomy);
		}

		if (instance != null) {
			if (opt.report != null) {
				// setup instance
				opt.report.setup(instance, opt.entryPath);
			}
			TaxonomySet dts = this.instance.getOwnerDTS();

			if (opt != null && opt.validateFormula) {
				StopWatch watch = new StopWatch();
				watch.start();
				if (dts.getProcessContext() != null) {
					// Marks formulas as not compiled so the processor compiles them again for this
					// run.
					dts.getProcessContext().formula().setCompiled(false);
				}

				FormulaProcessor processor = new FormulaProcessor(dts);
				Map<QName, ItemSequence> variables = new HashMap<QName, ItemSequence>();
				// May add a report-date parameter derived from the file name.
				addReportDate(instance, variables);

				if (StringUtils.isEmpty(opt.formulaName)) {
					processor.process(instance, variables);
				} else {
					processor.process(instance, opt.formulaName, variables);
				}
				watch.split();

				// Reports the elapsed formula time by cloning the first message of the XBRL group
				// with the split time as its text.
				listener.sendMessage(MessageManager.getMessageGroup("XBRL", "").getMessage(0).CloneMessage("Formula: " + watch.toSplitString()));
			}

			// 执行CAS的Processor
			if (opt.casProcessing) {
				IFilingProcessor prc = DisclosureSystemType.CAS.createProcessor();
				prc.setHandlerContext(listener);
				// The extend mode is detected from the instance before processing.
				prc.setExtendMode(prc.checkExtendMode(instance));
				prc.process(instance, true);
			}

			if (dts.getProcessContext() != null) {
				// Clears the formula cache after the formula and CAS steps.
				dts.getProcessContext().formula().clearFormulaCache();
			}
		}
		// Cleaning needs an instance; its fix notes are picked up later by validate.
		if (opt.cleanOutput && instance != null) {
			cleanAndSave();
		}

		if (taxonomy != null) {
			// 导出分类信息
			if (opt.exportDts)
				exportTaxonomyTree(taxonomy);
		}
		return listener.messages;
	}

	private void exportTaxonomyTree(TaxonomySet taxonomy) {
		// The workbook template is read from a classpath resource and filled by
		// TaxonomyTree.export.
		final InputStream is = TaxonomyTree.class.getResourceAsStream("/dts-info-xlsx.png");
		try {
			Workbook book = WorkbookFactory.create(is);
			TaxonomyTree.export(book, taxonomy);

			String saveDir = System.getProperty("java.io.tmpdir");
			// Output goes to dts-info.xlsx in java.io.tmpdir, adding a separator when it is
			// missing; with no temp dir a fixed platform path is used.
			String fileName = StringUtils.isEmpty(saveDir) ? (SystemUtils.IS_OS_WINDOWS ? "C:\\Temp\\Conformance" : "/tmp/conformance")
					: (saveDir + (saveDir.endsWith(File.separator) ? "" : File.separator) + "dts-info.xlsx");
			FileOutputStream fos = new FileOutputStream(fileName);
			try {
				book.write(fos);
				XbrlMessage msg = new XbrlMessage();
				msg.setMessage("分类标准信息已导出：" + fileName);
				msg.setLevel(MsgLevel.Note);
				// The note is added only after a successful write and shows up last in the
				// validate output.
				this.messages.add(msg);
			} finally {
				fos.close();
			}
		} catch (InvalidFormatException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void cleanAndSave() {
		// 清理并保存文件
		CommonCleaner cleaner = new CommonCleaner(instance);
		cleaner.clear();

		this.fixedMessages = cleaner.messages;

		String path = HttpUtility.toLocalPath(instance.getOwnerDocument().getBaseURI());
		// Saves beside the original, so 'x.xml' becomes 'x_FIXED.xml'; suffix removal ignores
		// case, and a name without .xml just gets '_FIXED.xml' appended.
		String newFileName = StringUtils.removeEndIgnoreCase(path, ".xml") + "_FIXED.xml";
		try {
			// A save failure is only printed and the run carries on.
			this.instance.getOwnerDocument().save(newFileName);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds the REPORT_MARK_DATE formula parameter when the instance file name carries a date;
	 * otherwise variables stays unchanged.
	 */
	private void addReportDate(XbrlInstance instance, Map<QName, ItemSequence> variables)
			throws DataModelException, DateTimeException {
		String path = instance.getBaseURI();
		if (!path.contains("_FB"))
			return;
		// Takes the last path segment, looking for '/' before '\'.
		int last = path.lastIndexOf('/');
		if (last == -1)
			last = path.lastIndexOf('\\');
		String filename = last != -1 ? path.substring(last + 1) : path;
		filename = StringUtils.removeEnd(filename, ".xml");
		String[] secondNoItems = StringUtils.split(filename, '_');
		// StringUtils.split drops empty fields, so doubled underscores don't shift positions. The
		// fourth field must start with 'FB' and the fifth must be eight characters, e.g.
		// 'yyyyMMdd' is rewritten as 'yyyy-MM-dd'.
		if (secondNoItems.length >= 5 && secondNoItems[3].startsWith("FB")) {
			String day = secondNoItems[4];
			if (day.length() == 8) {
				String dateStr = day.substring(0, 4) + "-" + day.substring(4, 6) + "-" + day.substring(6);
				// Any parse failure is swallowed, and the parameter is simply not set.
				try {
					Date date = Date.parseDate(dateStr);
					QName name = IQName.get("http://eid.csrc.gov.cn/formula/2008/parameter", "REPORT_MARK_DATE");
					ResultSequence rs = new ResultSequence(new SingleMoment(date, XQItemType.DATE));
					variables.put(name, rs);
				} catch (Throwable e) {
					// ignore
				}
			}
		}
	}

	/**
	 * Output order is validation messages sorted by MessageOrder, then cleaner notes, then runner
	 * notes; the log file gets the same order.
	 */
	List<XbrlMessage> validate(RunOptions opt) throws IOException, DataModelException, DateTimeException {
		List<XbrlMessage> messages = runValidation(opt);
		Collections.sort(messages, new MessageOrder());

		if (fixedMessages != null && fixedMessages.size() > 0) {
			messages.addAll(fixedMessages);
		}
		messages.addAll(this.messages);

		StringBuilder sb = new StringBuilder();
		for (XbrlMessage msg : messages) {
			// Each line is prefixed with a Chinese level tag, and any unlisted level gets the
			// generic tag.
			switch (msg.getLevel()) {
			case OK:
				sb.append("[通过]");
				break;
			case Info:
				sb.append("[消息]");
				break;
			case Note:
				sb.append("[提示]");
				break;
			case Warning:
				sb.append("[警告]");
				break;
			case Error:
				sb.append("[错误]");
				break;
			case Fatal:
				sb.append("[致命]");
				break;
			default:
				sb.append("[其他]");
				break;
			}
			sb.append(msg.getMessage()).append(XbrlEnviroment.NewLine);
		}
		if (this.instance != null) {
			String path = HttpUtility.toLocalPath(this.instance.getOwnerDocument().getBaseURI());
			// The log sits beside the instance, 'x.xml' becoming 'x.log'; a path still starting
			// with 'http:' gets no log file.
			String logFile = StringUtils.removeEndIgnoreCase(path, ".xml") + ".log";
			if (!logFile.startsWith("http:")) {
				FileUtil.saveString(sb.toString(), logFile);
			}

		}
		return messages;
	}

	/**
	 * Orders by catalog, then id, then message text, treating null as an empty string, so messages
	 * of one group sit together.
	 */
	class MessageOrder implements Comparator {
		public int compareMessages(XbrlMessage m1, XbrlMessage m2) {
			String groupId1 = m1.getCatalog() != null ? m1.getCatalog() : "";
			String groupId2 = m2.getCatalog() != null ? m2.getCatalog() : "";
			int result = groupId1.compareTo(groupId2);
			if (result == 0) {
				String messageId1 = m1.getId() != null ? m1.getId() : "";
				String messageId2 = m2.getId() != null ? m2.getId() : "";
				result = messageId1.compareTo(messageId2);
				if (result == 0) {
					String value1 = m1.getMessage() != null ? m1.getMessage() : "";
					String value2 = m2.getMessage() != null ? m2.getMessage() : "";
					result = value1.compareTo(value2);
				}
			}
			return result;
		}

		/**
		 * Any two MessageOrder objects count as equal, since they carry no state.
		 */
		public boolean equals(Object obj) {
			if (obj != null && obj.getClass() == MessageOrder.class)
				return true;
			return false;
		}

		/**
		 * This is a raw Comparator, so the list must hold only XbrlMessage objects.
		 */
		public int compare(Object m1, Object m2) {
			return compareMessages((XbrlMessage) m1, (XbrlMessage) m2);
		}
	}

	/**
	 * Handler context that filters and annotates the loader's messages: ids '0' and '1' are
	 * printed, other messages at Info level or above are collected, and Calculation or CAS
	 * messages get a role and context tag.
	 */
	class MessageCollector extends HandlerContext {
		private StringBuilder htmlLog = new StringBuilder();
		private StringBuilder consoleLog = new StringBuilder();
		private StopWatch watch;
		private volatile int messageCount = 0;
		List<XbrlMessage> messages = new ArrayList<>();
		/**
		 * Label relationship sets, fetched on the first findLabel call and reused after that.
		 */
		private Collection<RelationshipSet> labelRelations;

		public MessageCollector() {
			watch = new StopWatch();
			watch.start();
		}

		/**
		 * Returns a role URI found in the text, or null. A roleURI attribute is read from nine
		 * characters past its start up to the next quote, so 'roleURI="R"' yields R; otherwise the
		 * first token starting with the http scheme after ' role ' is taken, up to the next blank.
		 */
		private String extractRole(String s) {
			int roleIndex = s.indexOf("roleURI");
			if (roleIndex != -1) {
				int v = s.indexOf("\"", roleIndex + 10);
				if (v != -1) {
					return trimRoleUri(s.substring(roleIndex + 9, v));
				}
			} else {
				roleIndex = s.indexOf(" role ");
				if (roleIndex != -1) {
					int begin = s.indexOf("http://", roleIndex);
					if (begin != -1) {
						int v = s.indexOf(" ", begin);
						if (v != -1) {
							return trimRoleUri(s.substring(begin, v).trim());
						} else {
							return trimRoleUri(s.substring(begin).trim());
						}
					}
				}
			}
			return null;
		}

		// 去掉角色URI末尾多出的一个小写字母
		private String trimRoleUri(String uri) {
			if (!StringUtils.isEmpty(uri)) {
				int p = uri.lastIndexOf("/");
				char c = uri.charAt(uri.length() - 1);
				// Applies only when the text after the last '/' has at least five characters and
				// ends in a lowercase ASCII letter; then exactly that one character is removed.
				if (p != -1 && (uri.length() - p) >= 6 && c >= 'a' && c <= 'z') {
					return uri.substring(0, uri.length() - 1);
				}
			}
			return uri;
		}

		private String extractContextRef(String s) {
			int v = s.indexOf("@contextRef");
			if (v != -1) {
				int colon = s.lastIndexOf(",", v);
				if (colon != -1) {
					int blank = s.lastIndexOf(" ", colon - 3);
					if (blank != -1) {
						return s.substring(blank + 1, colon);
					}
				}
			} else {
				// CAS 消息
				v = s.indexOf(" from ");
				if (v != -1) {
					// Searching for the blank from two characters after 'from ' means the token
					// must have at least two characters.
					int blank = s.indexOf(" ", v + 8);
					if (blank != -1) {
						return s.substring(v + 6, blank).trim();
					}
				}
				int braceL = s.indexOf("[");
				if (braceL != -1) {
					int blank = s.lastIndexOf(" ", braceL);
					if (blank != -1) {
						return s.substring(blank + 1, braceL).trim();
					}
				}
			}
			return "";
		}

		/**
		 * Returns the text of the concept's first label that is Chinese, has the standard label
		 * role and is reached through an optional relationship, or an empty string when the DTS,
		 * concept or label is missing.
		 */
		private String findLabel(String conceptId) {
			TaxonomySet taxonomy = loader.getActiveDTS();
			if (taxonomy != null) {
				XbrlConcept concept = taxonomy.getConcept(conceptId);
				if (concept == null)
					return "";
				if (labelRelations == null) {
					labelRelations = taxonomy.getLabelRelationships();
				}
				for (RelationshipSet rs : labelRelations) {
					List<Relationship> children = rs.getChildren(concept);
					for (Relationship r : children) {
						if (r.isOptional() && r.toTarget() instanceof Label) {
							Label label = (Label) r.toTarget();
							if (label.getLang().startsWith("zh")
									&& label.getRole().equals("http://www.xbrl.org/2003/role/label")) {
								return label.getInnerText();
							}
						}
					}
				}
			}
			return "";
		}

		@Override
		public void sendMessage(XbrlMessage value) {
			if (value != null) {
				// Id '0' goes to both the console log buffer and stdout, and id '1' goes only to
				// stdout; neither is collected.
				if (value.getId().equals("0")) {
					this.consoleLog.append(value.getMessage()).append("<BR/>");
					System.out.println(value.getMessage());
				} else if (value.getId().equals("1")) {
					System.out.println(value.getMessage());
				} else if (value.getLevel().intValue() >= MsgLevel.Info.intValue()) {
					messages.add(value);
					String s = value.getMessage();
					if (s.startsWith("Calculation")) {
						String role = extractRole(s);
						if (role != null) {
							String contextRef = extractContextRef(s);
							if (contextRef != null) {
								// The tag is a quoted, comma-separated pair of role and context
								// reference.
								value.setTag("\"" + role + "\",\"" + contextRef + "\"");
								String label = findLabel(contextRef);
								// Each occurrence of the context reference in the text gets the
								// label inserted before it.
								value.setMessage(s.replace(contextRef, label + " " + contextRef));
							}
						}
					} else if (s.startsWith("CAS")) {
						String role = extractRole(s);
						if (role != null) {
							String contextRef = extractContextRef(s);
							if (contextRef != null) {
								value.setTag("\"" + role + "\",\"" + contextRef + "\"");
							}
						}
					}
					// Appended after annotation, so the HTML log shows the updated text, numbered
					// from 1.
					this.htmlLog.append("<span style='color:red'>").append(++messageCount).append(": ");
					this.htmlLog.append(value.getMessage()).append("</span><BR/>");
				}
			}
		}
	}

}
