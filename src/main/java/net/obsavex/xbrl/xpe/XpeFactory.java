/*
 * Keeps open XPE reports in an Ehcache cache keyed by guid, loads XBRL taxonomies and instances
 * for them, and hands out read/write locks per report. start must run first: it builds the cache
 * manager and ReportCache, registers a ReportCacheListener and the maintenance timer, and only
 * then sets the flag that checkStarted tests. Loaded entry taxonomies are kept in
 * entryTaxonomySets, either held directly or wrapped in SoftTaxonomyEntry, and report loading
 * starts its XbrlLoader from one of them when the report setting names an entry key.
 * getRegisteredEntry searches that map, then base taxonomies, then the report cache; stop empties
 * the cache, the timer and the locks.
 */
package net.obsavex.xbrl.xpe;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.obsavex.xbrl.core.HandlerContext;
import net.obsavex.xbrl.core.IXbrlDocument;
import net.obsavex.xbrl.core.LogWatch;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlLoader;
import net.obsavex.xbrl.core.XbrlUrlResolver;
import net.obsavex.xbrl.xpe.io.FileSystemStorage;
import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.StopWatch;

import system.util.concurrent.ReadWriteLockEx;
import system.xml.NameBuffer;

public class XpeFactory {

	private XpeEnviroment enviroment;

	private XpeMaintenanceTimer cleaner;

	private XpeStorage storage;

	/**
	 * 错误文档文件夹。
	 */
	private XpeStorage failStorage;

	/**
	 * Used by stop to remove the cache by name, so it must stay the name given to ReportCache in
	 * start.
	 */
	private static String cacheName = "xpeReportCache";

	/**
	 * Caches Report.
	 */
	private CacheManager cacheManager;

	/**
	 * Null before start and after stop; putReport, getReports and registerEntryTaxonomySet use it
	 * without calling checkStarted, so they depend on start having run.
	 */
	private ReportCache reportCache;

	/**
	 * 是否已经启动。
	 */
	private volatile boolean started;

	/**
	 * Per-guid locks, created lazily by getLock and dropped by closeReport, removeReport and
	 * freeLock; stop clears the whole map.
	 */
	private final ConcurrentHashMap<String, ReadWriteLockEx> locks = new ConcurrentHashMap<String, ReadWriteLockEx>();

	/**
	 * Each value is either a TaxonomySet held strongly or a SoftTaxonomyEntry whose referent may
	 * be gone; every reader checks both kinds.
	 */
	final ConcurrentHashMap<String, Object> entryTaxonomySets = new ConcurrentHashMap<String, Object>(
			6);

	/**
	 * Shared lock for single-writer mode and empty guids; freeLock swaps in a new instance instead
	 * of releasing this one, so threads still holding the old instance are not affected.
	 */
	private ReadWriteLockEx globalLock = new ReadWriteLockEx("global", true);

	/**
	 * Maps an entry file to the entry file of its base taxonomy; loadEntryTaxonomySet loads the
	 * base first and starts from its DTS.
	 */
	private Map<String, String> taxonomyRefs = new ConcurrentHashMap<String, String>();
	/**
	 * Extra linkbase locations that loadEntryTaxonomySet passes to the loader together with the
	 * schema of the same key.
	 */
	private Map<String, String[]> linkbaseRefs = new ConcurrentHashMap<String, String[]>();

	/**
	 * A null thisURI is ignored; a null baseURI removes the mapping instead of storing null, which
	 * ConcurrentHashMap would reject.
	 */
	public void registerTaxonomyRef(String thisURI, String baseURI) {
		if (thisURI != null) {
			if (baseURI == null)
				taxonomyRefs.remove(thisURI.intern());
			else
				taxonomyRefs.put(thisURI.intern(), baseURI.intern());
		}
	}

	/**
	 * Same convention as registerTaxonomyRef: a null array unregisters the schema's linkbases.
	 */
	public void addLinkbaseRef(String schemaLocation, String[] linkbaseRef) {
		if (schemaLocation == null)
			return;
		if (linkbaseRef == null)
			linkbaseRefs.remove(schemaLocation);
		else
			linkbaseRefs.put(schemaLocation, linkbaseRef);
	}

	Cache getCache() {
		return reportCache;
	}

