package org.xbrl.word.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.text.StringSubstitutor;
import org.xbrl.word.common.cache.CacheManager;
import org.xbrl.word.common.db.DbReader;
import org.xbrl.word.common.db.Repository;

/**
 * The server side of a report run: running parameters, the taxonomy cache and the repository,
 * all configured by one settings file. The default settings are the classpath resource
 * {@value #DEFAULT_SETTINGS}; a file named by the system property {@value #SETTINGS_PROPERTY}
 * is read instead when set. "${name}" in a value is replaced by the system property.
 */
public class ServerContext {
	public static final String DEFAULT_SETTINGS = "/server-context.properties";
	public static final String SETTINGS_PROPERTY = "server.context";

	private final Properties settings;
	private final RunningParams runningParams;
	private final CacheManager cacheManager;
	private DbReader dbReader;
	private Repository repository;

	public ServerContext() throws IOException {
		// With the system property unset the argument is null, and the default resource is read.
		this(System.getProperty(SETTINGS_PROPERTY));
	}

	/**
	 * @param settingsFile a properties file; null or empty reads the default resource.
	 */
	public ServerContext(String settingsFile) throws IOException {
		this(load(settingsFile));
	}

	public ServerContext(Properties settings) {
		// Substituted values go into a new Properties object, so the caller's settings stay
		// unchanged. A "${name}" with no such system property is left as written.
		this.settings = new Properties();
		StringSubstitutor sub = new StringSubstitutor((Map) System.getProperties());
		for (String key : settings.stringPropertyNames())
			this.settings.setProperty(key, sub.replace(settings.getProperty(key)));
		this.runningParams = new RunningParams(this.settings);
		// Eight sets by default. A value that is not a number throws NumberFormatException from
		// this constructor.
		int size = Integer.parseInt(this.settings.getProperty("cache.taxonomy.size", "8").trim());
		this.cacheManager = new CacheManager(size);
	}

	private static Properties load(String settingsFile) throws IOException {
		Properties p = new Properties();
		InputStream in = StringUtils.isEmpty(settingsFile) ? ServerContext.class.getResourceAsStream(DEFAULT_SETTINGS)
				: new FileInputStream(new File(settingsFile));
		if (in == null)
			throw new IOException("Settings not found: " + DEFAULT_SETTINGS);
		try {
			// Read as UTF-8 through a reader; Properties.load on a bare stream would read
			// ISO-8859-1.
			p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		} finally {
			in.close();
		}
		return p;
	}

	public RunningParams getRunningParams() {
		return runningParams;
	}

	public CacheManager getCacheManager() {
		return cacheManager;
	}

	/**
	 * The reader on the connection that the settings "db.*" name, opened on first use; null when
	 * no "db.url" is set.
	 */
	public synchronized DbReader getDbReader() {
		// Without "db.url" this returns null on every call and checks the settings again each
		// time.
		if (dbReader == null && !StringUtils.isBlank(settings.getProperty("db.url")))
			dbReader = new DbReader(settings);
		return dbReader;
	}

	public synchronized Repository getRepository() {
		// A Repository is made even when the reader is null; it then returns no rules and leaves
		// paths unchanged.
		if (repository == null)
			repository = new Repository(getDbReader());
		return repository;
	}

	public boolean isLinux() {
		return SystemUtils.IS_OS_LINUX;
	}
}
