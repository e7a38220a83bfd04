/*
 * Builds a spreadsheet listing deprecated XBRL concepts of a set of Chinese accounting taxonomies.
 * exportDeprecatedLabels loads one deprecated-concept entry point and reads each root concept's
 * standard, deprecated-date and deprecated labels. It pulls the replacement element name out of
 * the deprecated label text and appends one row per concept to the first sheet.
 * matchDeprecatedConcepts then loads the 2010 and 2015 taxonomies and appends rows pairing 2015
 * concepts absent from 2010 with IFRS concepts that share their Chinese label. Both methods append
 * at the shared rowIndex, and only exportDeprecatedLabels sets the workbook field, so it has to
 * run before the matching.
 */
package net.obsavex.xbrl.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.xbrl.core.Label;
import net.obsavex.xbrl.core.LabelView;
import net.obsavex.xbrl.core.Relationship;
import net.obsavex.xbrl.core.RelationshipSet;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlLoader;
import net.obsavex.xbrl.core.XbrlSchema;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import system.xml.schema.XmlSchemaElement;

public class DeprecatedConceptFinder {

    /**
     * Target workbook, set by exportDeprecatedLabels and also written to by
     * matchDeprecatedConcepts.
     */
    Workbook workbook;
    /**
     * Index of the last written row; it starts at 0 and is incremented before each write, so rows
     * are written from index 1 on and row 0 is left as it is. Each call continues where the
     * previous one stopped.
     */
    private int rowIndex;

    private String entryPoint2010Url ="http://xbrl.mof.gov.cn/taxonomy/2010-09-30/cas_entry_point_2010-09-30.xsd";
    private String entryPoint2015Url ="http://xbrl.mof.gov.cn/taxonomy/2015-03-31/cas_entry_point_2015-03-31.xsd";

    private String namespace2010 ="http://xbrl.mof.gov.cn/taxonomy/2010-09-30/cas";
    private String namespace2015 ="http://xbrl.mof.gov.cn/taxonomy/2015-03-31/cas";
    private String ifrsNamespace="http://xbrl.iasb.org/taxonomy/2010-04-30/ifrs";

    private void matchDeprecatedConcepts(){
        XbrlLoader loader2010=new XbrlLoader();
        loader2010.load(entryPoint2010Url);
        TaxonomySet set2010=loader2010.getActiveDTS();

        XbrlLoader loader2015=new XbrlLoader();
        loader2015.load(entryPoint2015Url);
        TaxonomySet set2015=loader2015.getActiveDTS();


        Sheet sheet=workbook.getSheetAt(0);

        XbrlSchema schema2015=set2015.getSchema(namespace2015);
        set2010.getSchema(namespace2010);

        //1 根据ifrs的标签来进行数据的匹配
        XbrlSchema ifrsSchema=set2010.getSchema(ifrsNamespace);
        // Maps each Chinese standard label to its IFRS concept; concepts without a Chinese label
        // are left out, and when two share a label the one iterated later replaces the earlier.
        Map<String,XbrlConcept> labelMapping=new HashMap<String, XbrlConcept>();
        for (XmlSchemaElement element:(Collection<XmlSchemaElement>)(Collection)ifrsSchema.getElements().values()){
            XbrlConcept concept=(XbrlConcept)element;
            String chineseLabel=XbrlHelper.getLabel(concept,set2010,LabelView.Label,"zh");
            if (StringUtils.isEmpty(chineseLabel)){
                continue;
            }
            labelMapping.put(chineseLabel,concept);
        }


        //2 遍历2015的概念 为匹配上的
        for (XmlSchemaElement element:(Collection<XmlSchemaElement>)(Collection)schema2015.getElements().values()){
            XbrlConcept concept=(XbrlConcept)element;
            // A 2015 concept whose local name also exists in the 2010 namespace is skipped as not
            // new; only new concepts with a Chinese label exactly equal to an IFRS label produce a
            // row.
            XbrlConcept c2010=set2010.getConcept(concept.getName(),namespace2010);
            if (c2010!=null){
                continue;
            }

            String chineseLabel=XbrlHelper.getLabel(concept,set2015,LabelView.Label,"zh");
            if (StringUtils.isEmpty(chineseLabel)){
                continue;
            }
            XbrlConcept ifrsConcept = labelMapping.get(chineseLabel);
            if (ifrsConcept!=null){
                rowIndex++;
                Row row=sheet.getRow(rowIndex);
                if (row==null){
                    row=sheet.createRow(rowIndex);
                }

                writeCell(row,0,ifrsConcept.getPrefixedName());
                writeCell(row,1,concept.getPrefixedName());
                writeCell(row,2,chineseLabel);
                // The fourth column gets a fixed date string here, the same column where the
                // exported rows hold their deprecated-date label.
                writeCell(row,3,"2015-03-31");
            }

        }
    }