	/**
	 * Returns -1 both when the factory is stopped and when no cache exists, so callers cannot tell
	 * these cases apart.
	 */
	public int getReportCacheSize() {
		if (!isStarted())
			return -1;

		if (reportCache == null)
			return -1;
		return reportCache.getSize();
	}

	/**
	 * Returns the in-memory limit that start took from getMaxCacheInMemory, or -1 when stopped.
	 */
	public long getMaxSize() {
		if (!isStarted())
			return -1;

		if (reportCache == null) {
			return -1;
		} else {
			return reportCache.getCacheConfiguration()
					.getMaxElementsInMemory();
		}
	}

	/**
	 * Empties the cache directly; unlike closeReport it does not itself save modified reports
	 * through storage.
	 */
	public void closeAll() {
		if (!isStarted())
			return;
		if (reportCache != null) {
			reportCache.removeAll();
		}
	}

	public void start() {
		// The configuration is looked up next to this class; without it the manager uses the
		// Ehcache default configuration.
		URL url = XpeFactory.class.getResource("XpeFactoryEncache.xml");
		if (url != null) {
			cacheManager = new CacheManager(url);
		} else {
			cacheManager = new CacheManager();
		}
		// Called for its side effect: it creates a default environment if none was set, because
		// the cache sizes are read from it just below.
		this.getEnviroment();

		// Remembers the caller's value so the JVM-wide property can be restored once this cache
		// exists.
		String v = System.getProperty("net.sf.ehcache.use.classic.lru");

		try {
			// The property is set across both construction and addCache, so it is in force while
			// Ehcache sets up this cache's memory store, and the finally block restores the
			// previous value even if either step throws.
			System.setProperty("net.sf.ehcache.use.classic.lru", "true");
			reportCache = new ReportCache(cacheName, enviroment
					.getMaxCacheInMemory(), false, false, 0, enviroment
					.getMaxSecondsToIdle());
			cacheManager.addCache(reportCache);
		} finally {
			if (v != null) {
				System.setProperty("net.sf.ehcache.use.classic.lru", v);
			} else {
				// Removed rather than reset because System.setProperty throws on a null value.
				System.getProperties().remove("net.sf.ehcache.use.classic.lru");
			}
		}

		reportCache.getCacheEventNotificationService().registerListener(
				new ReportCacheListener(this));

		// stop nulls the timer, so a later start creates a new one; an existing timer is reused.
		if (cleaner == null) {
			cleaner = new XpeMaintenanceTimer(this);
		}

		// Set last, so calls guarded by checkStarted never see the cache half built.
		started = true;
	}

	/**
	 * Guarded by synchronizing on the list itself; any code that iterates it must hold the same
	 * monitor.
	 */
	List<XpeReportEventListener> listeners = new ArrayList<XpeReportEventListener>();

