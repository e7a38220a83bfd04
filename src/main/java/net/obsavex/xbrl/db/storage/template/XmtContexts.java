/*
 * Holds the context settings of a mapping template: scheme, company, report start and end dates,
 * currency, named period dates, periods and occ members. readXml fills the object from the
 * children of a template element in a fixed namespace. Once every child has been read, it marks a
 * period as any-time when one of its date refs names a period date that is any-time. writeXml
 * writes the same pieces back in a fixed order. setReportSetting overlays report settings, and
 * updateReportPeriod and calculateDate derive dates from the stored report start and end dates.
 * Each adder skips an entry the list already contains.
 */
package net.obsavex.xbrl.db.storage.template;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.obsavex.xbrl.core.Pair;
import net.obsavex.xbrl.db.storage.XdbConfigDate;
import net.obsavex.xbrl.db.storage.XdbReport;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import system.lang.Int32;
import system.qizx.util.NamespaceContext;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.qizx.api.Node;

/**
 * 上下文集合<br/>
 * 注意：XML配置文件中定义的上下文日期，即对应标准中的时间块，此处统一称之为上下文日期（context date）<br/>
 * 上下文期间（period）：对应标准中的时间周期，定义“上下文日期”的引用关系<br/>
 */
public class XmtContexts extends XmtNode {
	/**
	 * Used only by calculateDate, to log a failed date calculation.
	 */
	private static final Logger logger = LoggerFactory.getLogger(XmtContexts.class);

	/**
	 * 构造函数。
	 * 
	 * @param parent 父节点。
	 */
	public XmtContexts(XmtNode parent) {
		super(parent);
	}

	/**
	 * 构造函数。
	 */
	public XmtContexts() {
		// With no parent, getDocument on this object returns null, because XmtNode.getDocument
		// only delegates upward.
		super(null);
	}

	/** 机构标识体系 */
	public String scheme;

	/** 企业名称 */
	public String company;

	/** 报告期结束日期 */
	private String reportEndDate;

	/**
	 * 获取 - 报告期结束日期。
	 * 
	 * @return 返回 reportEndDate 属性的值。
	 */
	public String getReportEndDate() {
		return reportEndDate;
	}

	/**
	 * 设置 - 报告期结束日期。
	 * 
	 * @param value reportEndDate 属性的新值。
	 */
	public void setReportEndDate(String value) {
		reportEndDate = value;
	}

	/** 报告期开始日期 */
	private String reportStartDate;

	/**
	 * 获取 - 报告期开始日期。
	 * 
	 * @return 返回 reportStartDate 属性的值。
	 */
	public String getReportStartDate() {
		return reportStartDate;
	}

	/**
	 * 设置 - 报告期开始日期。
	 * 
	 * @param value reportStartDate 属性的新值。
	 */
	public void setReportStartDate(String value) {
		reportStartDate = value;
	}

	/** 货币代码 */
	private String currencyCode;

	/** 获取 货币代码 */
	public String getCurrencyCode() {
		// 默认CNY
		return StringUtils.isEmpty(currencyCode) ? "CNY" : currencyCode;
	}

	/**
	 * 设置 - 货币代码。
	 * 
	 * @param value currencyCode 属性的新值。
	 */
	public void setCurrencyCode(String value) {
		currencyCode = value;
	}

	/** 上下文日期。对应期间（块）中的引用的日期 */
	private List<XmtPeriodDate> periodDates = new ArrayList<>();

	/** 获取 上下文日期列表 */
	public List<XmtPeriodDate> getPeriodDates() {
		// Recreated lazily because setPeriodDates may store null, so callers always get a non-null
		// list that they can change in place.
		if (periodDates == null)
			periodDates = new ArrayList<XmtPeriodDate>();
		return periodDates;
	}

