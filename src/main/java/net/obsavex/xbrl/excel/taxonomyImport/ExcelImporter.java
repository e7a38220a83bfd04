/*
 * Imports taxonomy metadata from an XSSF Excel workbook into the writable extension schema of a
 * DTS: new concepts, their labels, role types and parent-child presentation arcs. The constructor
 * derives the extension namespace from the instance's schemaRefs, or from the DTS entry file when
 * there is no instance. It then caches the schemas of that namespace and looks for a separate MOF
 * taxonomy set. ImportExcel picks the first writable schema and runs four import steps in a fixed
 * order, and each step writes a count message to the options' output stream. Roles and concepts
 * can also be created on demand while relationships are imported. Labels go into writable label
 * linkbases ending in cn.xml or en.xml, which are found once and kept in a LabelContext, and
 * relationship sets touched by label arcs are gathered in changedRelationshipSets.
 */
package net.obsavex.xbrl.excel.taxonomyImport;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.obsavex.xbrl.core.Arc;
import net.obsavex.xbrl.core.ArcEnd;
import net.obsavex.xbrl.core.ExtendedLink;
import net.obsavex.xbrl.core.ExtendedLinkSummary;
import net.obsavex.xbrl.core.IXbrlDocument;
import net.obsavex.xbrl.core.Label;
import net.obsavex.xbrl.core.Linkbase;
import net.obsavex.xbrl.core.Loc;
import net.obsavex.xbrl.core.PresentationArc;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.Relationship;
import net.obsavex.xbrl.core.RelationshipSet;
import net.obsavex.xbrl.core.RoleType;
import net.obsavex.xbrl.core.RoleTypeCollection;
import net.obsavex.xbrl.core.SchemaRef;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlDocument;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlSchema;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import system.io.IOHelper;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmNode;
import system.xml.schema.XmlSchema;
import system.xml.schema.XmlSchemaElement;

/**
 * Excel导入辅助类.
 */
public class ExcelImporter extends Importer
{
    /**
     * 导入消息输出流。
     */
    private OutputStream outputStream;

    /**
     * MOF中国财政部预置分类标准。
     */
    private TaxonomySet mofTaxonomy;

    /**
     * 扩展命名空间URI。
     */
    private String extendNamespaceURI;

    /**
     * Schemas of the extension namespace. The constructor's call to findTargetSchemas fills this
     * field, and later calls return it unchanged. It may end with null entries when some schemas
     * of the namespace are not XbrlSchema instances.
     */
    private XbrlSchema[] cachedSchemas;

    /**
     * Both a schema's target namespace and its taxonomy set's entry file must start with this
     * prefix for that set to be taken as the MOF taxonomy.
     */
    static final String MOF_NAMESPACE = "http://xbrl.mof.gov.cn/taxonomy/";

    /**
     * Relationship sets that addLabel has added label arcs to. Because this is a HashSet, each set
     * is recorded once however many labels go into it.
     */
    private Collection<RelationshipSet> changedRelationshipSets = new HashSet<RelationshipSet>();

    /**
     * 构造函数。
     * 
     * @param instance 允许为null
     * @param dts 不允许为null
     */
    public ExcelImporter(XbrlInstance instance, TaxonomySet dts)
    {
        super(instance, dts);
        // The namespace must be known before findTargetSchemas runs, because that method looks
        // schemas up by it and caches what it finds.
        initExtendNamespace();
        findTargetSchemas();

        // 查找当前DTS之外的MOF标准分类所在的分类标准集
        for (XmlSchema schema : dts.getSchemas())
        {
            String targetNamespace = schema.getTargetNamespace();
            // Only schemas outside this DTS's own schema set are considered. The first one whose
            // namespace starts with MOF_NAMESPACE, and whose TaxonomySet entry file starts with it
            // too, decides mofTaxonomy, and the loop stops there.
            if (targetNamespace != null && targetNamespace.startsWith(MOF_NAMESPACE)
                    && schema.getXmlSchemaSet() != this.dts)
            {
                // A schema set that is not a TaxonomySet is passed over.
                TaxonomySet taxonomy = (schema.getXmlSchemaSet() instanceof TaxonomySet)
                        ? (TaxonomySet) schema.getXmlSchemaSet() : null;
                if (taxonomy != null)
                {
                    if (taxonomy.getEntryFile() != null
                            && taxonomy.getEntryFile().startsWith(MOF_NAMESPACE))
                    {
                        mofTaxonomy = taxonomy;
                        break;
                    }
                }
            }
        }
    }