    private void exportDeprecatedLabels(Workbook workbook,String filePath) {
        this.workbook=workbook;
        Sheet sheet=this.workbook.getSheetAt(0);

        XbrlLoader loader=new XbrlLoader();
        loader.load(filePath);
        TaxonomySet set=loader.getActiveDTS();

        for (RelationshipSet rs:(Collection<RelationshipSet>)(Collection)set.getLabelRelationships()){
            for (Object rn:rs.getRootNodes()){
                if (!(rn instanceof XbrlConcept)){
                    continue;
                }

                XbrlConcept concept=(XbrlConcept)rn;
                // Turns a prefix such as cas-depr: into cas:, so cas-depr:Foo is written as
                // cas:Foo.
                String conceptName=concept.getPrefixedName().replace("-depr:",":");

                List<Relationship> children=(List<Relationship>)(List)rs.getChildren(rn);

                // Missing labels leave these values as initialised: null for the standard and
                // deprecated labels, and an empty string for the date. When a role appears more
                // than once, the last label read wins.
                String lastLabel=null;
                String deprecatedDateLabel="";
                String deprecatedLabel=null;
                for (Relationship child:children){
                    if (!(child.toTarget() instanceof Label)){
                        continue;
                    }

                    Label label=(Label)child.toTarget();

                    String role=label.getRole();
                    if ("http://www.xbrl.org/2003/role/label".equals(role)){
                        lastLabel=label.getInnerText();
                    }else if ("http://www.xbrl.org/2009/role/deprecatedDateLabel".equals(role)){
                        deprecatedDateLabel=label.getInnerText();
                    }else if ("http://www.xbrl.org/2009/role/deprecatedLabel".equals(role)){
                        deprecatedLabel=label.getInnerText();
                    }
                }

                //从废弃标签中提取替代元素名
                String mappedName=null;
                if (!StringUtils.isEmpty(deprecatedLabel)){
                    // The first token found in the order cas, ifrs, bnk, ogi marks where the
                    // replacement name starts; this is a plain substring search anywhere in the
                    // label. If none is found, mappedName stays null.
                    int index=deprecatedLabel.indexOf("cas");
                    if (index==-1){
                        index=deprecatedLabel.indexOf("ifrs");
                    }
                    if (index==-1){
                        index=deprecatedLabel.indexOf("bnk");
                    }
                    if (index==-1){
                        index=deprecatedLabel.indexOf("ogi");
                    }

                    if (index!=-1){
                        mappedName=deprecatedLabel.substring(index);
                    }
                }

                // Each prefix's underscore becomes a colon and the trailing deprecation note is
                // removed: a label ending in cas_Foo，该元素废弃 yields cas:Foo.
                if (mappedName!=null){
                    mappedName=StringUtils.replaceOnce(mappedName,"cas_","cas:");
                    mappedName=StringUtils.replaceOnce(mappedName,"bnk_","bnk:");
                    mappedName=StringUtils.replaceOnce(mappedName,"ogi_","ogi:");
                    mappedName=StringUtils.replaceOnce(mappedName,"ifrs-full_","ifrs-full:");
                    mappedName=StringUtils.replaceOnce(mappedName,"ifrs_","ifrs:");
                    mappedName=StringUtils.replaceOnce(mappedName,"，该元素废弃","").trim();
                }

                // A row is written for every root concept, even when no replacement name was
                // found.
                rowIndex++;
                Row row=sheet.getRow(rowIndex);
                if (row==null){
                    row=sheet.createRow(rowIndex);
                }

                writeCell(row,0,conceptName);
                writeCell(row,1,mappedName);
                writeCell(row,2,lastLabel);
                writeCell(row,3,deprecatedDateLabel);
                writeCell(row,4,deprecatedLabel);
            }
        }
    }

    /**
     * Reuses the existing cell at the column or creates it, then overwrites its value with the
     * given string.
     */
    private void writeCell(Row row, int columnIndex, String value) {
        Cell cell=row.getCell(columnIndex);
        if (cell==null){
            cell=row.createCell(columnIndex);
        }
        cell.setCellValue(value);
    }

    /** Arguments: [input.xlsx [output.xlsx]]; the taxonomies are read from the XBRL cache folder (XBRL_CACHE_HOME). */
    public static void main(String[] args) throws InvalidFormatException, IOException {
        final Workbook workbook = WorkbookFactory.create(new File(args.length > 0 ? args[0] : "D:/CAS-Deprecated.xlsx"));
        DeprecatedConceptFinder f = new DeprecatedConceptFinder();
        String deprecated = "http://xbrl.mof.gov.cn/taxonomy/2015-03-31/deprecated/";
        // The three deprecated entry points are exported in turn into the same sheet, their rows
        // following one another. The matching step then adds its rows after them.
        f.exportDeprecatedLabels(workbook, deprecated + "cas-deprecated/cas-depr_entry_point_2015-03-31.xsd");

        f.exportDeprecatedLabels(workbook, deprecated + "bnk-deprecated/bnk-depr_entry_point_2015-03-31.xsd");

        f.exportDeprecatedLabels(workbook, deprecated + "ogi-deprecated/ogi-depr_entry_point_2015-03-31.xsd");

        f.matchDeprecatedConcepts();

        //写出excel文件
        FileOutputStream fos=new FileOutputStream(args.length > 1 ? args[1] : "D:/CAS-Deprecated2.xlsx");
        workbook.write(fos);
        fos.flush();
    }
}
