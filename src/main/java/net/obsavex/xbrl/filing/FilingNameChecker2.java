/*
 * Checks that the instance, its schema and its linkbase files are named after the reporting
 * entity, its licence number and the period end date, and reports each mismatch through the
 * processor's sendMessage with a rule code. validate is the only non-private entry point. It first
 * collects the context identifiers and reads the licence number and entity name from facts into
 * fields, then checks the instance file name. It then calls checkSchemaFileName and
 * checkLinkbaseFiles, which read those same fields, so those checks depend on validate having
 * filled licenseNumber, entityName and endDate first.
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

import org.apache.commons.lang3.StringUtils;

import system.qizx.api.QName;
import system.web.HttpUtility;

final class FilingNameChecker2 {
    private final SasacProcessor processor;
    private final TaxonomySet taxonomySet;
    private final XbrlSchema schema;
    private final XbrlInstance instance;
    /**
     * Set by validate to the trimmed text of the last fact for the licence concept, and null when
     * that text is null or the concept has no facts.
     */
    private String licenseNumber;
    private String endDate;
    /**
     * Entity name found by validate, either from the only qualifying name fact or from the
     * candidate whose text appears in the instance file name; the schema and linkbase checks reuse
     * it.
     */
    private String entityName;

    FilingNameChecker2(SasacProcessor processor, XbrlInstance instance, XbrlSchema schema) {
        this.processor = processor;
        taxonomySet = processor.dts;
        this.instance = instance;
        this.schema = schema;
    }

    void validate(String endDate, Map<QName, List<Fact>> factTable, Collection<List<Context>> contextTable,
                  String reportName) {
        this.endDate = endDate;
        // A list keeps the identifiers in first-seen order, and the contains test below drops
        // duplicates.
        List<String> identifiers = new ArrayList<String>();
        for (List<Context> subTable : contextTable) {
            for (Context context : subTable) {
                String identifier = context.getIdentifierValue();
                if (!StringUtils.isEmpty(identifier)) {
                    if (!identifiers.contains(identifier))
                        identifiers.add(identifier);
                }
            }
        }

        for (String identifier : identifiers) {
            // Each distinct non-empty identifier whose length is not exactly nine characters is
            // reported under 14.5.
            if (identifier == null || identifier.length() != 9) {
                processor.sendMessage("14.5", identifier);
            }
        }

        // Reset here because the field outlives a call, so a value from an earlier validate run
        // cannot carry over when this run has no facts.
        licenseNumber = null;
        {
            XbrlConcept concept = taxonomySet.getConcept("cas:BusinessLicenseNumber");
            if (concept != null) {
                List<Fact> items = factTable.get(concept.getQName());
                if (items != null) {
                    boolean found = false;
                    for (Fact fact : items) {
                        // Each fact overwrites licenseNumber, so after the loop it holds the last
                        // fact's text, while found becomes true if any fact's trimmed text equals
                        // a context identifier.
                        licenseNumber = fact.getInnerText();
                        if (licenseNumber != null) {
                            licenseNumber = licenseNumber.trim();
                            for (String identifier : identifiers) {
                                if (licenseNumber.equals(identifier))
                                    found = true;
                            }
                        }
                    }
                    // When no fact matched, each identifier is reported under 14.6 together with
                    // the licence number; for example, identifiers {"A12345678"} and licence
                    // "B12345678" produce one message.
                    if (!found && licenseNumber != null) {
                        for (String identifier : identifiers) {
                            if (!licenseNumber.equals(identifier)) {
                                processor.sendMessage("14.6", identifier, licenseNumber);
                            }
                        }
                    }
                }

                // Fires when the concept exists but has no facts, or when the last fact's text is
                // null or empty after trimming.
                if (StringUtils.isEmpty(licenseNumber)) {
                    processor.sendMessage("14.4");
                }
            }
        }

        {
            XbrlConcept concept = taxonomySet.getConcept("ifrs:NameOfReportingEntityOrOtherMeansOfIdentification");
            if (concept != null) {
                List<Fact> facts = factTable.get(concept.getQName());
                // 14.2 names the concept by its prefixed name when no fact carries it at all.
                if (facts == null || facts.size() == 0) {
                    processor.sendMessage("14.2", concept.getPrefixedName());
                } else {
                    entityName = null;
                    List<Fact> localFacts = null;
                    // A single fact is taken as the name whatever its context. With several facts,
                    // only those whose context has a period, no dimensions and an end date equal
                    // to endDate are kept; any end date qualifies when endDate is null.
                    if (facts.size() == 1) {
                        entityName = facts.get(0).getInnerText();
                    } else if (facts.size() > 1) {
                        localFacts = new ArrayList<Fact>();
                        for (Fact fact : facts) {
                            Context context = fact.getContext();
                            if (context != null && context.getPeriod() != null) {
                                if (context.getDimensionContents().size() == 0) {
                                    if (endDate == null || endDate.equals(context.getPeriod().getEndDate())) {
                                        localFacts.add(fact);
                                    }
                                }
                            }
                        }

                        // If zero or several facts survive the filter, entityName stays null, and
                        // the file-name match below chooses among localFacts instead.
                        if (localFacts.size() == 1) {
                            entityName = localFacts.get(0).getInnerText();
                        }
                    }

                    boolean found = false;
                    // Every 27.x check below tests the instance file name, which comes from the
                    // owner document's base URI.
                    String fileName = HttpUtility.getFileName(instance.getOwnerDocument().getBaseURI());
                    if (fileName != null) {
                        // 全称
                        if (entityName == null) {
                            // The first surviving candidate whose trimmed text occurs in the file
                            // name becomes entityName, which then also feeds 27.5 and the schema
                            // and linkbase checks; an empty candidate list leaves found false.
                            for (Fact fact : localFacts != null ? localFacts : new ArrayList<Fact>()) {
                                String text = fact.getInnerText();
                                if (text != null && fileName.contains(text.trim())) {
                                    found = true;
                                    entityName = text.trim();
                                    break;
                                }
                            }
                        } else {
                            if (fileName.contains(entityName))
                                found = true;
                        }
                        // When no candidate matched, 27.1 is sent with a null entity name.
                        if (!found) {
                            processor.sendMessage("27.1", entityName, fileName);
                        }

                        // 机构编码
                        if (licenseNumber != null) {
                            if (!fileName.contains(licenseNumber)) {
                                processor.sendMessage("27.2", licenseNumber, fileName);
                            }
                        }

                        // 日期
                        String dateText = null;
                        if (this.endDate != null) {
                            // Dates are compared without hyphens, so an endDate of "2018-12-31"
                            // becomes "20181231".
                            dateText = this.endDate.replace("-", "");
                            if (!fileName.contains(dateText)) {
                                processor.sendMessage("27.3", dateText, fileName);
                            }
                        }

                        // 扩展名
                        if (!fileName.endsWith(".xml")) {
                            processor.sendMessage("27.4", fileName);
                        }

                        // 完整的报告名称
                        if (entityName != null && licenseNumber != null && dateText != null) {
                            // The expected name is entity-licence-report-date.xml; for example,
                            // entity "X", licence "123456789", report "Y" and date "20181231" give
                            // "X-123456789-Y-20181231.xml".
                            StringBuilder buf = new StringBuilder(entityName.length() + 40);
                            buf.append(entityName);
                            buf.append("-").append(licenseNumber);
                            buf.append('-').append(reportName);
                            buf.append('-').append(dateText);
                            buf.append(".xml");
                            if (!fileName.equals(buf.toString())) {
                                processor.sendMessage("27.5", buf.toString(), fileName);
                            }
                        }
                    }
                }
            }
        }

        // Both checks run after the fields above are set, and they run even when the name or
        // licence concept is absent.
        checkSchemaFileName();
        checkLinkbaseFiles();
    }

    private void checkLinkbaseFiles() {
        for (IXbrlDocument doc : taxonomySet.getDocuments()) {
            if (!doc.getContentType().contains(XbrlContentType.Linkbase))
                continue;
            // 只读文档仅在来自 zip 包时检查
            if (doc.isReadOnly() && !doc.getBaseURI().startsWith("http://zip.local/")) {
                continue;
            }
            checkLinkbaseFileName(doc);
        }
    }

    private void checkLinkbaseFileName(IXbrlDocument doc) {
        String fileName = HttpUtility.getFileName(doc.getBaseURI());
        if (fileName == null)
            return;
        String linkType = null;
        String lang = null;
        // The first extended link of a recognised type decides linkType, and later links are
        // ignored. lang is read only for label and generic-label linkbases, and generic links are
        // split by whether the document is a formula linkbase.
        Linkbase linkbase = XbrlHelper.getLinkbase(doc);
        if (linkbase != null) {
            for (ExtendedLink link : linkbase.getExtendedLinks()) {
                if (QNameConstants.presentationLink.equals(link.getNodeName())) {
                    linkType = "_pre";
                    break;
                } else if (QNameConstants.definitionLink.equals(link.getNodeName())) {
                    linkType = "_def";
                    break;
                } else if (QNameConstants.calculationLink.equals(link.getNodeName())) {
                    linkType = "_cal";
                    break;
                } else if (QNameConstants.labelLink.equals(link.getNodeName())) {
                    linkType = "_lab";
                    lang = XbrlHelper.getXmlLang(doc);
                    break;
                } else if (QNameConstants.genericLink.equals(link.getNodeName())) {
                    // 这里只处理 公式 和 标签
                    if (XbrlHelper.isFormulaLinkbase(doc)) {
                        linkType = "_for";
                    } else {
                        linkType = "_gla";
                        lang = XbrlHelper.getXmlLang(doc);
                    }
                    break;
                }
            }
        }

        // Formula linkbases named br_*.xml skip every check below.
        if ("_for".equals(linkType) && fileName.startsWith("br_") && fileName.endsWith(".xml")) {
            return;
        }

        if (entityName != null) {
            if (!fileName.contains(entityName))
                processor.sendMessage("19.1", entityName, fileName);
        }
        if (licenseNumber != null) {
            if (!fileName.contains(licenseNumber))
                processor.sendMessage("19.2", licenseNumber, fileName);
        }

        String dateText = null;
        if (endDate != null) {
            dateText = endDate.replace("-", "");
            if (!fileName.contains(dateText))
                processor.sendMessage("19.3", dateText, fileName);
        }

        if (!fileName.endsWith(".xml")) {
            processor.sendMessage("19.6", fileName);
        }

        // 19.4 fires when no recognised extended link was found, or when the file name lacks the
        // suffix, for example "_cal".
        if (linkType == null || !fileName.contains(linkType)) {
            processor.sendMessage("19.4", fileName);
        }

        // Without a declared xml:lang, the language falls back to a _cn.xml or _en.xml suffix, and
        // _en wins if both appear. A value of "zh" or "zh-CN" (the latter case-insensitive) is
        // then normalised to "cn".
        if (lang == null) {
            if (fileName.contains("_cn.xml")) {
                lang = "cn";
            }
            if (fileName.contains("_en.xml")) {
                lang = "en";
            }
        }
        if (lang != null) {
            if (lang.equals("zh") || lang.equalsIgnoreCase("zh-CN"))
                lang = "cn";
        }
        // link:label 标签链接需要在标签链接名称中包含语言代码（cn或 en）
        // link:genericLink 标签链接需要在标签链接名称中包含语言代码（cn或 en）
        if ("_lab".equals(linkType) || "_gla".equals(linkType)) {
            if (lang == null || !("cn".equals(lang) || "en".equals(lang))) {
                processor.sendMessage("19.5", fileName);
            }
        }

        // The expected name is entity-licence-date followed by the link suffix, with _lang added
        // for label linkbases; for example, "X-123456789-20181231_lab_cn.xml".
        if (entityName != null && licenseNumber != null && dateText != null) {
            if ("_pre".equals(linkType) || "_def".equals(linkType) || "_cal".equals(linkType)) {
                StringBuilder buf = new StringBuilder(entityName.length() + 40);
                buf.append(entityName);
                buf.append("-").append(licenseNumber);
                // /-20180101_pre.xml
                buf.append('-').append(dateText).append(linkType).append(".xml");
                if (!fileName.equals(buf.toString())) {
                    processor.sendMessage("19.7", buf.toString(), fileName);
                }
            } else if ("_lab".equals(linkType) || "_gla".equals(linkType)) {
                StringBuilder buf = new StringBuilder(entityName.length() + 40);
                buf.append(entityName);
                buf.append("-").append(licenseNumber);
                // /-20180101_lab_cn.xml
                buf.append('-').append(dateText).append(linkType).append("_").append(lang).append(".xml");
                if (!fileName.equals(buf.toString())) {
                    processor.sendMessage("19.7", buf.toString(), fileName);
                }
            }
        }
    }

    /**
     * Applies the same entity, licence and date checks to the schema file, using 14.x codes and
     * .xsd in place of .xml. It reports nothing when there is no schema or no file name.
     */
    private void checkSchemaFileName() {
        if (schema == null)
            return;
        String fileName = HttpUtility.getFileName(schema.getBaseURI());
        if (fileName == null)
            return;
        if (entityName != null) {
            if (!fileName.contains(entityName))
                processor.sendMessage("14.1", entityName, fileName);
        }
        if (licenseNumber != null) {
            if (!fileName.contains(licenseNumber))
                processor.sendMessage("14.6", licenseNumber, fileName);
        }

        String dateText = null;
        if (endDate != null) {
            dateText = endDate.replace("-", "");
            if (!fileName.contains(dateText))
                processor.sendMessage("14.8", dateText, fileName);
        }
        if (!fileName.endsWith(".xsd")) {
            processor.sendMessage("14.9", fileName);
        }

        if (entityName != null && licenseNumber != null && dateText != null) {
            // The expected schema name is entity-licence-date.xsd; for example,
            // "X-123456789-20181231.xsd".
            StringBuilder buf = new StringBuilder(entityName.length() + 40);
            buf.append(entityName);
            buf.append("-").append(licenseNumber);
            buf.append('-').append(dateText);
            buf.append(".xsd");
            if (!fileName.equals(buf.toString())) {
                processor.sendMessage("14.10", buf.toString(), fileName);
            }
        }

    }

}