    /**
     * 初始化实例指示的扩展命名空间URI。
     */
    private void initExtendNamespace()
    {
        // Nothing happens when the URI is already set. With an instance, the first schemaRef whose
        // document is an XbrlSchema supplies the namespace, provided that schema is writable or
        // sits in the instance's directory. Without an instance, the DTS entry file supplies it
        // only when it is a writable XbrlSchema.
        if (StringUtils.isEmpty(this.extendNamespaceURI))
        {
            if (this.xbrlInstance != null)
            {
                for (XdmNode item = this.xbrlInstance.getFirstChild(); item != null; item = item
                        .getNextSibling())
                {
                    if (item instanceof SchemaRef)
                    {
                        IXbrlDocument file = this.dts
                                .getDocument(((SchemaRef) item).getDiscoveredUri(null));
                        // A read-only schema still counts when it sits beside the instance, e.g.
                        // file:/a/b/ext.xsd with file:/a/b/report.xml.
                        if (file != null && (file instanceof XbrlSchema)
                                && (file.isReadOnly() == false || this.isSameDirectory(file
                                        .getBaseURI(), this.xbrlInstance.getOwnerDocument()
                                        .getBaseURI())))
                        {
                            this.extendNamespaceURI = ((XbrlSchema) file).getTargetNamespace();
                            break;
                        }
                    }
                }
            }
            else
            {
                IXbrlDocument file = this.dts.getDocument(this.dts.getEntryFile());
                if (file != null && (file instanceof XbrlSchema) && file.isReadOnly() == false)
                {
                    this.extendNamespaceURI = ((XbrlSchema) file).getTargetNamespace();
                }
            }
        }
    }

    /**
     * 查找本次导入所有可能更新的本地剧本。
     * 
     * @return 可能为[0..N]个XBRL项目预置标准/扩展剧本
     */
    private XbrlSchema[] findTargetSchemas()
    {
        // Once cachedSchemas is set, it is returned without another lookup.
        if (cachedSchemas != null)
            return cachedSchemas;
        String targetNamespace = this.extendNamespaceURI;
        // An empty namespace yields a fresh empty array that is not cached, so a later call looks
        // again.
        if (StringUtils.isEmpty(targetNamespace))
            return new XbrlSchema[0];
        // When the DTS indexes no schemas under the namespace, a linear scan falls back to the
        // first writable XbrlSchema whose namespace matches, ignoring case.
        XmlSchema[] taxonomySchemas = this.dts.getSchemas(targetNamespace);
        if (taxonomySchemas == null || taxonomySchemas.length == 0)
        {
            for (XmlSchema schema : this.dts.getSchemas())
            {
                if ((schema instanceof XbrlSchema))
                {
                    XbrlSchema xbrlSchema = (XbrlSchema) schema;
                    if (!xbrlSchema.isReadOnly()
                            && xbrlSchema.getTargetNamespace().equalsIgnoreCase(targetNamespace))
                    {
                        return cachedSchemas = new XbrlSchema[] { xbrlSchema };
                    }
                }
            }
            return cachedSchemas = new XbrlSchema[0];
        }
        // A single schema is wrapped as it is. If it is not an XbrlSchema, an empty array is
        // cached instead.
        if (taxonomySchemas.length == 1)
        {
            if (taxonomySchemas[0] instanceof XbrlSchema)
                return cachedSchemas = new XbrlSchema[] { (XbrlSchema) taxonomySchemas[0] };
            return cachedSchemas = new XbrlSchema[0];
        }
        // The array keeps the source length. With three schemas, one of which is not an
        // XbrlSchema, the result is [s1, s2, null]; findWritableSchema skips null entries.
        cachedSchemas = new XbrlSchema[taxonomySchemas.length];
        int i = 0;
        for (int ii = 0; ii < taxonomySchemas.length; ii++)
        {
            if (taxonomySchemas[ii] instanceof XbrlSchema)
                cachedSchemas[i++] = (XbrlSchema) taxonomySchemas[ii];
        }
        return cachedSchemas;
    }

    /**
     * 判断两个路径在相同的目录下。用于判定指示的扩展剧本是否匹配指定的实例。
     * 
     * @param path1
     * @param path2
     * @return true表示在同一个目录下
     */
    private boolean isSameDirectory(String path1, String path2)
    {
        // Compares the parts before the last separator. It tries '/' on both paths first, and '\'
        // only when either path lacks '/'. For example, "file:/a/b/x.xsd" and "file:/a/b/y.xml"
        // both cut to "file:/a/b" and match, while a path with no separator at all gives false.
        if (path1 == null || path2 == null)
            return false;
        int end1 = path1.lastIndexOf('/');
        int end2 = path2.lastIndexOf('/');
        if (end1 != -1 && end2 != -1)
        {
            path1 = path1.substring(0, end1);
            path2 = path2.substring(0, end2);
            return path1.equals(path2);
        }
        end1 = path1.lastIndexOf('\\');
        end2 = path2.lastIndexOf('\\');
        if (end1 != -1 && end2 != -1)
        {
            path1 = path1.substring(0, end1);
            path2 = path2.substring(0, end2);
            return path1.equals(path2);
        }
        return false;
    }

