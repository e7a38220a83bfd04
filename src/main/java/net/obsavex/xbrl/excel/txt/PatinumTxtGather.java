/*
 * Locates Txt data files and their templates for one company report by building directory paths
 * from a shared root, company code, report type, report end date and template version.
 * getSelectableFiles drives the work. It resolves the template path and data path through the
 * getters. It checks that the template directory holds an .xml file, then lists each .dat file of
 * each data directory as a preselected TxtFile. Both built paths are cached on the first non-empty
 * build, so the setters must run before the first lookup; later changes to them are not seen.
 */
package net.obsavex.xbrl.excel.txt;

import java.io.File;

import net.obsavex.xbrl.core.LogWatch;
import net.obsavex.xbrl.core.XbrlUrlResolver;
import net.obsavex.xbrl.excel.disclosureApi.CommonLog;

import org.apache.commons.lang.StringUtils;

/**
 * 查找Txt文件需要的中间对象
 * 
 */
public class PatinumTxtGather {
	/** Txt共享根目录 */
	private String txtShareHome;
	/** Txt数据目录 */
	private String dataHome;
	/** 公司代码 */
	private String compCode;
	/** 报告类型 */
	private String reportType;
	/** 报告期末日 */
	private String reportEndDate;
	/** Txt文件操作类型 */
	private int mode = 1;
	/** 路径深度 */
	private int depth = 4;
	/** 模板根目录 */
	private String templateHome;
	/** 模板版本 */
	private String templateVersion;
	/** 运行过程中的内部变量 */
	private TxtSelection selection;
	/** 合法状态 */
	private boolean valid;
	/** 校验路径有效性 */
	private boolean checkExists = true;
	/**
	 * Semicolon-joined data directories built once by getDataPath; while it is non-empty, later
	 * calls return it unchanged.
	 */
	private String dataPathCache;
	private String templatePathCache;
	/**
	 * Template file name as set; getTemplateFile defaults it to mapping.xml, appends a missing
	 * .xml suffix and writes the result back.
	 */
	private String templateFile;
	private String dictionaryFile;
	/** 是否使用默认路径 */
	private boolean useDefaults=true;

	/**
	 * 获取可选项文件列表
	 */
	public TxtSelection getSelectableFiles() {
		// Each call starts a fresh selection and resets valid, so messages and files from an
		// earlier call are not carried over.
		selection = new TxtSelection();
		valid = true;
		String templatePath = this.getTemplatePath();
		if (StringUtils.isEmpty(templatePath)) {
			selection.getMessges().add(new CommonLog("无法获取Txt模板目录."));
			valid = false;
		} else {
			File temp = new File(templatePath);
			if (!temp.exists() || temp.isFile()) {
				LogWatch.error("txt/template_path not exists: "+templatePath);
				selection.getMessges().add(new CommonLog("设置的Txt模板目录不存在."));
				valid = false;
			}else{
				int modelCount=0;
				// One .xml file is enough, so the loop stops at the first match.
				for(File m:temp.listFiles()){
					if(StringUtils.endsWithIgnoreCase(m.getName(), ".xml")){
						modelCount++;
						break;
					}
				}
				if(modelCount==0){
					selection.getMessges().add(new CommonLog("设置的Txt模板目录下无模板文件."));
					valid = false;
				}
			}
		}
		String txtPath = this.getDataPath();
		if (StringUtils.isEmpty(txtPath)) {
			selection.getMessges().add(new CommonLog("无法获取Txt保存目录."));
		} else {
			// 找出所有待处理的Txt文件，如果有多个路径，以分号分割
			txtPath = txtPath.replace('；', ';');
			String[] arrayPath = StringUtils.split(txtPath, ';');
			// A missing data directory adds a message but does not clear valid. .dat files are
			// collected only when the template checks passed, so a bad template directory yields
			// messages and no files.
			for (String dir : arrayPath) {
				File temp = new File(dir);
				if (!temp.exists() || temp.isFile()) {
					LogWatch.error("txt/data_path not exists: "+dir);
					selection.getMessges().add(new CommonLog("设置的Txt保存目录不存在."));
				}
				else if (valid) {
					for (File f : temp.listFiles()) {
						if (StringUtils.endsWithIgnoreCase(f.getName(), ".dat")) {
							this.addFile(f, selection);
						}
					}
				}
			}

		}
		return this.selection;
	}

