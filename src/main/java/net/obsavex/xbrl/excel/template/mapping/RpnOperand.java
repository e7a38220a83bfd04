/*
 * Holds a value from a reverse Polish expression as a double, optional text and an optional
 * BigDecimal, with flags for string, numeric, decimal, boolean and null. The constructors and
 * setValue overloads choose which forms are filled. Text is parsed to a number when possible, a
 * double clears the string flag, and a BigDecimal keeps its exact value together with its plain
 * text. getStrValue, getDecimalValue and toString each choose a form to read, and the exact
 * decimal takes priority where present.
 */
package net.obsavex.xbrl.excel.template.mapping;

import java.math.BigDecimal;

import net.obsavex.xbrl.excel.utils.Decimal;
import net.obsavex.xbrl.excel.utils.MutableDecimal;

public class RpnOperand
{
	public boolean isDecimal() {
		return decimalFlag;
	}

	/**
	 * The default operand is empty text that counts as both string and numeric, with value 0.
	 */
	public RpnOperand()
	{
		stringFlag = numericFlag = true;
		nullFlag = false;
		numValue = 0;
		text = "";
	}

	/**
	 * If the text does not parse, numValue becomes NaN and numericFlag keeps its default of false.
	 */
	public RpnOperand(String text)
	{
		setValue(text);
	}

	/**
	 * Keeps the number as is; toString later prints "true" for 1 and "false" for any other value.
	 */
	public RpnOperand(double value, boolean bool) {
		this.setValue(value);
		this.booleanFlag = bool;
	}
	
	public RpnOperand(double value) {
		setValue(value);
	}
	
	/**
	 * nullFlag is set after setValue because setValue clears it; a null decimal gives numValue 0
	 * and empty text.
	 */
	public RpnOperand(BigDecimal decimal)
	{
		setValue(decimal);
		nullFlag = decimal == null;
	}

	/**
	 * numericFlag and decimalValue are written only when parsing succeeds, so on failure they keep
	 * their earlier values while numValue becomes NaN.
	 */
	public void setValue(String text)
	{
		nullFlag = false;
		this.text = text;
		this.stringFlag = true;
		MutableDecimal parsed = new MutableDecimal();
		if (Decimal.tryParse(this.text, parsed)) {
			numValue = parsed.value.doubleValue();
			numericFlag = true;
		} else
			numValue = Double.NaN;
	}

	/**
	 * Leaves text and decimalValue unchanged, so getStrValue still formats from decimalValue when
	 * one was set before.
	 */
	public void setValue(double value)
	{
		nullFlag = false;
		numValue = value;
		stringFlag = false;
		numericFlag = true;
	}
	
	/**
	 * Derives a BigDecimal from numValue and caches it, but zero returns BigDecimal.ZERO without
	 * caching. BigDecimal.valueOf uses the double's shortest string, so 0.1 gives 0.1 and not the
	 * binary expansion.
	 */
	public BigDecimal getDecimalValue()
	{
		if (decimalValue == null)
		{
			if (numValue == 0)
			{
				return BigDecimal.ZERO;
			}
			
			decimalValue = BigDecimal.valueOf(numValue);
		}
		
		return decimalValue;
	}

	public void setValue(BigDecimal value)
	{
		decimalValue = value;
		nullFlag = false;
		numValue = value != null ? value.doubleValue() : 0;
		text = value != null ? value.toPlainString() : "";
		stringFlag = false;
		numericFlag = true;
		decimalFlag = true;
	}

	/**
	 * A constant keeps its number and any exact decimal, and a hex literal keeps both text and
	 * number but no decimalFlag. A null token sets only nullFlag, with NaN. Any other token is
	 * treated as text and parsed to a number when possible.
	 */
	public RpnOperand(RpnToken t)
	{
		nullFlag = false;
		if (t.getElementType() == ElementType.Constant)
		{
			stringFlag = false;
			numValue = t.getConstValue();
			numericFlag = true;
			
			if (t.getDecimalConstant() != null)
			{
				decimalValue = t.getDecimalConstant();
				decimalFlag = true;
			}
		}
		else if (t.getElementType() == ElementType.HexLiteral)
		{
			stringFlag = true;
			text = t.getStrValue();
			numValue = t.getConstValue();
			if (t.getDecimalConstant() != null)
			{
				decimalValue = t.getDecimalConstant();
			}
			
			if (!Double.isNaN(t.getConstValue()))
			{
				numericFlag = true;
			}
		}
		else if (t.IsNull())
		{
			nullFlag = true;
			stringFlag = numericFlag = false;
			numValue = Double.NaN;
		}
		else
		{
			stringFlag = true;
			text = t.getStrValue();
			MutableDecimal parsed = new MutableDecimal();
			if (Decimal.tryParse(text, parsed))
			{
				decimalValue = parsed.value;
				numValue = decimalValue.doubleValue();
				numericFlag = true;
			}
			else
			{
				numValue = Double.NaN;
			}
		}
	}

	/// <summary>
	/// Gets a value indicating whether this operand is represented as a <see cref="string"/>.
	/// </summary>
	public boolean IsString()
	{
		return stringFlag;
	}
	
	/// <summary>
	/// Gets a value indicating whether this operand is numeric, which implies it's represented as a <see langword="double"/>.
	/// </summary>
	public boolean IsNumeric()
	{
		return numericFlag;
	}

	boolean stringFlag;
	boolean numericFlag;
	boolean decimalFlag;

	/// <summary>
	/// Gets/sets the field name of the operand.
	/// </summary>
	String fieldName;
	public String getFieldName()
	{
		return fieldName;
	}
	public void setFieldName(String value)
	{
		fieldName = value;
	}

	/**
	 * Drops a trailing ".0": 5.0 gives "5", while a BigDecimal 2.50 stays "2.50". A double in
	 * exponent form such as 1.0E10 keeps its exponent, because it does not end in ".0".
	 */
	public String getStrValue()
	{
		if (stringFlag) {
			return this.text;
		}
		else {
			if (this.decimalValue != null) {
				String text = decimalValue.toPlainString();
				if (text.endsWith(".0")) {
					text = text.substring(0, text.length() - 2);
				}
				return text;
			}else {
				String text = Double.toString(this.numValue);
				if (text.endsWith(".0")) {
					text = text.substring(0, text.length() - 2);
				}
				return text;
			}
		}
	}
	
	double numValue;
	public double getNumValue()
	{
		return numValue;
	}
	
	boolean nullFlag;
	public boolean IsNull()
	{
		return nullFlag;
	}
	
	String text;
	
	/**
	 * Gives the first character of a string, a numeric value below 65535 truncated to a char, and
	 * otherwise char 0.
	 */
	public char CharValue()
	{
		char c = 0;
		if (stringFlag)
		{
			c = text.charAt(0);
		}
		else if (numericFlag && numValue < 65535)
		{
		   c = (char)numValue;
		}
		
		return c;
	}
	
	BigDecimal decimalValue; //high precision
	boolean booleanFlag;
	
	public boolean isBoolean()
	{
		return booleanFlag;
	}
	
	/**
	 * Numbers without decimalFlag go through Double.toString, so RpnOperand("12") prints "12.0"
	 * here while getStrValue gives "12". Decimals print in plain form, and non-numeric values
	 * print their text.
	 */
	public String toString ()
	{
		if (nullFlag)
			return "";
		
		if (numericFlag)
		{
			if (booleanFlag)
				return numValue == 1 ? "true" : "false";
			else if (decimalFlag && decimalValue != null){
				return decimalValue.toPlainString();
			}else {
				return Double.toString(numValue);
			}	
		}

		return text;
	}

}
