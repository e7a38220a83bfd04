/*
 * Turns the result of comparing two XBRL versions (V1 as the baseline, V2 as the compared one)
 * into a spreadsheet workbook model and saves it as JSON. renderResult always builds the main
 * workbook first. That workbook has a summary sheet with captions, item and tuple counts and
 * add/change/remove totals, then one sheet of changed items and one of changed tuples with their
 * children. If a copy path is configured, a second workbook of the same shape is built and saved,
 * with formula subtotals and V1 values optionally left out. Both builds read the inherited result,
 * _ctx and the two DTS fields, and each stores its workbook on result, so the last one built is
 * the one kept there.
 */
package net.obsavex.xbrl.versioning;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.obsavex.xbrl.core.Label;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlEnviroment;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.excel.spreadjs.LineBorder;
import net.obsavex.xbrl.excel.spreadjs.SpreadCell;
import net.obsavex.xbrl.excel.spreadjs.SpreadSheet;
import net.obsavex.xbrl.excel.spreadjs.SpreadStyle;
import net.obsavex.xbrl.excel.spreadjs.SpreadWorkbook;

import org.apache.commons.lang3.StringUtils;

import system.io.IOHelper;

class DefaultXbrlComparator extends XbrlComparator {

	/**
	 * The copy workbook is built only when a copy output file name is set, and always after the
	 * main one. Because both call setSpreadWorkbook on result, the copy's workbook replaces the
	 * main one there.
	 */
	@Override
	protected void renderResult() throws IOException {
		renderSpreadjs();
		if(StringUtils.isNotEmpty(_ctx.getCopyPathOutPutFileName()))
		{
			outPutCopyPath();
		}
    }

	/**
	 * Shared by every instance: set up once in the static block below and used by fromObject to
	 * serialize workbooks.
	 */
	private static ObjectMapper objectMapping; 
	private static SimpleDateFormat formatter;
    static {  
    	synchronized (DefaultXbrlComparator.class) {
       		formatter = new SimpleDateFormat("yyyy-MM-dd");  
        	
    		objectMapping = new ObjectMapper();
    		objectMapping.getSerializationConfig().with(formatter);  
    		try {
    			// Unknown JSON properties are tolerated when reading. Any failure to set this is
    			// swallowed, so class initialization still completes.
    			objectMapping.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    		}
    		catch (Throwable e) {
    		}		
		}
	}
	
