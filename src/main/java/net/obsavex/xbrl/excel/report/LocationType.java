package net.obsavex.xbrl.excel.report;

/**
 * Declares five location kinds as plain constants, with no fields or methods.
 */
public enum LocationType
{
	None,
	
	Sibling,
	
	Covered,
	
	PrimaryParentDecedants,
	
	TupleCustomItem;
}
