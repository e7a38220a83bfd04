/*
 * An operator element with type, group, precedence, association and, for conditional operators, a
 * jump target. Negate replaces a comparison with its logical complement in place.
 */
package net.obsavex.xbrl.excel.template.mapping;

public class RpnOperator extends RpnElement
{
	OperatorType opType;
	public OperatorType getOpType()
	{
		return opType;
	}
	public void setOpType(OperatorType value)
	{
		opType = value;
	}
	
	OperatorGroup opGroup;
	public OperatorGroup getOpGroup()
	{
		return opGroup;
	}
	public void setOpGroup(OperatorGroup value)
	{
		opGroup = value;
	}
	
	/**
	 * Precedence and association come from the token, but opType and opGroup stay null until their
	 * setters are called.
	 */
	RpnOperator(RpnToken t)	
	{
		super(t);
		precedence = t.getPrecedence();
		association = t.getAssociation();
	}
	
    /**
     * Unary status rests entirely on the precedence copied from the token equalling
     * MathParser.MONADIC.
     */
    public boolean IsMonadic()
    {
    	// 16 是最高优先级
    	if (precedence == MathParser.MONADIC)
    		return true;
    	else
    		return false;
    }

	int precedence;
	Association association;
	
	public Association getAssociation()
	{
		return association;
	}

    public String toString()
    {
    	String text = String.format("%s %s", getElementType(), getStrValue());
        // The jump target is added to the text only for the Conditional group.
        if (opGroup == OperatorGroup.Conditional)
            text += " " + condGoto;
        return text;
    }

    int condGoto;
	public int getCondGoto()
	{
		return condGoto;
	}
	public void setCondGoto(int value)
	{
		condGoto = value;
	}
	
    /**
     * Example: > becomes <= and not <, so the new test holds exactly when the old one fails;
     * operator types other than comparisons are left unchanged.
     */
    public void Negate()
    {
        switch (opType)
        {
            case CompEqual:
                opType = OperatorType.CompNotEqual;
                break;
            case CompGreater:
                opType = OperatorType.CompLessThanEqual;
                break;
            case CompGreaterEqual:
                opType = OperatorType.CompLessThan;
                break;
            case CompLessThan:
                opType = OperatorType.CompGreaterEqual;
                break;
            case CompLessThanEqual:
                opType = OperatorType.CompGreater;
                break;
            case CompNotEqual:
                opType = OperatorType.CompEqual;
                break;
        }
    }
}