    /**
     * Serializes any object, here a workbook, with the shared mapper. On failure it prints the
     * stack trace and returns null instead of throwing.
     */
    public static String fromObject(Object obj) {   
		try {
			return objectMapping.writeValueAsString(obj);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return null;
    } 
    
    /**
     * Default overload that writes V1 values.
     */
    private void spreadjsItemChanges(SpreadSheet sheet)
    {
    	spreadjsItemChanges(sheet,true);
    }
    /**
     * Fills the item sheet: one data row per change fact that is an item, starting at row 0 under
     * the column header. V1 values are written only when showV1 is true.
     */
    private void spreadjsItemChanges(SpreadSheet sheet,boolean showV1)
    {
        int row = 0;
	    sheet.setColumnWidth(0,  260);
	    sheet.setColumnWidth(1,  160);
	    sheet.setColumnWidth(2,  150);
	    sheet.setColumnWidth(3,  150);
        sheet.setColHeaderValue(row, 0, "元素名");
        sheet.setColHeaderValue(row, 1, "时期");
        sheet.setColHeaderValue(row, 2, "基准值(V1)");
        sheet.setColHeaderValue(row, 3, "比较值(V2)");
        SpreadWorkbook wk = sheet.getWorkbook();

        formatHeaderCell(wk, sheet.getColHeaderCell(0, 0));
        formatHeaderCell(wk, sheet.getColHeaderCell(0, 1));
        formatHeaderCell(wk, sheet.getColHeaderCell(0, 2));
        formatHeaderCell(wk, sheet.getColHeaderCell(0, 3));
        // Column headers sit in their own header area, so data rows start over here: -1 plus the
        // increment in the loop puts the first item on row 0.
        row = -1;
		System.out.println("XbrlEnviroment.DefaultLang = "+ XbrlEnviroment.DefaultLang);
        for (ChangeFact cf : result.getChangeFacts()) {
        	if (cf.isItem()) // 是单科目的项
        	{
        		row++;
			    String verboseLabel = getVerboseLabel(cf.getConcept());
                sheet.setValue(row, 0, verboseLabel);
                sheet.setValue(row, 1, cf.getPeriod());
                if(showV1)
                {
	                // A side without a fact leaves its cell null. For example, a fact present only
	                // in V2 shows an empty V1 cell.
	                sheet.setValue(row, 2,	cf.getV1Fact() != null ? cf.getV1Fact().getInnerText() : null);
                }
                sheet.setValue(row, 3,	cf.getV2Fact() != null ? cf.getV2Fact().getInnerText() : null);

                // Both value columns are styled even when V1 values are not written, so the colour
                // still marks the change state.
                setDataCellStyle(sheet, cf, row, 2);
                setDataCellStyle(sheet, cf, row, 3);
            }
        }
	    // Extends the sheet by one row past its current count once all rows are filled.
	    sheet.setRowCount(sheet.getRowCount()  +1);
    }
    /**
     * Picks a Chinese display label for a concept: a verbose label is preferred, a standard or
     * role-less label is the fallback, and the prefixed name is the last resort.
     */
    public String getVerboseLabel(XbrlConcept concept)
    {
    	String thisLang ;
    	// Labels come from the V1 DTS. The V2 DTS is asked only when V1 gives null or an empty
    	// list.
    	List<Label> labels = concept.getLabels(_v1Dts);
    	if(labels==null || labels.size()==0)
    	{
    		labels = concept.getLabels(_v2Dts);
    	}
    	if(labels==null)
    		labels = Collections.emptyList();
    	String standardLabel =null;
 		// When neither DTS returns a label list, the loop sees an empty list.
 		for (Label lb : labels) {
				// Only labels whose language starts with zh are looked at; all others are skipped.
				thisLang = lb.getLang();
				if ( !StringUtils.isEmpty(thisLang)
						&& thisLang.startsWith("zh")) {
					String role = lb.getRole();
					// a Chinese verbose label wins; a standard (or role-less) one is kept as fallback
					if (!StringUtils.isEmpty(role)&&!"http://www.xbrl.org/2003/role/label".equals(role)) {
						// Example: a zh standard label "A" followed by a zh verbose label "B"
						// returns "B". A zh standard "A" with only an English verbose label
						// returns "A". A zh label with any other role is skipped, and if several
						// standard labels exist, the last one seen is kept.
						if (!StringUtils.isEmpty(role)&&!"http://www.xbrl.org/2003/role/verboseLabel".equals(role))
							continue;
						return lb.getInnerText();
					}
					standardLabel =lb.getInnerText();
				}
			}
 		if(StringUtils.isNotBlank(standardLabel))
  			return standardLabel;
		// Reached when no non-blank Chinese label was found.
		return concept!=null?concept.getPrefixedName():"";
    }
    /**
     * Looks up the Chinese standard label in V1 first. A result equal to the concept's prefixed
     * name is treated as no label, and the V2 DTS answer is then returned as is.
     */
    public String getStandardLabelByConcept(XbrlConcept concept){
    	String standardLabel = XbrlHelper.getStandardLabel(_v1Dts, concept, "zh");
    	if(StringUtils.equals(standardLabel, concept.getPrefixedName()))
    		standardLabel = XbrlHelper.getStandardLabel(_v2Dts, concept, "zh");

    	return standardLabel;
    }
    /**
     * Returns -1 only when an item is compared with a tuple and 0 for every other pair. It is used
     * to sort a tuple's children before they are written.
     */
    class ChangeFactComparator implements  Comparator<ChangeFact> 
    {

		@Override
		public int compare(ChangeFact o1, ChangeFact o2) {
			if(o1.isItem()&&o2.isTuple())
				return -1;
			return 0;
		}
    }

    private void spreadjsTupleChanges(SpreadSheet sheet)
    {
    	spreadjsTupleChanges(sheet,true);
    }
   /**
    * Writes each changed tuple as a label row, then one row per child, and for a child tuple one
    * row per grandchild; only the leaf rows get period and value cells. Example: a tuple with an
    * item child and a tuple child holding three facts fills row 0 (tuple), row 1 (item with
    * values), row 2 (child tuple label) and rows 3 to 5 (its facts).
    */
   private void spreadjsTupleChanges(SpreadSheet sheet,boolean showV1)
    {
            int row = 0;
    	    sheet.setColumnWidth(0,  280);
    	    sheet.setColumnWidth(1,  160);
    	    sheet.setColumnWidth(2,  150);
    	    sheet.setColumnWidth(3,  150);
            sheet.setColHeaderValue(row, 0, "元素名");
            sheet.setColHeaderValue(row, 1, "时期");
            sheet.setColHeaderValue(row, 2, "基准值(V1)");
            sheet.setColHeaderValue(row, 3, "比较值(V2)");
            SpreadWorkbook wk = sheet.getWorkbook();
            formatHeaderCell(wk, sheet.getColHeaderCell(0, 0));
            formatHeaderCell(wk, sheet.getColHeaderCell(0, 1));
            formatHeaderCell(wk, sheet.getColHeaderCell(0, 2));
            formatHeaderCell(wk, sheet.getColHeaderCell(0, 3));
           // Created once and reused for every tuple's children.
           ChangeFactComparator CFComparator = new ChangeFactComparator();
            row = -1;
    		for (ChangeFact ct : result.getChangeFacts()) {
    			// Non-tuple facts belong on the item sheet and are skipped here.
    			if(!ct.isTuple())
    				continue;
                row++;
        		String verboseLabel = getVerboseLabel(ct.getConcept());
                sheet.setValue(row, 0, verboseLabel);
                
                 // The switch has only a default branch, so every change type takes this path. A
                 // tuple with no children keeps just its label row.
                 switch (ct.getChangeType()) {
                    default: {
                    		if(ct.getChildren()==null || ct.getChildren().size()==0 )
                                break;
                    		List<ChangeFact> children = ct.getChildren();
                    		// Sorts the list returned by getChildren in place.
                    		Collections.sort(children, CFComparator);
                    	    for (ChangeFact cf : children) {
                    	    	// 行
                    	         row++;
                                 // Child rows use the standard label, while the tuple row above
                                 // uses the verbose label.
                                 String standardLabel = this.getStandardLabelByConcept(cf.getConcept());
                                 sheet.setValue(row, 0,standardLabel);
                                 if(cf.isTuple())
                                 {
                     	        	 List<ChangeFact> innerChildrens = cf.getChildren();
                            		 // A child tuple with no children of its own gets only its
                            		 // label row, without period or values.
                            		 if(innerChildrens!=null && innerChildrens.size() > 0)
                                    {
                                 	   
                                 	   SpreadCell cell = sheet.getCell(row, 0,true);
                                 	   SpreadStyle spreadStyle = cell.createStyle();
                                 	   spreadStyle.setTextIndent((short) 2);
                                 	   wk.addStyle(cell.createStyle()); 
                                 	   // Each grandchild takes the next row. Only two levels below
                                 	   // the top tuple are written.
                                 	   for (ChangeFact innerChangeFact : innerChildrens) {
                                 		    row++;
                                    	    cell = sheet.getCell(row, 0,true);
                                    	    spreadStyle = cell.createStyle();
                                    	    spreadStyle.setTextIndent((short) 4);
                               	        	wk.addStyle(cell.createStyle()); 
                               	             String innerTupleLabel = this.getStandardLabelByConcept(innerChangeFact.getConcept());
                               	             sheet.setValue(row, 0,innerTupleLabel);
                               		         sheet.setValue(row, 1, innerChangeFact.getPeriod()); 
                               		         if(showV1)
                               		         {
		                        	             sheet.setValue(row, 2,	   			innerChangeFact.getV1Fact() != null ? innerChangeFact.getV1Fact().getInnerText() : null);
                               		         }
                        	                 sheet.setValue(row, 3,	   			innerChangeFact.getV2Fact() != null ? innerChangeFact.getV2Fact().getInnerText() : null);
                        	                 setDataCellStyle(sheet, innerChangeFact, row, 2);
                                		     setDataCellStyle(sheet, innerChangeFact, row, 3);
                                 		}
                                 	  }
                                 }
                                 else
                                 {
                               		 // A non-tuple child carries its own period and values on its
                               		 // label row.
                               		 sheet.setValue(row, 1, cf.getPeriod());
                               		 if(showV1) 
                               		 {
		                                 sheet.setValue(row, 2,	   			cf.getV1Fact() != null ? cf.getV1Fact().getInnerText() : null);
                               		 }
                                     sheet.setValue(row, 3,	   			cf.getV2Fact() != null ? cf.getV2Fact().getInnerText() : null);
                                	     
                                    SpreadCell cell = sheet.getCell(row, 0,true);
                                    SpreadStyle spreadStyle = cell.createStyle();
                                    spreadStyle.setTextIndent((short) 2);
                                    wk.addStyle(cell.createStyle());
                                    setDataCellStyle(sheet, cf, row, 2);
                                    setDataCellStyle(sheet, cf, row, 3);
                                 }
                    	    } 

                            break;
                    }
    		       }
            }
    	    sheet.setRowCount(sheet.getRowCount() +1);
    }
     
	    /**
	     * Colours a value cell by the fact's state: ignored facts are green, other differing facts
	     * are red, and same facts keep the default colour. Ignored takes precedence, so an ignored
	     * fact that differs is still green. Numeric concepts also get hAlign 2. The cell receives
	     * the style returned by the workbook's addStyle.
	     */
	    private void setDataCellStyle(SpreadSheet sheet,ChangeFact cf, int row,int col)
	    {
	    	    XbrlConcept concept = cf.getConcept();
	            boolean isNumeric = concept.isNumeric();
	            SpreadCell cell = sheet.getCell(row , col ,true); 
	            SpreadStyle style = cell.createStyle(); 
	            if(cf.isIgnored())  
	            {
	            	style.setForeColor("green");
	            }
	            else if(!cf.isSame())
	            {
	            	style.setForeColor("red");
	            } 
	            if(isNumeric) {
	            	style.sethAlign(2);
	            } 
	            SpreadWorkbook wk = sheet.getWorkbook();
	            cell.setSpreadStyle(wk.addStyle(style)); 
	    }


	    /**
	     * Gives a header cell a LineBorder(6) bottom border and registers the style with the
	     * workbook. A null cell is ignored.
	     */
	    private void formatHeaderCell(SpreadWorkbook wk, SpreadCell cell) {
	        if (cell == null)
	            return;
	        SpreadStyle style = cell.createStyle();  
	        style.setSpreadBorderBottom(new LineBorder(6));
	        
	        wk.addStyle(style); 
	        cell.setSpreadStyle(style);
	    }
  
	    /**
	     * Builds the main workbook and stores it on result before filling it. The summary sheet is
	     * written first, then the item and tuple sheets are added with V1 values shown.
	     */
	    private void renderSpreadjs() throws IOException {
	    	// 初始化对象
	        SpreadWorkbook wk = new SpreadWorkbook();
	        wk.setNewTabVisible(false);
	        result.setSpreadWorkbook(wk); 
	        SpreadSheet sheet = wk.createSheet("比对结果");
	        sheet.setIsProtected(true);
	        sheet.setColumnCount(4);
	        sheet.setColumnWidth(0, 130);
	        sheet.setColumnWidth(1, 120);
	        sheet.setColumnWidth(2, 120);
	        sheet.setColumnWidth(3, 120);
	        // Summary layout: rows 0 to 2 hold the captions and the overall result, row 4 the
	        // count header, rows 5 and 6 the item and tuple counts, row 8 the revision header, and
	        // rows 9 and 10 the item and tuple add/change/remove figures. Rows 3 and 7 stay empty.
	        int row = 0; 
	        sheet.setValue(row, 0, "比较基准(V1)");
	        sheet.setValue(row, 1,  _ctx.getV1Caption());
	        row++;
	        sheet.setValue(row, 0, "比较对象(V2)");
	        sheet.setValue(row, 1,  _ctx.getV2Caption());
	        row++;

	        sheet.setValue(row, 0, "比较结果"); 

	        if (!result.isIdentical()) {
	            sheet.setValue(row, 1,  "有差异"  );
	            SpreadCell cell0 = sheet.getCell(row, 1);
	            SpreadStyle  style = cell0.createStyle();
	            style.setForeColor( "red");
	        }
	        else
	            sheet.setValue(row, 1,  "相同"  ); 
	        row++;
	       row++;
	        sheet.setValue(row, 0, "项目"  );
	        sheet.setValue(row, 1,"比较基准(V1)" );
	        sheet.setValue(row, 2,  "比较对象(V2)" );
	        formatHeaderCell(wk, sheet.getCell(row, 0));
	        formatHeaderCell(wk, sheet.getCell(row, 1));
	        formatHeaderCell(wk, sheet.getCell(row, 2));
	        row++;
	        sheet.setValue(row, 0, "单科目"  );
	        sheet.setValue(row, 1,   result.getV1ItemCount()  );
	        sheet.setValue(row, 2,    result.getV2ItemCount()  );
	        row++;
	        sheet.setValue(row, 0,  "表格行"  );
	        sheet.setValue(row, 1,   result.getV1TupleCount() );
	        sheet.setValue(row, 2,  result.getV2TupleCount()  );

	        row++;
	        row++;
	        
	        sheet.setValue(row, 0, "修订内容"  );
	        sheet.setValue(row, 1, "新增"  );
	        sheet.setValue(row, 2, "修改"  );
	        sheet.setValue(row, 3, "删除"  );
	        sheet.setValue(row, 4, "小计"  );
	      
	        formatHeaderCell(wk, sheet.getCell(row, 0));
	        formatHeaderCell(wk, sheet.getCell(row, 1));
	        formatHeaderCell(wk, sheet.getCell(row, 2));
	        formatHeaderCell(wk, sheet.getCell(row, 3));
	        formatHeaderCell(wk, sheet.getCell(row, 4));
	        row++;
	        sheet.setValue(row, 0, "单科目"  );
	        sheet.setValue(row, 1,  result.getAddItemCount()  );
	        sheet.setValue(row, 2,  result.getChangeItemCount() );
	        sheet.setValue(row, 3,  result.getRemoveItemCount()  );
	        // The subtotal is computed here. For example, 3 added, 2 changed and 1 removed gives
	        // 6.
	        int sumValueItem = result.getAddItemCount()+ result.getChangeItemCount()+ result.getRemoveItemCount();
	        sheet.setValue(row, 4, sumValueItem  );
	        row++;
	        sheet.setValue(row, 0, "表格行"  );
	        sheet.setValue(row, 1,   result.getAddTupleCount() );
	        sheet.setValue(row, 2,  result.getChangeTupleCount()  );
	        sheet.setValue(row, 3,   result.getRemoveTupleCount() );
	        int sumValueTuple = result.getAddTupleCount()+ result.getChangeTupleCount()+ result.getRemoveTupleCount();
	        sheet.setValue(row, 4, sumValueTuple  );

	        sheet.setRowCount(sheet.getRowCount() +1);
	        
	        SpreadSheet itemChangeSheet = wk.createSheet("单科目");
	        SpreadSheet tupleChangeSheet = wk.createSheet("表格行");
	        spreadjsItemChanges(itemChangeSheet);
	        spreadjsTupleChanges(tupleChangeSheet);
	        
	        // Nothing is written without an output file name. Missing parent directories are
	        // created first, then the JSON is saved as UTF-8 bytes.
	        if (!StringUtils.isEmpty(_ctx.getOutputFileName())) {
	        	File f= new File(_ctx.getOutputFileName());
	        	if(f.getParentFile() != null && !f.getParentFile().exists())
	        	{
	        		f.getParentFile().mkdirs();
	        	}
		        String json = fromObject(wk);
		        IOHelper.saveAsFile(json.getBytes("UTF-8"), _ctx.getOutputFileName());
	        }
	    } 
	    
	    /**
	     * Builds a second workbook laid out like the main one, with two differences. Subtotals are
	     * spreadsheet formulas instead of computed numbers, and the detail sheets leave out V1
	     * values when _ctx marks V1 as hidden. The result goes to the copy output path.
	     */
	    private void outPutCopyPath() throws IOException {
	    	// 初始化对象
	        SpreadWorkbook wk = new SpreadWorkbook();
	        wk.setNewTabVisible(false);
	        result.setSpreadWorkbook(wk); 
	        SpreadSheet sheet = wk.createSheet("比对结果");
	        sheet.setIsProtected(true);
	        sheet.setColumnCount(4);
	        sheet.setColumnWidth(0, 130);
	        sheet.setColumnWidth(1, 120);
	        sheet.setColumnWidth(2, 120);
	        sheet.setColumnWidth(3, 120);
	        int row = 0; 
	        sheet.setValue(row, 0, "比较基准(V1)");
	        sheet.setValue(row, 1,  _ctx.getV1Caption());
	        row++;
	        sheet.setValue(row, 0, "比较对象(V2)");
	        sheet.setValue(row, 1,  _ctx.getV2Caption());
	        row++;

	        sheet.setValue(row, 0, "比较结果"); 

	        if (!result.isIdentical()) {
	            sheet.setValue(row, 1,  "有差异"  );
	            SpreadCell cell0 = sheet.getCell(row, 1);
	            SpreadStyle  style = cell0.createStyle();
	            style.setForeColor( "red");
	        }
	        else
	            sheet.setValue(row, 1,  "相同"  ); 
	        row++;
	       row++;
	        sheet.setValue(row, 0, "项目"  );
	        sheet.setValue(row, 1,"比较基准(V1)" );
	        sheet.setValue(row, 2,  "比较对象(V2)" );
	        formatHeaderCell(wk, sheet.getCell(row, 0));
	        formatHeaderCell(wk, sheet.getCell(row, 1));
	        formatHeaderCell(wk, sheet.getCell(row, 2));
	        row++;
	        sheet.setValue(row, 0, "单科目"  );
	        sheet.setValue(row, 1,   result.getV1ItemCount()  );
	        sheet.setValue(row, 2,    result.getV2ItemCount()  );
	        row++;
	        sheet.setValue(row, 0,  "表格行"  );
	        sheet.setValue(row, 1,   result.getV1TupleCount() );
	        sheet.setValue(row, 2,  result.getV2TupleCount()  );

	        row++;
	        row++;
	        
	        sheet.setValue(row, 0, "修订内容"  );
	        sheet.setValue(row, 1, "新增"  );
	        sheet.setValue(row, 2, "修改"  );
	        sheet.setValue(row, 3, "删除"  );
	        sheet.setValue(row, 4, "小计"  );
	      
	        formatHeaderCell(wk, sheet.getCell(row, 0));
	        formatHeaderCell(wk, sheet.getCell(row, 1));
	        formatHeaderCell(wk, sheet.getCell(row, 2));
	        formatHeaderCell(wk, sheet.getCell(row, 3));
	        formatHeaderCell(wk, sheet.getCell(row, 4));
	        row++;
	        sheet.setValue(row, 0, "单科目"  );
	        sheet.setValue(row, 1,  result.getAddItemCount()  );
	        sheet.setValue(row, 2,  result.getChangeItemCount() );
	        sheet.setValue(row, 3,  result.getRemoveItemCount()  );  
	        // Formula rows are 1-based while row is 0-based. The item row has index 9, so the
	        // formula is sum(B10:D10), adding the add, change and remove columns.
	        sheet.setFormula(row, 4, "sum(B"+(row + 1)+":D"+(row + 1)+")" );
	        row++;
	        sheet.setValue(row, 0, "表格行"  );
	        sheet.setValue(row, 1,   result.getAddTupleCount() );
	        sheet.setValue(row, 2,  result.getChangeTupleCount()  );
	        sheet.setValue(row, 3,   result.getRemoveTupleCount() );
	        sheet.setFormula(row, 4, "sum(B"+(row + 1)+":D"+(row + 1)+")" );

	        sheet.setRowCount(sheet.getRowCount() +1);
	        
	        SpreadSheet itemChangeSheet = wk.createSheet("单科目");
	        SpreadSheet tupleChangeSheet = wk.createSheet("表格行");
	        // Column 2 keeps its V1 header but gets no values when V1 is hidden.
	        spreadjsItemChanges(itemChangeSheet,!_ctx.isHiddenV1());
	        spreadjsTupleChanges(tupleChangeSheet,!_ctx.isHiddenV1());
	        
	        // renderResult only calls this when the copy name is non-empty, yet the name is
	        // checked again here before writing.
	        if (!StringUtils.isEmpty(_ctx.getCopyPathOutPutFileName())) {
	        	File f= new File(_ctx.getCopyPathOutPutFileName());
	        	if(f.getParentFile() != null && !f.getParentFile().exists())
	        	{
	        		f.getParentFile().mkdirs();
	        	}
		        String json = fromObject(wk);
		        IOHelper.saveAsFile(json.getBytes("UTF-8"), _ctx.getCopyPathOutPutFileName());
	        }
	    } 
}