	/**
	 * Falls back to a data subdirectory of the share root, adding a separator only when the root
	 * does not already end with one. An explicit dataHome wins, and if both are empty the empty
	 * dataHome is returned.
	 */
	public String getDataHome() {
		if (StringUtils.isEmpty(this.dataHome)) {
			if (!StringUtils.isEmpty(this.getTxtShareHome())) {
				String s = this.getTxtShareHome();
				if (s.charAt(s.length() - 1) == File.separatorChar)
					return s + "data";
				else
					return s + File.separator + "data";
			}
		}
		return this.dataHome;
	}

	public String getTemplateHome() {
		if (StringUtils.isEmpty(this.templateHome)) {
			if (!StringUtils.isEmpty(this.getTxtShareHome())) {
				String s = this.getTxtShareHome();
				if (s.charAt(s.length() - 1) == File.separatorChar)
					return s + "template";
				else
					return s + File.separator + "template";
			}
		}
		return this.templateHome;
	}

	public String getTxtShareHome() {
		// The prefix match ignores case. The rewritten path is stored back into the field, so the
		// resolver is used only once. Example: cache base D:\cache\ and share home
		// $XBRL_CACHE_HOME\txt give D:\cache\txt once the trailing backslash is trimmed.
		if(txtShareHome!=null&&StringUtils.startsWithIgnoreCase(txtShareHome,"$XBRL_CACHE_HOME")){
			XbrlUrlResolver resolver=new XbrlUrlResolver();
			String path=resolver.getCacheBase();
			if(path.endsWith("\\")||path.endsWith("/"))
				path=path.substring(0,path.length()-1);
			txtShareHome=path+txtShareHome.substring("$XBRL_CACHE_HOME".length());
			
		}
		return txtShareHome;
	}
	/**
	 * 获取Txt模板的完整路径
	 */
	public String getTemplatePath() {
		// Appends home, then report type, then template version, each joined by one separator and
		// skipped when empty. With home /s/template, type T and version V the result is
		// /s/template/T/V.
		if (StringUtils.isEmpty(this.templatePathCache)) {
			StringBuilder sb = new StringBuilder();
			String homepath = this.getTemplateHome();
			if (StringUtils.isEmpty(homepath)) {
				String shareHome = this.getTxtShareHome();
				// With neither a template home nor a share root there is nothing to build, so the
				// empty string is returned and nothing is cached.
				if (StringUtils.isEmpty(shareHome))
					return "";
				sb.append(shareHome + File.separator + "template");
			} else {
				sb.append(homepath);
			}
			if (!StringUtils.isEmpty(this.getReportType())) {
				if (sb.charAt(sb.length() - 1) != File.separatorChar)
					sb.append(File.separatorChar);
				sb.append(this.getReportType());
			}

			if (!StringUtils.isEmpty(this.getTemplateVersion())) {
				if (sb.charAt(sb.length() - 1) != File.separatorChar)
					sb.append(File.separatorChar);
				sb.append(this.getTemplateVersion());
			}
			this.templatePathCache = sb.toString();
		}
		if(this.useDefaults&&this.templatePathCache==null) 
			return "C:\\temp\\txt\\template";
		return this.templatePathCache;
	}

