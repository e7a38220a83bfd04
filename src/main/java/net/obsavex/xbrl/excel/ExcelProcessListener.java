package net.obsavex.xbrl.excel;

import org.apache.poi.ss.usermodel.Workbook;

/**
 * Callbacks around reading and writing a workbook; a false return stops the remaining steps.
 */
public interface ExcelProcessListener {
    /**
     * 读文档前响应. 
     * @param doc 处理的文档.
     * @return true，继续后面步骤；false，取消后面步骤。
     */
    public boolean beforeFromExcel(Workbook doc);
    /**
     * 数据导入文档后响应。
     * @param doc 处理的文档.
     * @return true，继续后面步骤；false，取消后面步骤。
     */
    public boolean afterToExcel(Workbook doc);
    
    /**
     * Like afterToExcel, for the 2003 format workbook.
     */
    public boolean afterTo2003Excel(Workbook doc);
    
}