    /**
     * 查找可写的本地剧本：从允许更新的剧本中选取第一个。
     * 
     * @return 找到的第一个可写剧本
     */
    private XbrlSchema findWritableSchema()
    {
        // Returns the first non-null, writable schema among the cached target schemas, or null
        // when there is none. ImportExcel stops with false on null.
        XbrlSchema[] schemas = this.findTargetSchemas();
        if (schemas == null || schemas.length <= 0)
        {
            return null;
        }
        for (XbrlSchema schema : schemas)
        {
            if (schema != null && !schema.isReadOnly())
            {
                return schema;
            }
        }
        return null;
    }

    /**
     * 从Excel文件导入XBRL元数据。
     * 
     * @param options 导入XBRL元数据时可用配置
     * @return true表示有效地导入了元数据
     * @throws InvalidFormatException
     * @throws IOException
     */
    public boolean ImportExcel(ImportExcelOptions options) throws InvalidFormatException,
            IOException
    {
        // A missing instance, DTS or options, or options that report empty, end the import before
        // the file is opened.
        if (xbrlInstance == null || dts == null || options == null || options.isEmpty())
            return false;
        // The stream is kept in a field because every import step writes its count message to it.
        this.outputStream = options.getOut();

        // 开始导入过程
        Workbook workbook = WorkbookFactory.create(options.getFile());

        // Only XSSF workbooks are accepted; any other kind of workbook returns false without
        // importing.
        if (workbook == null || (workbook instanceof XSSFWorkbook) == false)
        {
            return false;
        }
        // The steps then run in a fixed order. Concepts come first so that labels can find the new
        // elements by name, and roles come next. Relationships come last, and that step may still
        // create missing roles and concepts itself.
        XSSFWorkbook xssfWorkbook = (XSSFWorkbook) workbook;

        boolean doImport = false; // 文件中有效导入了数据

        // 查找可用扩展剧本
        XbrlSchema targetSchema = this.findWritableSchema();
        // Without a writable schema in the extension namespace nothing can be written, so the
        // workbook is never read.
        if (targetSchema == null)
        {
            return false;
        }

        // 读取Excel
        ExcelReader reader = new ExcelReader(xssfWorkbook);

        // 导入元素
        int importedRelationship = this
                .importElements(targetSchema, reader.readConcepts(), options);

        // 导入元素标签
        importedRelationship += this.importLabels(targetSchema, reader.readLabels(), options);

        // 导入角色
        importedRelationship += this.importRoles(targetSchema, reader.readRoles(), options);

        // 导入关系
        importedRelationship += this.importRelationships(targetSchema, reader.readRelationships(), options);

        // The four counts are summed, so the result is true when any step reports something added,
        // and false only when all four report zero.
        if (importedRelationship != 0)
        {
            doImport = true;
        }

        return doImport;
    }