	/**
	 * 设置 - 上下文日期列表。
	 * 
	 * @param value periodDates 属性的新值。
	 */
	public void setPeriodDates(List<XmtPeriodDate> value) {
		// Keeps the caller's list object itself. Only dates with no parent are adopted; a date
		// that already has a parent keeps it.
		this.periodDates = value;
		if (value != null) {
			for (XmtPeriodDate d : value) {
				if (d.getParent() == null)
					d.setParent(this);
			}
		}
	}

	/**
	 * 添加 - 上下文日期。
	 * 
	 * @param periodDate 要添加的 periodDate。
	 */
	public void addPeriodDate(XmtPeriodDate periodDate) {
		if (periodDates == null)
			periodDates = new ArrayList<XmtPeriodDate>();
		// contains relies on XmtPeriodDate.equals. A duplicate is dropped silently and its parent
		// is left unchanged.
		if (!periodDates.contains(periodDate)) {
			periodDates.add(periodDate);
			if (periodDate.getParent() == null)
				periodDate.setParent(this);
		}
	}

	/**
	 * 添加 - 上下文日期。
	 * 
	 * @param _periodDates 要添加的日期列表。
	 */
	public void addPeriodDates(List<XmtPeriodDate> _periodDates) {
		// Null or empty input is a no-op and does not create the list.
		if (_periodDates != null && _periodDates.size() > 0) {
			if (periodDates == null)
				periodDates = new ArrayList<XmtPeriodDate>();
			for (XmtPeriodDate d : _periodDates) {
				// Each item is checked against the list as it grows, so repeats inside the input
				// are skipped as well.
				if (!periodDates.contains(d)) {
					periodDates.add(d);
					if (d.getParent() == null)
						d.setParent(this);
				}
			}
		}
	}

	/**
	 * 调整报表区间。
	 * 
	 * @param startDate 上下文开始日期。
	 * @param endDate 上下文结束日期。
	 * @return 调整后的上下文区间。
	 */
	public Pair<String, String> updateReportPeriod(String startDate, String endDate) {
		// An empty end date returns the inputs unchanged. Otherwise the end is kept, and the start
		// is derived only when it is empty or sorts after the end. The check is a plain string
		// compare, which orders dates in the same fixed-width year-first form. The end date needs
		// at least 4 characters for the year substring.
		String _startDate = startDate;
		String _endDate = endDate;
		if (StringUtils.isEmpty(endDate))
			return new Pair<String, String>(_startDate, _endDate);
		String templateEndDate = reportEndDate;
		String templateStartDate = reportStartDate;
		// 调整上下文结束日期
		_endDate = endDate;
		// 在上下文开始日期为空或者开始日期大于结束日期时，根据报表开始日期和结束日期调整上下文开始日期
		if (StringUtils.isEmpty(_startDate) || _startDate.compareTo(_endDate) > 0) {
			if (!StringUtils.isEmpty(templateStartDate) && !StringUtils.isEmpty(templateEndDate)) {
				// Whole-year span of the template period, taken from the first 4 characters of
				// each date.
				int span = Int32.parse(templateEndDate.substring(0, 4), 2000) - Int32
						.parse(templateStartDate.substring(0, 4), 2000);
				// For example, a template from year 2022 suffix -01-01 to year 2022 gives span 0,
				// so end year 2024 yields a start of 2024 plus -01-01. A template from 2021-07-01
				// to 2023-06-30 gives span 2, so an end in 2025 yields 2023-07-01.
				if (span == 0)
					_startDate = endDate.substring(0, 4) + templateStartDate.substring(4);
				else
					_startDate = (Int32.parse(endDate.substring(0, 4), 2000) - span)
							+ templateStartDate.substring(4);
			} else {
				// With no template dates, the start becomes January 1 of the end date's year.
				_startDate = endDate.substring(0, 4) + "-01-01";
			}
		}
		return new Pair<String, String>(_startDate, _endDate);
	}

