/*
 * Holds the settings for one storage run and applies some of them as soon as they are set. Setting
 * the success, failure or Excel directory creates that directory if it is missing, and setting the
 * instance file filter compiles it into the pattern that matchesFilter uses. Setting the cache
 * home, or its first automatic detection, publishes it as the XBRL_CACHE_HOME system property.
 * moveFileToDirectory reads saveCleanVersion to choose between moving a processed file and
 * rewriting it from its modified instance. Getters supply defaults for the base taxonomy location
 * and the batch action.
 */
package net.obsavex.xbrl.db.storage;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.obsavex.xbrl.core.XbrlInstance;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import system.io.FastByteArrayOutputStream;
import system.io.compression.ZipStream;
import system.web.HttpUtility;

public class XdbSetup {
	private String succDir;
	private String failDir;
	private File failDirFile;
	private File succDirFile;
	private String baseTaxonomyLocation;
	private String instanceFileFilter;
	private boolean saveCleanVersion;
	
	private final static Logger logger = LoggerFactory.getLogger(XdbSetup.class);

	private String xbrlCacheHome;
	private String xdbSchema;
	private boolean traceWordCC;
	private boolean postgeSQLAutoCommit = true;
	private boolean traceLeaking;
	private ITestReport testReport;
	private String excelDir;
	private File excelDirFile;
	
	public ITestReport getTestReport() {
		return testReport;
	}
	
	public void setTestReport(ITestReport testReport) {
		this.testReport = testReport;
	}
	
	public boolean isPostgeSQLAutoCommit() {
		return postgeSQLAutoCommit;
	}
	
	public void setPostgeSQLAutoCommit(boolean postgeSQLAutoCommit) {
		this.postgeSQLAutoCommit = postgeSQLAutoCommit;
	}
	
	/**
	 * Returns a File for the directory, creating a missing one with mkdirs. It returns null for an
	 * empty path, or when the path is an existing regular file, which is logged.
	 */
	private File ensureDirectory(String path) {
		if (!StringUtils.isEmpty(path)) {
			File f = new File(path);
			if (!f.exists()) {
				f.mkdirs();
				return f;
			}
			else if (!f.isFile()) {
				return f;
			}
			else {
				logger.error("dir exists as a normal file: " + path);
			}
		}
		return null;
	}
	
	public String getSuccDir() {
		return succDir;
	}
	
	public File getSuccDirFile() {
		return succDirFile;
	}
	
	public String getExcelDir() {
		return excelDir;
	}
	
	public File getExcelDirFile() {
		return excelDirFile;
	}
	
	public void setSuccDir(String successDir) {
		this.succDir = successDir;
		this.succDirFile = this.ensureDirectory(successDir);
	}
	
	public void setExcelDir(String excelDir) {
		this.excelDir = excelDir;
		this.excelDirFile = this.ensureDirectory(excelDir);
	}
	
	public String getFailDir() {
		return failDir;
	}
	
	public File getFailDirFile() {
		return failDirFile;
	}
	
	public void setFailDir(String failDir) {
		this.failDir = failDir;
		this.failDirFile = this.ensureDirectory(failDir);
	}
	
	/**
	 * Places src in destDir under its own name. With saveCleanVersion on and a modified instance,
	 * the instance document is written to the destination and src is then deleted; otherwise src
	 * is moved unchanged. A null destDir leaves src where it is.
	 */
	public void moveFileToDirectory(File src, File destDir, XbrlInstance ins, ZipStream zip) throws IOException {
		if (destDir != null) {
			File destFile = new File(destDir, src.getName());
			// Commons IO moveFile fails when the destination exists, so any earlier copy is
			// removed first.
			if (destFile.exists())
				destFile.delete();
			
			// A .zip source is opened here when no stream was passed in, so a modified instance
			// inside it can be written back into the archive.
			if (zip == null && src.exists() && src.getName().endsWith(".zip")) {
				zip = new ZipStream(src.getCanonicalPath());
			}
			
			if (this.isSaveCleanVersion() && ins != null && ins.getOwnerDocument().isModified()) {
				if (zip != null) {
					String xbrlName = HttpUtility.decodeURIComponent(ins.getOwnerDocument().getBaseURI().replaceFirst("http://zip.local/", ""));
					FastByteArrayOutputStream stream = new FastByteArrayOutputStream();
					ins.getOwnerDocument().save(stream);
					zip.putEntry(xbrlName, stream.toByteArray());
					zip.save(destFile.getCanonicalPath());
					src.delete();
				} else {
					ins.getOwnerDocument().save(destFile.getCanonicalPath());
					src.delete();
				}
			} else {
				FileUtils.moveFile(src, destFile);
			}
		}
	}

	public String getBaseTaxonomyLocation() {
		// Never returns null; an unset location reads as "".
		return (baseTaxonomyLocation == null)? "" : baseTaxonomyLocation;
	}
	
