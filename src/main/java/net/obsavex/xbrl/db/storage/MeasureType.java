/*
 * Reads measure dictionaries from an XML document whose root holds simpleType elements, each named
 * by a name attribute and listing restriction/enumeration children. Each enumeration becomes a
 * MeasureSimpleType built from its value, text and desc attributes, and a desc also supplies the
 * type's measure label. The instance load fills this object for one named type. The static load
 * builds a map of every named type, and loadDefault finds the definition file and hands it to the
 * static load.
 */
package net.obsavex.xbrl.db.storage;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.xbrl.core.XbrlUrlResolver;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;

import system.io.FastByteArrayInputStream;
import system.io.IOHelper;
import system.qizx.api.DataModelException;
import system.qizx.api.Node;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmAttribute;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

public class MeasureType {
	private static final Logger logger = LoggerFactory.getLogger(MeasureType.class);
	private String name;
	private String measure;
	
	/**
	 * Replaced by the instance load, so entries from an earlier load are dropped.
	 */
	private List<MeasureSimpleType> list = new ArrayList<MeasureSimpleType>();
	
	/**
	 * Takes the first simpleType whose name equals dictName; when none matches, the list stays
	 * empty and the name and measure keep their earlier values.
	 */
	public void load(XdmDocument doc,String dictName){

		list = new ArrayList<MeasureSimpleType>();
		try {
			XdmElement[] eles = doc.getDocumentElement().getElements(IQName.get("simpleType"));
			XdmElement ele = null;
			for(XdmElement element : eles){
				for(Node node : element.getAttributes()){
					XdmAttribute attr = (XdmAttribute)node;
					String key = !StringUtils.isEmpty(attr.getLocalName())? attr.getLocalName():attr.getLocalName();
					String value = attr.getInnerText().trim();
					if("name".equals(key) && dictName.equals(value)){
						this.setName(value);
						ele = element;
					}
				}
				if(ele != null)
					break;
			}
			
	        // Counts enumerations so only the first one's desc can become the measure; if that one
	        // has no desc, the measure is not set here.
	        int index = 0;		
			if(ele != null && !StringUtils.isEmpty(name)){
				for(XdmElement element : ele.elements()){
					if("restriction".equals(element.getLocalName())){
						
						for(XdmElement e2 : element.elements()){
							if("enumeration".equals(e2.getLocalName())){
								MeasureSimpleType ms = new MeasureSimpleType();
								for(Node node : e2.getAttributes()){
									XdmAttribute attr = (XdmAttribute)node;
									String key = !StringUtils.isEmpty(attr.getLocalName())? attr.getLocalName():attr.getLocalName();
									String value = attr.getInnerText().trim();
									// StringUtils.isNumeric accepts only digits, so "42" becomes a
									// value while "1.5" or "-3" leave it null.
									if("value".equals(key) && !StringUtils.isEmpty(value) && StringUtils.isNumeric(value)){
										ms.setValue(new BigDecimal(value));			
									}
									else if("text".equals(key)){
										ms.setText(value);
									}
									else if("desc".equals(key)){
										ms.setDesc(value);
										if(index == 0)
											this.setMeasure(value);
									}
									
								}
								list.add(ms);
								index ++;
							}
						}
						
					}
				}
			}
		} catch (DataModelException e) {
			logger.error("problem during MeasureType.load{}",e);
		}
	}
	
	
	 /**
	  * Resolves the definition through an offline URL resolver, setting a process-wide system
	  * property to quiet it, and copies any bytes into memory. With nothing there it falls back to
	  * the classpath copy, and it returns null when neither source yields a stream or parsing
	  * fails.
	  */
	 public static Map<String, MeasureType> loadDefault(){
		InputStream stream = null; XbrlUrlResolver res = new XbrlUrlResolver();
	   	  res.setOffline(true); System.setProperty("urlResolver.silence",
	   	  "true"); InputSource source =
	   	  res.resolveEntity("","http://www.obsavex.net/xbrl/db/storage/MeasureTypeDefine.xml",""
	   	  );
	   	  if(source.getByteStream() != null){
	   	  byte[] bys = IOHelper.toBytes(source.getByteStream());
	   	  if(bys != null && bys.length > 0) 
	   	  stream = new FastByteArrayInputStream(bys); }
	   	  
			if(stream == null){
				stream = DataFixer.class.getResourceAsStream("/net/obsavex/xbrl/db/storage/MeasureTypeDefine.xml");
			}
			if(stream != null){
				try {
					XdmDocument doc = new XdmDocument(); doc.load(stream); return
					load(doc); 
				} catch(Exception e) {
					logger.error("problem during stringAsNum {}",e);
				}
				finally { 
					try {
						if(stream != null) stream.close(); }
					catch (IOException e) {
						logger.error("problem during stringAsNum {}",e);
					}
				 }
			}
		return null;
	}
	 
	 /**
	  * Every named simpleType is kept, even one with no enumerations, and a later one with the
	  * same name replaces the earlier. The measure is the first non-empty desc, unlike the
	  * instance load: with descs "" then "kg" this gives "kg", while the instance load gives "".
	  * Parse errors are logged and the map built so far is returned.
	  */
	 public static Map<String, MeasureType> load(XdmDocument doc){
		 Map<String, MeasureType> map = new HashMap<String, MeasureType>();
			try {
				XdmElement[] eles = doc.getDocumentElement().getElements(IQName.get("simpleType"));
				for(XdmElement element : eles){
					MeasureType mt = new MeasureType();
					for(Node node : element.getAttributes()){
						XdmAttribute attr = (XdmAttribute)node;
						String key = !StringUtils.isEmpty(attr.getLocalName())? attr.getLocalName():attr.getLocalName();
						String value = attr.getInnerText().trim();
						if("name".equals(key)){							
							mt.setName(value);
						}
					}	
					if(!StringUtils.isEmpty(mt.getName())){
						// Stored before its enumerations are read; later additions still show
						// because the map holds the same object.
						map.put(mt.getName(),mt);
						for(XdmElement element2 : element.elements()){
							if("restriction".equals(element2.getLocalName())){
								for(XdmElement e3 : element2.elements()){
									if("enumeration".equals(e3.getLocalName())){
										MeasureSimpleType ms = new MeasureSimpleType();
										for(Node node : e3.getAttributes()){
											XdmAttribute attr = (XdmAttribute)node;
											String key = !StringUtils.isEmpty(attr.getLocalName())? attr.getLocalName():attr.getLocalName();
											String value = attr.getInnerText().trim();
											if("value".equals(key) && !StringUtils.isEmpty(value) && StringUtils.isNumeric(value)){
												ms.setValue(new BigDecimal(value));			
											}
											else if("text".equals(key)){
												ms.setText(value);
											}
											else if("desc".equals(key)){
												ms.setDesc(value);
												if(StringUtils.isEmpty(mt.getMeasure())){
													mt.setMeasure(value);
												}												
											}
										}
										mt.addSimpleType(ms);
									}
								}
							}
						}
					}
				}
			} catch (DataModelException e) {
				logger.error("problem during MeasureType.load{}",e);
			}
			return map;
		}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public List<MeasureSimpleType> getList() {
		return list;
	}
	private void addSimpleType(MeasureSimpleType ms){
		if(list == null){
			list = new ArrayList<MeasureSimpleType>();
		}
		if(ms != null)
			list.add(ms);
	}


	public String getMeasure() {
		return measure;
	}


	public void setMeasure(String measure) {
		this.measure = measure;
	}
}
