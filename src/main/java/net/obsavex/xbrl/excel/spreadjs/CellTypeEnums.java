/*
 * Converts in both directions between POI's CellType enum and fixed int codes 0 to 5, falling back
 * to blank for anything it does not map.
 */
package net.obsavex.xbrl.excel.spreadjs;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.util.Removal;

public class CellTypeEnums {
	static public final int CELL_TYPE_NUMERIC = 0;
	@Deprecated
    @Removal(version ="4.0")
	static public final int CELL_TYPE_STRING = 1;
	
	@Deprecated
    @Removal(version ="4.0")
	static public final int CELL_TYPE_FORMULA = 2;
	
	@Deprecated
    @Removal(version ="4.0")
	static public final int CELL_TYPE_BLANK = 3;
	@Deprecated
    @Removal(version ="4.0")
	static public final int CELL_TYPE_BOOLEAN = 4;
	@Deprecated
    @Removal(version ="4.0")
	static public final int CELL_TYPE_ERROR = 5;

	/**
	 * Null, or any value not listed, falls through to CELL_TYPE_BLANK (3); for example, STRING
	 * gives 1 and BOOLEAN gives 4.
	 */
	public static int getCode(CellType type) {
		if (type != null) {
			switch (type) {
			case BLANK:
				return CELL_TYPE_BLANK;
			case BOOLEAN:
				return CELL_TYPE_BOOLEAN;
			case ERROR:
				return CELL_TYPE_ERROR;
			case FORMULA:
				return CELL_TYPE_FORMULA;
			case NUMERIC:
				return CELL_TYPE_NUMERIC;
			case STRING:
				return CELL_TYPE_STRING;

			default:
				break;
			}
		}
		return CELL_TYPE_BLANK;
	}
	/**
	 * Inverse of getCode: 1 gives STRING, so getEnum(getCode(STRING)) returns STRING again, and
	 * any int outside 0 to 5 gives BLANK.
	 */
	public static CellType getEnum(int type)
	{
		switch (type) {
		case CELL_TYPE_BLANK:
			return CellType.BLANK;
		case CELL_TYPE_BOOLEAN:
			return CellType.BOOLEAN;
		case CELL_TYPE_ERROR:
			return CellType.ERROR;
		case CELL_TYPE_FORMULA:
			return CellType.FORMULA;
		case CELL_TYPE_NUMERIC:
			return CellType.NUMERIC;
		case CELL_TYPE_STRING:
			return CellType.STRING;
		default:
			break;
		}
		return CellType.BLANK;
	}
}
