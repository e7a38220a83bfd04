package net.obsavex.xbrl.core.formula;

import net.obsavex.xbrl.core.XbrlDocument;
import net.obsavex.xbrl.core.XbrlElement;
import system.qizx.xdm.IQName;

/**
 * df:member of an explicit dimension filter: a member (df:qname, df:qnameExpression or df:variable), optionally
 * with df:linkrole, df:arcrole and df:axis to take members related to it.
 */
public class MemberModel extends XbrlElement {
	/**
	 * These name the optional children that select related members. They are in the dimension
	 * filter namespace, not the formula namespace.
	 */
	public static final IQName linkrole = IQName.get(FormulaElements.DIMENSION_FILTER, "linkrole");
	public static final IQName arcrole = IQName.get(FormulaElements.DIMENSION_FILTER, "arcrole");
	public static final IQName axis = IQName.get(FormulaElements.DIMENSION_FILTER, "axis");

	public MemberModel(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}
}