	/**
	 * 获取配置的日期参数的值。
	 * 
	 * @param periodRef 日期引用名称。
	 * @return 返回日期参数的值。
	 */
	public String getPeriodDate(String periodRef) {
		// The first date whose name equals periodRef wins. A null periodRef never matches and
		// returns null.
		for (XmtPeriodDate date : getPeriodDates()) {
			if (date.name != null && date.name.equals(periodRef))
				return date.value;
		}
		return null;
	}

	/**
	 * 获取配置的日期节点。
	 * 
	 * @param periodRef 日期引用名称。
	 * @return 返回日期参数节点。
	 */
	public XmtPeriodDate getDate(String periodRef) {
		// Same lookup as getPeriodDate, but returns the node itself so callers such as readXml can
		// check isAnyTime.
		for (XmtPeriodDate date : getPeriodDates()) {
			if (date.name != null && date.name.equals(periodRef))
				return date;
		}
		return null;
	}

	/** 上下文期间。为报告期中的某一段时间 */
	private List<XmtPeriod> periods;

	/** 获取 上下文期间列表 */
	public List<XmtPeriod> getPeriods() {
		if (periods == null)
			periods = new ArrayList<XmtPeriod>();
		return periods;
	}

	/**
	 * 设置 - 上下文期间列表。
	 * 
	 * @param value periods 属性的新值。
	 */
	public void setPeriods(List<XmtPeriod> value) {
		// Unlike setPeriodDates, no parent is assigned to the periods here.
		periods = value;
	}

	/**
	 * 添加 - 上下文期间。
	 * 
	 * @param period 要添加的上下文期间。
	 */
	public void addPeriod(XmtPeriod period) {
		if (periods == null)
			periods = new ArrayList<XmtPeriod>();
		// No parent is set here; readXml passes this object to the XmtPeriod constructor instead.
		if (!periods.contains(period)) {
			this.periods.add(period);
		}
	}

	/**
	 * 添加 - 上下文期间。
	 * 
	 * @param _periods 要添加的上下文期间列表。
	 */
	public void addPeriods(List<XmtPeriod> _periods) {
		if (_periods != null && _periods.size() > 0) {
			if (periods == null)
				periods = new ArrayList<XmtPeriod>();
			for (XmtPeriod p : _periods) {
				if (!periods.contains(p)) {
					periods.add(p);
				}
			}
		}
	}

	/**
	 * 设置 - 报告期配置信息。
	 * 
	 * @param set 报告期配置信息。
	 */
	@JsonIgnore
	public void setReportSetting(XdbReport set) {
		// A null setting does nothing, and only non-empty values overwrite the current fields.
		if (set != null) {
			if (!StringUtils.isEmpty(set.getDefaultIdentifier()))
				this.company = set.getDefaultIdentifier();
			if (!StringUtils.isEmpty(set.getDefaultScheme()))
				this.scheme = set.getDefaultScheme();
			if (!StringUtils.isEmpty(set.getReportStartDate()))
				this.reportStartDate = set.getReportStartDate();
			if (!StringUtils.isEmpty(set.getDefaultCurrencyCode()))
				this.currencyCode = set.getDefaultCurrencyCode();
			// The start/end order check runs only when an end date is supplied. A start later than
			// the end is reported on stderr and cleared. That makes updateReportPeriod fall back
			// to January 1, and calculateDate fall back to its previous-year default.
			if (!StringUtils.isEmpty(set.getReportEndDate())) {
				this.reportEndDate = set.getReportEndDate();
				// 检查报告期开始和结束日期
				if (!StringUtils.isEmpty(this.reportEndDate) && !StringUtils.isEmpty(this.reportStartDate)
						&& this.reportStartDate.compareTo(this.reportEndDate) > 0) {
					System.err.println("Error:" + this.reportStartDate + " -- " + this.reportEndDate);
					this.reportStartDate = null;
				}
			}
		}
	}

