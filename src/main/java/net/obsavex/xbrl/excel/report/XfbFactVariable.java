/*
 * Binds one formula variable to the taxonomy concept and instance facts it refers to, and works
 * out where its facts sit relative to another variable's facts. The constructor derives rpnName
 * from the variable's RPN token, with a leading $ removed, or else from its mapping's name. The
 * bound concept, facts and enabled flag are set through package-level setters before
 * GetLocationType compares two variables. The result is cached on the other variable through
 * thisLocation, so later calls for that variable return its first answer other than None.
 */
package net.obsavex.xbrl.excel.report;

import java.util.List;
import java.util.Map;

import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.excel.template.mapping.ExtendConcept;
import net.obsavex.xbrl.excel.template.mapping.FormulaVar;
import net.obsavex.xbrl.excel.template.mapping.IMapInfo;
import net.obsavex.xbrl.excel.template.mapping.MapConcept;
import net.obsavex.xbrl.excel.template.mapping.MapItemType;
import net.obsavex.xbrl.excel.template.mapping.MapTuple;
import net.obsavex.xbrl.excel.utils.XdmHelper;

import org.apache.commons.lang3.StringUtils;

import system.qizx.api.QName;
import system.qizx.xdm.XdmElement;

public class XfbFactVariable {

	public IMapInfo getConceptMapping() {
		return formulaVar.getMapInfo();
	}

	MapItemType getMapItemInfo() {
		// Returns null when the mapping is not a MapItemType.
		return formulaVar.getMapInfo() instanceof MapItemType ? (MapItemType) formulaVar.getMapInfo() : null;
	}

	FormulaVar formulaVar;
	String rpnName;
	Map<String, XbrlConcept> conceptsByName;

	private XbrlConcept boundConcept;
	XbrlConcept tupleConcept;
	boolean valid;

	XbrlConcept getBoundConcept() {
		return boundConcept;
	}

	void setBoundConcept(XbrlConcept value) {
		boundConcept = value;
	}

	String getRpnName() {
		return rpnName;
	}

	private List<Fact> facts;

	List<Fact> getFacts() {
		return facts;
	}

	void setFacts(List<Fact> value) {
		facts = value;
	}

	private String variableName;

	public String getVariableName() {
		return variableName;
	}

	public void setVariableName(String value) {
		this.variableName = value;
	}

	boolean isNumericConcept() {
		MapItemType mapItem = formulaVar.getMapInfo() instanceof MapItemType ? (MapItemType) formulaVar
				.getMapInfo() : null;
		if (mapItem != null && mapItem.getXbrlConcept() != null)
			return mapItem.getXbrlConcept().isNumeric();
		return false;
	}

	/**
	 * Used when the builder has no fact index. Two items are siblings, and a tuple is a primary
	 * parent of an item when one of its child concepts refers to that item's QName. Any other
	 * pairing, or a missing bound concept, gives None.
	 */
	private LocationType locateRelativeTo(XfbFactVariable prevalue) {
		XbrlConcept thisValue = getBoundConcept();
		XbrlConcept otherValue = prevalue.getBoundConcept();
		if (thisValue != null && otherValue != null) {
			if (thisValue.isItem() && otherValue.isItem()) {
				return LocationType.Sibling;
			}
			if (thisValue.isTuple() && otherValue.isItem()) {
				if (thisValue.getChildConcepts() != null) {
					for (XbrlConcept child : thisValue.getChildConcepts()) {
						if (otherValue.getQName().equals(child.getRefName())) {
							return LocationType.PrimaryParentDecedants;
						}
					}
				}
			}
		}
		return LocationType.None;
	}