	public void setBaseTaxonomyLocation(String entryTaxonomyLocation) {
		this.baseTaxonomyLocation = entryTaxonomyLocation;
	}

	/**
	 * 取得当前过滤器。
	 * 过滤器支持{...}格式的参数。
	 * @return
	 */
	public String getInstanceFileFilter() {
		return instanceFileFilter;
	}
	
	/**
	 * 将文件名过滤器编译为正则表达式，支持{...}参数替换。
	 * 如果编译正则表达式失败，则以空过滤器代替（过滤器无效）。
	 */
	private void compileFilter() {
		// Reset first, so every early return below leaves no pattern from an earlier filter, and
		// matchesFilter then accepts all names.
		instanceFilePattern = null;
		String filter = this.instanceFileFilter;
		if (filter == null || filter.length() == 0)
			return;
		
		try {
			// Example: "{id}_*" gives "^", then (.+) for {id}, then the remaining "_*", then "$",
			// and the final replace turns "*" into (.+), producing "^(.+)_(.+)$". Text outside
			// braces is not escaped, so regex characters in it keep their regex meaning.
			StringBuilder sb = new StringBuilder(filter.length()).append("^");
			String varPattern = "(.+)";
			int start = -1;
			start = filter.indexOf("{");
			if (start != -1) { 
				sb.append(filter.substring(0, start));
				int end = filter.indexOf("}", start);
				// A "{" without a closing "}" ends compilation with the pattern still null.
				if (end == -1) {
					return;
				}
				
				// Each pass appends a group for the current {...} and the literal text up to the
				// next "{"; the loop stops when no "{" follows the last "}".
				while (end > start) {
					sb.append(varPattern);
					//get next segment.
					start = filter.indexOf("{", end);
					if (start == -1) {
						sb.append(filter.substring(end + 1));
						break;
					}
					
					sb.append(filter.substring(end + 1, start));
					end = filter.indexOf("}", start);
					if (end == -1) {
						return;
					}
				}
			} else {
				sb.append(filter);
			}
			sb.append("$");
			
			instanceFilePattern = Pattern.compile( sb.toString().replace("*", "(.+)"));
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 设置当前过滤器，并编译。
	 * @param instanceFileFilter
	 */
	public void setInstanceFileFilter(String instanceFileFilter) {
		this.instanceFileFilter = instanceFileFilter;
		this.compileFilter();
	}
	
	/**
	 * Compiled form of instanceFileFilter, or null when there is no usable filter.
	 */
	private Pattern instanceFilePattern;
	
	/**
	 * Check a file name matches filter; names ending with ".del" always match.
	 * @param file
	 * @return
	 */
	boolean matchesFilter(String file) {
		if (this.instanceFilePattern == null) {
			return true;
		}
		
		// matches() requires the whole name to fit the pattern, not just a substring.
		Matcher matcher = this.instanceFilePattern.matcher(file);
		if (matcher.matches()) {
			return true;
		} else {
			return file.endsWith(".del");
		}
	}
	
	public boolean isSaveCleanVersion() {
		return saveCleanVersion;
	}
	
	public void setSaveCleanVersion(boolean saveCleanVersion) {
		this.saveCleanVersion = saveCleanVersion;
	}

	/**
	 * Returns the configured cache home. On first use without one, it derives a path from where
	 * this class was loaded: a classes folder or a jar file is stepped over, then a lib folder, so
	 * /app/lib/x.jar becomes /app. The result is stored and published as a system property. Any
	 * failure is swallowed and the unchanged field is returned.
	 */
	public String getXbrlCacheHome() {
		if (!StringUtils.isEmpty(xbrlCacheHome)) {
			return xbrlCacheHome;
		}
		try {
			URI uri = XdbSetup.class.getProtectionDomain().getCodeSource().getLocation().toURI();
			String scriptPath = HttpUtility.toLocalPath(uri);
			if (scriptPath.endsWith("classes")) {
				scriptPath = new File(scriptPath).getParent();
			} else if (scriptPath.endsWith(".jar")) {
				scriptPath = new File(scriptPath).getParent();
			}
			if (scriptPath.endsWith("lib")) {
				scriptPath = new File(scriptPath).getParent();
			}
			
			xbrlCacheHome = this.resolveCacheHome(scriptPath);
			System.setProperty("XBRL_CACHE_HOME", xbrlCacheHome);
			System.out.println("XBRL_CACHE_HOME = " + xbrlCacheHome);
		} catch(Throwable e) {
		}
		
		return xbrlCacheHome;
	}
	
	/**
	 * Tries the XBRL_CACHE_HOME system property, then the environment variable of that name, then
	 * XBRL/cache under the user's home. A trailing separator is trimmed, so "/data/cache/" gives
	 * "/data/cache".
	 */
	private String defaultCacheHome() {
		String cacheHomePath = System.getProperty("XBRL_CACHE_HOME");
		if (StringUtils.isEmpty(cacheHomePath)) {
			cacheHomePath = System.getenv("XBRL_CACHE_HOME");
			if (StringUtils.isEmpty(cacheHomePath)) {
				cacheHomePath = System.getProperty("user.home") + File.separator + "XBRL" + File.separator + "cache";
			}
		}
		
		if (cacheHomePath.endsWith(File.separator)) {
			cacheHomePath = cacheHomePath.substring(0, cacheHomePath.length() -1);
		}
		return cacheHomePath;
	}
	
	/**
	 * 根据脚本所在目录确定Cache目录。
	 * 
	 * @param scriptDir
	 * @return
	 */
	private String resolveCacheHome(String scriptDir) {
		if (StringUtils.isEmpty(scriptDir))
			return defaultCacheHome();
		
		// A folder counts as the cache root when this schema file sits at this relative path
		// beneath it.
		String cacheSubPath = "http/www.xbrl.org/2003/xbrl-instance-2003-12-31.xsd".replace('/', File.separatorChar);
		
		try {
			//check resources sub directory while this is deployed as web-inf.
			File scriptFile = new File(scriptDir);
			// When the start folder holds WEB-INF/classes/resource, the search begins there
			// instead.
			if (scriptFile.exists()) {
				File webinfClass = new File(scriptFile, "WEB-INF/classes/resource".replace('/', File.separatorChar));
				if (webinfClass.exists() && webinfClass.isDirectory()) {
					scriptFile = webinfClass;
				}
			}
			
			String cacheHome = this.findCacheHomeIn(scriptFile, cacheSubPath, true);
			if (!StringUtils.isEmpty(cacheHome))
				return cacheHome;
		} catch (Throwable e) { 
			e.printStackTrace(); 
		}
		return defaultCacheHome();
	}
	
	/**
	 * 在指定文件夹中，递归查找已知文件cacheSubPath，如找到并返回其所在路径。
	 * 
	 * @param scriptDir
	 * @param cacheSubPath
	 * @param findInParent
	 * @return
	 * @throws IOException 
	 */
	private String findCacheHomeIn(File scriptDir, String cacheSubPath, boolean findInParent) throws IOException {
		// Checks scriptDir, then each direct child, for the marker path, and returns the canonical
		// path of the first folder that holds it. With findInParent it repeats on each ancestor up
		// to the filesystem root, where getParentFile gives null.
		if (scriptDir.isDirectory() && scriptDir.exists()) {
			File cacheTest = new File(scriptDir, cacheSubPath);
			if (cacheTest != null && cacheTest.isFile() && cacheTest.exists()) {
				return scriptDir.getCanonicalPath();
			}
			
			File[] all = scriptDir.listFiles();
			if (all != null && all.length > 0) {
				for (File sub : all) {
					File cacheSub = new File(sub, cacheSubPath);
					if (cacheSub != null && cacheSub.isFile() && cacheSub.exists()) {
						return sub.getCanonicalPath();
					}
				}
			}
			
			if (findInParent) {
				File parent = scriptDir.getParentFile();
				if (parent == null || parent == scriptDir)
					return null;
				return this.findCacheHomeIn(parent, cacheSubPath, true);
			}
		}
		return null;
	}
	
	public void setXbrlCacheHome(String xbrlCacheHome) {
		this.xbrlCacheHome = xbrlCacheHome;
		// An empty value is stored but not published, and the getter then falls back to detection
		// on its next call.
		if (!StringUtils.isEmpty(xbrlCacheHome)) {
			System.setProperty("XBRL_CACHE_HOME", xbrlCacheHome);
		}
	}

	public String getXdbSchema() {
		return xdbSchema;
	}

	public void setXdbSchema(String xdbSchema) {
		this.xdbSchema = xdbSchema;
	}

	public boolean isTraceWordCC() {
		return traceWordCC;
	}

	public void setTraceWordCC(boolean traceWordCC) {
		this.traceWordCC = traceWordCC;
	}
	
	/**
	 * Batch id for database.
	 */
	private long batchId;
	
	/**
	 * Action for do database operation.
	 */
	private BatchActionType batchAction;
	
	/**
	 * Operator name
	 */
	private String opUser;

	public long getBatchId() {
		return batchId;
	}

	public void setBatchId(long batchId) {
		this.batchId = batchId;
	}

	public BatchActionType getBatchAction() {
		// An unset action reads as UPDATE.
		return (batchAction == null) ? BatchActionType.UPDATE : batchAction;
	}

	public void setBatchAction(BatchActionType batchAction) {
		this.batchAction = batchAction;
	}

	public String getOpUser() {
		return opUser;
	}

	public void setOpUser(String opUser) {
		this.opUser = opUser;
	}

	public boolean isTraceLeaking() {
		return traceLeaking;
	}

	public void setTraceLeaking(boolean traceLeaking) {
		this.traceLeaking = traceLeaking;
	}
	
	
}
