package net.obsavex.xbrl.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.obsavex.xbrl.core.formula.FormulaProcessedListener;

/**
 * Carries the options, the resolver and the messages of one processing job. Callers extend it and override
 * {@link #sendMessage(XbrlMessage)} to collect the messages; the default logs them.
 */
public class HandlerContext {
	private XbrlOptions options = new XbrlOptions();
	private XbrlUrlResolver xmlResolver;
	private String defaultLang = XbrlEnviroment.DefaultLang;
	private boolean defaultSilence;
	private boolean traceDiscovery;
	/**
	 * Copy-on-write, so listeners can be added or removed while the list is being iterated.
	 */
	private final List<FormulaProcessedListener> formulaListeners = new CopyOnWriteArrayList<>();

	public XbrlOptions getOptions() {
		return options;
	}

	public void setOptions(XbrlOptions options) {
		// A null value restores the default options, so getOptions never returns null.
		this.options = options == null ? new XbrlOptions() : options;
	}

	public XbrlUrlResolver getXmlResolver() {
		// Made on first use, so after setXmlResolver(null) the next call builds a fresh default
		// resolver.
		if (xmlResolver == null)
			xmlResolver = new XbrlUrlResolver();
		return xmlResolver;
	}

	public void setXmlResolver(XbrlUrlResolver resolver) {
		this.xmlResolver = resolver;
	}

	public String getDefaultLang() {
		return defaultLang;
	}

	public void setDefaultLang(String lang) {
		this.defaultLang = lang;
	}

	/** When set, the default {@link #sendMessage(XbrlMessage)} drops the messages instead of logging them. */
	public void setDefaultSilence(boolean value) {
		this.defaultSilence = value;
	}

	public void setTraceDiscovery(boolean value) {
		this.traceDiscovery = value;
	}

	public void sendMessage(XbrlMessage message) {
		// Silence only governs this default. A subclass that overrides sendMessage decides for
		// itself.
		if (message == null || defaultSilence)
			return;
		// A message without a level counts as Info. Error and above (Prohibit, Critical, Fatal)
		// log as errors and Warning logs as a warning. Note, Info, OK and Debug go to debug.
		MsgLevel level = message.getLevel() == null ? MsgLevel.Info : message.getLevel();
		if (level.intValue() >= MsgLevel.Error.intValue())
			LogWatch.error(message.toString());
		else if (level.intValue() >= MsgLevel.Warning.intValue())
			LogWatch.warn(message.toString());
		else
			LogWatch.debug(message.toString());
	}

	/** Listeners told when the formula processor has built an output instance. */
	public void addFormulaProcessedListener(FormulaProcessedListener listener) {
		// A null listener is ignored, and the contains check stops the same listener being
		// registered twice.
		if (listener != null && !formulaListeners.contains(listener))
			formulaListeners.add(listener);
	}

	public void removeFormulaProcessedListener(FormulaProcessedListener listener) {
		formulaListeners.remove(listener);
	}

	public List<FormulaProcessedListener> getFormulaProcessedListeners() {
		// Returns the live list, not a copy.
		return formulaListeners;
	}

	/** Logs a discovery step when tracing is on. */
	public void traceDiscovery(String uri) {
		// Either the context flag or the loading option turns tracing on.
		if (traceDiscovery || options.isTraceLoading())
			LogWatch.info("load " + uri);
	}
}