	/** 上下文维度项成员集合 */
	private List<XmtOcc> occs;

	/**
	 * 获取上下文维度项成员的列表。
	 * 
	 * @return 返回上下文维度项成员的列表。
	 */
	public List<XmtOcc> getOccs() {
		// Created lazily so callers always get a non-null list.
		if (occs == null)
			occs = new ArrayList<XmtOcc>();
		return occs;
	}

	/**
	 * 设置上下文维度项成员的列表。
	 * 
	 * @param value 上下文维度项成员的列表。
	 */
	public void setOccs(List<XmtOcc> value) {
		occs = value;
	}

	/**
	 * 添加 - 上下文维度项成员。
	 * 
	 * @param occ 要添加的上下文维度项成员。
	 */
	public void addOcc(XmtOcc occ) {
		if (occs == null)
			occs = new ArrayList<XmtOcc>();
		if (!occs.contains(occ)) {
			occs.add(occ);
		}
	}

	/**
	 * 删除 - 维度项成员。
	 * 
	 * @param occ 要删除的维度项成员。
	 * @return 返回一个 bool 值，该值指示 occ 是否成功删除。此方法在 occ 未找到时亦会返回 false。
	 */
	public boolean removeOcc(XmtOcc occ) {
		if (occs != null) {
			// List.remove uses equals and removes only the first match.
			return occs.remove(occ);
		}
		return false;
	}

	/**
	 * 通过模板文件构建上下文集合对象。
	 * 
	 * @param element 模板格式文件节点。
	 */
	void readXml(XdmElement element) {
		// Walks the direct children only. Non-element nodes, elements from other namespaces and
		// unknown local names are skipped. If a scalar element such as scheme is repeated, the
		// last one wins.
		XdmNode node = element.getFirstChild();
		while (node != null) {
			if (node.getNodeNature() == Node.ELEMENT) {
				if (node.getNamespaceURI().equals("http://mapping.excel.org/2013/db-template")) {
					XdmElement child = (XdmElement) node;
					String localName = node.getLocalName();
					if ("scheme".equals(localName)) {
						this.scheme = child.getInnerText();
					} else if ("company".equals(localName)) {
						this.company = child.getInnerText();
					} else if ("reportEndDate".equals(localName)) {
						this.reportEndDate = child.getInnerText();
					} else if ("reportStartDate".equals(localName)) {
						this.reportStartDate = child.getInnerText();
					} else if ("periodDate".equals(localName)) {
						// The child gets this object as its parent before it loads its own
						// element.
						XmtPeriodDate d = new XmtPeriodDate(this);
						d.loadFromElement(child);
						addPeriodDate(d);
					} else if ("period".equals(localName)) {
						XmtPeriod p = new XmtPeriod(this);
						p.loadFromElement(child);
						addPeriod(p);
					} else if ("occ".equals(localName)) {
						XmtOcc occ = new XmtOcc(this);
						occ.loadFromElement(child);
						addOcc(occ);
					}
				}
			}
			node = node.getNextSibling();
		}
		// 处理时间段的AnyTime特性
		for (XmtPeriod v : getPeriods()) {
			// Reset first, then the instant, start and end refs are checked in that order. The
			// first any-time match sets the flag and skips the remaining checks.
			v.setAnyTime(false);
			XmtPeriodDate date = null;
			if (v.instant != null && (date = this.getDate(v.instant)) != null && date.isAnyTime()) {
				v.setAnyTime(true);
				continue;
			}
			if (v.startDate != null && (date = this.getDate(v.startDate)) != null && date.isAnyTime()) {
				v.setAnyTime(true);
				continue;
			}
			if (v.endDate != null && (date = this.getDate(v.endDate)) != null && date.isAnyTime()) {
				v.setAnyTime(true);
			}
		}
	}

