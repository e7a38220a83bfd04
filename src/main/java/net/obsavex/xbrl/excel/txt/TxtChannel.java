/*
 * Holds the settings for importing TXT data files and derives directories from them. The data path
 * (possibly several directories joined by ';') and the template path are built from the share
 * home, company code, report type, end date and template version, then cached on first use, so
 * those inputs should be set before the getters run. getSelectableFiles lists .dat files once the
 * template directory is found to contain an .xml file. importTxtFiles picks and runs a session for
 * the selected files. saveLog numbers the session and records it in index.json under logs, or
 * under logs/<reportId> when a report id is set.
 */
package net.obsavex.xbrl.excel.txt;

import java.io.File;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.obsavex.xbrl.core.LogWatch;
import net.obsavex.xbrl.core.XbrlUrlResolver;
import net.obsavex.xbrl.excel.ReportSetting;
import net.obsavex.xbrl.excel.disclosureApi.CommonLog;
import net.obsavex.xbrl.excel.disclosureApi.LogCenter;
import net.obsavex.xbrl.excel.disclosureApi.LogIndex;
import net.obsavex.xbrl.excel.disclosureApi.Session;

import org.apache.commons.lang3.StringUtils;

public class TxtChannel {
	private String txtShareHome;
	private String dataHome;
	private String compCode;
	private String reportType;
	private String reportEndDate;
	private String[] roleURIs;
	private String roleURI;
	// 报告段号
	private String reportId;
	/**
	 * Copied into the ReportSetting by importTxtFiles.
	 */
	private int scale = 1;
	// 舍入模式，取值为 java.math.RoundingMode 的序号
	private int roundMode = java.math.RoundingMode.HALF_UP.ordinal();
	private String dataPath;
	private String templatePath;
	private boolean overrideXbrlValue;
	private String userName;

	private String templateHome;

	/**
	 * 模板版本
	 */
	private String templateVersion;

	private TxtSelection selection;

	/**
	 * Set by getSelectableFiles. It becomes false when the template directory is missing, empty of
	 * .xml files or unknown, and while false no data files are listed.
	 */
	private boolean selectionValid;
	private String logSummary;
	private boolean outputZero = true;

	/**
	 * 获取可供选择的Txt文件列表；从数据目录中提取。
	 */
	public TxtSelection getSelectableFiles() {
		selection = new TxtSelection();
		selectionValid = true;
		String path = getTemplatePath();
		if (StringUtils.isEmpty(path)) {
			selection.getMessges()
					.add(new CommonLog("无法获取Txt模板目录."));
			selectionValid = false;
		} else {
			File file = new File(path);
			// exists() together with !isFile() means the path is a directory. The loop stops at
			// the first .xml file, so count ends as 0 or 1.
			if (file.exists() && !file.isFile()) {
				File[] exist = file.listFiles();
				int count = 0;
				for(File vfile : exist) {
					if(StringUtils.endsWithIgnoreCase(vfile.getName(), ".xml")) {
						count++;
						break;
					}
				}
				
				 
				if(count==0) {
					selection.getMessges().add(
							new CommonLog("设置的Txt模板目录下无模板文件."));
					selectionValid = false;
					
				}
			} else {
				LogWatch.error("txt/template_path not exists: " + path);
				selection.getMessges().add(
						new CommonLog("设置的Txt模板目录不存在."));
						selectionValid = false;
			}
		}

		path = getDataPath();
		if (!StringUtils.isEmpty(path)) {
			// 支持多个路径;
			path = path.replace('；', ';');
			// A missing data directory adds a message but does not clear selectionValid, and the
			// remaining directories are still scanned.
			String[] paths = StringUtils.split(path, ';');
			for(String pathName : paths) {
				File file = new File(pathName);
				if (file.exists() && !file.isFile()) {
					if (selectionValid) {
						File[] exist = file.listFiles();
						for (File vfile : exist) {
							if (StringUtils.endsWithIgnoreCase(
									vfile.getName(), ".dat")) {
								addFileToSelection(vfile, selection);
							}
						}
					}
				} else {
					LogWatch.error("txt/data_path not exists: " + pathName);
					selection.getMessges().add(
							new CommonLog("设置的Txt保存目录不存在."));
				}
			}
			
		} else {
			selection.getMessges().add(new CommonLog("无法获取Txt保存目录."));
		}
		return selection;
	}

