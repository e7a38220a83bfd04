/*
 * Runs one import or export pass over a list of Txt files and collects its log messages. process
 * stores the setting and files and creates a TxtBuilder that reports back to this session. It then
 * resolves each file's data, template and dictionary paths against the channel's directories and
 * builds each file that received a template. error, warn and message append CommonLog entries to
 * one list that countErrors tallies. exec only registers the session as the setting's log trace.
 * Build the session with its channel before calling process, because path resolution reads the
 * channel.
 */
package net.obsavex.xbrl.excel.txt;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.obsavex.xbrl.excel.ReportSetting;
import net.obsavex.xbrl.excel.disclosureApi.CommonLog;
import net.obsavex.xbrl.excel.disclosureApi.LogMessage;
import net.obsavex.xbrl.excel.disclosureApi.Session;
import net.obsavex.xbrl.excel.report.ILogTrace;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.map.annotate.JsonDeserialize;

/**
 * 导入、导出Txt文件的会话
 * 
 * 
 */
public class TxtActSession implements Session, ILogTrace {

	/**
	 * Supplies data path, template path, default template and dictionary names, and the log
	 * directory; it stays null after the no-argument constructor.
	 */
	TxtChannel channel;
	private List<TxtFile> files;
	private String sessionId;
	private List<LogMessage> logs = new ArrayList<LogMessage>();
	private String summary;
	private TxtBuilder builder;
	private ReportSetting setting;

