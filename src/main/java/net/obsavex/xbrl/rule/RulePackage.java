/*
 * Holds the RuleModel entries for one build, plus two flags that switch the axis aggregation and
 * movement tests on or off.
 */
package net.obsavex.xbrl.rule;

public class RulePackage
{
	/**
	 * Starts null until setSimpleRules is called, unlike RuleModel's lists, which start empty.
	 */
	private java.util.Collection<RuleModel> simpleRules;

	private boolean axisAggTest;
	private boolean movementTest;

	public java.util.Collection<RuleModel> getSimpleRules()
	{
		return simpleRules;
	}

	public void setSimpleRules(java.util.Collection<RuleModel> simpleRules)
	{
		this.simpleRules = simpleRules;
	}

	public boolean isAxisAggTest()
	{
		return axisAggTest;
	}

	public void setAxisAggTest(boolean axisAggTest)
	{
		this.axisAggTest = axisAggTest;
	}

	public boolean isMovementTest()
	{
		return movementTest;
	}

	public void setMovementTest(boolean movementTest)
	{
		this.movementTest = movementTest;
	}
}