	public void registerListener(XpeReportEventListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public void unregisterListener(XpeReportEventListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	public boolean isStarted() {
		return started;
	}

	private void checkStarted() throws XpeException {
		if (!started) {
			throw new XpeException("XpeFactory has not been started.");
		}
	}

	/**
	 * started is cleared first, so guarded calls fail with XpeException while teardown runs;
	 * cached reports are dropped without saving, and entryTaxonomySets is left as it is.
	 */
	public void stop() {
		this.started = false;

		if (reportCache != null) {
			reportCache.removeAll();
			if (cacheManager != null) {
				cacheManager.removeCache(cacheName);
				cacheManager.shutdown();
			}
			reportCache = null;
			cacheManager = null;
		}
		if (cleaner != null) {
			try {
				cleaner.shutdown();
			} finally {
				cleaner = null;
			}
		}
		locks.clear();
	}

	/**
	 * Only the global lock takes the trace flag here; per-guid locks read it from the environment
	 * when getLock creates them, so existing locks keep their old setting.
	 */
	public void setEnviroment(XpeEnviroment enviroment) {
		this.enviroment = enviroment;
		if (this.enviroment != null) {
			globalLock.setTrace(enviroment.isTraceLock());
		}
	}

	/**
	 * 运行引擎环境。
	 * 
	 */
	public XpeEnviroment getEnviroment() {
		// Lazy default with no synchronization; concurrent first calls may each build an instance,
		// and the last one assigned is kept.
		if (enviroment == null) {
			enviroment = new XpeEnviroment();
		}
		return enviroment;
	}

	/**
	 * 载入入口文件的分类标准。
	 * 
	 * @param entryFile
	 */
	public TaxonomySet loadTaxonomy(String entryFile) throws XpeException {
		// Loads with a resolver built without a report and returns the loader's active DTS; no
		// entry-key reuse or option changes are applied here.
		checkStarted();
		XbrlLoader loader = new XbrlLoader();
		ReportLoadContext ctx = new ReportLoadContext();
		ctx.setXmlResolver(XpeResolverFactory.createResolver(null, this
				.getStorage()));
		loader.setHandlerContext(ctx);
		loader.load(entryFile);
		// The recorded report is the context's report right after the first load call.
		this.lastError = new WeakReference<ValidateReport>(ctx.getValidateReport());
		loader.load(entryFile);
		return loader.getActiveDTS();
	}

	/**
	 * 载入入口文件的instance。
	 * 
	 * @param entryFile
	 */
	public XbrlInstance loadInstance(String entryFile) throws XpeException {
		// With no report there is no setting and no entry key, so a plain loader is used, instance
		// validation stays off, and the entry file is resolved on its own.
		return loadReportInstance(null, entryFile, this.getEnviroment()
				.getDefaultLang(), false);
	}

	/**
	 * 载入入口文件的instance。
	 * 
	 * @param report
	 * @param entryFile
	 * @param defaultLang
	 */
	XbrlInstance loadReportInstance(XpeReport report, String entryFile,
			String defaultLang, boolean isValidate) throws XpeException {
		checkStarted();

		XbrlLoader loader = null;
		// With a null report the entry key is null and the whole block that reuses an entry DTS is
		// skipped.
		XpeSetting s = report != null ? report.getSetting() : null;
		String entryKey = s != null ? s.getEntryKey() : null;
		if (!StringUtils.isEmpty(entryKey)) {
			TaxonomySet dts = this.getRegisteredEntry(entryKey);
			TaxonomySet dts2 = s.getBaseTaxonomySet();
			// Nothing is registered under the key yet, but the setting's base taxonomy has the
			// same entry file; it is reused and registered softly so later lookups find it without
			// reloading.
			if (dts == null && dts2 != null
					&& StringUtils.equals(dts2.getEntryFile(), entryKey)) {
				dts = dts2;
				registerEntryTaxonomySet(entryKey, dts, true);
			}
			if (dts != null) {
				loader = XbrlLoader.create(dts);
				loader.setNameTable(new NameBuffer(dts.getNameTable()));
			} else {
				TaxonomySet taxonomySet = this.loadEntryTaxonomySet(entryKey);
				if (taxonomySet != null) {
					loader = XbrlLoader.create(taxonomySet);
					loader.setNameTable(new NameBuffer(taxonomySet
							.getNameTable()));
				} else {
					// Loading still goes on with a plain loader, so the instance then resolves its
					// own taxonomy.
					LogWatch.error("loadInstance Entry dts [" + entryKey
							+ "] has not been loaded.");
				}
			}
		}
		if (loader == null) {
			loader = new XbrlLoader();
		}

		ReportLoadContext ctx = new ReportLoadContext();
		ctx.setDefaultLang(defaultLang);
		ctx.setXmlResolver(XpeResolverFactory.createResolver(report, this
				.getStorage()));
		ctx.getOptions().setValidateFormula(false);
		ctx.getOptions().setValidateCalculation(false);
		// Overridden two lines below; only isValidate decides instance validation, and every other
		// check is off.
		ctx.getOptions().setValidateInstance(false);
		ctx.getOptions().setParallelEnabled(false);
		ctx.getOptions().setValidateInstance(isValidate);
		ctx.getOptions().setValidateTaxonomy(false);

		// Any failure while enabling auto-fix is swallowed, so loading goes ahead without it.
		try {
			ctx.getOptions().setAutoFix(true);
		} catch (Throwable e) {
		}

		loader.setHandlerContext(ctx);

		IXbrlDocument inst = null;
		// When the report already holds a taxonomy set, the instance is loaded against it instead
		// of its own references being resolved.
		if (report == null || report.taxonomySet == null) {
			loader.load(entryFile);
			inst = loader.getDocument(entryFile);
		} else {
			inst = loader.loadInstance(entryFile, report.taxonomySet);
		}

		ValidateReport r = ctx.getValidateReport();
		// Tags the validation report with the entry file before it becomes the factory's last
		// error.
		r.setEntryFile(entryFile);
		this.lastError = new WeakReference<ValidateReport>(r);

		return XbrlHelper.getXbrlInstance(inst);
	}

	/**
	 * 载入入口文件的dts。
	 * 
	 * @param entryFile
	 */
	public TaxonomySet loadEntryTaxonomySet(String entryFile) {
		return loadEntryTaxonomySet(entryFile, null);
	}

	/**
	 * 载入入口文件的Taxonomy，加载后的TaxonomySet。
	 * 
	 * @param entryFile
	 * @param resolver
	 */
	public TaxonomySet loadEntryTaxonomySet(String entryFile,
			XbrlUrlResolver resolver) {

		// Fast path without locking; the interned string then serves as the monitor, so concurrent
		// loads of the same entry file wait for one another while different files load in
		// parallel, and the second lookup stops a waiting thread from loading again.
		TaxonomySet ts = getRegisteredEntry(entryFile);
		if (ts != null)
			return ts;

		entryFile = entryFile.intern();
		synchronized (entryFile) {
			ts = getRegisteredEntry(entryFile);
			if (ts != null)
				return ts;

			StopWatch watch = new StopWatch();
			watch.start();
			HandlerContext ctx = new HandlerContext();

			try {
				ctx.setDefaultSilence(true);
			} catch (Throwable e) {
			}
			// Without an explicit resolver, the storage's base resolver is used.
			if (resolver == null)
				resolver = this.getStorage().getBaseResolver();
			ctx.setXmlResolver(resolver);
			ctx.getOptions().setValidateFormula(false);
			ctx.getOptions().setValidateCalculation(false);
			ctx.getOptions().setValidateInstance(false);
			ctx.getOptions().setParallelEnabled(false);
			ctx.getOptions().setValidateInstance(false);
			ctx.getOptions().setValidateTaxonomy(false);

			try {
				ctx.getOptions().setAutoFix(true);
			} catch (Throwable e) {
			}

			// The base is loaded, and registered, recursively before this file; for example, if
			// "a.xsd" maps to "b.xsd", loading a.xsd first loads b.xsd and then starts the loader
			// from b's DTS.
			String p = this.taxonomyRefs.get(entryFile);
			TaxonomySet baseTaxonomy = StringUtils.isEmpty(p) ? null
					: loadEntryTaxonomySet(p);

			XbrlLoader loader = baseTaxonomy != null ? XbrlLoader
					.create(baseTaxonomy) : new XbrlLoader();

			if (baseTaxonomy != null) {
				loader.setNameTable(new NameBuffer(baseTaxonomy
						.getNameTable()));
			}

			loader.setHandlerContext(ctx);

			try {
				try {
					// With registered linkbases the three-argument load brings them in alongside
					// the entry file; otherwise the file alone is loaded.
					String[] backs = this.linkbaseRefs.get(entryFile);
					if (backs == null || backs.length == 0) {
						loader.load(entryFile);
					} else {
						loader.load(entryFile, backs, ctx);
					}
					ts = loader.getActiveDTS();
					if (ts != null) {
						// Registered softly, so the set can be reclaimed under memory pressure and
						// reloaded on a later call.
						registerEntryTaxonomySet(entryFile, ts, true);
					}
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
				return ts;
			} finally {
				// Timing is printed only for real loads; the early returns above happen before the
				// try block.
				watch.split();
				System.out.println("Load DTS: " + entryFile + " "
						+ watch.toSplitString());
				watch.stop();
			}
		}
	}

	/**
	 * 载入入口文件的Taxonomy，加载后的TaxonomySet。
	 * 
	 * @param report
	 * @param entryFile
	 * @param defaultLang
	 * @return 最终的TaxonomySet。
	 */
	TaxonomySet loadReportTaxonomySet(XpeReport report, String entryFile,
			String defaultLang) throws XpeException {
		// report must be non-null because its setting is read at once; the entry DTS is chosen as
		// in loadReportInstance, but an unknown entry key is only warned about.
		checkStarted();
		XbrlLoader loader = null;
		String entryKey = report.getSetting().getEntryKey();
		if (!StringUtils.isEmpty(entryKey)) {
			TaxonomySet dts = this.getRegisteredEntry(entryKey);
			TaxonomySet dts2 = report.getSetting().getBaseTaxonomySet();
			if (dts == null && dts2 != null
					&& StringUtils.equals(dts2.getEntryFile(), entryKey)) {
				dts = dts2;
				registerEntryTaxonomySet(entryKey, dts, true);
			}
			if (dts != null) {
				loader = XbrlLoader.create(dts);
				loader.setNameTable(new NameBuffer(dts.getNameTable()));
			} else {
				TaxonomySet taxonomySet = this.loadEntryTaxonomySet(entryKey);
				if (taxonomySet != null) {
					loader = XbrlLoader.create(taxonomySet);
					loader.setNameTable(new NameBuffer(taxonomySet
							.getNameTable()));
				} else {
					LogWatch.warn("loadTaxonomySet Entry dts [" + entryKey
							+ "] has not been loaded.");
				}
			}
		}
		if (loader == null) {
			loader = new XbrlLoader();
		}

		ReportLoadContext ctx = new ReportLoadContext();
		ctx.setDefaultLang(defaultLang);
		ctx.setXmlResolver(XpeResolverFactory.createResolver(report, this
				.getStorage()));
		ctx.getOptions().setValidateFormula(false);
		ctx.getOptions().setValidateCalculation(false);
		ctx.getOptions().setValidateInstance(false);
		ctx.getOptions().setParallelEnabled(false);
		ctx.getOptions().setValidateInstance(false);
		ctx.getOptions().setValidateTaxonomy(false);
		try {
			ctx.getOptions().setAutoFix(true);
		} catch (Throwable e) {
		}
		loader.setHandlerContext(ctx);
		loader.load(entryFile);

		ValidateReport r = ctx.getValidateReport();
		r.setEntryFile(entryFile);
		this.lastError = new WeakReference<ValidateReport>(r);

		IXbrlDocument inst = loader.getDocument(entryFile);
		// The instance parsed along the way is kept only if the report has none yet, and
		// onInstanceLoaded runs only in that case.
		if (report.instance == null && inst != null) {
			report.instance = XbrlHelper.getXbrlInstance(inst);
			report.onInstanceLoaded();
		}

		TaxonomySet ts = loader.getActiveDTS();
		// Assigned even when the loader has no active DTS, which leaves the report's taxonomy set
		// null.
		report.taxonomySet = ts;
		return ts;
	}

	/**
	 * Held weakly so the last report does not keep memory alive; it is shared by all threads and
	 * the last writer wins.
	 */
	private WeakReference<ValidateReport> lastError;

	/**
	 * 返回最后一次操作的错误报告。
	 */
	public ValidateReport getLastError() {
		// Read once into a local so a concurrent replacement cannot be seen between the null check
		// and get.
		WeakReference<ValidateReport> ref = this.lastError;
		return ref != null ? ref.get() : null;
	}

	/**
	 * 根据指定初始化参数新建一个XPE报告。
	 * 
	 * @param params
	 */
	public XpeReport createReport(XpeCreateParams params) throws XpeException,
			IOException {
		// The started check comes before the null check, so a stopped factory throws XpeException
		// even for null params.
		this.checkStarted();

		XpeReport report = null;
		if (params == null) {
			throw new IllegalArgumentException("params must not be null.");
		}

		try {
			report = XpeReport.create(this, params);
		} catch (URISyntaxException e) {
			e.printStackTrace();
			throw new XpeException(e);
		}

		// Listeners run before the report is put in the cache, so getReport cannot find it until
		// each listener has initialized it.
		List<? extends XpeReportListener> listers = params.getListeners();
		if (listers != null) {
			for (XpeReportListener l : listers) {
				l.initialize(report);
			}
		}

		putReport(report);

		return report;
	}

	/**
	 * A null report is ignored; an existing element with the same guid is replaced.
	 */
	private void putReport(XpeReport report) {

		if (report == null) {
			return;
		}

		String key = report.getGuid();

		Element e = new Element(key, report);

		reportCache.put(e);
	}

	/**
	 * 获取具有指定guid的报告，如果guid不存在，则报错。
	 * 
	 * @param guid
	 */
	public XpeReport getReport(String guid) throws IOException, XpeException,
			URISyntaxException {
		return getReport(guid, true);
	}

	/**
	 * 获取设置信息。
	 * 
	 * @param guid
	 */
	public XpeSetting getSetting(String guid) throws IOException,
			XpeException, URISyntaxException {
		// On a cache miss the report is opened from storage and cached; null is returned only when
		// open yields null.
		XpeReport report = getReport(guid, false);
		if (report == null) {
			report = XpeReport.open(this, guid, false, false, false);
			if (report != null) {
				this.putReport(report);
				return report.getSetting();
			}
			return null;
		}
		return report.getSetting();
	}

	/**
	 * 获取TaxonomySet，如果TaxonomySet没有加载，则自动加载。
	 * 
	 * @param guid
	 */
	public TaxonomySet getTaxonomySet(String guid) throws IOException,
			XpeException, URISyntaxException {
		// Opens with the second flag set when not cached; a cached report without a taxonomy set
		// is loaded first with load(false, false).
		XpeReport report = getReport(guid, false);
		if (report == null) {
			report = XpeReport.open(this, guid, true, false, false);
			if (report != null) {
				this.putReport(report);
				return report.getTaxonomySet();
			}
			return null;
		}
		if (report.taxonomySet == null) {
			report.load(false, false);
		}
		return report.getTaxonomySet();
	}

	/**
	 * 返回（已加载的）TaxonomySet，不会对TaxonomySet自动载入。
	 * 
	 * @param reportGuid
	 */
	TaxonomySet getReportTaxonomySet(String reportGuid) {
		// Never loads and swallows every failure, including a stopped factory, returning null;
		// findTaxonomySetByEntry relies on this when it walks all cache keys.
		try {
			XpeReport report = getReport(reportGuid, false);
			if (report == null)
				return null;
			return report.getTaxonomySet();
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 获取具有指定guid的报告。
	 * 
	 * @param guid
	 * @param loadNow
	 * @return 如果guid不存在，则返回null。
	 * @throws XpeException
	 * @throws IOException
	 */
	public XpeReport getReport(String guid, boolean loadNow)
			throws XpeException, IOException, URISyntaxException {
		return getReport(guid, loadNow, false);
	}

	public List<XpeReport> getReports() {
		List<XpeReport> result = new ArrayList<XpeReport>();

		// Works on a snapshot of the keys, and getQuiet leaves access statistics alone, so listing
		// reports does not affect idle expiry or LRU order.
		List<?> l = new ArrayList<Object>(this.reportCache.getKeys());
		for (Object k : l) {
			Element entry = reportCache.getQuiet(k);
			if (entry != null && entry.getObjectValue() instanceof XpeReport) {
				result.add((XpeReport) entry.getObjectValue());
			}
		}
		return result;
	}

	public XpeReport getReport(String guid, boolean loadNow,
			boolean includeInstance) throws XpeException, IOException,
			URISyntaxException {

		this.checkStarted();

		// Null or empty guids return null without touching the cache.
		if (StringUtils.isEmpty(guid)) {
			return null;
		}

		Element entry = reportCache.get(guid);
		if (entry != null && entry.getObjectValue() instanceof XpeReport) {
			XpeReport report = (XpeReport) entry.getObjectValue();
			if (report != null) {
				// A cached but unloaded report is loaded in place, so the caller always gets the
				// cached instance.
				if (loadNow && !report.isLoaded()) {
					report.load(true, includeInstance);
				}
				return report;
			}
		}

		// On a cache miss the report is opened from storage and cached; if open returns null,
		// putReport ignores it and null is returned.
		if (loadNow) {
			XpeReport report = XpeReport.open(this, guid, true, true,
					includeInstance);
			this.putReport(report);
			return report;
		}
		return null;
	}

	/**
	 * 关闭具有指定guid的report。如果report已经打开，且未存储，则进行存储，并从缓存中清除。
	 * 
	 * @param guid
	 * @throws IOException
	 * @throws XpeException
	 */
	public void closeReport(String guid) throws XpeException, IOException {
		this.closeReport(guid, true);
	}

	/**
	 * 关闭具有指定guid的report。如果report已经打开，且未存储，则进行存储，并从缓存中清除。
	 * 
	 * @param guid
	 * @param saveBeforeClose
	 * @throws IOException
	 * @throws XpeException
	 */
	public void closeReport(String guid, boolean saveBeforeClose)
			throws XpeException, IOException {
		// Saves only when asked and the report is modified; with saveBeforeClose false the report
		// is marked saved and its changes are dropped from the cache. The guid's lock is removed
		// whether or not the report was cached.
		this.checkStarted();

		if (guid != null) {
			Element entry = reportCache.get(guid);
			if (entry != null && entry.getObjectValue() instanceof XpeReport) {
				XpeReport report = (XpeReport) entry.getObjectValue();
				if (report != null) {
					if (saveBeforeClose && report.isModified()) {
						this.getStorage().save(report);
					}
					if (!saveBeforeClose) {
						report.setSaved();
					}
					reportCache.remove(guid);
				}
			}
			locks.remove(guid);
		}
	}

	public void removeReport(String guid) throws IOException {
		// Deletes from storage and drops the lock; any cached entry for the guid is left in place.
		this.getStorage().removeReport(guid);
		if (guid != null) {
			locks.remove(guid);
		}
	}

	/**
	 * Lazily created FileSystemStorage with no synchronization, replaceable through setStorage.
	 */
	public XpeStorage getStorage() {
		if (this.storage == null) {
			storage = new FileSystemStorage(this);
		}
		return storage;
	}

	/**
	 * Defaults to a separate FileSystemStorage built from the same factory.
	 */
	public XpeStorage getFailStorage() {
		if (this.failStorage == null) {
			failStorage = new FileSystemStorage(this);
		}
		return failStorage;
	}

	/**
	 * Single-writer mode or an empty guid swap in a new global lock; otherwise the guid's lock is
	 * dropped so the next getLock creates a new one.
	 */
	public void freeLock(String guid) {
		if (this.getEnviroment().isSingleWriter()) {
			globalLock = new ReadWriteLockEx("global", true);
			return;
		}
		if (StringUtils.isEmpty(guid)) {
			globalLock = new ReadWriteLockEx("global", true);
			return;
		}
		this.locks.remove(guid);
	}

	/**
	 * Returns a copy, so callers cannot change the real map; the global lock goes under "", a key
	 * getLock never stores because it sends empty guids to the global lock.
	 */
	public Map<String, ReadWriteLockEx> getLocks() {
		Map<String, ReadWriteLockEx> m = new HashMap<String, ReadWriteLockEx>(
				this.locks);
		m.put("", globalLock);
		return m;
	}

	/**
	 * Two threads may both build a lock for a new guid, but putIfAbsent keeps only one, and both
	 * callers get that stored instance.
	 */
	public ReadWriteLockEx getLock(String guid) {
		if (this.getEnviroment().isSingleWriter()) {
			return globalLock;
		}
		if (StringUtils.isEmpty(guid)) {
			return globalLock;
		}
		ReadWriteLockEx lock = locks.get(guid);
		if (lock == null) {
			lock = new ReadWriteLockEx(guid);
			lock.setTrace(this.getEnviroment().isTraceLock());

			ReadWriteLockEx r = locks.putIfAbsent(guid, lock);
			if (r != null)
				lock = r;
		}
		return lock;
	}

	public void setStorage(XpeStorage storage) {
		this.storage = storage;
	}

	public void setFailStorage(XpeStorage failStorage) {
		this.failStorage = failStorage;
	}

	/**
	 * Registers the set strongly, so it stays until unregistered or taken by cacheAsReport.
	 */
	public void registerEntryTaxonomySet(String entryFile, TaxonomySet dts) {
		registerEntryTaxonomySet(entryFile, dts, false);
	}

	public void unregisterEntryTaxonomySet(String entryFile) {
		registerEntryTaxonomySet(entryFile, null, false);
	}

	public void registerEntryTaxonomySet(String entryFile, TaxonomySet dts,
			boolean softReference) {
		if (entryFile == null)
			throw new IllegalArgumentException("entryKey is null.");

		// Unregistering also removes a cache element under the same key, which is where
		// cacheAsReport puts a taxonomy report.
		if (dts == null) {
			entryTaxonomySets.remove(entryFile);
			reportCache.remove(entryFile);
		} else {
			if (softReference)
				entryTaxonomySets.put(entryFile, new SoftTaxonomyEntry(dts,
						this));
			else
				entryTaxonomySets.put(entryFile, dts);
		}
	}

	/**
	 * Finds the map key by identity of the set, including inside soft entries, and moves the set
	 * out of the map into the report cache as an XpeTaxonomyReport. If the set is not registered,
	 * its entry file is the key, and a random UUID is used when that is null too.
	 */
	public void cacheAsReport(TaxonomySet ts) {
		String key = null;
		for (Map.Entry<String, Object> e : entryTaxonomySets.entrySet()) {
			Object v = e.getValue();
			if (v == ts) {
				key = e.getKey();
				break;
			} else if (v instanceof SoftTaxonomyEntry) {
				SoftTaxonomyEntry soft = (SoftTaxonomyEntry) v;
				if (soft.get() == ts) {
					key = e.getKey();
					soft.touch();
					break;
				}
			}
		}

		if (key != null) {
			entryTaxonomySets.remove(key);
		} else {
			key = ts.getEntryFile();
		}
		if (key == null) {
			key = UUID.randomUUID().toString();
		}

		XpeTaxonomyReport report = new XpeTaxonomyReport(this);
		report.taxonomySet = ts;
		// The guid is the key, so getRegisteredEntry's report-cache step later finds the set under
		// the same entry key.
		report.getSetting().setGuid(key);
		putReport(report);
	}

	/**
	 * Lookup order: exact key in the map, then the direct base of each registered set, then a
	 * cached report under the key, then a full scan of cached reports.
	 */
	public TaxonomySet getRegisteredEntry(String entryKey) {
		if (entryKey == null)
			throw new IllegalArgumentException("entryKey is null.");

		Object v = entryTaxonomySets.get(entryKey);
		if (v != null) {
			if (v instanceof TaxonomySet) {
				return (TaxonomySet) v;
			} else if (v instanceof SoftTaxonomyEntry) {
				SoftTaxonomyEntry s = (SoftTaxonomyEntry) v;
				TaxonomySet ts = s != null ? s.get() : null;
				if (ts != null) {
					s.touch();
					return ts;
				}
			}
		}

		// try base
		for (Object k : entryTaxonomySets.values()) {
			if (k instanceof TaxonomySet) {
				TaxonomySet ts = (TaxonomySet) k;
				ts = ts != null ? ts.getBaseTaxonomySet() : null;
				if (ts != null
						&& StringUtils.equals(entryKey, ts.getEntryFile()))
					return ts;
			} else if (k instanceof SoftTaxonomyEntry) {
				SoftTaxonomyEntry s = (SoftTaxonomyEntry) k;
				TaxonomySet ts = s != null ? s.get() : null;
				if (ts != null) {
					ts = ts.getBaseTaxonomySet();
					if (ts != null
							&& StringUtils.equals(entryKey, ts.getEntryFile())) {
						s.touch();
						return ts;
					}
				}
			}
		}

		// try report cache.
		Element entry = reportCache.get(entryKey);
		if (entry != null && entry.getObjectValue() instanceof XpeReport) {
			XpeReport report = (XpeReport) entry.getObjectValue();
			if (report != null) {
				return report.getTaxonomySet();
			}
		}

		// 为兼容 guid和entryFile的查找,性能略差.
		return findTaxonomySetByEntry(entryKey);
	}

	/**
	 * For each cached report, without loading, walks the taxonomy set and its bases; count++ < 10
	 * allows counts 0 to 9, so at most ten sets per report are compared, its own plus nine bases.
	 */
	private TaxonomySet findTaxonomySetByEntry(String entryKey) {
		for (Object o : this.getCache().getKeys()) {
			if (o == null)
				continue;
			TaxonomySet ts = this.getReportTaxonomySet(o.toString());
			int count = 0;
			while (ts != null && count++ < 10) {
				if (StringUtils.equals(entryKey, ts.getEntryFile())) {
					return ts;
				}
				ts = ts.getBaseTaxonomySet();
			}
		}
		return null;
	}

	/**
	 * Counts soft entries too, even when their taxonomy set has already been cleared.
	 */
	public int getRegisteredEntrySize() {
		return this.entryTaxonomySets.size();
	}
}