	@Override
	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String id) {
		this.sessionId = id;
	}

	@Override
	public void addSummary(String msg) {
		// Messages are concatenated with no separator between them.
		if (StringUtils.isEmpty(this.summary))
			this.summary = msg;
		else
			this.summary += msg;
	}

	/**
	 * 统计出的错误数量
	 */
	int countErrors() {
		// Counts entries whose level is 2 or higher.
		int rc = 0;
		for (LogMessage item : this.getLogs()) {
			if (item.getLevel() >= 2)
				rc++;
		}
		return rc;
	}

	@Override
	@JsonDeserialize(contentAs = CommonLog.class)
	public List<LogMessage> getLogs() {
		return logs;
	}

	public void setLogs(List<LogMessage> logs) {
		this.logs = logs;
	}

	public TxtActSession() {

	}

	/**
	 * 构造函数
	 */
	TxtActSession(TxtChannel channel) {
		this.channel = channel;
	}

	/**
	 * Canonicalizes both paths, so .. segments are removed, then walks up the target's parents.
	 * The result is true only when some ancestor equals the base, so the base itself does not
	 * count. Example: base /data and target /data/../etc/x.dat become /etc/x.dat, whose parents
	 * /etc and / never match, so the result is false. Any IOException also yields false.
	 */
	private static boolean isWithin(String base, File target) {
		try {
			File baseDir = new File(base).getCanonicalFile();
			File current = target.getCanonicalFile().getParentFile();
			while (current != null) {
				if (current.equals(baseDir))
					return true;
				current = current.getParentFile();
			}
			return false;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * preTemplateFile and preDictionaryFile carry the last resolved path across items in list
	 * order. A file with no template, or one that cannot be found, reuses the one found for an
	 * earlier file, so the order of the list decides the fallback.
	 */
	private void resolvePaths() {
		String preTemplateFile = "";
		String preDictionaryFile = "";

		for (TxtFile item : files) {
			// 在各数据目录下查找Txt文件
			if (!StringUtils.isEmpty(item.getFileName())) {
				// Roots are tried in order, and the first one that holds the file inside it wins.
				// A full-width semicolon also separates roots.
				String[] ss = StringUtils.split(channel.getDataPath().replace('；', ';'), ';');
				boolean has = false;
				for (String root : ss) {
					String path = root + File.separator + item.getFileName();
					File temp = new File(path);
					// A file that exists but canonicalizes outside the root is skipped like a
					// missing one.
					if (!temp.exists() || !isWithin(root, temp)) {
						continue;
					}
					item.setFullName(path);
					has = true;
					break;
				}
				if (!has) {
					error("Txt文件：" + item.getFileName() + "未找到！");
				}
			} else
				error("Txt文件未找到！");
			// 找出模板文件所在的目录，模板文件要放在一个目录下
			if (StringUtils.isEmpty(item.getTemplateFile())) {
				if (!StringUtils.isEmpty(preTemplateFile))
					item.setTemplateFullName(preTemplateFile);
				else {
					// 如果在当前的模板目录下能找到，就使用模板目录的默认模板
					String defaultTemplate = channel.getTemplateFile();
					if (!StringUtils.isEmpty(defaultTemplate)) {
						String path = channel.getTemplatePath() + File.separator + defaultTemplate;
						File temp = new File(path);
						if (temp.exists()) {
							preTemplateFile = path;
							item.setTemplateFullName(path);
						} else
							error("Txt文件：" + item.getFileName() + "，对应模板文件未找到！");
					} else {
						error("Txt文件：" + item.getFileName() + "，对应模板文件未找到！");
					}
				}
			} else {
				String path = channel.getTemplatePath() + File.separator + item.getTemplateFile();
				File temp = new File(path);
				// A named template outside the template directory is handled like a missing one;
				// the dictionary check below follows the same rule.
				if (!temp.exists() || !isWithin(channel.getTemplatePath(), temp)) {
					if (!StringUtils.isEmpty(preTemplateFile)) {
						item.setTemplateFullName(preTemplateFile);
					} else
						error("Txt文件：" + item.getFileName() + "，对应模板文件" + item.getTemplateFile() + "未找到！");

				}
				else {
					preTemplateFile = path;
					item.setTemplateFullName(path);
				}

			}
			// 找出字典文件所在的目录，字典文件要放在一个目录下
			if (StringUtils.isEmpty(item.getDictionaryFile())) {
				if (!StringUtils.isEmpty(preDictionaryFile))
					item.setDictionaryFullName(preDictionaryFile);
				else {
					// 如果在当前的模板目录下能找到，就使用模板目录的默认字典
					String defaultDictionary = channel.getDictionaryFile();
					if (!StringUtils.isEmpty(defaultDictionary)) {
						String path = channel.getTemplatePath() + File.separator + defaultDictionary;
						File temp = new File(path);
						if (temp.exists()) {
							preDictionaryFile = path;
							item.setDictionaryFullName(path);
						} else
							error("Txt文件：" + item.getFileName() + "，对应字典文件未找到！");
					} else {
						error("Txt文件：" + item.getFileName() + "，对应字典文件未找到！");
					}
				}
			} else {
				String path = channel.getTemplatePath() + File.separator + item.getDictionaryFile();
				File temp = new File(path);
				if (!temp.exists() || !isWithin(channel.getTemplatePath(), temp)) {
					if (!StringUtils.isEmpty(preDictionaryFile)) {
						item.setDictionaryFullName(preDictionaryFile);
					} else
						error("Txt文件：" + item.getFileName() + "，对应字典文件" + item.getDictionaryFile() + "未找到！");
				}
				else {
					preDictionaryFile = path;
					item.setDictionaryFullName(path);
				}
			}
		}
	}

	/**
	 * Paths are resolved before building so that each item has its full names set. A new builder
	 * is created on every call.
	 */
	void process(ReportSetting setting, List<TxtFile> files) {
		this.setting = setting;
		this.files = files;
		this.builder = new TxtBuilder(setting);
		this.builder.setAction(this);
		// 1.整理模板文件
		this.resolvePaths();
		// 2.批量处理
		for (TxtFile item : this.files) {
			// Files without a resolved template are skipped; their errors are already in the log.
			if (!StringUtils.isEmpty(item.getTemplateFullName())) {
				String txtFile = item.getFullName();
				String tmplFile = item.getTemplateFullName();
				String xmlFile = item.getDictionaryFullName();
				// Each build receives the channel's log center directory as its last argument.
				String cri = this.channel.getLogCenter().getDir();
				this.builder.build(txtFile, tmplFile, xmlFile, cri);
			}
		}
	}

	/**
	 * 设置日志跟踪
	 */
	public void exec(ReportSetting setting) {
		// Only registers the session for logging; no files are processed here.
		this.setting = setting;
		this.setting.setLogTrace(this);
	}

	@Override
	public void error(String msg) {
		CommonLog log = new CommonLog(msg);
		logs.add(log);
	}

	@Override
	public void message(String msg) {
		CommonLog log = new CommonLog(msg, LogMessage.INFO);
		logs.add(log);
	}

	/**
	 * Debug output goes to standard output and is not kept in the log list.
	 */
	@Override
	public void debug(String msg) {
		System.out.println(msg);
	}

	@Override
	public void warn(String msg) {
		CommonLog log = new CommonLog(msg, LogMessage.WARNING);
		logs.add(log);
	}

	@Override
	public String getSummary() {
		return summary;
	}

	@Override
	public void setSummary(String summary) {
		this.summary = summary;
	}
}
