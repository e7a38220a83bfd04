/*
 * Runs Db2Excel once by hand: connection settings come from the classpath file
 * jxls-jdbc.properties, an xlsx template is read from the classpath, and either the failure
 * message is printed or the finished workbook is saved to a local file.
 */
package net.obsavex.xbrl.db.storage;

import java.io.IOException;
import java.net.URISyntaxException;
import java.sql.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.xml.sax.InputSource;

import system.io.FastByteArrayInputStream;
import system.io.IOHelper;
import system.lang.Int32;

public class TestDb2Excel {

    public static void main(String[] args) throws URISyntaxException, IOException {
        Properties props = new Properties();
        props.load(TestDb2Excel.class.getResourceAsStream("/jxls-jdbc.properties"));

        XdbConnection conn = new XdbConnection();
        conn.setDriverClass(props.getProperty("xdb.connection.driver_class"));
        conn.setUrl(props.getProperty("xdb.connection.url"));
        conn.setUserName(props.getProperty("xdb.connection.username"));
        conn.setPassword(props.getProperty("xdb.connection.password"));
        conn.setXdbSchema(props.getProperty("xdb.schema"));
        conn.setVarcharLengthAsText(Int32.parse(props.getProperty("xdb.varchar_length_as_text"), 0));

        Db2Excel d2e = new Db2Excel(conn);

        Db2ExcelRequest req = new Db2ExcelRequest();
        InputSource is = new InputSource();
        // The template stream is read fully into a byte array, so the request holds an in-memory
        // copy of the workbook.
        is.setByteStream(new FastByteArrayInputStream(IOHelper.toBytes(TestDb2Excel.class.getResourceAsStream("/LargeCols.xlsx"))));
        req.setExcelInputSource(is);
        {
            // Two named parameters go to the request; the second one is passed as a java.sql.Date.
            Map parms = new HashMap<String, Object>();
            parms.put("CODE", "600000");
            parms.put("REPORT_MARK_DATE", Date.valueOf("2020-09-30"));
            req.setParameters(parms);
        }

        Db2ExcelResponse rsp = d2e.process(req);
        if (!rsp.isSucc()) {
            System.out.println("失败：" + rsp.getMessage());
        } else {
            String dest = "D:\\db2excel.xlsx";
            // On success the response's workbook stream is copied to the destination path.
            IOHelper.saveAsFile(rsp.getExcelStream().getInputStream(), dest);
            System.out.println("成功：" + dest);
        }
    }
}
