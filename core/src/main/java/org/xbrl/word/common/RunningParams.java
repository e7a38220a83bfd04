package org.xbrl.word.common;

import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

/**
 * The running parameters that the report code reads, taken from the server settings file
 * (keys under "report." and "xbrl.", see server-context.properties).
 */
public class RunningParams {
	private final String reportHome;
	private final String xbrlCacheHome;
	private final String[] downgradeReportTypes;
	private final boolean saveControlInfo;
	private final boolean validateFormula;
	private final boolean pathTranslateEnabled;

	/**
	 * Blank path settings become null, so callers test for null only.
	 */
	public RunningParams(Properties settings) {
		this.reportHome = StringUtils.trimToNull(settings.getProperty("report.home"));
		this.xbrlCacheHome = StringUtils.trimToNull(settings.getProperty("xbrl.cache.home"));
		// Report types are separated by ',', ';' or '|', e.g. "GB0101|GB0201".
		this.downgradeReportTypes = StringUtils.split(settings.getProperty("report.downgrade.types", ""), ",;| ");
		this.saveControlInfo = flag(settings, "report.save.control.info", false);
		this.validateFormula = flag(settings, "report.validate.formula", true);
		this.pathTranslateEnabled = flag(settings, "report.path.translate", false);
	}

	/**
	 * An unset or blank key gives def. Any other value than "true" (case ignored) gives false, so
	 * "yes" or "1" gives false.
	 */
	private static boolean flag(Properties settings, String key, boolean def) {
		String v = StringUtils.trimToNull(settings.getProperty(key));
		return v == null ? def : Boolean.parseBoolean(v);
	}

	/** Root folder of the report templates; template paths are relative to it. */
	public String getReportHome() {
		return reportHome;
	}

	/** Local cache folder of taxonomies; null leaves the resolver's own default. */
	public String getXbrlCacheHome() {
		return xbrlCacheHome;
	}

	/** Report types whose validation errors are downgraded. */
	public String[] getDowngradeReportTypes() {
		return downgradeReportTypes;
	}

	public boolean isSaveControlInfo() {
		return saveControlInfo;
	}

	public boolean isValidateFormula() {
		return validateFormula;
	}

	public boolean isPathTranslateEnabled() {
		return pathTranslateEnabled;
	}
}
