/*
 * Collects the messages of one validation run, turns each into an XbrlError with a locator, keeps
 * per-level counts, and renders the collected entries as HTML, plain text or JSON. Messages enter
 * through addErrorWithReturn, which may first parse a separator-delimited suffix into WordItem
 * records or tabular WdDataResponse rows and drop the message. Otherwise the error is counted,
 * stored in the errors list and attached under the XbrlErrorRoot that the HTML, text and default
 * JSON renderers read. addErrorEntry, removeErrorEntry and reset keep the errors list and the
 * root's children in step. buildJson prunes and numbers the root's entries in place, while
 * toJson3Class works on clones.
 */
package net.obsavex.xbrl.excel.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.MsgLevel;
import net.obsavex.xbrl.core.XbrlEnviroment;
import net.obsavex.xbrl.core.XbrlMessage;
import net.obsavex.xbrl.core.error.VerificationReportBuilder;
import net.obsavex.xbrl.core.messages.CalcDetail;
import net.obsavex.xbrl.excel.ReportConstants;
import net.obsavex.xbrl.excel.template.mapping.WorkbookMapping;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.xbrl.word.common.protocol.WdDataResponse;
import org.xbrl.word.common.protocol.WdDataRow;
import org.xbrl.word.common.protocol.WdDataTable;
import org.xbrl.word.common.protocol.WordItem;
import org.xbrl.word.common.util.JSonHelper;

import system.lang.CLRString;

public class ValidateResult {

	public String ValidateSectionName;

	private VerificationReportBuilder reportBuilder;

	/**
	 * When false, a CalcDetail carried by an added message is cleared at once instead of being
	 * kept for a later clearTargets.
	 */
	private boolean keepCalcDetails = true; // 是否保留公式计算详细信息
	/**
	 * When set, parsed suffixes stay in the message text and parsed messages are never dropped, so
	 * they still appear as errors.
	 */
	private boolean debugChannel;
	/**
	 * Picks JSonHelper.fromObjectAlways over fromObject in buildJson.
	 */
	private boolean tojsonInclusionAlways = false;// 转化json是否包含所有字段

	public boolean isTojsonInclusionAlways() {
		return tojsonInclusionAlways;
	}

	public void setTojsonInclusionAlways(boolean tojsonInclusionAlways) {
		this.tojsonInclusionAlways = tojsonInclusionAlways;
	}

	public boolean isDebugChannel() {
		return debugChannel;
	}

	public void setDebugChannel(boolean debugChannel) {
		this.debugChannel = debugChannel;
	}

	VerificationReportBuilder getReportBuilder() {
		return reportBuilder;
	}

	public void setReportBuilder(VerificationReportBuilder reportBuilder) {
		this.reportBuilder = reportBuilder;
	}

	/**
	 * Releases fact references held by kept calculation details and by each error; every renderer
	 * calls this before producing output.
	 */
	void clearTargets() {
		if (this.calcDetails != null) {
			for (CalcDetail d : this.calcDetails) {
				d.clear();
			}
		}
		if (this.errors != null) {
			for (XbrlError err : this.errors) {
				err.clearFactTargets();
			}
		}
	}

	public String getValidateSectionName() {
		return ValidateSectionName;
	}

	/**
	 * The name is split on '|' and empty tokens are dropped, so "R1||R2" files the same message
	 * under both R1 and R2.
	 */
	public void addErrorRule(String name, XbrlMessage e) {
		if (errorRules == null)
			errorRules = new HashMap<String, List<XbrlMessage>>();
		for (String rname : StringUtils.split(name, '|')) {
			List<XbrlMessage> list = errorRules.get(rname);
			if (list == null) {
				list = new ArrayList<XbrlMessage>();
				errorRules.put(rname, list);
			}
			list.add(e);
		}

	}

	/**
	 * The set is created on the first call even when the id is empty, so the getter returns an
	 * empty set rather than null after any call.
	 */
	public void addErrorAssertionId(String errorAssertionId) {
		if (errorAssertionIds == null)
			errorAssertionIds = new HashSet<String>();
		if (!StringUtils.isEmpty(errorAssertionId)) {
			errorAssertionIds.add(errorAssertionId);
		}
	}

	public Set<String> getErrorAssertionId() {
		return errorAssertionIds;
	}

	public Map<String, List<XbrlMessage>> getErrorRules() {
		return errorRules;
	}

	/**
	 * Filled by addErrorWithReturn only while keepCalcDetails is true; reset does not empty it.
	 */
	private List<CalcDetail> calcDetails = new ArrayList<CalcDetail>();
	private Map<String, List<XbrlMessage>> errorRules;

	private Set<String> errorAssertionIds;

	private XbrlErrorRoot root;
	private IReport report;

