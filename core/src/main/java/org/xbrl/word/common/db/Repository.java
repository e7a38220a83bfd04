package org.xbrl.word.common.db;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.RowSetDynaClass;
import org.apache.commons.lang3.StringUtils;

/**
 * The server's store of global formula rules and of template path translations, kept in the
 * tables XBRL_GLOBAL_RULE and XBRL_PATH_MAP (schema: org/xbrl/word/common/db/repository.sql).
 * Without a database there are no rules and paths stay as they are.
 */
public class Repository {
	/**
	 * An empty string counts as unset, the same as NULL. Dates are compared as strings, so they
	 * only order correctly as yyyy-MM-dd. ORDER BY keeps the result order stable.
	 */
	static final String RULES_SQL = "SELECT rule_url FROM xbrl_global_rule WHERE report_type = :REPORT_TYPE"
			+ " AND (industry IS NULL OR industry = '' OR industry = :INDUSTRY)"
			+ " AND (dept_code IS NULL OR dept_code = '' OR dept_code = :DEPT_CODE)"
			+ " AND (begin_date IS NULL OR begin_date = '' OR begin_date <= :END_DATE)"
			+ " AND (end_date IS NULL OR end_date = '' OR end_date >= :END_DATE)"
			+ " ORDER BY rule_url";
	static final String PATH_SQL = "SELECT target_path FROM xbrl_path_map WHERE source_path = :SOURCE_PATH";

	private final DbReader reader;

	public Repository(DbReader reader) {
		this.reader = reader;
	}

	/**
	 * URLs of the formula linkbases that apply to every report of the type, for the report end
	 * date (yyyy-MM-dd) within the rule's dates, of the industry and department when the rule
	 * names one.
	 */
	public String[] getGlobalRules(String reportType, String reportEndDate, String industry, String deptCode) {
		// No database or no report type gives an empty array without a query.
		if (reader == null || StringUtils.isEmpty(reportType))
			return new String[0];
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("REPORT_TYPE", reportType);
		// Null values become "", so a null industry or department matches only rules that leave it
		// empty. A null end date matches only rules without a begin date.
		params.put("END_DATE", StringUtils.defaultString(reportEndDate));
		params.put("INDUSTRY", StringUtils.defaultString(industry));
		params.put("DEPT_CODE", StringUtils.defaultString(deptCode));
		List<String> urls = new ArrayList<String>();
		// A failing query gives a null row set, which comes out the same as no rules.
		for (String url : firstColumn(reader.queryByParams(RULES_SQL, params))) {
			if (!StringUtils.isBlank(url))
				urls.add(url.trim());
		}
		return urls.toArray(new String[urls.size()]);
	}

	/**
	 * The template path mapped to relativePath, or relativePath itself when none is.
	 */
	public String translatePath(String relativePath) {
		if (reader == null || StringUtils.isEmpty(relativePath))
			return relativePath;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("SOURCE_PATH", relativePath);
		List<String> found = firstColumn(reader.queryByParams(PATH_SQL, params));
		// Only the first row counts; a blank target keeps the path as given.
		return found.isEmpty() || StringUtils.isBlank(found.get(0)) ? relativePath : found.get(0).trim();
	}

	private static List<String> firstColumn(RowSetDynaClass rs) {
		List<String> values = new ArrayList<String>();
		if (rs == null || rs.getDynaProperties().length == 0)
			return values;
		// The column is taken by the name the row set gave it, which is lower case.
		String column = rs.getDynaProperties()[0].getName();
		for (DynaBean row : rs.getRows()) {
			Object v = row.get(column);
			if (v != null)
				values.add(v.toString());
		}
		return values;
	}
}