    /**
     * 导入元素之间的展示关系.
     * 
     * @param readConcepts
     * @param options
     * 
     * @return 导入的元素关系个数。
     */
    private int importRelationships(XbrlSchema targetSchema,
            Map<String, ImportConcept> readConcepts, ImportExcelOptions options)
    {
        // Keys of readConcepts are role URIs. Each value is a root whose children are parent
        // concepts and whose grandchildren are their presentation children. c counts only arcs
        // created here, not existing ones that are reused.
        int c = 0;
        // For the current parent, holds the relationships found or created so far, in order; its
        // last entry sets the order of the next new arc.
        List<Relationship> targetRels = new ArrayList<Relationship>();

        for (Map.Entry<String, ImportConcept> pair : readConcepts.entrySet())
        {
            String roleType = pair.getKey();
            ImportConcept parent = pair.getValue();
            RelationshipSet rels = this.dts.getRelationshipSet(QNameConstants.presentationLink,
                    roleType);
            // With no presentation relationship set for the role, the role is first created in the
            // target schema, and then the set is looked up again. If the second lookup still gives
            // null, the role is skipped.
            if (rels == null)
            {
                // 没有对应的角色
                ImportRole role = new ImportRole();
                // The role URI and definition are taken from the root node, not from the map key.
                role.setRoleURI(parent.getRoleURI());
                role.setDefinition(parent.getDefinition());
                List<ImportRole> optionRoles = new ArrayList<ImportRole>();
                optionRoles.add(role);
                // importRoles writes into the target schema and keeps its own count, which is not
                // added to c.
                this.importRoles(targetSchema, optionRoles, options);
                rels = this.dts.getRelationshipSet(QNameConstants.presentationLink, roleType);
                if (rels == null)
                {
                    continue;
                }
            }

            // Declared once per role, so every new arc of one role goes into the same writable
            // link, and the next role looks up its own.
            ExtendedLinkSummary linkSummary = null;
            IQName arcName = QNameConstants.presentationArc;
            for (ImportConcept node : parent.getChildNodes())
            {
                // Cleared for each parent, so the order numbering restarts for every parent.
                targetRels.clear();
                // Concepts are looked up by id first. A parent missing from the DTS is created in
                // the target schema from the workbook row and then looked up again by the row's
                // id.
                XbrlConcept fromElement = dts.getConceptById(node.getId());

                // 如果使用Excel导入，元素表中可能没有对应的元素
                if (fromElement == null)
                {
                    this.createConcept(targetSchema, node);
                    fromElement = dts.getConceptById(node.getId());
                }

                // Re-resolving by QName gives the concept object the DTS holds, which
                // findRelationship compares by identity.
                fromElement = dts.getConcept(fromElement.getQName());
                if (fromElement == null)
                {
                    continue;
                }

                for (ImportConcept child : node.getChildNodes())
                {
                    XbrlConcept toElement = dts.getConceptById(child.getId());
                    // 如果使用Excel导入，元素表中可能没有对应的元素
                    if (toElement == null)
                    {
                        this.createConcept(targetSchema, child);
                        toElement = dts.getConceptById(child.getId());
                    }
                    toElement = dts.getConcept(toElement.getQName());
                    if (toElement == null)
                    {
                        continue;
                    }

                    Relationship targetRel = null;
                    // An existing matching arc is reused. It only serves as a predecessor for
                    // ordering and is not counted.
                    targetRel = this.findRelationship(rels, fromElement, toElement, child);
                    if (targetRel != null)// 已存在相同的父子关系
                    {
                        targetRels.add(targetRel);
                        continue;
                    }

                    // The writable link is found only when a role first needs a new arc. If the
                    // set has no writable relationship, each new child of that role is skipped.
                    if (linkSummary == null)
                    {
                        ExtendedLink outElement = findWritableLink(rels);
                        if (outElement == null)
                        {
                            continue;
                        }
                        else
                        {
                            linkSummary = new ExtendedLinkSummary(outElement, dts);
                        }
                    }

                    // The order is the last recorded sibling's order plus ORDER_STEP. With no
                    // siblings yet it is 0 + 0.1 = "0.1", and after a sibling with order 0.2 it is
                    // "0.3". toPlainString keeps exponent notation out of the attribute.
                    targetRel = linkSummary.addRelationship(fromElement, toElement, arcName,
                            "http://www.xbrl.org/2003/arcrole/parent-child",
                            (targetRels.isEmpty() ? BigDecimal.ZERO : targetRels.get(
                                    targetRels.size() - 1).arc().getOrder()).add(ORDER_STEP)
                                    .toPlainString());

                    // A preferredLabel attribute is set only when the row gives a non-empty
                    // preferred label.
                    String attrValue = child.getPreferedLabel();
                    if (!StringUtils.isEmpty(attrValue))
                    {
                        ((PresentationArc) targetRel.arc()).setAttribute(
                                QNameConstants.preferredLabel, attrValue);
                    }
                    ++c;
                    targetRels.add(targetRel);
                }
            }
        }
        IOHelper.writeMessage(outputStream, "导入" + c + "个元素关系；");
        return c;
    }

    /**
     * Gap between the orders of consecutive arcs added under one parent.
     */
    final static BigDecimal ORDER_STEP = new BigDecimal("0.1");

    /**
     * Built lazily by getLabelDocuments and reused for every label this importer adds.
     */
    private LabelContext labelDocs;

    /**
     * Walks head's child relationships in the set's order. It returns the first one whose target
     * is the same object as tail, that is optional, and whose presentation arc has a preferred
     * label equal to the imported one; otherwise it returns null.
     */
    private Relationship findRelationship(RelationshipSet relationshipSet, Object head,
            Object tail, ImportConcept importElement)
    {
        Relationship result = null;
        for (Relationship rel : relationshipSet.getChildren(head))
        {
            if (rel.toTarget() == tail && rel.isOptional() && rel.arc() instanceof PresentationArc
                    && ((PresentationArc) rel.arc()).getPreferredLabel().equals(
                            importElement.getPreferedLabel()))
            {
                result = rel;
                break;
            }
        }
        return result;
    }