	/**
	 * These four lists sort added messages by catalog and component: DIM/XDT and XBRL messages
	 * whose component is "instance" go to instanceMessages, Formula/FORMULA/RULE messages go to
	 * formulaMessages, and other catalogs go to none.
	 */
	private List<XbrlMessage> xbrlMessages = new ArrayList<XbrlMessage>();
	private List<XbrlMessage> dimMessages = new ArrayList<XbrlMessage>();
	private List<XbrlMessage> instanceMessages = new ArrayList<XbrlMessage>();
	private List<XbrlMessage> formulaMessages = new ArrayList<XbrlMessage>();

	public ValidateResult() {
		initSettings();
		root = new XbrlErrorRoot(this);
	}

	/**
	 * Same setup as the public constructor, plus the show flag; settings are read before the root
	 * is built.
	 */
	ValidateResult(boolean isShow) {
		initSettings();
		this.show = isShow;
		root = new XbrlErrorRoot(this);
	}

	/**
	 * Mirrors the root's children: addErrorEntry and removeErrorEntry change both together, and it
	 * refuses duplicates by equals.
	 */
	private List<XbrlError> errors = new ArrayList<XbrlError>();
	/**
	 * Raised by addError and addErrorWithReturn and lowered by removeError; a Fatal level counts
	 * in both fatalCount and errorCount.
	 */
	int fatalCount;
	int errorCount;
	int warningCount;
	int noteCount;

	public XbrlErrorRoot getRoot() {
		return root;
	}

	public String getInstanceFile() {
		return InstanceFile;
	}

	public void setInstanceFile(String instanceFile) {
		InstanceFile = instanceFile;
	}

	public String InstanceFile;
	private boolean started;

	boolean isStarted() {
		return this.started;
	}

	public void setStarted(boolean value) {
		started = true;
	}

	/**
	 * Notes count as well, so a run with only notes still reports true.
	 */
	public boolean hasErrorOrWarning() {
		if ((errorCount > 0) || (warningCount > 0) ||(noteCount>0))
			return true;
		return false;
	}

	private List<WordItem> wordItems;
	private WdDataResponse dataResponse;

	public List<WordItem> getWordItems() {
		return wordItems;
	}

	/**
	 * Duplicates are detected with equals, so an equal item from a second message is not stored
	 * twice.
	 */
	private void addWordItem(WordItem item) {
		if (item == null)
			return;
		if (wordItems == null)
			wordItems = new ArrayList<WordItem>();
		if (!wordItems.contains(item))
			wordItems.add(item);
	}

	/**
	 * Each call rewrites the code-to-wordValue entries of every stored word item into the
	 * response, skipping items with an empty code; with no word items it returns whatever was set
	 * or merged, possibly null.
	 */
	public WdDataResponse getDataResponse() {
		if (wordItems != null && wordItems.size() > 0) {
			if (dataResponse == null)
				dataResponse = new WdDataResponse();
			for (WordItem item : wordItems) {
				if (!StringUtils.isEmpty(item.getCode()))
					dataResponse.put(item.getCode(), item.getWordValue());
			}
		}
		return dataResponse;
	}

	public void setDataReponse(WdDataResponse res) {
		dataResponse = res;
	}

	/**
	 * New keys are copied over. For a key already present, a WdDataTable value appends its rows to
	 * an existing table or replaces a non-table value, and any other value is ignored so the
	 * existing one wins.
	 */
	private void mergeDataResponse(WdDataResponse other) {
		if (other == null || other.size() == 0)
			return;
		if (this.dataResponse == null) {
			this.dataResponse = other;
		} else {
			for (Map.Entry<String, Object> e : other.entrySet()) {
				if (!this.dataResponse.containsKey(e.getKey()))
					this.dataResponse.put(e.getKey(), e.getValue());
				else {
					String key = e.getKey();
					Object existed = this.dataResponse.get(key);
					Object val = e.getValue();
					if (val instanceof WdDataTable) {
						WdDataTable myData = (WdDataTable) val;
						if (existed instanceof WdDataTable)
							((WdDataTable) existed).addAll(myData);
						else
							this.dataResponse.put(e.getKey(), myData);
					}
				}
			}
		}
	}

	@JsonProperty("description")
	public String getTotalMessage() {
		// A non-empty stop message replaces the whole summary. Otherwise, with 2 errors, 1 warning
		// and 0 notes, the text reads 发现：2个错误，1个警告，0个提示信息。 followed by the template note and one
		// line per select message.
		String msg = "";
		if (!StringUtils.isEmpty(this.getStopMessage()))
			return this.getStopMessage();

		msg = new StringBuilder().append("发现：").append(errorCount).append("个错误，").append(warningCount).append(
				"个警告，").append(noteCount).append("个提示信息。")
				.toString();
		if (!StringUtils.isEmpty(templateIndustry)) {
			msg += "（所选模板：" + templateIndustry + "）";
		}
		if (selectMessages != null && selectMessages.size() > 0) {
			for (String m : selectMessages)
				msg += "\n" + m;
		}
		return msg;
	}

