/*
 * Holds one axis value from the mapping XML: an element whose text is the member and whose
 * optional attributes give dimension, occRef and source. readAttributes fills the public fields
 * from a parsed node, writeContent writes them back as an m:axisValue element, and toString builds
 * a display label. Two comparison paths exist: isEquals passes its string checks to StringHelper,
 * while IsEquals uses the local static equals, which treats empty strings as null.
 */
package net.obsavex.xbrl.excel.template.mapping;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.obsavex.xbrl.excel.utils.StringHelper;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;

import system.qizx.api.DataModelException;
import system.qizx.api.Node;
import system.qizx.api.QName;
import system.qizx.xdm.XdmNode;

/**
 * <m:axisValue> 值节点。
 */
public class AxisValue {
	private QName nameQName;
	private QName typeQName;

	public String dimension; // （可选）：维度
	public String member; // 成员值（节点文本）
	public String occRef; // （可选）：预设值
	public String source; // （可选）：引用来源

	@JsonIgnore
	public boolean isEmpty(){
		// Only dimension, occRef and source are tested, so a value holding member text alone still
		// counts as empty.
		if(StringUtils.isEmpty(dimension) && StringUtils.isEmpty(occRef) && StringUtils.isEmpty(source)){
			return true;
		}
		else{
			return false;
		}
	}

	/**
	 * Attributes with other local names are ignored; member is always set, to the node's string
	 * value with surrounding whitespace trimmed.
	 */
	void readAttributes(XdmNode node) throws DataModelException {
		for (Node attr : node.getAttributes()) {
			final String localName = attr.getLocalName();
			final String value = attr.getStringValue();
			if ("source".equals(localName)) {
				this.source = value;
			} else if ("dimension".equals(localName)) {
				this.dimension = value;
			} else if ("occRef".equals(localName)) {
				this.occRef = value;
			}
		}
		this.member = node.getStringValue().trim();
	}

	@Override
	public String toString() {
		// Label priority is member text, then occRef behind a 预设: prefix, then source behind a 引用:
		// prefix; when all three are empty the default Object form is returned.
		if(!StringUtils.isEmpty(member)){
			return this.member;
		}
		
		if(!StringUtils.isEmpty(this.occRef))
		{
			return new StringBuilder("预设:").append(occRef).toString();
		}
		if(!StringUtils.isEmpty(source))
		{
			return new StringBuilder("引用:").append(source).toString();
		}

		return super.toString();
	}

	public void writeContent(XMLStreamWriter writer) throws XMLStreamException {
		// Each attribute and the text are written only when non-empty, so a null field and an
		// empty field produce the same XML and read back as an absent attribute.
		writer.writeStartElement("m", "axisValue", "http://mapping.excel.org/2012/mapping");
		if (!StringUtils.isEmpty(source))
			writer.writeAttribute("source", source);
		if (!StringUtils.isEmpty(dimension))
			writer.writeAttribute("dimension", dimension);
		if (!StringUtils.isEmpty(occRef))
			writer.writeAttribute("occRef", occRef);
		if (!StringUtils.isEmpty(member)) {
			writer.writeCharacters(member);
		}
		writer.writeEndElement();
	}

	/**
	 * 返回是不是和给定值相等
	 */
	public boolean isEquals(AxisValue rhs)
	{
		if (rhs == null)
			return false;
		if (this == rhs)
			return true;
		if(StringHelper.equals(this.source, rhs.source)
		&&  StringHelper.equals(this.dimension, rhs.dimension)
		&&	StringHelper.equals(this.member, rhs.member)
		&&	StringHelper.equals(this.occRef, rhs.occRef) )
		{
			return true;
		}
		return false;
	}
	
	@Override
    public int hashCode() {
        // A null field contributes 0, and so does an empty string because its hash is 0, so values
        // equal under the static equals below also hash alike.
        int result = dimension != null ? dimension.hashCode() : 0;
        result = 31 * result + (member != null ? member.hashCode() : 0);
        result = 31 * result + (occRef != null ? occRef.hashCode() : 0);
        result = 31 * result + (source != null ? source.hashCode() : 0);
        return result;
    }
	
	/// <summary>
    /// 比较v1和v2的值，空字符串视为null，如果都是null的话，就是相等
    /// </summary>
    public static boolean equals(String v1, String v2) {
    	// Empty strings become null before comparing, e.g. equals("", null) and equals(null, null)
    	// are true while equals("a", "") is false; otherwise the comparison is exact and
    	// case-sensitive.
    	if(v1!=null&&v1.length()==0){
    		v1=null;
    	}
    	if(v2!=null&&v2.length()==0){
    		v2=null;
    	}
        return StringUtils.equals(v1, v2);
    }
    
    /**
     * Compares the same four fields as isEquals, but through the local equals, so an empty string
     * and null match here.
     */
    public boolean IsEquals(AxisValue rhs) {
        if (rhs == null)
        {
            return false;
        }
        if (this == rhs)
        {
            return true;
        }
        if (equals(this.source, rhs.source) && equals(this.dimension, rhs.dimension) && equals(this.member, rhs.member) && equals(this.occRef, rhs.occRef))
        {
            return true;
        }
        return false;
    }
}
