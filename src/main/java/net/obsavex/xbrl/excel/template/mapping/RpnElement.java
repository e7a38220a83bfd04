/*
 * Base for the elements of a reverse Polish expression: a token string, an element type, and
 * negate and qualified flags. The string constructor leaves the type null, and the token
 * constructor copies all four values.
 */
package net.obsavex.xbrl.excel.template.mapping;

public class RpnElement
{
	public RpnElement(String strValue)
	{
		this.strValue = strValue;
		negate = false;
		qualified = false;
	}
	
	/**
	 * Copies through the token's accessors, and RpnToken overrides isNegate, so the value taken is
	 * the token's own negate2 flag.
	 */
	public RpnElement(RpnToken t) 
	{
		strValue = t.getStrValue();
		elementType = t.getElementType();
		negate = t.isNegate();
		qualified = t.IsQualified();
	}

	/**
	 * 令牌值
	 */
	String strValue;
	
	/** 
	 获取令牌值
	 
	 
*/
	public String getStrValue()
	{
			return strValue;
	}
	
	public void setStrValue(String value)
	{
		this.strValue = value;
	}

	/** 
	 类型
	 
	 
*/
	ElementType elementType;
	public ElementType getElementType()
	{
			return elementType;
	}
	public  void setElementType(ElementType value)
	{
		this.elementType = value;
	}

	private boolean negate;

	public boolean isNegate()
	{
		return negate;
	}
	public String toString()
	{
		return this.strValue;
	}

	/**
	 * True only for type Null, so an element built from a bare string, whose type is null, returns
	 * false.
	 */
	public boolean IsNull()
	{
		if (getElementType() == ElementType.Null)
		{
			return true;
		}
		return false;
	}
	
    private boolean qualified;

	/** 
	获取值,指示操作数是否由限定值引用
	
	 
*/
	public boolean IsQualified()
	{
		return qualified;
	}

	
	/** 
	设置值,指示操作数是否由限定值引用
	
	 
*/
	public void setQualified(boolean value)
	{
		this.qualified = value;
	}

}