	/**
	 * 获取Txt文件的完整路径
	 */
	public String getDataPath() {
		if (StringUtils.isEmpty(this.dataPathCache)) {
			StringBuilder sb = new StringBuilder();
			String homepath = this.getDataHome();
			// Only five roots fit; a list with more segments makes System.arraycopy throw
			// IndexOutOfBoundsException.
			String[] txtHomes = new String[5]; // 最多支持5个路径
			if (StringUtils.isEmpty(homepath)) {
				String shareHome = this.getTxtShareHome();
				if (StringUtils.isEmpty(shareHome))
					return "";
				txtHomes[0] = shareHome + File.separator + "data";
			} else {
				if (homepath.contains(";") || homepath.contains("；")) {
					// String.split drops trailing empty segments, and the loop below skips empty
					// ones in the middle.
					String[] tmpTxtHomes = homepath.replace("；", ";").split(";");
					System.arraycopy(tmpTxtHomes, 0, txtHomes, 0, tmpTxtHomes.length);
				} else {
					txtHomes[0] = homepath;
				}
			}

			// Each root gets company code, report type and report end date appended, and the
			// results are joined with semicolons. Home /a;/b with code C and type T gives
			// /a/C/T;/b/C/T.
			for (String txtHome : txtHomes) {
				if (!StringUtils.isEmpty(txtHome)) {
					sb.append(txtHome);
					if (!StringUtils.isEmpty(this.getCompCode())) {
						if (sb.charAt(sb.length() - 1) != File.separatorChar)
							sb.append(File.separatorChar);
						sb.append(this.getCompCode());
					}
					if (!StringUtils.isEmpty(this.getReportType())) {
						if (sb.charAt(sb.length() - 1) != File.separatorChar)
							sb.append(File.separatorChar);
						sb.append(this.getReportType());
					}

					if (!StringUtils.isEmpty(this.getReportEndDate())) {
						if (sb.charAt(sb.length() - 1) != File.separatorChar)
							sb.append(File.separatorChar);
						sb.append(this.getReportEndDate());
					}
					sb.append(";");
				}
			}

			// Removes the separator left after the last root.
			if (sb.charAt(sb.length() - 1) == ';')
				sb.delete(sb.length() - 1, sb.length());
			this.dataPathCache = sb.toString();
		}
		if(this.useDefaults&&this.dataPathCache==null) 
			return "C:\\temp\\txt\\data";
		return this.dataPathCache;
	}

	private void addFile(File file, TxtSelection selection) {
		TxtFile txtFile = new TxtFile();
		txtFile.setFileName(file.getName());
		txtFile.setFullName(file.getAbsolutePath());
		// 模板文件和字典文件，这个文件不存在也不算错误
		String tempPath = this.getTemplatePath();
		if (!StringUtils.isEmpty(tempPath)) {
			if (tempPath.charAt(tempPath.length() - 1) != File.separatorChar)
				tempPath = tempPath + File.separatorChar;
			txtFile.setTemplateFullName(tempPath + this.getTemplateFile());
			txtFile.setDictionaryFullName(tempPath + this.getDictionaryFile());
		}
		// Every listed file starts out selected.
		txtFile.setSelected(true);
		selection.getSelectableFiles().add(txtFile);
	}

	public String getReportType() {
		return reportType;
	}

	public void setReportType(String reportType) {
		this.reportType = reportType;
	}

	public String getTemplateVersion() {
		return templateVersion;
	}

	public void setTemplateVersion(String templateVersion) {
		this.templateVersion = templateVersion;
	}

	public String getCompCode() {
		return compCode;
	}

	public void setCompCode(String compCode) {
		this.compCode = compCode;
	}

	public String getReportEndDate() {
		return reportEndDate;
	}

	public void setReportEndDate(String reportEndDate) {
		this.reportEndDate = reportEndDate;
	}

	public String getTemplateFile() {
		if (StringUtils.isEmpty(this.templateFile))
			this.templateFile = "mapping.xml";
		// Example: a name of map becomes map.xml, and the normalized name is stored so later calls
		// return it directly.
		if (!StringUtils.endsWithIgnoreCase(this.templateFile, ".xml"))
			this.templateFile = this.templateFile + ".xml";
		return this.templateFile;
	}

	public void setTemplateFile(String templateFile) {
		this.templateFile = templateFile;
	}

	public String getDictionaryFile() {
		if (StringUtils.isEmpty(this.dictionaryFile))
			this.dictionaryFile = "dictionary.xml";
		if (!StringUtils.endsWithIgnoreCase(this.dictionaryFile, ".xml"))
			this.dictionaryFile = this.dictionaryFile + ".xml";
		return dictionaryFile;
	}

	public void setDictionaryFile(String dictionaryFile) {
		this.dictionaryFile = dictionaryFile;
	}
}
