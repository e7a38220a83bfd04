package net.obsavex.xbrl.core;

/**
 * Parts of loading and processing that a caller may skip to load a DTS faster.
 */
public enum AccelerateType {
	CopyRelationshipSet, MiniAttributeNodes, NoAttributeProcess, NoFormulaLoading, NoGenericLinkChildValidate,
	NoPresentationLinkLoading, NoPresentationLinkProcess, NoReferenceLinkProcess, NoReferenceLinkeLoading,
	NoRelationshipSetPostProcess
}