	/**
	 * Each listed file gets the channel's default template and dictionary under the template path
	 * and starts selected. Example: a template path "/t/annual" gives "/t/annual/mapping.xml" when
	 * no template file was set.
	 */
	private void addFileToSelection(File file, TxtSelection selection) {
		TxtFile tFile = new TxtFile();
		tFile.setFileName(file.getName());
		tFile.setFullName(file.getAbsolutePath());

		String path = getTemplatePath();
		if (!StringUtils.isEmpty(path)) {
			if (path.charAt(path.length() - 1) != File.separatorChar) {
				path += File.separatorChar;
			}
			tFile.setTemplateFullName(path + getTemplateFile());
			tFile.setDictionaryFullName(path + getDictionaryFile());
		}
		tFile.setSelected(true);
		selection.getSelectableFiles().add(tFile);
	}

	/**
	 * These are the files passed to the session by importTxtFiles. The list is null until it is
	 * set or a file is added.
	 */
	private List<TxtFile> files;

	public List<TxtFile> getSelectedFiles() {
		return this.files;
	}

	public void setSelectedFiles(List<TxtFile> files) {
		this.files = files;
	}

	/**
	 * A null file is ignored, and the list is created on the first add.
	 */
	public void addSelectedFiles(TxtFile file) {
		if (file == null)
			return;

		if (files == null)
			files = new ArrayList<TxtFile>();

		files.add(file);
	}

	/**
	 * When no data home is set, it is derived from the share home on every call without being
	 * stored. Example: "/share" and "/share/" both give "/share/data".
	 */
	public String getDataHome() {
		if (StringUtils.isEmpty(dataHome) && !StringUtils.isEmpty(getTxtShareHome())) {
			String path = getTxtShareHome();
			if (path.charAt(path.length() - 1) == File.separatorChar) {
				return path + "data";
			} else {
				return path + File.separator + "data";
			}
		}
		return dataHome;
	}

	public void setDataHome(String dataHome) {
		this.dataHome = dataHome;
	}

	public String getCompCode() {
		return compCode;
	}

	public void setCompCode(String compCode) {
		this.compCode = compCode;
	}

	public String getReportType() {
		return reportType;
	}

	public void setReportType(String reportType) {
		this.reportType = reportType;
	}

	public String getReportEndDate() {
		return reportEndDate;
	}

	public void setReportEndDate(String reportEndDate) {
		this.reportEndDate = reportEndDate;
	}

	public String[] getRoleURIs() {
		return roleURIs;
	}

	private RoundingMode reportRoundingMode;

	/**
	 * The HALF_UP default is stored on first read, so later reads return the same value.
	 */
	public RoundingMode getReportRoundingMode() {
		if (this.reportRoundingMode == null)
			this.reportRoundingMode = RoundingMode.HALF_UP;

		return reportRoundingMode;
	}

	public void setReportRoundingMode(RoundingMode reportRoundingMode) {
		this.reportRoundingMode = reportRoundingMode;
	}

	public Session getSessionLog(String sessionId) {
		LogCenter center = getLogCenter();
		if (center != null)
			return center.getTxtActSession(sessionId);
		return null;
	}

	public byte[] getSessionLogBytes(String sessionId) {
		LogCenter center = getLogCenter();
		if (center != null)
			return center.getTxtSessionLogBytes(sessionId);
		return null;
	}

