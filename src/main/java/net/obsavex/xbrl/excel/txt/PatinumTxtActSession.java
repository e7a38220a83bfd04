/*
 * Resolves each selected TXT data file to a full data path, template path and dictionary path,
 * then builds every file that ended up with a template using a PatinumTxtBuilder. The data file is
 * searched in each directory of the channel's data path. Template and dictionary names are
 * resolved against the channel's template path. The most recently found template and dictionary
 * are carried forward to later files whose own name is empty or missing on disk. process stores
 * the files and creates the builder before resolveFilePaths runs, because the resolution loop
 * reads this.files.
 */
package net.obsavex.xbrl.excel.txt;

import java.io.File;
import java.util.List;

import net.obsavex.xbrl.excel.ReportSetting;
import net.obsavex.xbrl.excel.disclosureApi.Session;
import net.obsavex.xbrl.excel.report.ILogTrace;

import org.apache.commons.lang3.StringUtils;

public class PatinumTxtActSession extends TxtActSession implements Session,
		ILogTrace {
	private List<TxtFile> files;
	private PatinumTxtBuilder builder;
	private ReportSetting setting;

	public PatinumTxtActSession(TxtChannel channel) {
		super(channel);
	}

	private void resolveFilePaths() {
		// These carry the last template and dictionary that existed on disk from one file to the
		// next. Example: if file A names x.xml and it is found, a later file B with no template,
		// or with a missing one, gets x.xml's full path.
		String lastTemplatePathName = "", lastDicPathName = "";
		for (TxtFile file : this.files) {
			boolean foundFile = false;
			// 校验数据文件是否存在？
			if (!StringUtils.isEmpty(file.getFileName())) {
				String dataPath = channel.getDataPath();
				// 支持多个路径;
				dataPath = dataPath.replace('；', ';');
				String[] dataPaths = StringUtils.split(dataPath, ';');
				// The first directory that contains the file wins, and later directories are not
				// checked. If no directory has it, fullName keeps whatever value the TxtFile
				// already had.
				for (String pathName : dataPaths) {
					String fullFileName = pathName + File.separator
							+ file.getFileName();
					File dataFile = new File(fullFileName);
					if (dataFile.exists()) {
						foundFile = true;
						file.setFullName(fullFileName);
						break;
					}
				}

				if (foundFile == false ) {
					error("Txt文件：" + file.getFileName() + "未找到！");
				}
			} else {
				error("Txt文件未找到！");
			}

			// 校验模板文件是否存在；
			if (StringUtils.isEmpty(file.getTemplateFile())) {
				if (!StringUtils.isEmpty(lastTemplatePathName)) {
					file.setTemplateFullName(lastTemplatePathName);
				} else {
					String templateName = channel.getTemplateFile();
					if (!StringUtils.isEmpty(templateName)) {
						String templateFullName = channel.getTemplatePath()
								+ File.separator + templateName;
						File templateFile = new File(templateFullName);
						// Only a template that exists on disk is remembered for reuse by later
						// files.
						if (templateFile.exists()) {
							lastTemplatePathName = templateFullName;
							file.setTemplateFullName(templateFullName);
						} else {
							error("Txt文件：" + file.getFileName() + "，对应模板文件未找到！");
						}
					} else {
						error("Txt文件：" + file.getFileName() + "，对应模板文件未找到！");
					}
				}
			} else {
				// An explicit template name is resolved against the template path, not the data
				// directory. When that file is missing, the last found template replaces it.
				String templateFullName = channel.getTemplatePath() + File.separator
						+ file.getTemplateFile();
				File templateFile = new File(templateFullName);
				if (!templateFile.exists()) {
					if (!StringUtils.isEmpty(lastTemplatePathName)) {
						file.setTemplateFullName(lastTemplatePathName);
					} else {
						error("Txt文件：" + file.getFileName() + "，对应模板文件"
								+ file.getTemplateFile() + "未找到！");
					}
				} else {
					lastTemplatePathName = templateFullName;
					file.setTemplateFullName(templateFullName);
				}
			}
			
			// 校验字典文件是否存在；
						if (StringUtils.isEmpty(file.getDictionaryFile())) {
							if (!StringUtils.isEmpty(lastDicPathName)) {
								file.setDictionaryFullName(lastDicPathName);
							} else {
								String dicName = channel.getDictionaryFile();
								if (!StringUtils.isEmpty(dicName)) {
									String dicPathFullName = channel.getTemplatePath()
											+ File.separator + dicName;
									File dicFile = new File(dicPathFullName);
									if (dicFile.exists()) {
										lastDicPathName = dicPathFullName;
										file.setDictionaryFullName(dicPathFullName);
									} else {
										error("Txt文件：" + file.getFileName() + "，对应字典文件未找到！");
									}
								} else {
									error("Txt文件：" + file.getFileName() + "，对应字典文件未找到！");
								}
							}
						} else {
							String dicPathFullName = channel.getTemplatePath() + File.separator
									+ file.getDictionaryFile();
							File dicFile = new File(dicPathFullName);
							if (!dicFile.exists()) {
								if (!StringUtils.isEmpty(lastDicPathName)) {
									file.setDictionaryFullName(lastDicPathName);
								} else {
									error("Txt文件：" + file.getFileName() + "，对应字典文件"
											+ file.getDictionaryFile() + "未找到！");
								}
								
							} else {
								lastDicPathName = dicPathFullName;
								file.setDictionaryFullName(dicPathFullName);
							}
						}
			
			
		}
	}
	
	
	@Override
	void process(ReportSetting setting, List<TxtFile> files) {
		// The setting and the file list must be stored before resolveFilePaths, which iterates
		// this.files.
		this.setting = setting;
		this.files = files;

		// 创建Builder
		this.builder = new PatinumTxtBuilder(setting);
		this.builder.setAction(this);

		// 校验文件路径是否存在；
		this.resolveFilePaths();

		// 处理数据文件；
		for (TxtFile file : this.files) {
			// A file is built only when its template full name is non-empty. That value may come
			// from resolveFilePaths or may have been set on the TxtFile earlier, for example by
			// TxtChannel.addFileToSelection.
			if (!StringUtils.isEmpty(file.getTemplateFullName())) {
				String xbrlFile = file.getFullName();
				String templateFile = file.getTemplateFullName();
				String dicFile = file.getDictionaryFullName();
				// getLogCenter is called again for each file. It creates the logs directory if
				// needed and rereads index.json when present.
				String logDir = channel.getLogCenter().getDir();
				this.builder.build(xbrlFile, templateFile, dicFile, logDir);
			}
		}
	}

}