	private List<String> selectMessages;

	/**
	 * Empty and already-present messages are ignored, keeping the list free of duplicates in
	 * first-added order.
	 */
	public void addSelectMessage(String msg) {
		if (StringUtils.isEmpty(msg))
			return;
		if (selectMessages == null) {
			selectMessages = new ArrayList<String>();
		}
		if (!selectMessages.contains(msg))
			selectMessages.add(msg);
	}

	public String toHtml() {
		return toHtml(false);
	}

	/**
	 * Groups are sorted by level first; an empty root short-circuits to the no-errors sentence.
	 */
	public String toHtml(boolean oneBaseError) {
		XbrlErrorCollection list = root.getChildren();
		if (list != null) {
			list.sortByLevel();
		}
		this.clearTargets();
		if (root.getChildren().size() == 0)
			return "本次验证未发现错误！";

		StringBuilder sb = new StringBuilder();
		sb.append("<ul style='margin-left: 10pt; padding-left: 10pt;'>");
		for (XbrlError e : root.getChildren()) {
			List<XbrlError> errList = new LinkedList<XbrlError>();

			int p = 0;
			// Fatal and Error entries are pushed to the front, so they come out in reverse of
			// their order of addition, ahead of all others, which keep their order. Fatal
			// descriptions get a single "[*]" suffix.
			for (XbrlError ch : e.getChildren()) {
				switch (ch.getLevel()) {
				case Fatal:
					if (ch.getDescription() != null
							&& !ch.getDescription().endsWith("[*]"))
						ch.setDescription(ch.getDescription() + "[*]");
					errList.add(0, ch);
					p++;
					break;
				case Error:
					errList.add(0, ch);
					p++;
					break;
				default:
					errList.add(ch);
					break;
				}
			}
			// Keeps every Fatal/Error entry and at least five entries in all. With p=2 errors, p
			// becomes 5 then 4 and indexes above 4 are removed, leaving five; with p=8 it becomes
			// 7 and all eight errors stay.
			if (oneBaseError) {
				if (5 > p) {
					p = 5;
				}
				if (p > 0) {
					p = p - 1;
				}
				for (int i = e.getChildren().size() - 1; i > p; i--) {
					errList.remove(i);
				}
			}
			sb.append("<li>").append(StringEscapeUtils.escapeHtml4(e.getDescription()));
			sb
					.append(
							"<ol style='margin-left: 10pt; padding-left: 10pt;'>")
					.toString();
			for (XbrlError err : errList) {
				String desc = err.getDescription();
				if (desc == null)
					continue;
				sb.append("<li ");
				switch (err.getLevel()) {
				case Error:
				case Fatal:
					sb.append("style='color:red'");
					break;
				case Warning:
					break;
				case OK:
					break;
				case Info:
					break;
				default:
					break;
				}
				sb.append(">");
				// Long descriptions are cut to 500 characters plus "...", except those containing
				// "///", which are kept whole.
				if (desc != null && desc.length() > 500
						&& !desc.contains("///")) {
					desc = desc.substring(0, 500) + "...";
				}
				sb.append(StringEscapeUtils.escapeHtml4(desc).replaceAll("\n", "<br>"));
				sb.append("</li>");
			}
			sb.append("</ol>");
			sb.append("</li>");
		}
		sb.append("</ul>");
		return sb.toString();
	}