	public LocationType GetLocationType(XfbFactVariable prevalue, XfbValueAssertion messages,
			FormulaBuilder _builder) {
		// A cached location is returned at once, whichever variable it was first computed against.
		if (prevalue.getThisLocation() != LocationType.None)
			return prevalue.getThisLocation();
		// Prefers the bound concept's prefixed name and falls back to the mapped concept name,
		// which may be empty.
		String name = prevalue.getBoundConcept() != null ? prevalue.getBoundConcept().getPrefixedName() : prevalue
				.getConceptName();
		XbrlConcept prevalueConcept = _builder.getTaxonomySet().getConcept(name);
		// An unknown concept marks the assertion as an error and logs a rule message instead of
		// throwing.
		if (prevalueConcept == null) {
			messages.setError(true);
			messages.logRuleError("目标科目没有找到： " + name);
			return LocationType.None;
		}
		// Two variables that share the same mapping object are not compared; they yield None.
		if (prevalueConcept != null && prevalue.getConceptMapping() != getConceptMapping()) {
			LocationType result = LocationType.None;
			if (_builder.getFactsByName() == null)
				return locateRelativeTo(prevalue);
			List<Fact> values = _builder.getFactsByName().get(prevalueConcept.getQName());
			if (getFacts() == null || values == null) {
				return LocationType.None;
			}
			// Compares every fact of this variable with every fact of the other concept. The first
			// pair that meets any rule decides the result and caches it.
			for (Fact item : getFacts()) {
				XdmElement thisParent = item.getParent();
				for (Fact value : values) {
					XdmElement valueParent = value.getParent();
					XdmElement thisTuple = thisParent != null ? thisParent.getParent() : null;
					// A shared parent element, or parents with the same node name, count as
					// siblings. For example, facts under two instances of the same tuple element
					// are siblings.
					if (thisParent == valueParent || (thisParent != null && thisParent.getNodeName() == valueParent.getNodeName())) {
						result = LocationType.Sibling;
						prevalue.setThisLocation(result);
						return result;
					}
					// The other fact lies inside this fact's parent, so that parent is its primary
					// ancestor.
					if (XdmHelper.isDecedantOf(value, thisParent)) {
						result = LocationType.PrimaryParentDecedants;
						prevalue.setThisLocation(result);
						IMapInfo cm = prevalue.getConceptMapping();
						// When the other variable's mapping sits in a MapTuple that has the same
						// parent as this item's mapping, that tuple's concept is recorded on the
						// other variable.
						if (cm != null && cm.getParent() instanceof MapTuple && this.getMapItemInfo() != null
								&& cm.getParent().getParent() == this.getMapItemInfo().getParent()) {
							MapTuple mpTuple = (MapTuple) cm.getParent();
							XbrlConcept tuple = _builder.getTaxonomySet().getConcept(mpTuple.getConcept());
							if (tuple != null)
								prevalue.tupleConcept = tuple;
						}
						return result;
					}
                    // The other fact sits directly under this fact's grandparent and its prefix
                    // starts with "user", which marks a custom item in the tuple.
                    if(thisTuple != null && valueParent == thisTuple){
                        String prefix = value.getPrefix();
                        if(prefix != null && prefix.startsWith("user")){
                            result = LocationType.TupleCustomItem;
                            prevalue.setThisLocation(result);
                            return result;
                        }
                    }
				}
			}
			// No pair matched, including when either fact list is empty, so the result becomes
			// Covered and is cached.
			if (result == LocationType.None)
				result = LocationType.Covered;
			prevalue.setThisLocation(result);
			return result;

		}
		return LocationType.None;
	}

	private LocationType thisLocation = LocationType.None;

	public LocationType getThisLocation() {
		// A null field reads as None.
		return thisLocation == null ? LocationType.None : thisLocation;
	}

	void setThisLocation(LocationType value) {
		thisLocation = value;
	}

	/**
	 * Returns the mapping's concept name, or else the prefixed name of the extended concept's XBRL
	 * concept, or else an empty string. Mappings that are not a MapConcept also give an empty
	 * string.
	 */
	String getConceptName() {
		MapConcept mapItem = formulaVar.getMapInfo() instanceof MapConcept ? (MapConcept) formulaVar.getMapInfo()
				: null;
		if (mapItem != null) {
			String conceptName = mapItem.getConcept();
			if (!StringUtils.isEmpty(conceptName))
				return conceptName;
			ExtendConcept extConcept = mapItem.getExtendConcept();
			if (extConcept != null && extConcept.getXbrlConcept() != null)
				return extConcept.getXbrlConcept().getPrefixedName();
		}
		return "";
	}

	/**
	 * Null when the mapping isn't a MapConcept or has no resolved XBRL concept.
	 */
	QName getConceptQName() {
		MapConcept mapItem = formulaVar.getMapInfo() instanceof MapConcept ? (MapConcept) formulaVar.getMapInfo()
				: null;
		if (mapItem != null) {
			if (mapItem.getXbrlConcept() != null)
				return mapItem.getXbrlConcept().getQName();
		}
		return null;
	}

	IExpression getFormula() {
		return formulaVar;
	}

	/**
	 * Initializes a new instance of the XfbFactVariable class.
	 * 
	 * @param item
	 */
	XfbFactVariable(FormulaVar item) {
		formulaVar = item;
		// For example, a token "  $Revenue " becomes "Revenue". With neither a token nor a
		// mapping, rpnName stays null.
		if (item.getRpnToken() != null) {
			rpnName = item.getRpnToken().getStrValue().trim();
			if (rpnName.startsWith("$")) {
				rpnName = rpnName.substring(1);
			}
		} else if (item.getMapInfo() != null) {
			rpnName = item.getMapInfo().getName();
		}
	}

	/**
	 * False until setEnabled is called.
	 */
	private boolean enabled;

	boolean isEnabled() {
		return enabled;
	}

	void setEnabled(boolean value) {
		enabled = value;
	}
}
