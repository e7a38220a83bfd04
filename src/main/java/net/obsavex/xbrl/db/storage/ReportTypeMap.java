/*
 * Maps old report-type codes to new ones, read from XML whose root holds reportType elements with
 * old and new attributes. loadDefault feeds the classpath resource /ReportTypeHis.xml into load
 * and returns this map for chaining; load can be called again to add more entries.
 */
package net.obsavex.xbrl.db.storage;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang3.StringUtils;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

/**
 * 报告期映射表
 *
 */
public class ReportTypeMap extends ConcurrentHashMap<String, String> {

    /**
     * 序列化标识
     */
    private static final long serialVersionUID = 1L;

    /**
     * 加载内置配置
     * @return 返回实例对象
     */
    public ReportTypeMap loadDefault() {
        InputStream in = null;
        try {
            in = ReportTypeMap.class.getResourceAsStream("/ReportTypeHis.xml");
            // A missing resource leaves the map unchanged; other failures are printed, and the
            // stream is still closed.
            if (in != null) {
                load(in);   
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        return this;
    }

    /**
     * 从指定流中加载
     * @param input 输入流
     */
    public void load(InputStream input) {
        XdmDocument document = new XdmDocument();
        try {
            document.load(input);
            XdmElement root = document.getDocumentElement();
            for (XdmElement e : root.elements()) {
                if (e.getLocalName().equals("reportType")) {
                    String old = e.getAttributeValue("old");
                    String nw = e.getAttributeValue("new");
                    // Elements lacking either attribute are skipped; a repeated old value keeps
                    // the last new value read.
                    if (!StringUtils.isEmpty(nw) && !StringUtils.isEmpty(old)) {
                        this.put(old, nw);
                    }
                }
            }
        } catch (XMLStreamException ex) {
            ex.printStackTrace();
        }
    }
}