	/**
	 * Truncation here applies to every description over 500 characters, and groups whose catalog
	 * starts with 业务规则 get a blank line after each entry.
	 */
	public String toText() {
		this.clearTargets();
		if (root.getChildren().size() == 0)
			return "OK.";
		StringBuilder sb = new StringBuilder();
		for (XbrlError e : root.getChildren()) {
			sb.append(e.getDescription()).append(XbrlEnviroment.NewLine);
			for (XbrlError err : e.getChildren()) {
				String desc = err.getDescription();
				if (desc != null && desc.length() > 500) {
					desc = desc.substring(0, 500) + "...";
				}
				sb.append("  ").append(desc).append(XbrlEnviroment.NewLine);
				if (e.getCatalog().startsWith("业务规则")) {
					sb.append(XbrlEnviroment.NewLine);
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Demo run: one Error entry rendered as HTML, then the tokens of a '|' split that keeps empty
	 * tokens for adjacent and trailing separators, then the JSON form.
	 */
	public static void main(String[] args) {
		ValidateResult rst = new ValidateResult();
		XbrlError err = new XbrlError();
		err.setCatalog("报告设置");
		err.setDescription("公司\"600600\"'代码错误");
		err.setLevel(MsgLevel.Error);
		rst.addError(err);
		System.out.println(rst.toHtml());
		String ss = "CBM|B_ZQDM|B股代码||900914|";
		for (String s : StringUtils.splitPreserveAllTokens(ss, '|'))
			System.out.println("--" + s);

		System.out.println(rst.toJson());

	}

	/**
	 * A report type starting with "ZG" turns off the root sort in buildJson; a missing report or
	 * null type keeps sorting.
	 */
	public String toJson(boolean oneBaseError) {
		boolean oneClass = true;
		if (report != null) {
			String type = report.getReportSetting().getReportType();
			oneClass = type == null || type.indexOf("ZG") != 0;
		}
		return this.buildJson(oneClass, oneBaseError);
	}

	/**
	 * "\r\n" is replaced before "\n" so each Windows line break becomes one space, e.g. "a\r\nb"
	 * gives "a b"; descriptions without "\n" are left untouched.
	 */
	public void normalizeMessage() {
		for (XbrlError err : errors) {
			String msg = err.getDescription();
			if (msg != null && msg.contains("\n")) {
				msg = StringUtils.replace(msg, "\r\n", " ");
				msg = StringUtils.replace(msg, "\n", " ");
				err.setDescription(msg);
			}
		}
	}

	/**
	 * Works on the shared root, so pruning and the number prefixes persist on the stored entries,
	 * and a second call adds another prefix. Fact nodes are removed unless the extra info type is
	 * "KEEP_FACT_NODE".
	 */
	private String buildJson(boolean oneClass, boolean oneBaseProcess) {
		this.clearTargets();
		try {
			root.removeSatisfiedOK();
			if (!StringUtils.equals("KEEP_FACT_NODE", getExtraInfoType())) {
				root.removeFactNodes();
			}
			if (oneClass)
				root.sort();

			// 给错误添加序号
			String num = "";
			StringBuilder sb = new StringBuilder();
			for (XbrlError child : root.getChildren()) {
				// Empty groups are skipped and receive no numbering.
				if (child.getChildren() == null || child.getChildren().isEmpty())
					continue;
				List<XbrlError> errList = new LinkedList<XbrlError>();
				// 记录错误级别条目个数
				int numError = 0;
				for (int i = 1; i <= child.getChildren().size(); i++) {
					XbrlError err = child.getChildren().get(i - 1);
					switch (err.getLevel()) {
					case Fatal:
					case Error:
						errList.add(0, err);
						numError++;
						break;
					default:
						errList.add(err);
						break;
					}
				}

				// Same cut as in toHtml: all Fatal/Error entries stay and the group keeps at least
				// five, but here the removed entries leave the root group itself rather than a
				// local copy.
				if (oneBaseProcess) {
					if (5 > numError) {
						numError = 5;
					}
					if (numError > 0) {
						numError = numError - 1;
					}
					for (int i = errList.size() - 1; i > numError; i--) {
						child.getChildren().remove(errList.get(i));
					}
				}

				int cc = child.getChildren().size();
				// Numbers start at 1 within each group, giving descriptions such as "1、..." in the
				// group's current order.
				for (int i = 1; i <= cc; i++) {
					XbrlError err = child.getChildren().get(i - 1);
					sb.setLength(0);
					num = sb.append(i).append("、").append(err.getDescription())
							.toString();
					err.setDescription(num);

				}
			}

			if (this.tojsonInclusionAlways) {
				return JSonHelper.fromObjectAlways(root);
			} else {
				return JSonHelper.fromObject(root);
			}
		} catch (RuntimeException rte) {
			rte.printStackTrace();
			throw rte;
		}
	}

	public String toJson() {
		boolean oneClass = true;
		if (report != null) {
			String type = report.getReportSetting().getReportType();
			oneClass = type == null || type.indexOf("ZG") != 0;
		}
		return this.buildJson(oneClass, false);
	}

	/**
	 * Builds a separate root grouped by level from clones of the errors, so the stored entries
	 * keep their descriptions and children; fact nodes are always removed here and the result is
	 * always sorted.
	 */
	public String toJson3Class() {
		this.clearTargets();
		XbrlErrorRoot tmpRoot = new XbrlErrorRoot(this);
		tmpRoot.setLevelGroup(true);
		tmpRoot.setErrorPages(this.root.getErrorPages());

		// 克隆错误条目,原来的root保留条目，当前root仅用于输出
		for (XbrlError err : this.errors) {
			tmpRoot.appendChild(err.clone());
		}

		tmpRoot.removeSatisfiedOK();
		tmpRoot.removeFactNodes();
		tmpRoot.sort();
		return JSonHelper.fromObject(tmpRoot);
	}

	/**
	 * Counts the children of the first root group whose description starts with "EXCEL"; a run
	 * without such a group gives 0.
	 */
	public int getExcelErrorCount(boolean validate) {
		for (XbrlError e : root.getChildren()) {
			if (e.getDescription().startsWith("EXCEL")) {
				return e.getChildren().size();
			}
		}
		return 0;
	}

	/**
	 * Counters are lowered by the entry's level before the entry leaves the list and the root;
	 * Info and OK entries change no counter.
	 */
	void removeError(XbrlError err) {
		if (err != null) {
			switch (err.getLevel()) {
			case Fatal:
				errorCount--;
				fatalCount--;
				break;
			case Error:
				errorCount--;
				break;
			case OK:
				break;
			case Warning:
				warningCount--;
				break;
			case Info:
				break;
			case Note:
				noteCount--;
				break;
			}
		}
		removeErrorEntry(err);
	}

	/**
	 * Counts by level, then registers the entry; a null error changes nothing because
	 * addErrorEntry also ignores null.
	 */
	public void addError(XbrlError err) {
		if (err != null) {
			switch (err.getLevel()) {
			case Fatal:
				this.fatalCount++;
				errorCount++;
				break;
			case Error:
				errorCount++;
				break;
			case OK:
				break;
			case Warning:
				warningCount++;
				break;
			case Info:
				break;
			case Note:
				noteCount++;
				break;
			}
		}
		addErrorEntry(err, null);
	}

	/**
	 * Accumulates every registered description followed by a line break; reset empties it.
	 */
	StringBuilder messageBuffer = new StringBuilder();

	/**
	 * The error must carry a non-null description since it is searched for "|||"; everything up to
	 * and including the first "|||" is dropped, so "A|||B" becomes "B".
	 */
	private void addErrorEntry(XbrlError err, String subTitle) {
		if (err != null) {
			if (errors.contains(err))
				return;
			String desc = err.getDescription();
			int pos = desc.indexOf("|||");
			if (pos != -1) {
				desc = desc.substring(pos + 3);
				err.setDescription(desc);
			}

			messageBuffer.append(err.getDescription()).append(
					XbrlEnviroment.NewLine);

			errors.add(err);
			root.appendChild(err);
			// Copies the radius from the source message and collects fact errors under the given
			// subtitle, then drops the message's target fact so the entry no longer holds it.
			if (err.getInnerMessage() != null) {
				err.setRadius(err.getInnerMessage().getRadius());
				err.collectFactErrors(this, subTitle);
				err.getInnerMessage().setTargetFact(null);
			}
		}
	}

	private void removeErrorEntry(XbrlError err) {
		if (err != null && errors.contains(err)) {
			errors.remove(err);
			root.removeChild(err);
		}
	}

	public String getTemplateIndustry() {
		return templateIndustry;
	}

	public void setTemplateIndustry(String templateIndustry) {
		this.templateIndustry = templateIndustry;
	}

	private String templateIndustry;

	/**
	 * Entries are re-added through addError, so this result's counters are raised by the source
	 * entries' levels; the source's template industry replaces this one only when non-empty.
	 */
	void mergeResult(ValidateResult rstSrc) {
		if (!StringUtils.isEmpty(rstSrc.getTemplateIndustry()))
			this.templateIndustry = rstSrc.getTemplateIndustry();

		for (XbrlError err : rstSrc.errors) {
			this.addError(err);
		}

		this.autoChangeValues.addAll(rstSrc.autoChangeValues);
	}

	/**
	 * calcDetails are not cleared here, so clearTargets still clears those kept before the reset.
	 */
	void reset() {
		noteCount = 0;
		warningCount = 0;
		errorCount = 0;
		fatalCount = 0;
		errors.clear();
		root.getChildren().clear();
		messageBuffer.setLength(0);
		autoChangeValues.clear();

		// templateIndustry, stopMessage, word items, the data response and the catalog message
		// lists survive a reset.
		selectMessages = null;
	}

	List<XbrlError> getErrorList() {
		return errors;
	}

	/**
	 * Returns a new array, so callers can't change the errors list through it.
	 */
	public XbrlError[] getErrors(boolean validate) {
		if (errors != null) {
			return errors.toArray(new XbrlError[0]);
		}
		return new XbrlError[0];
	}

	public boolean hasError() {
		if (errorCount > 0)
			return true;
		return false;
	}

	public boolean hasWarning() {
		if (warningCount > 0)
			return true;
		return false;
	}

	public boolean hasFatalError() {
		if (fatalCount > 0)
			return true;
		return false;
	}

	private boolean show;

	boolean isShow() {
		return show;
	}

	public void setShow(boolean value) {
		show = value;
	}

	public Set<String> getErrorTags() {
		return errorTags;
	}

	public void traceErrorTags(boolean trace) {
		traceErrorTags = trace;
	}

	/**
	 * Filled with subtitles and fact tag titles while traceErrorTags is true; nothing here empties
	 * it.
	 */
	final Set<String> errorTags = new HashSet<String>();
	boolean traceErrorTags;

	private boolean useMessageSeparator;
	private boolean compareSuffix;

	private String messageSeparator;
	private String partSeparator;
	private String suffixType;
	private String rowSeparator;

	/**
	 * Each separator can be overridden by a system property; a message separator of "NO" turns off
	 * suffix parsing, and a suffix type other than "compare" makes both parse methods return false
	 * at once.
	 */
	private void initSettings() {
		this.messageSeparator = System.getProperty("__formula.message.seperator", "///");
		this.rowSeparator = System.getProperty("__formula.row.seperator", "|#ROW#|");
		this.partSeparator = System.getProperty("__formula.part.seperator", "|");
		this.suffixType = System.getProperty("__formula.suffix.type", "compare");
		this.compareSuffix = "compare".equals(suffixType);
		if ("NO".equals(messageSeparator))
			useMessageSeparator = false;
		else
			useMessageSeparator = true;
	}

	/**
	 * Reads fields from each separator-delimited part. For "Diff///EQ|A01|Rev|100|120" with
	 * default separators, one part gives compare type EQ, code A01, label Rev, word value 100 and
	 * compare value 120; a fourth field makes the message shrink to "Diff" unless debugging.
	 */
	private boolean parseCompareMessage(XbrlMessage e) {
		if (!compareSuffix)
			return false;
		String msg = e.getMessage();
		if (msg == null)
			return false;
		int pos = msg.indexOf(messageSeparator);
		if (pos == -1)
			return false;
		String suffix = msg.substring(pos);
		if (!suffix.contains(partSeparator))
			return false;
		boolean keepSuffix = false;
		String[] parts = StringUtils.splitByWholeSeparator(suffix, messageSeparator);

		for (String part : parts) {
			part = part.trim();
			if (StringUtils.isEmpty(part))
				continue;
			String[] infos = StringUtils.splitPreserveAllTokens(part, partSeparator);
			WordItem item = new WordItem();
			item.setCompareType(infos[0]);
			item.setPriority(2);
			if (infos.length > 1)
				item.setCode(infos[1]);
			if (infos.length > 2)
				item.setLabel(infos[2]);
			if (infos.length > 3) {
				item.setWordValue(infos[3]);
				keepSuffix = true;
			}
			if (infos.length > 4)
				item.setCompareValue(infos[4]);

			// Message levels fold into three item levels: OK/Info to "OK", Warning/Note to "Warn",
			// Error/Fatal to "Error".
			switch (e.getLevel()) {
			case OK:
			case Info:
				item.setLevel("OK");
				break;
			case Warning:
			case Note:
				item.setLevel("Warn");
				break;
			case Error:
			case Fatal:
				item.setLevel("Error");
				break;
			default:
				item.setLevel(e.getLevel().toString());
				break;
			}
			addWordItem(item);
		}

		if (keepSuffix && !debugChannel)
			e.setMessage(msg.substring(0, pos).trim());

		// Returning true tells addErrorWithReturn to drop the message: its text ended up empty or
		// its level is OK, and debugging is off.
		if ((StringUtils.isEmpty(e.getMessage()) || e.getLevel() == MsgLevel.OK) && !debugChannel)
			return true;
		else
			return false;
	}

	/**
	 * Every part shares one table and one row. A part holding the row separator names the table
	 * from its fourth field; any other part puts its second field as key and trimmed fourth field
	 * as value into the row, so the row reaches the response only through a named table.
	 */
	private boolean parseDataMessage(XbrlMessage e) {
		if (!compareSuffix)
			return false;
		String msg = e.getMessage();
		if (msg == null)
			return false;
		int pos = msg.indexOf(messageSeparator);
		if (pos == -1)
			return false;
		String suffix = msg.substring(pos);
		if (!suffix.contains(partSeparator))
			return false;
		boolean keepSuffix = false;
		String[] parts = StringUtils.splitByWholeSeparator(suffix, messageSeparator);

		WdDataResponse newDataResponse = new WdDataResponse();
		WdDataTable table = new WdDataTable();
		WdDataRow row = new WdDataRow();
		for (String part : parts) {
			part = part.trim();
			if (StringUtils.isEmpty(part))
				continue;
			String[] infos = StringUtils.splitPreserveAllTokens(part, partSeparator);
			boolean isTable = part.indexOf(rowSeparator) != -1;
			if (isTable) {
				if (infos.length > 3) {
					String tableName = infos[3] != null ? infos[3].trim() : "";
					table.setTableName(tableName);
					newDataResponse.put(tableName, table);
				}
			} else {
				if (infos.length > 3) {
					String val = infos[3] != null ? infos[3].trim() : "";
					val = CLRString.trim(val);
					row.put(infos[1], val);
				}
			}
		}
		table.add(row);
		mergeDataResponse(newDataResponse);

		if (keepSuffix && !debugChannel)
			e.setMessage(msg.substring(0, pos).trim());

		if ((StringUtils.isEmpty(e.getMessage()) || e.getLevel() == MsgLevel.OK) && !debugChannel)
			return true;
		else
			return false;
	}

	public void addError(XbrlMessage e, String subTitle) {
		this.addErrorWithReturn(e, subTitle);
	}

	/**
	 * Returns null when the message is null or consumed by suffix parsing; a consumed message is
	 * not counted, filed in a catalog list or passed to the report builder.
	 */
	public XbrlError addErrorWithReturn(XbrlMessage e, String subTitle) {
		XbrlError err = null;
		
		if (e != null) {
			if (useMessageSeparator) {
				String msg = e.getMessage();
				// Messages holding the row separator are treated as tabular data; all others as
				// compare items.
				if (msg != null && msg.indexOf(rowSeparator) != -1) {
					if (parseDataMessage(e))
						return null;
				} else if (msg != null) {
					if (parseCompareMessage(e))
						return null;
				}
			}

			err = new XbrlError();
			err.setDescription(e.getMessage());
			err.setLevel(e.getLevel());
			// The subtitle gives a default locator "subtitle!", which later branches may replace.
			if (!StringUtils.isEmpty(subTitle)) {
				err.setLocator(subTitle + "!");
				if (this.traceErrorTags)
					this.errorTags.add(subTitle);
			}
			// A target fact sets the locator to "tag!id", using the fact's tag attribute or else
			// the message tag's text. Ids starting with "__TMP" are left out, so tag BS with id
			// __TMP3 gives "BS!".
			if (e.getTargetFact() != null) {
				String tagTitle = e.getTargetFact().getAttributeValue(
						ReportConstants.tag);
				if (this.traceErrorTags && !StringUtils.isEmpty(tagTitle)) {
					this.errorTags.add(tagTitle);
				}
				if (tagTitle == null) {
					tagTitle = e.getTag() == null ? null : e.getTag().toString();
				}

				String id = e.getTargetFact().getAttributeValue(
						ReportConstants.id);
				String path = tagTitle + "!";
				if (id != null && !id.startsWith("__TMP"))
					path += id;
				err.setLocator(path);
				String addr = e.getTargetFact().getAttributeValue(
						ReportConstants.gbcAddr);
				if (!StringUtils.isEmpty(addr))
					err.setXlLocator(addr);
			} else if (e.getTag() instanceof DuplicateItem) {
				DuplicateItem item = (DuplicateItem) e.getTag();
				StringBuilder path = new StringBuilder();
				for (DuplicateSubItem sub : item.getSubItems()) {
					Fact fact = sub.getFact();
					if (fact != null) {
						String tagTitle = fact
								.getAttributeValue(ReportConstants.tag);
						String id = fact.getAttributeValue(ReportConstants.id);
						if (!StringUtils.isEmpty(tagTitle)) {
							if (this.traceErrorTags)
								this.errorTags.add(tagTitle);
							if (path.length() > 0)
								path.append("|");
							path.append(tagTitle).append("!").append(id);
						}
					}
				}
				err.setLocator(path.toString());
			} else if (e.getTag() instanceof CalcDetail) {
				CalcDetail item = (CalcDetail) e.getTag();
				StringBuilder path = new StringBuilder();
				if (item.getTarget() != null) {
					Fact fact = item.getTarget();
					String tagTitle = fact.getAttributeValue(ReportConstants.tag);
					if (this.traceErrorTags && !StringUtils.isEmpty(tagTitle)) {
						this.errorTags.add(tagTitle);
						String id = fact.getAttributeValue(ReportConstants.id);
						path.append(tagTitle).append("!").append(id);
					}
					String addr = fact.getAttributeValue(ReportConstants.gbcAddr);
					if (!StringUtils.isEmpty(addr))
						err.setXlLocator(addr);
				}
				for (CalcDetail.Contribution sub : item.getChildFacts()) {
					Fact fact = sub.getFact();
					if (fact != null) {
						String tagTitle = fact
								.getAttributeValue(ReportConstants.tag);
						String id = fact.getAttributeValue(ReportConstants.id);
						if (!StringUtils.isEmpty(tagTitle)) {
							if (this.traceErrorTags)
								this.errorTags.add(tagTitle);
							if (path.length() > 0)
								path.append("|");
							path.append(tagTitle).append("!").append(id);
						}
					}
				}
				err.setLocator(path.toString());
			} else if (e.getTag() instanceof String) {
				String tagTitle = (String) e.getTag();
				// A string tag holding "!" becomes the locator only when there is no subtitle;
				// otherwise the subtitle form is used.
				if (tagTitle.contains("!") && StringUtils.isEmpty(subTitle)) {
					err.setLocator(tagTitle.contains("!") ? tagTitle
							: subTitle + "!");
				} else {
					if (!StringUtils.isEmpty(subTitle))
						err.setLocator(subTitle + "!");
				}
			}
			// Any branch that left the locator empty falls back to the subtitle form.
			if (StringUtils.isEmpty(err.getLocator()) && !StringUtils.isEmpty(subTitle))
				err.setLocator(subTitle + "!");

			err.setInnerMessage(e);
			if ((err != null) && (reportBuilder != null)) {
				this.reportBuilder.reportError(err, e, subTitle);
			}
			addErrorEntry(err, subTitle);
			if (e != null) {
				// The calculation detail is kept for clearTargets or cleared straight away,
				// depending on keepCalcDetails.
				CalcDetail d = (e.getTag() instanceof CalcDetail) ? (CalcDetail) e
						.getTag() : null;
				if (d != null) {
					if (this.keepCalcDetails) {
						calcDetails.add(d);
					} else
						d.clear();
				}
			}
		}

		// Counting happens here rather than through addError, since addErrorEntry is called
		// directly.
		if (e != null) {
			switch (e.getLevel()) {
			case Fatal:
				fatalCount++;
				errorCount++;
				break;
			case Error:
				errorCount++;
				break;
			case OK:
				break;
			case Warning:
				warningCount++;
				break;
			case Info:
				break;
			case Note:
				noteCount++;
				break;
			}
		}

		if (e != null) {
			XbrlMessage m = e;
			String catalog = m.getCatalog();
			if (StringUtils.equals(catalog, "DIM")
					|| StringUtils.equals(catalog, "XDT")) {
				if (StringUtils.equals(m.getComponent(), "instance")) {
					instanceMessages.add(m);
				} else {
					dimMessages.add(m);
				}
			} else if (StringUtils.equals(catalog, "XBRL")) {
				if (StringUtils.equals(m.getComponent(), "instance")) {
					instanceMessages.add(m);
				} else {
					xbrlMessages.add(m);
				}
			} else if (StringUtils.equals(catalog, "Formula")
					|| StringUtils.equals(catalog, "FORMULA")|| StringUtils.equals(catalog, "RULE")) {
				formulaMessages.add(m);
			}
		}
		return err;
	}

	/**
	 * Collected values are copied by mergeResult and emptied by reset, and they are left out of
	 * the JSON output.
	 */
	void addAutoChangeValue(ValueChangeInfo value) {
		autoChangeValues.add(value);
	}

	private List<ValueChangeInfo> autoChangeValues = new ArrayList<ValueChangeInfo>();

	@JsonIgnore
	public List<ValueChangeInfo> getAutoChangeValues() {
		return autoChangeValues;
	}

	public IReport getReport() {
		return report;
	}

	public void setReport(IReport report) {
		this.report = report;
	}

	public String getStopMessage() {
		return stopMessage;
	}

	public void setStopMessage(String stopMessage) {
		this.stopMessage = stopMessage;
	}

	private String stopMessage;

	public int getError() {
		return errorCount;
	}

	/**
	 * Passed straight to the root, so it appears with the root's serialized output.
	 */
	public void addProcessResult(String name, Object processResult) {
		if (root != null)
			root.addProcessResult(name, processResult);
	}

	public String getExtraInfoType() {
		return extraInfoType;
	}

	private String extraInfoType;

	public void setExtraInfoType(String extraInfoType) {
		this.extraInfoType = extraInfoType;
	}

	private List<String> logMessages = new ArrayList<String>();

	@JsonIgnore
	public List<String> getLogMessages() {
		return logMessages;
	}

	/**
	 * Empty messages are ignored; the log stays out of the JSON output.
	 */
	public void addLogMessage(String msg) {
		if (!StringUtils.isEmpty(msg))
			logMessages.add(msg);
	}
	private static final String XHTML_NAMESPACE = "http://www.w3.org/1999/xhtml";

	private WorkbookMapping mapping;

	WorkbookMapping getMapping() {
		return mapping;
	}

	void setMapping(WorkbookMapping val) {
		mapping = val;
	}
}