    /**
     * Takes the extended link that owns the arc of the first writable relationship in the set, and
     * returns null when the set has none.
     */
    private ExtendedLink findWritableLink(RelationshipSet rels)
    {
        ExtendedLink link = null;
        for (Relationship rel : rels.getRelationships())
        {
            if (!rel.isReadOnly())
            {
                link = rel.arc().getOwnerExtended();
                break;
            }
        }
        return link;
    }

    /**
     * 导入扩展元素.
     * 
     * @param targetSchema 目标扩展剧本
     * @param elements 扩展元素表
     * @param options
     * 
     * @return 导入的扩展元素个数。
     */
    private int importElements(XbrlSchema targetSchema, List<ImportConcept> elements,
            ImportExcelOptions options)
    {
        // A workbook concept is created only when its prefix matches the schema's prefix for its
        // own namespace, ignoring case, and no element of that name exists yet. Any prefix matches
        // when the schema declares none.
        if (options == null || elements == null)
            return 0;

        int c = 0;
        for (ImportConcept element : elements)
        {
            XmlSchemaElement xmlSchemaElement = targetSchema.getElementByName(element.getName());
            String prefix = targetSchema.getPrefixOfNamespace(targetSchema.getTargetNamespace());
            // For a schema that maps "ext" to its namespace, a row with prefix "EXT" is imported
            // and a row with "ifrs" is skipped.
            if (prefix == null || prefix.equalsIgnoreCase(element.getPrefix()))
            {
                if (xmlSchemaElement != null)
                    continue;
                if (this.createConcept(targetSchema, element))
                {
                    ++c;
                }
            }
        }
        IOHelper.writeMessage(outputStream, "导入" + c + "个扩展元素；");
        return c;
    }

    /**
     * 导入(扩展)元素的标签.
     * 
     * @param url
     * @param labels
     * @param options
     * 
     * @return 导入的元素标签个数。
     */
    private int importLabels(XbrlSchema url, List<ImportLabel> labels, ImportExcelOptions options)
    {
        // Labels are added only for names already defined in the target schema, so this step
        // relies on importElements having run first.
        if (options == null || labels == null)
            return 0;

        int c = 0;
        LabelContext labelContext = this.getLabelDocuments();
        if (labelContext != null)
        {
            for (ImportLabel label : labels)
            {
                XmlSchemaElement element = url.getElementByName(label.getName());
                if (element != null)
                {
                    // Each row's label and title are replaced by "label" plus the element name,
                    // e.g. "labelCash" for Cash. addLabel later appends a suffix if that id is
                    // already taken.
                    label.setLabel("label" + label.getName());
                    label.setTitle("label" + label.getName());
                    // The count rises for every concept found here, whatever addLabel returns.
                    if (element instanceof XbrlConcept)
                    {
                        this.addLabel((XbrlConcept) element, label, labelContext);
                        ++c;
                    }
                }
            }
        }
        IOHelper.writeMessage(outputStream, "导入" + c + "个元素标签；");
        return c;
    }

    /**
     * 导入扩展角色.
     * 
     * @param targetSchema 目标扩展剧本
     * @param roles
     * @param options
     * 
     * @return 导入的扩展角色个数。
     */
    private int importRoles(XbrlSchema targetSchema, List<ImportRole> roles,
            ImportExcelOptions options)
    {
        // Creates a role type in the target schema for each role URI that is non-empty and not yet
        // defined anywhere in the DTS.
        if (options == null || roles == null)
            return 0;

        int c = 0;
        // Collected once per call and grown as roles are created, so a URI repeated in the input
        // produces only one role type.
        List<String> dtsRoleTypes = this.collectRoleURIs();
        for (ImportRole role : roles)
        {
            String roleURI = role.getRoleURI();
            if (StringUtils.isNotEmpty(roleURI) && !dtsRoleTypes.contains(roleURI))
            {
                // Each new role is declared usable on presentation, definition and calculation
                // links.
                RoleType roleType = targetSchema.createRoleType(roleURI, role.getId());
                roleType.createDefinition().setInnerText(role.getDefinition());

                // 角色usedOn要素
                roleType.createUsedOn(IQName.get("http://www.xbrl.org/2003/linkbase", "presentationLink"));
                roleType.createUsedOn(IQName.get("http://www.xbrl.org/2003/linkbase", "definitionLink"));
                roleType.createUsedOn(IQName.get("http://www.xbrl.org/2003/linkbase", "calculationLink"));

                targetSchema.addRoleType(roleType);
                dtsRoleTypes.add(roleURI);
                ++c;
            }
        }
        IOHelper.writeMessage(outputStream, "导入" + c + "个角色;");
        return c;
    }

