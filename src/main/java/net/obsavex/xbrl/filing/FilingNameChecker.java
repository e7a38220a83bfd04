/*
 * Checks that a filing's entity identifiers, business license number, entity name and period end
 * date agree with each other and with the file names of the instance, the schema and the checked
 * linkbases, and reports mismatches through the processor's sendMessage. checkFiling is the entry
 * point. It derives licenseNumber, entityName and periodEnd from the facts and contexts, stores
 * them in fields, and then calls checkSchemaFileName and checkInstanceDocuments, which read those
 * fields. Each expected full file name joins the entity name, the license number and the
 * hyphen-free date with '-', then adds a type suffix and an extension.
 */
package net.obsavex.xbrl.filing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.ExtendedLink;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.IXbrlDocument;
import net.obsavex.xbrl.core.Linkbase;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlContentType;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlSchema;
import net.obsavex.xbrl.filing.utils.ICRegisterNumber;

import org.apache.commons.lang3.StringUtils;

import system.qizx.api.QName;
import system.web.HttpUtility;

/**
 * Takes the processor's DTS as taxonomySet, used for concept lookup and for listing the documents
 * to check.
 */
final class FilingNameChecker {
    private final CasProcessor processor;
    private final TaxonomySet taxonomySet;
    private final XbrlSchema schema;
    private final XbrlInstance instance;
    /**
     * Values derived in checkFiling and read by the schema and linkbase checks; any value left
     * null disables the checks that need it.
     */
    private String licenseNumber;
    private String periodEnd;
    private String entityName;

    FilingNameChecker(CasProcessor processor, XbrlInstance instance, XbrlSchema schema) {
        this.processor = processor;
        this.taxonomySet = processor.dts;
        this.instance = instance;
        this.schema = schema;
    }

