package net.obsavex.xbrl.core;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import net.obsavex.xbrl.core.formula.FormulaContext;

/**
 * The state of one processing run over a DTS: where its messages go and what the steps share.
 */
public class ProcessContext {
	private final TaxonomySet dts;
	private HandlerContext handlerContext;
	private final Map<String, Object> values = new HashMap<>();
	private FormulaContext formulaContext;

	public ProcessContext(TaxonomySet dts) {
		this.dts = dts;
	}

	public TaxonomySet getTaxonomySet() {
		return dts;
	}

	public HandlerContext getHandlerContext() {
		// A context set here overrides the DTS's own. Null when neither exists.
		if (handlerContext != null)
			return handlerContext;
		return dts != null ? dts.getHandlerContext() : null;
	}

	public void setHandlerContext(HandlerContext context) {
		this.handlerContext = context;
	}

	/** The formulas of the DTS as the formula processor compiles them (made when first asked). */
	public synchronized FormulaContext formula() {
		// Synchronized so concurrent first callers share one FormulaContext.
		if (formulaContext == null)
			formulaContext = new FormulaContext(this);
		return formulaContext;
	}

	public synchronized void setFormulaContext(FormulaContext context) {
		this.formulaContext = context;
	}

	/** Forgets what the steps shared. */
	public void clear() {
		values.clear();
	}

	public Object get(String key) {
		return values.get(key);
	}

	public void put(String key, Object value) {
		values.put(key, value);
	}

	/** Sends an error message with the location (a document URI) it is about. */
	public void sendMessage(String id, String message, String location) {
		// The location goes after " @", and the message always goes out at Error level.
		XbrlMessage m = new XbrlMessage(id, location == null || location.isEmpty() ? message : message + " @" + location,
				MsgLevel.Error, null);
		send(m);
	}

	/** Sends a message whose text is a pattern ({0}, {1} ...) filled with the arguments. */
	public void sendMessage(String pattern, Object[] args) {
		String text;
		try {
			// Apostrophes are doubled so that MessageFormat keeps them as text; in "can't {0}" the
			// quote would otherwise start a quoted section. A pattern MessageFormat rejects is
			// sent as is.
			text = args == null || args.length == 0 ? pattern : MessageFormat.format(pattern.replace("'", "''"), args);
		} catch (IllegalArgumentException e) {
			text = pattern;
		}
		// Pattern messages always go out as a Warning with id "0".
		send(new XbrlMessage("0", text, MsgLevel.Warning, null));
	}

	public void sendMessage(XbrlMessage message) {
		send(message);
	}

	private void send(XbrlMessage m) {
		HandlerContext h = getHandlerContext();
		// Without any handler the message still reaches the log as a warning.
		if (h != null)
			h.sendMessage(m);
		else
			LogWatch.warn(m.toString());
	}
}