	/**
	 * Without a share home this returns a fresh LogCenter with no directory set. Otherwise it uses
	 * logs or logs/<reportId>, creating the directory if absent, and loads index.json if present.
	 */
	public LogCenter getLogCenter() {
		String sharePath = this.getTxtShareHome();
		if (StringUtils.isEmpty(sharePath))
			return new LogCenter();

		LogCenter center = null;

		String path;
		if (this.getReportId() != null) {
			path = sharePath + File.separator + "logs" + File.separator
					+ this.getReportId();
		} else {
			path = sharePath + File.separator + "logs";
		}

		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}

		file = new File(path + File.separator + "index.json");
		if (file.exists()) {
			center = LogCenter.fromFile(file);
			center.setDir(path);
		}

		if (center == null) {
			center = new LogCenter();
			center.setDir(path);
		}

		return center;
	}

	public String getTemplateVersion() {
		return templateVersion;
	}

	public void setTemplateVersion(String templateVersion) {
		this.templateVersion = templateVersion;
	}

	static final DateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	/**
	 * Returns without writing when no share home is set. The next session id is one past the last
	 * id in the index, e.g. last 7 gives "sid_8". The summary is copied to logSummary before the
	 * session is written.
	 */
	public void saveLog(TxtActSession action) {
		String sharePath = this.getTxtShareHome();
		if (StringUtils.isEmpty(sharePath))
			return;

		LogCenter center = null;
		String path = null;
		if (this.getReportId() != null) {
			path = sharePath + File.separator + "logs" + File.separator
					+ this.getReportId();
		} else {
			path = sharePath + File.separator + "logs";
		}

		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}

		file = new File(path + File.separator + "index.json");
		if (file.exists()) {
			center = LogCenter.fromFile(file);
		}

		if (center == null) {
			center = new LogCenter();
		}

		this.setLogSummary(action.getSummary());

		// The directory is set on the center before writeSession and saveToFile are called on it.
		center.setDir(path);
		int uuid = center.getLastSessionId();
		uuid++;
		center.setLastSessionId(uuid);
		action.setSessionId("sid_" + uuid);

		if (action.countErrors() > 0 || 2 > 0) {
			// An index entry is added and index.json is saved only when writeSession returns true.
			if (center.writeSession(action)) {
				LogIndex index = new LogIndex();
				index.setDateTime(dateFormat.format(new Date()));
				index.setErroCount(action.countErrors());
				index.setRoleURIs(roleURIs);
				index.setUserName(this.getUserName());
				index.setSessionId(action.getSessionId());
				index.setSummary(action.getSummary());

				center.addIndex(index);
				center.saveToFile();
			}
		}
	}

	public void setRoleURIs(String[] roleURIs) {
		this.roleURIs = roleURIs;
	}

	private boolean useDefaultPath = true;
	private ReportSetting reportSetting;

	/**
	 * Built once and cached in dataPath. For each data home, the non-empty parts compCode,
	 * reportType and reportEndDate are appended as subdirectories, and the results are joined with
	 * ';'. Example: data home "/d1;/d2", compCode "C1" and type "annual" give
	 * "/d1/C1/annual;/d2/C1/annual". The method returns "" without caching when neither a data
	 * home nor a share home exists.
	 */
	public String getDataPath() {
		if (StringUtils.isEmpty(dataPath)) {
			StringBuilder paths = new StringBuilder();
			String dpHome = getDataHome();
			String[] pathes = new String[5];
			
			if (StringUtils.isEmpty(dpHome)) {
				String sharePath = this.getTxtShareHome();
				if (StringUtils.isEmpty(sharePath))
					return "";
				pathes[0] = sharePath + File.separator + "data";
			} else {
				
				// Either kind of semicolon separates several data homes. Empty slots in pathes are
				// skipped in the loop below.
				if(dpHome.contains(";") || dpHome.contains("；")) {
					String p = dpHome.replace("；", ";");
					String[] parts =p.split(";");
					System.arraycopy(parts, 0, pathes, 0, parts.length);
				}else {
					pathes[0] = dpHome;
				}
				
			}
			for(String mpath : pathes) {
				if(StringUtils.isEmpty(mpath)) continue;
				paths.append(mpath);
				if (!StringUtils.isEmpty(getCompCode())) {
					// A separator is added only when the path does not already end with one, so
					// "/d1/" does not become "/d1//".
					if (paths.charAt(paths.length() - 1) != File.separatorChar) {
						paths.append(File.separatorChar);
					}
					paths.append(getCompCode());
				}

				if (!StringUtils.isEmpty(getReportType())) {
					if (paths.charAt(paths.length() - 1) != File.separatorChar) {
						paths.append(File.separatorChar);
					}
					paths.append(getReportType());
				}

				if (!StringUtils.isEmpty(getReportEndDate())) {
					if (paths.charAt(paths.length() - 1) != File.separatorChar) {
						paths.append(File.separatorChar);
					}
					paths.append(getReportEndDate());
				}
				paths.append(";");
			}
			
			// The ';' appended after the last directory is removed.
			if(paths.charAt(paths.length()-1)==';') {
				paths.delete(paths.length()-1, paths.length());
			}
			this.dataPath = paths.toString();
		}

		if (useDefaultPath && this.dataPath == null) {
			// 使用默认目录
			return "C:\\temp\\txt\\data";
		}

		return dataPath;
	}

	/**
	 * The scale and rounding mode are pushed into the setting first. A report end date on the
	 * setting fills in the channel's end date only when the channel has none. The session type
	 * comes from setting.getTxtProcessType(). The session is returned after process and is not
	 * saved here.
	 */
	public Session importTxtFiles(ReportSetting setting) {

		this.reportSetting = setting;
		reportSetting.setReportScale(this.getScale());
		reportSetting.setReportRoundingMode(this.getReportRoundingMode());

		if (StringUtils.isEmpty(this.getReportEndDate())
				&& !StringUtils.isEmpty(reportSetting.getReportEndDate())) {
			this.setReportEndDate(reportSetting.getReportEndDate());
		}
		
		TxtActSession action = null;
		if(setting.getTxtProcessType()==TxtProcessType.Patinum) {
			action = new PatinumTxtActSession(this); 
		} else {
			action = new TxtActSession(this);
		}
		action.process(setting, this.getSelectedFiles());

		return action;
	}

	public void setDataPath(String dataPath) {
		this.dataPath = dataPath;
	}

	public String getRoleURI() {
		return roleURI;
	}

	public void setRoleURI(String roleURI) {
		this.roleURI = roleURI;
	}

	public String getReportId() {
		return reportId;
	}

	public void setReportId(String reportId) {
		this.reportId = reportId;
	}

	public int getScale() {
		return scale;
	}

	public void setScale(int scale) {
		this.scale = scale;
	}

	public int getRoundMode() {
		return roundMode;
	}

	public void setRoundMode(int roundMode) {
		this.roundMode = roundMode;
	}

	public boolean isOverrideXbrlValue() {
		return overrideXbrlValue;
	}

	public void setOverrideXbrlValue(boolean overrideXbrlValue) {
		this.overrideXbrlValue = overrideXbrlValue;
	}

	/**
	 * Like getDataHome, this falls back to share home plus "template" on every call without
	 * storing the result.
	 */
	public String getTemplateHome() {
		if (StringUtils.isEmpty(templateHome) && !StringUtils.isEmpty(getTxtShareHome())) {
			String path = getTxtShareHome();
			if (path.charAt(path.length() - 1) == File.separatorChar) {
				return path + "template";
			} else {
				return path + File.separator + "template";
			}
		}
		return templateHome;
	}

	public void setTemplateHome(String templateHome) {
		this.templateHome = templateHome;
	}

	/**
	 * Built once and cached. reportType and templateVersion are appended as subdirectories when
	 * they are non-empty. Example: template home "/share/template", type "annual" and version "v2"
	 * give "/share/template/annual/v2".
	 */
	public String getTemplatePath() {
		if (StringUtils.isEmpty(templatePath)) {
			StringBuilder paths = new StringBuilder();
			String dpHome = getTemplateHome();
			if (StringUtils.isEmpty(dpHome)) {
				String sharePath = this.getTxtShareHome();
				if (StringUtils.isEmpty(sharePath))
					return "";

				paths.append(sharePath + File.separator + "template");
			} else {
				paths.append(dpHome);
			}

			if (!StringUtils.isEmpty(getReportType())) {
				if (paths.charAt(paths.length() - 1) != File.separatorChar) {
					paths.append(File.separatorChar);
				}
				paths.append(getReportType());
			}

			if (!StringUtils.isEmpty(getTemplateVersion())) {
				if (paths.charAt(paths.length() - 1) != File.separatorChar) {
					paths.append(File.separatorChar);
				}
				paths.append(getTemplateVersion());
			}

			this.templatePath = paths.toString();
		}

		if (useDefaultPath && this.templatePath == null) {
			// 使用默认目录
			return "C:\\temp\\txt\\template";
		}

		return templatePath;
	}

	public void setTemplatePath(String templatePath) {
		this.templatePath = templatePath;
	}

	/**
	 * A leading $XBRL_CACHE_HOME, matched case-insensitively, is replaced by the cache base with
	 * one trailing slash removed, and the result is stored. Example: cache base "/cache/" and
	 * "$XBRL_CACHE_HOME/txt" give "/cache/txt".
	 */
	public String getTxtShareHome() {
		if(this.txtShareHome != null) {
			if(StringUtils.startsWithIgnoreCase(this.txtShareHome, "$XBRL_CACHE_HOME")) {
				String basePath = new XbrlUrlResolver().getCacheBase();
				if(basePath.endsWith("\\") || basePath.endsWith("/")) {
					basePath = basePath.substring(0, basePath.length()-1);
				}
				this.txtShareHome = basePath + this.txtShareHome.substring("$XBRL_CACHE_HOME".length());
			}
		}
		return txtShareHome;
	}

	public void setTxtShareHome(String filePath) {
		this.txtShareHome = filePath;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	private String templateFile;

	/**
	 * This normalises the stored field itself: empty becomes "mapping.xml", and a name without
	 * ".xml" gets it appended, e.g. "annual" becomes "annual.xml".
	 */
	public String getTemplateFile() {
		if (StringUtils.isEmpty(this.templateFile)) {
			this.templateFile = "mapping.xml";
		}

		if (!StringUtils.endsWithIgnoreCase(this.templateFile, ".xml")) {
			this.templateFile += ".xml";
		}

		return templateFile;
	}

	public void setTemplateFile(String templateFile) {
		this.templateFile = templateFile;
	}

	private String dictionaryFile;

	/**
	 * The same normalisation applies here with "dictionary.xml" as the default.
	 */
	public String getDictionaryFile() {
		if (StringUtils.isEmpty(this.dictionaryFile)) {
			this.dictionaryFile = "dictionary.xml";
		}

		if (!StringUtils.endsWithIgnoreCase(this.dictionaryFile, ".xml")) {
			this.dictionaryFile += ".xml";
		}

		return dictionaryFile;
	}

	public void setDictionaryFile(String dictionaryFile) {
		this.dictionaryFile = dictionaryFile;
	}

	public String getLogSummary() {
		return logSummary;
	}

	public void setLogSummary(String logSummary) {
		this.logSummary = logSummary;
	}

	public boolean isOutputZero() {
		return outputZero;
	}

	public void setOutputZero(boolean outputZero) {
		this.outputZero = outputZero;
	}

}