    /**
     * relations maps a concept QName to its facts; contexts holds groups of contexts whose
     * identifier values are collected.
     */
    void checkFiling(String periodEnd, Map<QName, List<Fact>> relations, Collection<List<Context>> contexts) {
        this.periodEnd = periodEnd;

        // Distinct non-empty identifier values in the order first seen, so each invalid one is
        // reported only once under 14.5.
        List<String> entities = new ArrayList<String>();
        for (List<Context> list1 : contexts) {
            for (Context c : list1) {
                String id = c.getIdentifierValue();
                if (StringUtils.isEmpty(id)) {
                    continue;
                }
                if (!entities.contains(id)) {
                    entities.add(id);
                }
            }
        }
        for (String id : entities) {
            if (!ICRegisterNumber.isValid(id)) {
                processor.sendMessage("14.5", id);
            }
        }
        // 执照编号
        licenseNumber = null;
        XbrlConcept licenseConcept = this.taxonomySet.getConcept("cas:BusinessLicenseNumber");
        if (licenseConcept != null) {
            List<Fact> licenseNumbers = relations.get(licenseConcept.getQName());
            if (licenseNumbers != null) {
                boolean exists = false;
                // licenseNumber ends up as the trimmed text of the last fact, or null if that fact
                // has no text, while exists records whether any fact's text equals an identifier.
                for (Fact f : licenseNumbers) {
                    licenseNumber = f.getInnerText();
                    if (licenseNumber != null) {
                        licenseNumber = licenseNumber.trim();
                        for (String s : entities) {
                            if (licenseNumber.equals(s)) {
                                exists = true;
                                break;
                            }
                        }
                    }
                }
                // When no license fact matched an identifier, each identifier that differs from
                // the last license value is reported under 14.6.
                if (!exists && licenseNumber != null) {
                    for (String s : entities) {
                        if (!licenseNumber.equals(s)) {
                            processor.sendMessage("14.6", s, licenseNumber);
                        }
                    }
                }

            }
            // A missing or empty license value is reported only when the taxonomy defines the
            // license concept.
            if (StringUtils.isEmpty(licenseNumber)) {
                processor.sendMessage("14.4");
            }
        }
        // 公司名称
        Object entity = null;
        // The ifrs name concept is preferred; the ifrs-full one is used when the ifrs concept is
        // absent or has no facts, provided the taxonomy defines it.
        XbrlConcept entityConcept = this.taxonomySet.getConcept("ifrs:NameOfReportingEntityOrOtherMeansOfIdentification");
        if (entityConcept == null) {
            entityConcept = this.taxonomySet.getConcept("ifrs-full:NameOfReportingEntityOrOtherMeansOfIdentification");
        } else {
            // 同时支持ifrs和ifrs-full
            List<Fact> fs = relations.get(entityConcept.getQName());
            if (fs == null || fs.size() == 0) {
                entityConcept = this.taxonomySet.getConcept("ifrs-full:NameOfReportingEntityOrOtherMeansOfIdentification");
                if (entityConcept != null) {
                    fs = relations.get(entityConcept.getQName());
                }
            }
        }
        if (entityConcept != null) {
            List<Fact> entities2 = relations.get(entityConcept.getQName());
            if (entities2 != null && entities2.size() != 0) {
                entityName = null;
                List<Fact> list = new ArrayList<Fact>();
                // A single fact gives the name untrimmed. With several facts, only undimensioned
                // ones with a period whose end date equals periodEnd are kept (any end date if
                // periodEnd is null), and a name is taken only if exactly one fact remains.
                if (entities2.size() == 1) {
                    entityName = entities2.get(0).getInnerText();
                } else if (entities2.size() > 1) {
                    // 多个值时，取无维度且期末日期匹配的Fact
                    list = new ArrayList<Fact>();
                    for (Fact f : entities2) {
                        Context c = f.getContext();
                        if (c == null || c.getPeriod() == null) {
                            continue;
                        }
                        if (c.getDimensionContents().size() == 0) {
                            if (periodEnd == null || periodEnd.equals(c.getPeriod().getEndDate())) {
                                list.add(f);
                            }
                        }
                    }
                    if (list.size() == 1) {
                        entityName = list.get(0).getInnerText();
                    }
                }
                boolean exists = false;
                // 判断公司名的正确性
                String baseName = HttpUtility.getFileName(this.instance.getOwnerDocument().getBaseURI());
                if (baseName != null) {
                    if (entityName == null) {
                        // 多个Fact时，取文件名中包含的那一个
                        for (Fact f : list) {
                            if (baseName.contains(f.getInnerText().trim())) {
                                exists = true;
                                entityName = f.getInnerText().trim();
                                break;
                            }
                        }
                    } else {
                        // baseName是否含有公司名
                        if (baseName.contains(entityName)) {
                            exists = true;
                        }
                    }
                    if (!exists) {
                        processor.sendMessage("27.1", entityName, baseName);
                    }
                    if (licenseNumber != null && !baseName.contains(licenseNumber)) {
                        processor.sendMessage("27.2", licenseNumber, baseName);
                    }
                    String strDate = null;
                    if (this.periodEnd != null) {
                        // Hyphens are dropped, so a date written as yyyy-MM-dd becomes yyyyMMdd,
                        // the form expected in file names.
                        strDate = this.periodEnd.replace("-", "");
                        if (!baseName.contains(strDate)) {
                            processor.sendMessage("27.3", strDate, baseName);
                        }
                    }
                    if (!baseName.endsWith(".xml")) {
                        processor.sendMessage("27.4", baseName);
                    }
                    // 检查完整的文件名
                    if (this.entityName != null && this.licenseNumber != null && strDate != null) {
                        // The expected name is entityName-licenseNumber-yyyyMMdd.xml; any other
                        // name gets 27.5, even one that passed the partial checks above.
                        StringBuilder sb = new StringBuilder(entityName.length() + 40);
                        sb.append(entityName).append("-").append(licenseNumber).append('-').append(strDate)
                                .append(".xml");
                        if (!baseName.equals(sb.toString())) {
                            processor.sendMessage("27.5", sb.toString(), baseName);
                        }
                    }
                }
            } else {
                // The name concept exists but has no facts.
                processor.sendMessage("14.2", entityConcept.getPrefixedName());
            }
        }
        // These run only after the fields are set, so their file-name checks use the derived
        // values.
        this.checkSchemaFileName();
        this.checkInstanceDocuments();
    }

    private void checkInstanceDocuments() {
        // Only linkbases that are writable, or that were loaded from under the local zip base URI,
        // are checked.
        for (IXbrlDocument doc : this.taxonomySet.getDocuments()) {
            if (doc.getContentType().contains(XbrlContentType.Linkbase)) {
                if (!doc.isReadOnly() || doc.getBaseURI().startsWith("http://zip.local/")) {
                    this.checkLinkbaseDocument(doc);
                }
            }
        }
    }

