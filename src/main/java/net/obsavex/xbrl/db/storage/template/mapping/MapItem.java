/*
 * Concrete item mapping: it reports MapType.Item, prints as concept or concept@periodRef, and
 * writes itself as an item element in the db-mapping namespace, with all other behaviour inherited
 * from MapItemType.
 */
package net.obsavex.xbrl.db.storage.template.mapping;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringUtils;

/*
 *表示MapItem对象。
 */
public class MapItem extends MapItemType {

    public MapItem(WorkbookMapping mapping) {
        super(mapping);
    }


    /*
     *映射类型。
     */
    @Override
    public MapType getMapType() {
        return MapType.Item;
    }

    @Override
    public String toString() {
        if (StringUtils.isEmpty(this.getPeriodRef())) {
            return getConcept();
        }
        return getConcept() + "@" + getPeriodRef();
    }

    @Override
    protected void writeStartElement(XMLStreamWriter writer) throws XMLStreamException {
        writer.writeStartElement("http://mapping.excel.org/2013/db-mapping", "item");
    }

    public static void main(String[] args) {
        String s = "1; 2 \uff1b 3";
        String[] items = StringUtils.split(s, ";\uff1b");
        for (String i : items) {
            System.out.println("[" + i + "]");
        }
    }
}
