/*
 * Loads column metadata from an XML config file. Each item under a tbl element becomes a StoreMeta
 * holding a concept, a type name, and a length parsed from text such as DECIMAL(18,2). Results
 * accumulate in this instance's storeDates list, so calling loadXmlFile twice on one instance
 * appends to the same list that getStoreDates returns. getNumberLength turns the parsed length
 * back into text.
 */
package net.obsavex.xbrl.excel.report;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import system.lang.Int32;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

public class StoreMeta {

	private List<StoreMeta> storeDates = new ArrayList<StoreMeta>();
	private String conceptName;// 业务元素名称
	private String concept;// 元素编号
	private String typeName;// 元素类型
	private int typeLength;// 元素长度
	private int typeDecimals;

	public List<StoreMeta> loadXmlFile(String configInfoPath) throws IOException {
		XdmDocument doc = new XdmDocument();

		doc.load(configInfoPath);

		XdmElement root = doc.getDocumentElement();
		for (XdmElement child : root.elements()) {
			if (child.getLocalName().equals("tbl")) {

				for (XdmElement cell : child.elements()) {
					if (cell.getLocalName().equals("item")) {

						String conceptName = cell.getAttributeValue("conceptName");
						// The type text is read from the typeLength attribute. For "DECIMAL(18,
						// 2)" the type name becomes "DECIMAL" and the split parts trim to "18" and
						// "2", which gives length 18 and decimals 2.
						String typeName = cell.getAttributeValue("typeLength");
						String concept = cell.getAttributeValue("concept");
						StoreMeta stor = new StoreMeta();
						stor.conceptName = conceptName;
						stor.concept = concept;
						stor.typeName = typeName;

						// 解析类型的长度
						int pt1 = typeName.indexOf("(");
						int pt2 = typeName.indexOf(")");

						// Items whose type text lacks either parenthesis are dropped and never
						// added to the list.
						if (pt1 == -1 || pt2 == -1)
							continue;

						// 获取类型Type
						stor.typeName = typeName.substring(0, pt1);

						// 获取类型长度
						String[] splits = StringUtils.split(typeName.substring(pt1 + 1, pt2), ',');
						for (int i = 0; i < splits.length; i++) {
							splits[i] = splits[i].trim();
						}

						stor.typeLength = Int32.parse(splits[0], -1);
						stor.typeDecimals = 0;

						if (splits.length > 1)
							stor.typeDecimals = Int32.parse(splits[1], -1);

						// Items with a non-positive length or a blank concept are also dropped.
						if (stor.typeLength <= 0 || concept == null || StringUtils.isEmpty(concept.trim()))
							continue;

						if (!storeDates.contains(stor))
							storeDates.add(stor);
					}
				}
			}
		}
		return storeDates;
	}

	public String getConceptName() {
		return conceptName;
	}

	public void setConceptName(String conceptName) {
		this.conceptName = conceptName;
	}

	public String getConcept() {
		return concept;
	}

	public void setConcept(String concept) {
		this.concept = concept;
	}

	public int getTypeLength() {
		return typeLength;
	}

	public void setTypeLength(int typeLength) {
		this.typeLength = typeLength;
	}

	public List<StoreMeta> getStoreDates() {
		return storeDates;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public int getTypeDecimals() {
		return typeDecimals;
	}

	public void setTypeDecimals(int typeDecimals) {
		this.typeDecimals = typeDecimals;
	}

	public String getNumberLength() {

		// Decimals stays 0 when there is no second part, so "VARCHAR(50)" yields "50,0". Only a
		// decimals value of -1 leaves out the comma part.
		if (typeDecimals == -1) {
			return Integer.toString(typeLength);
		}

		return Integer.toString(typeLength) + "," + Integer.toString(typeDecimals);
	}
}
