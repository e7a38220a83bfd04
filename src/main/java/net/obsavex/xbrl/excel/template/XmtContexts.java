/*
 * Holds a template's context settings: entity scheme and identifier, report start and end dates,
 * currency, a detail code, and lists of named period dates, periods and occ entries. read fills
 * these from a contexts element and then drops period dates with repeated names, and write emits
 * them back in a fixed order. setReportSetting overlays report-level settings and shifts the start
 * date by the change in year of the end date. calculateDates then resolves each period date from
 * those dates, repeating passes so that dates referencing other dates are computed after them.
 * createSession supplies XQuery sessions with the XFI and XFF function pluggers registered.
 */
package net.obsavex.xbrl.excel.template;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.obsavex.xbrl.core.xff.XffFunctionPlugger;
import net.obsavex.xbrl.core.xfi.XfiFunctionPlugger;
import net.obsavex.xbrl.excel.ReportSetting;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import system.lang.Int32;
import system.qizx.api.Node;
import system.qizx.api.XQuerySession;
import system.qizx.api.XQuerySessionManager;
import system.qizx.api.util.time.Date;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.qizx.xquery.BasicStaticContext;

public class XmtContexts extends XmtNode {
	private static final Logger logger = LoggerFactory.getLogger(XmtContexts.class);

	private String detailCode;

	/**
	 * 节点的类型，例如：CIK
	 */
	public String scheme;
	/**
	 * 默认实体
	 */
	public String company;
	/**
	 * 报告结束日期
	 */
	public String reportEndDate;
	/**
	 * 报告起始日期
	 */
	public String reportStartDate;

	private String currencyCode;

	public XmtContexts(XmtNode parent) {
		super(parent);
	}