    /**
     * 在剧本、链接库中查找是否定义了指定角色。
     * 
     * @param roleURI
     * @return true/false
     */
    private boolean hasRoleType(String roleURI)
    {
        // Matches roleURI against every role type of the DTS, ignoring case. An empty URI or an
        // empty collection gives false.
        RoleTypeCollection roleTypes = this.dts.getRoleTypes();
        if (!StringUtils.isNotEmpty(roleURI) || roleTypes == null || roleTypes.isEmpty())
            return false;

        for (RoleType roleType : roleTypes)
        {
            if (roleURI.equalsIgnoreCase(roleType.getRoleURI()))
                return true;
        }
        return false;
    }

    /**
     * 收集整个DTS中的角色URI.
     * 
     * @return DTS中所有的角色URI
     */
    private List<String> collectRoleURIs()
    {
        // Collects the distinct role URIs of the DTS in collection order, compared exactly rather
        // than ignoring case. An empty collection gives an empty list that importRoles can still
        // add to.
        RoleTypeCollection roleTypes = this.dts.getRoleTypes();
        if (roleTypes == null || roleTypes.isEmpty())
            return new ArrayList<String>();

        List<String> roleURIs = new ArrayList<String>();
        for (RoleType roleType : roleTypes)
        {
            String roleURI = roleType.getRoleURI();
            if (!roleURIs.contains(roleURI))
            {
                roleURIs.add(roleURI);
            }
        }
        return roleURIs;
    }

    /**
     * Builds a concept from the workbook row, adds it to the target schema and attaches the row's
     * labels through addLabel. It returns true whether or not label documents were found.
     */
    private boolean createConcept(XbrlSchema targetSchema, ImportConcept element)
    {
        String uri = targetSchema.getTargetNamespace();
        String name = element.getName();

        XbrlConcept ele = new XbrlConcept(targetSchema, true);
        ele.setName(name);
        ele.setSchemaTypeName(element.getType());
        // The id is the schema's prefix for its namespace, an underscore and the name, e.g.
        // "ext_Cash". importRelationships looks a new concept up by the row's id, so the two must
        // agree.
        ele.setId(targetSchema.getPrefixOfNamespace(uri) + "_" + element.getName());
        ele.setPeriodType(element.getPeriodType());
        ele.setBalance(element.getBalance());
        ele.setSubstitutionGroup(element.getSubstitutionGroup());
        ele.setAbstract(element.isAbstract());
        targetSchema.addConcept(ele);

        LabelContext labelContext = this.getLabelDocuments();
        if (labelContext != null)
        {
            for (ImportLabel label : element.getLabels())
            {
                // Links each label row back to its concept row before the label is added.
                label.setProperty(element); // 关联当前元素对象
                this.addLabel(ele, label, labelContext);
            }
            return true;
        }
        return true;
    }

