/*
 * Size-only view of a cell area, measured in rows and columns.
 */
package net.obsavex.xbrl.excel;

public interface IXLRange {

	        //获取多行单元格所占行数
			public int getRows();
	       //获取多列单元格所占列数
			public int getColumns() ;

}