	/**
	 * Returns CNY when no code is set, whether null or empty; setReportSetting replaces the code
	 * only with a non-empty value.
	 */
	public String getCurrencyCode() {
		if (StringUtils.isEmpty(currencyCode)) {
			return "CNY";// 默认CNY
		}
		return currencyCode;
	}

	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}

	private List<XmtPeriodDate> periodDates = new ArrayList<>();

	/**
	 * 日期拥有计算规则，以及计算基准，而计算基准大部分由template的全局变量输入。<br/>
	 * 日期尽量避免使用本节点保存值，应该是辅助生成xbrl实例。<br/>
	 */
	public List<XmtPeriodDate> getPeriodDates() {
		if (this.periodDates == null)
			this.periodDates = new ArrayList<>();
		return this.periodDates;
	}

	/**
	 * Returns the existing period date with this name, or appends and returns a new one, so
	 * repeated calls with the same name reuse one entry; a null name never matches, so each call
	 * with null adds a new entry.
	 */
	public XmtPeriodDate createPeriodDate(String name) {
		XmtPeriodDate d = null;
		for (XmtPeriodDate f : this.getPeriodDates()) {
			if (f.name != null && f.name.equals(name)) {
				d = f;
				break;
			}
		}
		if (null == d) {
			d = new XmtPeriodDate(this);
			d.name = name;
			this.getPeriodDates().add(d);
		}
		return d;
	}

	/**
	 * Same find-or-create rule as createPeriodDate, applied to the periods list.
	 */
	public XmtPeriod createPeriod(String name) {
		XmtPeriod d = null;
		for (XmtPeriod f : this.getPeriods()) {
			if (f.name != null && f.name.equals(name)) {
				d = f;
				break;
			}
		}
		if (null == d) {
			d = new XmtPeriod(this);
			d.name = name;
			this.getPeriods().add(d);
		}
		return d;
	}

	public void setPeriodDates(List<XmtPeriodDate> value) {
		this.periodDates = value;
	}

	/**
	 * Duplicates are judged by List.contains, that is by equals, not by name; entries that share a
	 * name after read are removed by removeDuplicatePeriodDates.
	 */
	public void addPeriodDate(XmtPeriodDate item) {
		if (this.periodDates == null)
			this.periodDates = new ArrayList<>();
		if (!this.periodDates.contains(item))
			this.periodDates.add(item);
	}

	/**
	 * Returns the stored value of the first period date with this name, or null when none matches;
	 * calculateDates rewrites these values.
	 */
	public String getPeriodDate(String periodRef) {
		for (XmtPeriodDate a : this.getPeriodDates()) {
			if (a.name != null && a.name.equals(periodRef)) {
				return a.value;
			}
		}
		return null;
	}

	/**
	 * 计算日期型。
	 */
	void calculateDefaultDates() {
		this.calculateDates(null);
	}

	/**
	 * 计算日期型。
	 * 
	 * @param inputPeriodDates
	 *            接收计算后的日期型变量值。
	 */
	public void calculateDates(Map<String, String> inputPeriodDates) {
		// A caller's map receives each computed date by name; with null, a local map still serves
		// as the record of which dates are done.
		if (inputPeriodDates == null)
			inputPeriodDates = new HashMap<>();

		String endDate = this.reportEndDate;
		if (StringUtils.isEmpty(endDate)) {
			// Without an end date, the end of the system clock's current year is used.
			endDate = Integer.toString(Calendar.getInstance().get(Calendar.YEAR)) + "-12-31";
		}
		String startDate = this.reportStartDate;
		if (StringUtils.isEmpty(startDate)) {
			// 起始日期留空时，取截止日期所在年度的年初。
			if (!StringUtils.isEmpty(endDate)) {
				// The first four characters are taken as the year, so the end date is expected to
				// begin with a four-digit year.
				startDate = endDate.substring(0, 4) + "-01-01";
			} else {
				startDate = Integer.toString(Calendar.getInstance().get(Calendar.YEAR)) + "-01-01";
			}
		}

		// 重置各日期值，固定值保留。
		for (XmtPeriodDate a : this.getPeriodDates()) {
			// Each date is marked pending by mapping its name to null, which the loop below reads
			// as not yet computed.
			String v = a.value;
			inputPeriodDates.put(a.name, null);
			a.value = null;

			// 固定值，不参与计算。
			if (a.calcMethod == XPathDateSpan.Fix) {
				a.value = v;
				// 如果存在引用日期，则被其赋值。
				if (!StringUtils.isEmpty(a.refDate)) {
					// For a Fix date, a non-empty refDate overrides the stored value with the
					// referenced date, which is looked up below.
					a.value = null;
				}
			}
		}
		// flag records that some date was skipped because its reference had no value yet; the loop
		// always runs once and repeats only while skips happen. For example, a date A that
		// references B, listed after it, is skipped in round one and computed in round two. A date
		// whose reference never gets a value stays null after round 10.
		boolean flag = false;
		int c = 0;
		// 引用的日期尚未算出时重复计算，最多10轮。
		while (c == 0 || (c < 10 && flag)) {
			c++;
			flag = false;
			for (XmtPeriodDate a : this.getPeriodDates()) {
				// 已经计算出来了。
				if (null != inputPeriodDates.get(a.name)) {
					continue;
				}

				// Dates without refDate are computed from the end date; dates with one are
				// computed from the referenced date's current value.
				String refDate = endDate;
				if (!StringUtils.isEmpty(a.refDate)) {
					refDate = this.getPeriodDate(a.refDate);
					if (StringUtils.isEmpty(refDate)) {
						flag = true;
						continue;
					}
				}
				// A Fix date that still holds a stored value uses it as its base, so calcDate
				// receives it as the reference date.
				if (a.calcMethod == XPathDateSpan.Fix) {
					if (!StringUtils.isEmpty(a.value)) {
						refDate = a.value;
					}
				}

				// 按计算规则计算日期。
				String v = null;
				try {
					// A failure in calcDate is logged and leaves this date null without stopping
					// the other dates.
					Date dv = XPathDateSpan.calcDate(a.name, a.calcMethod, startDate, refDate, a.calcXPath);
					if (dv != null) {
						v = dv.toString();
					}
				} catch (Exception e) {
					logger.error(e.toString());
				}
				a.value = v;
				// 以便单次延迟后进行下一次引用。
				inputPeriodDates.put(a.name, v);
			}
		}
		String rs = this.getPeriodDate("REPORT_START_DATE");
		// The calculated REPORT_START_DATE replaces reportStartDate only if it sorts before
		// the end date as a string. This relies on the end date, defaulted above when unset, being
		// in the same date format.
		if (null != rs && !StringUtils.isEmpty(rs) && rs.compareTo(endDate) < 0) {
			reportStartDate = rs;
		}
	}

	private XQuerySessionManager sessionManager;

	/**
	 * The session manager is created once per instance, rooted at the URL of the working
	 * directory, and reused for later sessions.
	 */
	public XQuerySession createSession() {
		if (null == this.sessionManager) {
			try {
				this.sessionManager = new XQuerySessionManager(new File(".").getAbsoluteFile().toURL());
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		XQuerySession session = this.sessionManager.createSession();
		// The pluggers are registered only when the session context is a BasicStaticContext;
		// otherwise the session is returned as created.
		BasicStaticContext staticContext = (session.getContext() instanceof BasicStaticContext)
				? (BasicStaticContext) session.getContext() : null;
		// Customization of the environment:
		if (null != staticContext) {
			staticContext.getPredefinedModule().registerFunctionPlugger(XfiFunctionPlugger.Plugger);
			staticContext.getPredefinedModule().registerFunctionPlugger(XffFunctionPlugger.Plugger);
		}
		return session;
	}

	/**
	 * 辅助期间计算。
	 */
	private List<XmtPeriod> periods;

	public List<XmtPeriod> getPeriods() {
		if (this.periods == null)
			this.periods = new ArrayList<XmtPeriod>();
		return this.periods;
	}

	public void setPeriods(List<XmtPeriod> value) {
		this.periods = value;
	}

	public void addPeriod(XmtPeriod item) {
		if (this.periods == null)
			this.periods = new ArrayList<XmtPeriod>();
		if (!this.periods.contains(item)) {
			this.periods.add(item);
		}
	}

	/**
	 * 应用模板的设置。
	 */
	public void setReportSetting(ReportSetting settings) {
		if (settings != null) {

			// Only non-empty settings replace current values, so a null or blank setting keeps
			// what the template holds. The template's own dates are saved first so that a change
			// of end year can be carried over to the start date.
			String bookEndDate = this.reportEndDate;
			String bookStartDate = this.reportStartDate;

			if (!StringUtils.isEmpty(settings.getDefaultIdentifier())) {
				this.company = settings.getDefaultIdentifier();
			}
			if (!StringUtils.isEmpty(settings.getDefaultScheme())) {
				this.scheme = settings.getDefaultScheme();
			}
			if (!StringUtils.isEmpty(settings.getReportStartDate())) {
				this.reportStartDate = settings.getReportStartDate();
			}
			if (!StringUtils.isEmpty(settings.getDefaultCurrencyCode())) {
				this.currencyCode = settings.getDefaultCurrencyCode();
			}
			if (!StringUtils.isEmpty(settings.getReportEndDate())) {
				this.reportEndDate = settings.getReportEndDate();
				if (!StringUtils.isEmpty(reportEndDate) && !StringUtils.isEmpty(reportStartDate)) {
					// Dates are compared as strings, which orders them correctly only when both
					// use the same zero-padded year-month-day form; a start after the end is
					// cleared.
					if (reportStartDate.compareTo(reportEndDate) > 0) {
						System.err.println("报告起始时间大于报告截止日:" + this.reportStartDate + " -- " + this.reportEndDate);
						reportStartDate = null;
					}
				}
				// 如果简单年度调整则将其调整年度
				if (null != bookEndDate && bookEndDate.length() > 4
						&& !bookEndDate.substring(0, 4).equals(reportEndDate.substring(0, 4))) {
					// The template's saved start date is moved by the same number of years as the
					// end date, keeping its month and day, and this replaces any start date taken
					// from the settings above. If the setting's end year is one more than the
					// template's, i is 1 and the start year goes up by one.
					if (!StringUtils.isEmpty(bookStartDate) && bookStartDate.length() > 4) {
						// Int32.parse falls back to -1, so a non-numeric year leaves the start
						// date unshifted.
						int bookFY1 = Int32.parse(bookEndDate.substring(0, 4), -1);
						int bookFY2 = Int32.parse(reportEndDate.substring(0, 4), -1);
						if (bookFY1 != bookFY2 && bookFY1 != -1 && bookFY2 != -1) {
							int i = bookFY2 - bookFY1;
							int fy0 = Int32.parse(bookStartDate.substring(0, 4), -1);
							if (fy0 != -1) {
								fy0 = fy0 + i;
								reportStartDate = String.valueOf(fy0) + bookStartDate.substring(4);
								// If the shifted start still falls after the end, it falls back to
								// January 1 of the shifted year.
								if (reportStartDate.compareTo(reportEndDate) > 0) {
									reportStartDate = String.valueOf(fy0) + "-01-01";
								}
							}
						}
					}
				}
			}
		}
	}

	private List<XmtOcc> occs;

	public List<XmtOcc> getOccs() {
		if (this.occs == null)
			this.occs = new ArrayList<>();
		return this.occs;
	}

	public void setOccs(List<XmtOcc> value) {
		this.occs = value;
	}

	/**
	 * Skips items already present by equals.
	 */
	public void addOcc(XmtOcc item) {
		if (this.occs == null)
			this.occs = new ArrayList<>();
		if (!this.occs.contains(item))
			this.occs.add(item);
	}

	/**
	 * Returns false when the list was never created.
	 */
	public boolean removeOcc(XmtOcc item) {
		if (this.occs != null) {
			return this.occs.remove(item);
		} else {
			return false;
		}
	}

	void read(XdmElement ele) {
		// Only element children in the template namespace are read, and unknown local names are
		// ignored. A repeated single-value element such as company overwrites the earlier one,
		// while periodDate, period and occ elements accumulate.
		for (XdmNode node = ele.getFirstChild(); node != null; node = node.getNextSibling()) {
			// 2: 元素节点
			if (node.getNodeNature() == Node.ELEMENT) {
				if (node.getNamespaceURI().equals("http://mapping.excel.org/2012/template")) {
					XdmElement e = (XdmElement) node;
					String na = node.getLocalName();
					if ("scheme".equals(na)) {
						this.scheme = e.getInnerText(); // CIK。
					} else if ("company".equals(na)) {
						this.company = e.getInnerText(); // 公司CIK代码。
					} else if ("reportEndDate".equals(na)) {
						this.reportEndDate = e.getInnerText();
					} else if ("reportStartDate".equals(na)) {
						this.reportStartDate = e.getInnerText();
					} else if ("periodDate".equals(na)) {
						XmtPeriodDate pd = new XmtPeriodDate(this);
						pd.readFrom(e);
						this.addPeriodDate(pd);
					} else if ("period".equals(na)) {
						XmtPeriod pd = new XmtPeriod(this);
						pd.readFrom(e);
						this.addPeriod(pd);
					} else if ("occ".equals(na)) {
						XmtOcc occ = new XmtOcc(this);
						occ.loadFrom(e);
						this.addOcc(occ);
					} else if ("detailCode".equals(na)) {
						setDetailCode(e.getInnerText());
					}
				}
			}
		}
		// Runs after all children are read, so duplicate names are gone before any lookup by name.
		removeDuplicatePeriodDates();
	}

	void write(XMLStreamWriter output) throws XMLStreamException {
		// Writes scheme, company, reportStartDate, reportEndDate, detailCode, then the period
		// dates, periods and occs; currencyCode is not written.
		output.writeStartElement("t", "contexts", "http://mapping.excel.org/2012/template");

		writeElementString(output, "scheme", "http://mapping.excel.org/2012/template", scheme);// CIK
		writeElementString(output, "company", "http://mapping.excel.org/2012/template", company);
		writeElementString(output, "reportStartDate", "http://mapping.excel.org/2012/template", reportStartDate);
		writeElementString(output, "reportEndDate", "http://mapping.excel.org/2012/template", reportEndDate);

		// detailCode is written only when it is non-empty. The other four fields are always written,
		// as empty elements when unset.
		if (!StringUtils.isEmpty(this.getDetailCode())) {
			writeElementString(output, "detailCode", "http://mapping.excel.org/2012/template", this.getDetailCode());
		}

		if (this.periodDates != null) {
			for (XmtPeriodDate pd : this.periodDates) {
				pd.writeTo(output);
			}
		}
		if (this.periods != null) {
			for (XmtPeriod pd : this.periods) {
				pd.writeTo(output);
			}
		}
		if (this.occs != null) {
			for (XmtOcc occ : this.occs) {
				occ.writeTo(output);
			}
		}
		output.writeEndElement();// contexts。
	}

	/**
	 * 清除重复名称的日期定义。
	 */
	private void removeDuplicatePeriodDates() {
		// Scans from the end and nulls each earlier entry with the same name, so the last
		// occurrence of a name survives; names A, B, A leave B, A. Nulling first and removing
		// afterwards keeps indexes stable during the scan. Entries with null names also count as
		// duplicates of each other.
		if (this.periodDates == null || this.periodDates.size() < 2)
			return;
		boolean dirty = false;
		for (int i = this.periodDates.size() - 1; i > 0; i--) {
			XmtPeriodDate u = this.periodDates.get(i);
			if (u == null) {
				continue;
			}
			String segmentRef = u.name;
			for (int j = 0; j < i; j++) {
				XmtPeriodDate uj = this.periodDates.get(j);
				if (uj != null) {
					if (StringUtils.equals(uj.name, segmentRef)) {
						this.periodDates.set(j, null);
						XmtTemplate t = this.getTemplate();
						if (t != null) {
							System.err.println(
									"DUPLICATE t:periodDate " + t.getReportType() + " " + t.getReportName() + " " + t.getTitle());
						}
						System.err.println("DUPLICATE t:periodDate/@name = " + segmentRef);
						dirty = true;
					}
				}
			}
		}
		if (dirty) {
			for (int i = this.periodDates.size() - 1; i > -1; i--) {
				if (this.periodDates.get(i) == null) {
					this.periodDates.remove(i);
				}
			}
		}
	}

	@JsonIgnore
	public String getEntityIdentifier() {
		if (this.company != null) {
			this.company = this.company.trim();
		}
		return this.company;
	}

	public String getDetailCode() {
		return detailCode;
	}

	public void setDetailCode(String detailCode) {
		this.detailCode = detailCode;
	}

	public String getReportEndDate() {
		return reportEndDate;
	}
}
