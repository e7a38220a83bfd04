/*
 * Describes a rectangular area of a POI worksheet: where it starts, how many rows and columns it
 * spans, the sheet and rows it lies on, its merged area, its text and value, and lookup of single
 * cells, optionally with a POI policy for missing cells.
 */
package net.obsavex.xbrl.excel;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

public interface Range extends IRange {
	public int getRowIndex() ;
    //获取位置所在的列数
   public int getColumnIndex();
   //获取多行单元格所占行数
	public int getRowCount();
   //获取多列单元格所占列数
	public int getColumnCount();
   //获取单元格所在的Sheet
	public Sheet getWorkSheet();
   //获取合并单元格的区域
	public Range getMergeArea();
	public Row getRow(int rowIdx);
   //获取单元格显示的内容，对Range为合并单元格的情况下，返回所有合并单元格的字符
	public  String text();
	public CellStyle getColumnStyle(int column);
	
   //检查是否包含Range
	public boolean contains(Range range);
	
	public void setText(String text);
	public void setValue(Object value) ;
	public Cell getCell(int skipRows,int skipCols);
	public Cell getCell(int skipRows, int skipCols,Row.MissingCellPolicy returnBlankAsNull);
	public Object cells(int top,int left);
}
