/*
 * Abstract base for formula generation that tracks, per extended link role URI, which concepts
 * have already been handled for movement checks and axis aggregation, so that subclasses do not
 * process the same pair twice. It also lazily builds one formula linkbase from a bundled sample
 * resource. That linkbase is bound to the taxonomy set in dts, and common namespace prefixes are
 * copied from the taxonomy onto its root element. Both tracking maps are created on the first add,
 * and dts must be set before createFormulaLinkbase runs.
 */
package net.obsavex.xbrl.rule;

import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import net.obsavex.xbrl.core.Linkbase;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlDocument;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.messages.MessageManager;

import org.apache.commons.lang3.StringUtils;

public abstract class FormulaBuilder
{
	/**
	 * Must be non-null before createFormulaLinkbase, which reads its name table, schemas and
	 * prefixes without a null check.
	 */
	protected TaxonomySet dts;
	protected XbrlInstance instance;
	protected Linkbase _linkbase;
	/**
	 * Used only as the URI of the generated document; its content comes from the bundled
	 * SampleFormula.xml resource.
	 */
	public static final String autoFormulaURI = "http://filling.example/gen/formula.xml";
	protected static final boolean MoveAnalasysInferChangeItem = true;
	// 同一个ELR中的余额变动科目,不允许重复处理
	private Map<String, List<XbrlConcept>> movementProcessedByRole;
	/**
	 * Maps role URI to the axes already aggregated; it stays null until
	 * addAxisAggregationProcessed first runs.
	 */
	private Map<String, List<XbrlConcept>> axisAggregationProcessedByRole;

	private boolean autoInfer = true;

	public boolean isAutoInfer()
	{
		return this.autoInfer;
	}

	public void setAutoInfer(boolean value)
	{
		this.autoInfer = value;
	}

	/**
	 * A null role or axis reports true, so callers skip it. An unseen role, or a map not yet
	 * created, reports false. Matching uses List.contains, so it relies on XbrlConcept equality.
	 */
	protected boolean isAxisAggregationProcessed(String roleUri, XbrlConcept axis)
	{
		if (roleUri == null || axis == null)
		{
			return true;
		}
		if (this.axisAggregationProcessedByRole != null)
		{
			List<XbrlConcept> _list = this.axisAggregationProcessedByRole
					.get(roleUri);
			if (_list != null)
			{
				return _list.contains(axis);
			}
		}
		return false;
	}

	/**
	 * The contains check keeps each axis at most once per role, so repeated adds are harmless.
	 */
	protected void addAxisAggregationProcessed(String roleUri, XbrlConcept axis)
	{
		if (this.axisAggregationProcessedByRole == null)
		{
			this.axisAggregationProcessedByRole = new java.util.HashMap<String, List<XbrlConcept>>();
		}
		List<XbrlConcept> _list = this.axisAggregationProcessedByRole
				.get(roleUri);
		if (_list == null)
		{
			_list = new java.util.ArrayList<XbrlConcept>();
			this.axisAggregationProcessedByRole.put(roleUri, _list);
		}
		if (_list.contains(axis) == false)
		{
			_list.add(axis);
		}
	}

	/**
	 * Same rules as isAxisAggregationProcessed: a null argument counts as processed, and an
	 * unknown role counts as not processed.
	 */
	protected boolean isMovementProcessed(String roleUri, XbrlConcept concept)
	{
		if (roleUri == null || concept == null)
		{
			return true;
		}
		if (this.movementProcessedByRole != null)
		{
			List<XbrlConcept> _list = this.movementProcessedByRole.get(roleUri);
			if (_list != null)
			{
				return _list.contains(concept);
			}
		}
		return false;
	}

	protected void addMovementProcessed(String roleUri, XbrlConcept concept)
	{
		if (this.movementProcessedByRole == null)
		{
			this.movementProcessedByRole = new java.util.HashMap<String, List<XbrlConcept>>();
		}
		List<XbrlConcept> _list = this.movementProcessedByRole.get(roleUri);
		if (_list == null)
		{
			_list = new java.util.ArrayList<XbrlConcept>();
			this.movementProcessedByRole.put(roleUri, _list);
		}
		if (_list.contains(concept) == false)
		{
			_list.add(concept);
		}
	}

	public void build(RulePackage rulePackage)
	{
		if (this.dts != null && this.instance != null)
		{
			return;
		}
	}

	/**
	 * Looks up the resource through the class loader first, then through Class.getResource, which
	 * resolves a leading slash from the classpath root. If both lookups fail, the exception is
	 * printed and null is returned.
	 */
	protected static java.io.InputStream getStream(String uri)
	{
		java.io.InputStream inputStream = MessageManager.class
				.getClassLoader().getResourceAsStream(uri);
		try
		{
			if (inputStream == null)
			{
				java.net.URL url = MessageManager.class.getResource(uri);
				java.net.URLConnection conn = url.openConnection();
				inputStream = conn.getInputStream();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return inputStream;
	}

	protected Linkbase createFormulaLinkbase()
	{
		// Built once and cached, so later calls return the same element even if dts has since
		// changed.
		if (this._linkbase == null)
		{
			XbrlDocument doc = new XbrlDocument(autoFormulaURI,
					this.dts.getNameTable());
			java.io.InputStream inputStream = getStream("/net/obsavex/xbrl/core/resources/SampleFormula.xml");
			try
			{
				// On an XMLStreamException the trace is printed and _linkbase stays null, so a
				// later call tries again.
				doc.load(inputStream);
				doc.setSchemas(this.dts);
				this._linkbase = (Linkbase) doc.getDocumentElement();

				// 追加缺省的前缀，用于支持缺省符合
				String _nsValue = this.dts.getNamespaceOfPrefix("cas");
				if (StringUtils.isEmpty(_nsValue) == false)
				{
					this._linkbase.setAttribute("xmlns:cas", _nsValue);
				}
				_nsValue = this.dts.getNamespaceOfPrefix("ifrs");
				if (StringUtils.isEmpty(_nsValue) == false)
				{
					this._linkbase.setAttribute("xmlns:ifrs", _nsValue);
				}
				_nsValue = this.dts.getNamespaceOfPrefix("ifrs-full");
				if (StringUtils.isEmpty(_nsValue) == false)
				{
					this._linkbase.setAttribute("xmlns:ifrs-full", _nsValue);
				}
			}
			catch (XMLStreamException e)
			{
				e.printStackTrace();
			}
		}
		return this._linkbase;
	}
}