    /**
     * 添加对应元素的标签。本方法保证将在语言描述文件创建对应参考标签：<link:loc
     * xlink:type="locator" xlink:href="prefix.xsd#Concept_QName" xlink:label="locXXXXX" /> <link:label
     * xlink:label="XXXXX" xlink:role="" xml:lang="zh-CN" />... <link:labelArc
     * xlink:type="arc" xlink:arcrole="http://www.xbrl.org/2003/arcrole/concept-label" order="1"
     * xlink:from="locXXXXX" xlink:to="XXXXX" /> 创建好loc引用后保留loc的label值，以后再参考该元素将使用该loc标签值进行label arc构造。
     * 
     * @param concept
     * @param label
     * @param context
     * @return true表示添加了标签
     */
    @SuppressWarnings("unchecked")
    private boolean addLabel(XbrlConcept concept, ImportLabel label, LabelContext context)
    {
        // The language prefix picks the document: "zh-CN" goes to the Chinese label linkbase and
        // "en-US" to the English one. Any other language, or an empty one, adds nothing and
        // returns false.
        String lang = label.getLang();
        if (StringUtils.isEmpty(lang))
        {
            return false;
        }
        XbrlDocument doc = null;
        if (lang.startsWith("zh"))
        {
            doc = context.chineseDocument;
        }
        else if (lang.startsWith("en"))
        {
            doc = context.englishDocument;
        }
        if (doc == null)
            return false;

        // getLabelDocuments only chose documents whose root is a Linkbase, so the cast holds for
        // them.
        Linkbase webElement = (Linkbase) doc.getDocumentElement();

        Loc webLoc = null;
        String locLabel = null;
        // A fresh index of every extended link in both label documents is built on each call.
        Map<ExtendedLink, ExtendedLinkSummary> summaryMap = context.buildSummaryMap();
        List<ExtendedLink> links = webElement.getExtendedLinks(QNameConstants.labelLink);
        if (links == null || links.size() == 0)
            return false;

        // 只在第一个标签扩展链接中添加标签
        ExtendedLink outLink = links.get(0);

        // 查找是否已存在引用该元素的loc
        for (Relationship rel : (List<Relationship>) (List) outLink.getRelationships())
        {
            // An existing relationship from this concept supplies the loc and its xlink:label. A
            // further label for the same concept therefore shares that loc.
            if (rel.fromConcept() == concept)
            {
                webLoc = (Loc) rel.fromPoint();
                locLabel = rel.fromLabel();
                break;
            }
        }

        // 在标签文件中没有对应的元素引用，新建即可
        if (webLoc == null)
        {
            // 取得该链接的索引
            ExtendedLinkSummary summary = summaryMap.get(outLink);
            // Without an index for the link, nothing can be added.
            if (summary == null)
                return false;
            String quark = concept.getQName().getLocalPart();
            // When the local name is already used as an xlink:label, a loc that already points to
            // this concept is reused. Otherwise the first free suffix from 2 is taken: if "Cash"
            // and "Cash_2" are both taken, the label becomes "Cash_3".
            if (summary.hasArcEnds(quark))
            {
                boolean another = false;
                int c = 1;
                for (ArcEnd end : (List<ArcEnd>) (List) summary.getArcEnds(quark))
                {
                    if (end instanceof Loc)
                    {
                        if (((Loc) end).getFinalTarget() == concept)
                        {
                            another = true;
                            webLoc = (Loc) end;
                            locLabel = quark;// 标签元素属性：xlink:label="Unearned_Revenue"
                                             // xlink:title="Unearned Revenue."
                            break;
                        }
                    }
                }
                if (!another)
                {
                    while (summary.hasArcEnds(quark + "_" + (++c)))// 如果元素名中有重复的下滑线，可能导致引用的冲突，以后还需要审查是否有保留下划线“_”的问题
                        ;
                    locLabel = quark + "_" + c;
                }
            }
            else
            {
                locLabel = quark;// loc标签属性：xlink:label="Repurchase_Agreements_Matured_In_Overnight_And_Continuous"
                                 // xlink:title="Repurchase Agreements Matured In Overnight And Continuous"
            }

            // The loc has to exist before the arc below names its label in xlink:from.
            if (webLoc == null)
            {
                // 在label link中创建一条loc引用，必须在arc构造前完成
                webLoc = outLink.createLoc(null, locLabel);// 注意标签id前序的命名规则
                outLink.appendChild(webLoc);
                webLoc.setTarget(concept);

                // Registering the loc in the index lets later suffix searches in this call see its
                // label.
                summary.putEnd(webLoc);
            }
        }

        // 取得该链接的索引
        ExtendedLinkSummary summary = summaryMap.get(outLink);

        // 创建一个label标签，存放标签文本
        String labelId = label.getLabel();
        // A taken label id gets the first free suffix starting from 2, e.g. "labelCash" becomes
        // "labelCash_2".
        if (summary.hasArcEnds(labelId))
        {
            // 标签id已存在时追加序号避免命名冲突
            int c = 1;
            while (summary.hasArcEnds(labelId + "_" + (++c)))
                ;
            labelId = labelId + "_" + c;
        }

        // The label resource carries the row's role, language, text and title.
        Label webLabel = (Label) outLink.createResource(QNameConstants.label, labelId,
                label.getRole());
        webLabel.setLang(label.getLang());
        webLabel.setInnerText(label.getValue());
        webLabel.setTitle(label.getTitle());
        outLink.appendChild(webLabel);

        summary.putEnd(webLabel);

        // 建立关联关系
        Arc webArc = outLink.createArc(QNameConstants.labelArc, "http://www.xbrl.org/2003/arcrole/concept-label", "1.0");
        // The arc runs from the loc's label to the new label id, with the concept-label arcrole
        // and order 1.0.
        webArc.setFrom(locLabel);
        webArc.setTo(labelId);
        outLink.appendChild(webArc);

        // 单向关系补充进关系集和索引表
        summary.addRelationship(webLoc, webLabel, webArc);
        // The relationship set of the new arc is recorded in changedRelationshipSets; a null set
        // is not recorded.
        RelationshipSet relSet = summary.getRelationshipSet();
        if (relSet != null)
        {
            this.changedRelationshipSets.add(relSet);
        }

        return true;
    }

