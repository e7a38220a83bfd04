/*
 * Holds namespace URI strings and qualified names built from them with IQName.get, shared as
 * static constants.
 */
package net.obsavex.xbrl.excel;

import system.qizx.api.QName;
import system.qizx.xdm.IQName;

/**
 * Namespace URIs and qualified names shared across mapping and template files; tag and id are
 * aliases of ObsavexTag and ObsavexId.
 */
public class ReportConstants {
	public static final String MappingURI = "http://mapping.excel.org/2012/mapping";
	public static final String TemplateURI = "http://mapping.excel.org/2012/template";
	public static final String xbrldiURI = "http://xbrl.org/2006/xbrldi";
	public static final String W_LAYOUT_NSURI = "http://www.i-moss.net/word/layout";
	public static final String ObsavexNamespaceURI = "http://www.obsavex.net";

	public static final QName ObsavexTag = IQName.get(ObsavexNamespaceURI, "tag");
	public static final QName ObsavexId = IQName.get(ObsavexNamespaceURI, "id");
	public static final QName tag = ObsavexTag;
	public static final QName id = ObsavexId;

	// 规则命名空间
	public static final String WordFormulaURI = "http://mapping.word.org/2014/formula/naming";
	/**
	 * Prefix paired with WordFormulaURI.
	 */
	public static final String WordFormulaPrefix = "fnm";

	//Gbicc命名空间
	public static final String GBC_NSURI = "http://www.obsavex.net";
	public static final QName gbcAddr = IQName.get(GBC_NSURI, "addr");
	// 标签 
	public static final QName obsavexOldTag = IQName.get(GBC_NSURI, "otag");
	public static final QName obsavexAnchor = IQName.get(GBC_NSURI, "anchor");
	public static final QName obsavexTag = IQName.get(GBC_NSURI, "tag");
	public static final QName obsavexPriority = IQName.get(GBC_NSURI, "priority");
	public static final QName obsavexFootnote = IQName.get(GBC_NSURI, "footnote");

	public static final QName obsavexEmptyAbove = IQName.get(GBC_NSURI, "emptyAbove");
	public static final QName gbcOthr = IQName.get(GBC_NSURI, "othr");
	public static final QName gbcAxis = IQName.get(GBC_NSURI, "axis");
	public static final QName gbcId = IQName.get(GBC_NSURI, "id");
	public static final QName gbcDel = IQName.get(GBC_NSURI, "del");
	public static final QName gbcOtherTags = IQName.get(GBC_NSURI, "otherTags");
	public static final QName gbcScaleRef = IQName.get(GBC_NSURI, "scaleRef");
	public static final QName obsavexDec = IQName.get(GBC_NSURI, "dec");
	public static final QName obsavexSourceText = IQName.get(GBC_NSURI, "sourceText");
}