	/**
	 * 将上下文集合对象保存成子节点写入到该类数据对应的XML文档树中的节点下。
	 * 
	 * @param writer XML元素流写对象。
	 * @throws XMLStreamException 
	 */
	void writeXml(XMLStreamWriter writer) throws XMLStreamException {
		writer.writeStartElement("t", "contexts", "http://mapping.excel.org/2013/db-template");
		// 写入对象
		this.writeElementString(writer, "scheme", "http://mapping.excel.org/2013/db-template", this.scheme);
		this.writeElementString(writer, "company", "http://mapping.excel.org/2013/db-template", this.company);
		this.writeElementString(writer, "reportStartDate", "http://mapping.excel.org/2013/db-template",
				this.reportStartDate);
		this.writeElementString(writer, "reportEndDate", "http://mapping.excel.org/2013/db-template",
				this.reportEndDate);

		// The fields are read directly rather than through the getters, so a null list writes
		// nothing and no list is created.
		if (periodDates != null) {
			for (XmtPeriodDate date : periodDates) {
				date.writeXml(writer);
			}
		}

		if (periods != null) {
			for (XmtPeriod op : periods) {
				op.writeXml(writer);
			}
		}

		if (occs != null) {
			for (XmtOcc occ : occs) {
				occ.writeXml(writer);
			}
		}

		writer.writeEndElement();
	}

	/**
	 * 获取配置的日期参数对象。
	 * 
	 * @param dateName 日期名称。
	 * @return 返回日期参数对象。
	 */
	public XmtPeriodDate getConfigDate(String dateName) {
		for (XmtPeriodDate date : getPeriodDates()) {
			if (date.name != null && date.name.equals(dateName))
				return date;
		}
		return null;
	}

	/**
	 * 计算日期参数对象的值。
	 * 
	 * @param date  日期参数对象。
	 * @return 返回日期参数对象值。
	 */
	public String calculateDate(XmtPeriodDate date) {
		// Local copies keep the defaults out of the fields. When a field is empty, the previous
		// calendar year is used: run in year Y, the end is (Y-1)-12-31 and the start is
		// (Y-1)-01-01.
		String reportEndDate = this.reportEndDate;
		if (StringUtils.isEmpty(reportEndDate)) {
			int year = Calendar.getInstance().get(Calendar.YEAR);
			reportEndDate = Integer.toString(year - 1) + "-12-31";
		}
		String reportStartDate = this.reportStartDate;
		if (StringUtils.isEmpty(reportStartDate)) {
			int year = Calendar.getInstance().get(Calendar.YEAR);
			reportStartDate = Integer.toString(year - 1) + "-01-01";
		}
		String refDate = reportEndDate;
		// value is taken from the report end date before refDate is redirected. A null calculation
		// result therefore falls back to the report end date, not to the referenced date.
		String value = refDate;
		try {
			// If refDate names another configured date, that date's value becomes the reference.
			// An empty value is computed recursively first; if it stays empty, the report end date
			// is kept.
			String dateRef = date.refDate;
			if (!StringUtils.isEmpty(dateRef)) {
				XmtPeriodDate _date = getConfigDate(dateRef);
				if (_date != null) {
					if (StringUtils.isEmpty(_date.value)) {
						calculateDate(_date);
						if (!StringUtils.isEmpty(_date.value))
							refDate = _date.value;
					} else {
						refDate = _date.value;
					}
				}
			}
			// The calculation method, XPath, report start and reference date are passed to
			// XPathDateSpan.calcDate. Its non-null result becomes the value.
			XdbConfigDate configDate = new XdbConfigDate(date);
			NamespaceContext nsContext = new NamespaceContext();
			String tempValue = XPathDateSpan.calcDate(configDate, date.name, date.calcMethod, reportStartDate,
					refDate, date.calcXPath, nsContext);
			if (tempValue != null)
				value = tempValue.toString();
		} catch (Exception e) {
			logger.error("calcluateDate", e);
		}
		date.value = value;
		return value;
	}
}
