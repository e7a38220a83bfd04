/*
 * A lexical token for the reverse Polish parser. It adds to the element a precedence, an
 * association, an operator index, a numeric constant held as a double and an optional BigDecimal,
 * and a namespace qualifier. It keeps its own negate flag, which overrides the inherited one.
 */
package net.obsavex.xbrl.excel.template.mapping;

import java.math.BigDecimal;

public class RpnToken extends RpnElement
{
    public BigDecimal getDecimalConstant() {
		return decimalConstant;
	}

	/**
	 * A non-null decimal also overwrites constValue with its double, so both stay in step; null
	 * leaves constValue as it was.
	 */
	public void setDecimalConstant(BigDecimal decimalConstant) {
		this.decimalConstant = decimalConstant;
		if (decimalConstant != null){
			this.constValue = decimalConstant.doubleValue(); 
		}
	}

    private BigDecimal decimalConstant;
    
	/**
	 * An empty token of type Null with no qualifier, precedence 0 and opIndex -1.
	 */
	public RpnToken()
	{
		super("");
		super.setElementType(ElementType.Null);
		qualifier = "";
		precedence = 0;
		opIndex = -1;
		association = Association.NA;
		negate2 = false;
	}

	/**
	 * A named token of type Identifier; negate2 keeps its default of false.
	 */
	public RpnToken(String strValue)
	{
		super(strValue);
		super.setElementType(ElementType.Identifier);
		qualifier = "";
		precedence = 0;
		opIndex = -1;
		association = Association.NA;
	}
	

	/**
	 * Relies on the order of ElementType codes: any type whose value is at or above Operator's
	 * counts as an operator.
	 */
	public boolean IsOperator()
	{
		if (super.getElementType().value() >= ElementType.Operator.value())
			return true;
		else
			return false;
	}

	/** 
	 真实否定
	 
	 
*/
	private boolean negate2;
	/**
	 * Overrides the inherited flag, so the negate value set by the RpnElement constructors is not
	 * read through a token.
	 */
	@Override
	public boolean isNegate()
	{
		return negate2;
	}
	
	
	public void setNegate(boolean value)
	{
		this.negate2 = value;
	}
	
	Association association;
	public Association getAssociation()
	{
			return association;
	}
	public void setAssociation(Association value)
	{
		this.association = value;
	}

	
	/** 
	获取或设置一个值，该值表示与此标记是一个运算符相关联的运算符优先级。
	
	 
*/
	int precedence;
	public int getPrecedence()
	{
			return precedence;
	}
	public void setPrecedence(int value)
	{
		this.precedence = value;
	}

	private double constValue;
	public double getConstValue()
	{
			return constValue;
	}
	
	public void setConstValue(double value)
	{
		this.constValue = value;
	}

	int opIndex;
	public int getOpIndex()
	{
			return opIndex;
	}
	public void setOpIndex(int value)
	{
		this.opIndex = value;
	}

	// represents a function qualifier (namespace)
	String qualifier;
	/**
	 * Returns the qualifier only when the token is marked qualified; setQualifier sets that mark,
	 * while a value assigned straight to the field stays hidden.
	 */
	public String getQualifier()
	{
		String val = "";
		if (super.IsQualified())
		{
			val = qualifier;
		}
		return val;
	}
	public void setQualifier(String value)
	{
		qualifier = value;
		super.setQualified(true);
	}

	

	/**
	 * Reads the field directly, so any non-empty qualifier is appended, whether or not the token
	 * is marked qualified.
	 */
	public String toString()
	{
		String text = String.format("%s %s", super.getElementType(), super.getStrValue());
		
		if (qualifier.length() > 0)
		{
			text += ' ' + qualifier;
		}

		return text;
	}
}