    private void checkLinkbaseDocument(IXbrlDocument linkbaseDoc) {
        String baseName = HttpUtility.getFileName(linkbaseDoc.getBaseURI());
        if (baseName == null) {
            return;
        }
        String linkName = null;
        String lang = null;
        Linkbase linkbase = XbrlHelper.getLinkbase(linkbaseDoc);
        if (linkbase != null) {
            // The first extended link of a known kind decides the suffix; label and generic-label
            // linkbases also read the document's xml:lang.
            for (ExtendedLink el : linkbase.getExtendedLinks()) {
                if (QNameConstants.presentationLink.equals(el.getNodeName())) {
                    linkName = "_pre";
                    break;
                } else if (QNameConstants.definitionLink.equals(el.getNodeName())) {
                    linkName = "_def";
                    break;
                } else if (QNameConstants.calculationLink.equals(el.getNodeName())) {
                    linkName = "_cal";
                    break;
                } else if (QNameConstants.labelLink.equals(el.getNodeName())) {
                    linkName = "_lab";
                    lang = XbrlHelper.getXmlLang(linkbaseDoc);
                    break;
                } else if (QNameConstants.genericLink.equals(el.getNodeName())) {
                    // 优先判断是否为formula，再判断是否为gla
                    if (XbrlHelper.isFormulaLinkbase(linkbaseDoc)) {
                        linkName = "_for";
                    } else {
                        linkName = "_gla";
                        lang = XbrlHelper.getXmlLang(linkbaseDoc);
                    }
                    break;
                }
            }
        }
        // br_开头的formula文件不做验证
        if ("_for".equals(linkName) && baseName.startsWith("br_") && baseName.endsWith(".xml")) {
            return;
        }
        if (this.entityName != null && !baseName.contains(this.entityName)) {
            processor.sendMessage("19.1", this.entityName, baseName);
        }
        if (this.licenseNumber != null && !baseName.contains(this.licenseNumber)) {
            processor.sendMessage("19.2", this.licenseNumber, baseName);
        }
        String strDate = null;
        if (this.periodEnd != null) {
            strDate = this.periodEnd.replace("-", "");
            if (!baseName.contains(strDate)) {
                processor.sendMessage("19.3", strDate, baseName);
            }
        }
        if (!baseName.endsWith(".xml")) {
            processor.sendMessage("19.6", baseName);
        }

        // 19.4 is sent when no known link kind was found or the file name lacks the suffix for
        // that kind.
        if (linkName == null || !baseName.contains(linkName)) {
            processor.sendMessage("19.4", baseName);
        }
        // Without an xml:lang, the language falls back to a _cn.xml or _en.xml ending in the file
        // name; zh and zh-CN are then folded into cn.
        if (lang == null) {
            if (baseName.contains("_cn.xml"))
                lang = "cn";
            if (baseName.contains("_en.xml"))
                lang = "en";
        }
        if (lang != null) {
            if (lang.equals("zh") || lang.equalsIgnoreCase("zh-CN")) {
                lang = "cn";
            }
        }
        if ("_lab".equals(linkName) || "_gla".equals(linkName)) {
            // Label and generic-label files must have a language of cn or en.
            if (lang == null || !"cn".equals(lang) && !"en".equals(lang)) {
                processor.sendMessage("19.5", baseName);
            }
        }
        if (this.entityName != null && this.licenseNumber != null && strDate != null) {
            // Expected names are entity-license-yyyyMMdd followed by the suffix and .xml; label
            // files add an underscore and the language before .xml.
            if ("_pre".equals(linkName) || "_def".equals(linkName) || "_cal".equals(linkName)) {
                StringBuilder sb = new StringBuilder(this.entityName.length() + 40);
                sb.append(this.entityName).append("-").append(licenseNumber).append('-').append(strDate).append(linkName)
                        .append(".xml");
                if (!baseName.equals(sb.toString())) {
                    processor.sendMessage("19.7", sb.toString(), baseName);
                }
            } else if ("_lab".equals(linkName) || "_gla".equals(linkName)) {
                StringBuilder sb = new StringBuilder(this.entityName.length() + 40);
                sb.append(this.entityName).append("-").append(licenseNumber).append('-').append(strDate).append(linkName)
                        .append("_").append(lang).append(".xml");
                if (!baseName.equals(sb.toString())) {
                    processor.sendMessage("19.7", sb.toString(), baseName);
                }
            }
        }
    }

    /**
     * Runs the same name checks as for the instance against the schema file, using codes 14.1,
     * 14.6, 14.8, 14.9 and 14.10 and requiring a .xsd extension.
     */
    private void checkSchemaFileName() {
        if (this.schema == null)
            return;
        String baseName = HttpUtility.getFileName(this.schema.getBaseURI());
        if (baseName == null) {
            return;
        }
        // 公司名
        if (this.entityName != null && !baseName.contains(this.entityName)) {
            processor.sendMessage("14.1", this.entityName, baseName);
        }
        // 执照编号
        if (this.licenseNumber != null && !baseName.contains(this.licenseNumber)) {
            processor.sendMessage("14.6", this.licenseNumber, baseName);
        }
        String strDate = null;
        if (this.periodEnd != null) {
            strDate = this.periodEnd.replace("-", "");
            if (!baseName.contains(strDate)) {
                processor.sendMessage("14.8", strDate, baseName);
            }
        }
        if (!baseName.endsWith(".xsd")) {
            processor.sendMessage("14.9", baseName);
        }
        // 检查完整的文件名
        if (this.entityName != null && this.licenseNumber != null && strDate != null) {
            StringBuilder sb = new StringBuilder(this.entityName.length() + 40);
            sb.append(this.entityName).append("-").append(licenseNumber).append('-').append(strDate).append(".xsd");
            if (!baseName.equals(sb.toString())) {
                processor.sendMessage("14.10", sb.toString(), baseName);
            }
        }
    }
}
