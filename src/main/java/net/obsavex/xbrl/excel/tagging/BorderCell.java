/*
 * Stores a cell's four border sides as bits in one int, plus a separate bit that marks the value
 * as not yet set. Each side setter updates one bit. The has methods test single bits, or all four
 * bits for hasAllBorder.
 */
package net.obsavex.xbrl.excel.tagging;

public class BorderCell
{
	/**
	 * Starts as 16, which holds only the uninitialized bit, so a new cell reports no sides and
	 * isBorderInitialized returns false.
	 */
	private int borderFlags = UNINITIALIZED_FLAG;
	static final int LEFT_FLAG = 8;
	static final int TOP_FLAG = 4;
	static final int RIGHT_FLAG = 2;
	static final int BOTTOM_FLAG = 1;
	static final int ALL_FLAGS = 15;
	static final int UNINITIALIZED_FLAG = 16;

	public boolean hasLeftBorder()
	{
		if ((this.borderFlags & LEFT_FLAG) == LEFT_FLAG)
			return true;
		return false;
	}

	public boolean isBorderInitialized()
	{
		if ((this.borderFlags & UNINITIALIZED_FLAG) != UNINITIALIZED_FLAG)
			return true;
		return false;
	}

	public void setBorderInitialized()
	{
		borderFlags &= (~UNINITIALIZED_FLAG);
	}

	public void setLeftBorder(boolean value)
	{
		setBorderInitialized();
		if (value)
			this.borderFlags |= LEFT_FLAG;
		else
			this.borderFlags &= (~LEFT_FLAG);
	}

	public boolean hasTopBorder()
	{
		if ((this.borderFlags & TOP_FLAG) == TOP_FLAG)
			return true;
		return false;
	}

	public void setTopBorder(boolean value)
	{
		setBorderInitialized();
		if (value)
			this.borderFlags |= TOP_FLAG;
		else
			this.borderFlags &= (~TOP_FLAG);
	}

	public boolean hasRightBorder()
	{
		if ((this.borderFlags & RIGHT_FLAG) == RIGHT_FLAG)
			return true;
		return false;
	}

	public void setRightBorder(boolean value)
	{
		setBorderInitialized();

		if (value)
			this.borderFlags |= RIGHT_FLAG;
		else
			this.borderFlags &= (~RIGHT_FLAG);
	}

	public boolean hasBottomBorder()
	{
		if ((this.borderFlags & BOTTOM_FLAG) == BOTTOM_FLAG)
			return true;
		return false;
	}

	public void setBottomBorder(boolean value)
	{
		if (value)
			this.borderFlags |= BOTTOM_FLAG;
		else
			this.borderFlags &= (~BOTTOM_FLAG);
	}

	public int getBorder()
	{
		return this.borderFlags;
	}

	/**
	 * The whole int is replaced after the flag is cleared, so a value that itself has bit 16 set,
	 * such as 16, leaves the cell uninitialized again.
	 */
	public void setBorder(int val)
	{
		setBorderInitialized();
		this.borderFlags = val;
	}

	/**
	 * True only when bits 8, 4, 2 and 1 are all set; for example, 15 and 31 qualify but 14 does
	 * not.
	 */
	public boolean hasAllBorder()
	{
		if ((this.borderFlags & ALL_FLAGS) == ALL_FLAGS)
			return true;
		return false;
	}
}