    /**
     * 设置/查找添加本次标签的目标文档。
     * 
     * @return 返回文档
     */
    private LabelContext getLabelDocuments()
    {
        // Built once. It scans writable XbrlDocuments whose base URI ends in cn.xml or en.xml and
        // whose root linkbase has at least one labelLink, storing each by that ending, and a later
        // match replaces an earlier one. The context is returned even when neither document is
        // found, in which case addLabel returns false.
        if (this.labelDocs == null)
        {
            this.labelDocs = new LabelContext();
            // 查找目标文档
            for (IXbrlDocument file : this.dts.getDocuments())
            {
                if (file == null || file.isReadOnly() || !(file instanceof XbrlDocument))
                {
                    continue;
                }
                String path = file.getBaseURI();
                if (path == null || (!path.endsWith("cn.xml") && !path.endsWith("en.xml")))
                {
                    continue;
                }

                XbrlDocument doc = (XbrlDocument) file;

                if (doc.getDocumentElement() != null)
                {
                    if (doc.getDocumentElement() instanceof Linkbase)
                    {
                        for (ExtendedLink reference : ((Linkbase) doc.getDocumentElement())
                                .getExtendedLinks())
                        {
                            // The loop stops at the first labelLink, since only the document
                            // matters here.
                            if (reference.getNodeName().equals(QNameConstants.labelLink))
                            {
                                if (path.endsWith("cn.xml"))
                                {
                                    this.labelDocs.chineseDocument = doc;
                                }
                                else if (path.endsWith("en.xml"))
                                {
                                    this.labelDocs.englishDocument = doc;
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }
        return this.labelDocs;
    }

    /**
     * 标签文档引用。
     */
    class LabelContext
    {
        /**
         * Holds the chosen Chinese and English label documents. It is an inner class, so
         * indexLinks can reach the importer's dts.
         */
        XbrlDocument chineseDocument = null;// 替换标签文档
        XbrlDocument englishDocument = null;// 替换标签文档
        /**
         * Replaced on every buildSummaryMap call.
         */
        Map<ExtendedLink, ExtendedLinkSummary> summaryMap = null;// 分类标签中文档对应的分类Link索引集合

        /**
         * 是否有缺少的对应的文档。
         * 
         * @return true表示有文档没有找到
         */
        public boolean isMissingDocument()
        {
            // True when either language document is missing.
            if (this.chineseDocument == null || this.englishDocument == null)
            {
                return true;
            }
            return false;
        }

        /**
         * 为指定标签文档创建对应的索引表。
         * 
         * @param doc
         * @param summaryMap
         */
        private void indexLinks(XbrlDocument doc, Map<ExtendedLink, ExtendedLinkSummary> summaryMap)
        {
            // Indexes each ExtendedLink that is a direct child of the document element, keyed by
            // the link object. A null document adds nothing.
            if (doc == null)
                return;
            for (XdmNode node = doc.getDocumentElement().getFirstChild(); node != null; node = node
                    .getNextSibling())
            {
                if (node instanceof ExtendedLink)
                {
                    ExtendedLink link = (ExtendedLink) node;
                    summaryMap.put(link, new ExtendedLinkSummary(link, dts));
                }
            }
        }

        /**
         * 创建索引表。
         * 
         * @return 标签链接与其索引的映射
         */
        public Map<ExtendedLink, ExtendedLinkSummary> buildSummaryMap()
        {
            // Both documents share one map, so addLabel can look up links of either language in
            // it.
            this.summaryMap = new HashMap<ExtendedLink, ExtendedLinkSummary>();
            this.indexLinks(this.chineseDocument, summaryMap);
            this.indexLinks(this.englishDocument, summaryMap);
            return this.summaryMap;
        }
    }

    /**
     * 获取扩展命名空间URI。
     * 
     * @return the extendNamespaceURI
     */
    public String getExtendNamespaceURI()
    {
        return extendNamespaceURI;
    }

    /**
     * 设置扩展命名空间URI。
     * 
     * @param extendNamespaceURI the extendNamespaceURI to set
     */
    public void setExtendNamespaceURI(String extendNamespaceURI)
    {
        // The constructor has already derived the namespace and cached the target schemas from it
        // before this setter can run.
        this.extendNamespaceURI = extendNamespaceURI;
    }
}
