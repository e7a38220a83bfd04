/*
 * Converts a demo XBRL report so that its roles match a standard role-code scheme. convert()
 * copies the report folder into an output subfolder and loads the instance from there. It then
 * pulls the imports of any entry-point schema into the extension schema and copies read-only
 * labels into editable label links. Next it derives new role URIs, codes and titles for each
 * RoleTypeRename and moves the old roles' relationship trees into the new roles, inserting
 * abstract concepts where needed. Finally it deletes renamed roles, saves every modified editable
 * document, reloads the DTS and optionally repoints menu.xml entries to the new roles. Fields such
 * as dts, entrySchema, entryBaseUri, renameMap and linkSummaries are set during convert() and
 * shared by the private helpers, so those helpers only work after convert() has set them in that
 * order.
 */
package net.obsavex.xbrl.filing.conv;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.obsavex.xbrl.core.Arc;
import net.obsavex.xbrl.core.ArcUse;
import net.obsavex.xbrl.core.Definition;
import net.obsavex.xbrl.core.DefinitionArc;
import net.obsavex.xbrl.core.ExtendedLink;
import net.obsavex.xbrl.core.ExtendedLinkSummary;
import net.obsavex.xbrl.core.HandlerContext;
import net.obsavex.xbrl.core.IXbrlDocument;
import net.obsavex.xbrl.core.Label;
import net.obsavex.xbrl.core.Linkbase;
import net.obsavex.xbrl.core.Loc;
import net.obsavex.xbrl.core.PeriodType;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.Relationship;
import net.obsavex.xbrl.core.RelationshipSet;
import net.obsavex.xbrl.core.Resource;
import net.obsavex.xbrl.core.RoleRef;
import net.obsavex.xbrl.core.RoleType;
import net.obsavex.xbrl.core.SchemaRef;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlContentType;
import net.obsavex.xbrl.core.XbrlDocument;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlLoader;
import net.obsavex.xbrl.core.XbrlMessage;
import net.obsavex.xbrl.core.XbrlSchema;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import system.io.FastByteArrayInputStream;
import system.io.IOHelper;
import system.qizx.api.CompilationException;
import system.qizx.api.DataModelException;
import system.qizx.api.EvaluationException;
import system.qizx.api.ItemSequence;
import system.qizx.api.Node;
import system.qizx.api.QName;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.web.HttpUtility;
import system.xml.schema.XmlSchema;
import system.xml.schema.XmlSchemaElement;
import system.xml.schema.XmlSchemaExternal;
import system.xml.schema.XmlSchemaImport;
import system.xmlmind.util.ArrayUtil;

/**
 * 逻辑：
 * 1） 分析demo文件的报告结构，映射到标准报告，包括标准的角色类型、role-code等，
 * 2） 重新组织整个报告的组织结构及链接库、定义等
 * 3） 删除被重命名的旧角色
 */
public class ReuseReport {
    /**
     * Instance being converted; if it is set before convert(), loadInstance keeps it, so
     * instancePath stays null and the DTS is neither reloaded from the copies nor used to locate
     * menu.xml beyond reportBaseDir.
     */
    private XbrlInstance instance;
    /**
     * Caller-supplied renames in processing order; buildRenameMap handles them in this order, so
     * earlier entries create role types and abstract concepts that later entries may find and
     * reuse.
     */
    private List<RoleTypeRename> orderedRoleRenames;
    private int codeLevel = 2;// 角色代码级别，取值只能是2或3
    /**
     * When null or empty, applyMenu reads menu.xml from the output folder instead; when set, these
     * bytes are parsed and saved as menu.xml in that folder.
     */
    private byte[] menuBytes;// 菜单
    private boolean changeMenu = true;// 是否修改菜单
    /**
     * Starts as the demo folder; convert() replaces it with the canonical path of its output
     * subfolder, so later steps and menu saving work on the copies.
     */
    private String reportBaseDir;// demo文件夹
    /**
     * Absolute path of the first file found that XbrlHelper recognises as an instance; stays null
     * when the instance was supplied, which skips the reload in convert().
     */
    private String instancePath;

    public XbrlInstance getXbrlInstance() {
        return instance;
    }

    public void setXbrlInstance(XbrlInstance xbrlInstance) {
        this.instance = xbrlInstance;
    }

    /**
     * 得到所有角色 roleURI列表
     */
    public List<RoleTypeRename> getOrderedRoleURIs() {
        // Lazily creates the list, so callers may add entries to the returned list directly
        // instead of calling the setter.
        if (orderedRoleRenames == null) {
            orderedRoleRenames = new ArrayList<RoleTypeRename>();
        }
        return orderedRoleRenames;
    }

    public void setOrderedRoleURIs(List<RoleTypeRename> orderedRoleURIs) {
        this.orderedRoleRenames = orderedRoleURIs;
    }

    public byte[] getMenuBytes() {
        return menuBytes;
    }

    public void setMenuBytes(byte[] menuBytes) {

        this.menuBytes = menuBytes;
    }

    public int getCodeLevel() {
        return codeLevel;
    }

    public void setCodeLevel(int codeLevel) {
        this.codeLevel = codeLevel;
    }

    public String getReportBaseDir() {
        return reportBaseDir;
    }

    public void setReportBaseDir(String reportBaseDir) {
        this.reportBaseDir = reportBaseDir;
    }

    /**
     * Does nothing when an instance is already set, so a supplied instance is never replaced by
     * the copies in the folder.
     */
    private void loadInstance() {
        if (instance != null)
            return;
        File reportPath = new File(reportBaseDir);
        instancePath = null;
        // Takes the first instance file in listFiles order, which the platform does not sort; a
        // folder with several instances may yield any of them.
        for (File f : reportPath.listFiles()) {
            if (XbrlHelper.isXbrlInstance(IOHelper.toInputStream(f))) {
                instancePath = f.getAbsolutePath();
                break;
            }
        }

        // If no file is recognised, instance stays null and convert() throws its "instance not
        // found" ConvertException.
        if (instancePath != null) {
            XbrlLoader loader = new XbrlLoader();
            loader.load(instancePath);
            instance = XbrlHelper.getXbrlInstance(loader.getDocument(instancePath));
        }
    }

    /**
     * Runs the whole conversion; the order of steps below matters because each step reads fields
     * the earlier steps set, and all edits are in memory until the save loop.
     */
    public void convert() throws Exception {
        if (StringUtils.isEmpty(reportBaseDir)) {
            throw new ConvertException("请先设置报告基础路径，好保存转换结果！");
        }
        // Output folder is created under the demo folder so the demo files themselves are left
        // unchanged.
        File outDir = new File(this.reportBaseDir + File.separatorChar + "output");
        if (!outDir.exists()) {
            outDir.mkdirs();
        }
        File rdir = new File(reportBaseDir);
        // Only top-level files are copied, subfolders are not, and a failed copy is silently
        // ignored, so a missing copy shows up later as a missing instance or schema.
        for (File rf : rdir.listFiles()) {
            if (rf.isFile()) {
                try {
                    FileUtils.copyFileToDirectory(rf, outDir);
                } catch (Exception e) {
                }
            }
        }

        // From here on every path built from reportBaseDir, including label files and menu.xml,
        // points into the output folder.
        this.reportBaseDir = outDir.getCanonicalPath();
        loadInstance();

        if (instance == null) {
            throw new ConvertException("没有找到实例文档！");
        }
        // workingDts keeps the pre-save DTS; dts is replaced after saving, and applyMenu compares
        // old-role results against workingDts.
        dts = instance.getOwnerDTS();
        workingDts = dts;
        entrySchema = null;
        // The entry schema is the first schemaRef of the instance that resolves to a schema
        // document in the DTS; later schemaRefs are ignored.
        for (XdmNode node = instance.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof SchemaRef) {
                URI uri = ((SchemaRef) node).getDiscoveredUri(instance);
                IXbrlDocument doc = instance.getOwnerDTS().getDocument(uri);
                if (doc instanceof XbrlSchema) {
                    entrySchema = (XbrlSchema) doc;
                    break;
                }
            }
        }

        if (entrySchema == null) {
            throw new Exception("没有找到扩展模式文件（*.xsd）！");
        }

        // targetPrefix becomes the prefix of ids for new abstract concepts, in the form
        // prefix_name.
        targetPrefix = entrySchema.getPrefixOfNamespace(entrySchema.getTargetNamespace());
        String tns = entrySchema.getTargetNamespace();
        // For an http namespace, the search for '/' starts at index 8, just past the scheme and
        // its two slashes, so entryBaseUri keeps only scheme and host; with no further slash the
        // whole namespace is used, and other namespaces are kept as they are.
        if (tns.startsWith("http://")) {
            int i = tns.indexOf('/', 8);
            entryBaseUri = (i == -1) ? tns : tns.substring(0, i);
        } else {
            entryBaseUri = tns;
        }

        // Must run before the renames so that concepts and labels of the inlined entry-point
        // imports are in the entry schema's imports when concepts are looked up.
        inlineEntryPointImports();
        collectLabelLinks();// 收集标签链 容器等

        // The rename steps call addLabel, which goes through getLabelLink and needs linkSummaries
        // and labelRelationships that collectLabelLinks sets.
        buildRenameMap();// 需要在collectLabelLinks之后

        // Old roles are removed only after every rename has copied their relationships into new
        // roles, because renames read the old relationship sets.
        collectRemovedRoles();

        // Only documents that are both modified and editable are written, each to the local path
        // of its own URI inside the output folder.
        for (IXbrlDocument doc : this.dts.getDocuments()) {
            if (doc.isModified() && !doc.isReadOnly()) {
                String path = HttpUtility.toLocalPath(doc.getDocUri());
                doc.save(path);
            }
        }

        // Reloading with CallbackHandlerContext sends loader messages to the callback and gives
        // applyMenu a DTS built from the saved files.
        if (!StringUtils.isEmpty(instancePath)) {
            XbrlLoader loader = new XbrlLoader();
            loader.setHandlerContext(new CallbackHandlerContext());
            loader.load(instancePath);
            dts = loader.getActiveDTS();
        }
        // The menu step runs last because it checks the new roles against the reloaded DTS.
        if (isChangeMenu()) {
            applyMenu();
        }
    }

    /**
     * Rewrites each roleURI attribute in the menu to the first new role whose presentation tree
     * holds the entry's rootElement concept; entries that cannot be matched are logged and left
     * unchanged, and the document is saved in all cases once loaded.
     */
    private void applyMenu() throws XMLStreamException, IOException, CompilationException, EvaluationException {
        XdmDocument menuDoc = new XdmDocument();
        // With no menu bytes and no menu.xml in the output folder, the method returns without
        // saving anything.
        if (getMenuBytes() == null || getMenuBytes().length == 0) {
            String menuPath = reportBaseDir + File.separator + "menu.xml";
            if (!new File(menuPath).exists())
                return;
            menuDoc.load(menuPath);
        } else {
            // Setting the base URI before loading from bytes gives the document a file location,
            // which the final save uses.
            menuDoc.setBaseURI(reportBaseDir + File.separator + "menu.xml");
            menuDoc.load(new FastByteArrayInputStream(getMenuBytes()));
        }
        // Every element of any name that carries a roleURI attribute is treated as a menu entry.
        ItemSequence seq = menuDoc.selectItems("//*[@roleURI]");
        if (seq == null)
            return;
        while (seq.moveToNextItem()) {
            XdmElement node = (XdmElement) seq.getNode();
            String roleURI = node.getAttributeValue("roleURI");

            // renameMap is keyed by old role URI, so only entries that point at a role listed in
            // orderedRoleRenames can be changed.
            RoleTypeRename rtr = renameMap.get(roleURI);
            if (rtr == null) {// 此角色不在重命名列表中
                log("roleURI missing in rename list: " + roleURI);
                // Diagnostic only: the role is looked up in the reloaded DTS to tell a role
                // unknown to the renames from one absent from the taxonomy.
                RoleType[] roles = dts.getRoleTypes().get(roleURI);
                if (roles.length != 0) {
                    log("roleURI found in dts: " + roleURI);
                }
                continue;
            }
            // rootElement holds a concept id, resolved through the reloaded DTS.
            String rootConceptId = node.getAttributeValue("rootElement");
            if (StringUtils.isEmpty(rootConceptId)) {
                log("no rootElement @" + roleURI);
                continue;
            }

            XbrlConcept rootConcept = dts.getConceptById(rootConceptId);
            if (rootConcept == null) {
                log("not found rootElement @" + roleURI + " - " + rootConceptId);
                continue;// 找不到离散的元素！！！
            }

            // Candidates are tried in order table role, presentation role, abstract role; an entry
            // whose table role is empty or has no presentation set falls through to the next
            // candidate.
            if (hasValidPresentationTarget(rtr.tableRoleURI, rootConcept)) {
                node.setAttribute("roleURI", rtr.tableRoleURI);
                log("change menu " + roleURI + " --> " + rtr.tableRoleURI);
                continue;
            } else if (hasValidPresentationTarget(rtr.presentationRoleURI, rootConcept)) {
                node.setAttribute("roleURI", rtr.presentationRoleURI);
                log("change menu " + roleURI + " --> " + rtr.presentationRoleURI);
                continue;
            } else if (hasValidPresentationTarget(rtr.abstractRoleURI, rootConcept)) {
                node.setAttribute("roleURI", rtr.abstractRoleURI);
                log("change menu " + roleURI + " --> " + rtr.abstractRoleURI);
                continue;
            }
            // When no new role fits, the old role is checked in the pre-save DTS only to report
            // whether the menu entry was valid before the conversion.
            boolean oldok = false;
            RelationshipSet rs = workingDts.getRelationshipSet(QNameConstants.presentationLink, roleURI);
            if (rs != null) {
                XbrlConcept concept = workingDts.getConceptById(rootConceptId);
                if (concept != null) {
                    oldok = rs.containValidTarget(concept);
                }
            }
            log("NO change menu " + roleURI + "  " + rootConceptId + " ==? Old MENU is " + (oldok ? "VALID" : "INVALID"));
        }

        // The menu is saved to its own base URI. With menu bytes, that is menu.xml in the output
        // folder, where the file path would have put it.
        menuDoc.save(HttpUtility.toLocalPath(menuDoc.getBaseURI()));
    }

    /**
     * Returns false for an empty role or a role with no presentation relationship set; otherwise
     * asks that set whether rootConcept is a valid target in it.
     */
    private boolean hasValidPresentationTarget(String roleURI, XbrlConcept rootConcept) {
        if (!StringUtils.isEmpty(roleURI)) {
            RelationshipSet rs = dts.getRelationshipSet(QNameConstants.presentationLink, roleURI);
            if (rs != null) {
                return rs.containValidTarget(rootConcept);
            }
        }
        return false;
    }

    /**
     * Only renames that got codes and report themselves renamed contribute their old URI; renames
     * that failed code assignment keep their role.
     */
    private void collectRemovedRoles() {
        if (renameMap == null)
            return;
        // 找出所有需要移除的角色
        HashSet<String> removedRoles = new HashSet<String>();
        for (RoleTypeRename rtr : renameMap.values()) {
            if (rtr.codesAssigned && rtr.isRenamed()) {
                removedRoles.add(rtr.getOldURI());
            }
        }
        removeRoleRefs(removedRoles);
    }

    /**
     * Deletes roleRefs and extended links of removed roles from every editable linkbase, then
     * deletes matching role types from the entry schema; read-only documents are untouched.
     */
    private void removeRoleRefs(HashSet<String> removedRoles) {
        if (removedRoles.size() == 0)
            return;
        // 所有无用角色都将从链接节点@role身上去除
        for (IXbrlDocument doc : dts.getDocuments()) {
            if (doc.isReadOnly())
                continue;
            Linkbase lb = XbrlHelper.getLinkbase(doc);
            if (lb != null) {
                XdmNode next;
                // next is read before the node may be removed, so removing the current child does
                // not end the walk.
                for (XdmNode node = lb.getFirstChild(); node != null; node = next) {
                    next = node.getNextSibling();
                    if (node instanceof RoleRef) {
                        String rr2 = ((RoleRef) node).getRoleURI();
                        // A last segment, after '/' or '-', of exactly seven characters is taken
                        // as a six-character code plus one suffix character, which is cut off; for
                        // example a segment 1002001 is compared as 100200, so suffixed variants of
                        // a removed role go too.
                        int k = Math.max(rr2.lastIndexOf('/'), rr2.lastIndexOf('-'));
                        if (k != -1 && rr2.substring(k + 1).length() == 7) {
                            rr2 = rr2.substring(0, rr2.length() - 1);
                        }
                        if (removedRoles.contains(rr2)) {
                            lb.removeChild(node);
                        }
                    } else if (node instanceof ExtendedLink) {
                        String role = ((ExtendedLink) node).getRole();
                        int k = Math.max(role.lastIndexOf('/'), role.lastIndexOf('-'));
                        if (k != -1 && role.substring(k + 1).length() == 7) {
                            role = role.substring(0, role.length() - 1);
                        }
                        if (removedRoles.contains(role)) {
                            lb.removeChild(node);
                        }
                    }
                }
            }
        }

        // Iterates over a copy because removeRoleType changes the entry schema's role type list
        // during the loop.
        for (RoleType rt : new ArrayList<RoleType>(entrySchema.getRoleTypes())) {
            String uri = rt.getRoleURI();
            int k = Math.max(uri.lastIndexOf('/'), uri.lastIndexOf('-'));
            if (k != -1 && uri.substring(k + 1).length() == 7) {
                uri = uri.substring(0, uri.length() - 1);
            }
            if (removedRoles.contains(uri)) {
                entrySchema.removeRoleType(rt);
            }
        }

    }

    /**
     * Registers each rename under its old URI before assigning codes, so a rename whose codes
     * cannot be assigned is still in the map, with empty target roles; a later entry with the same
     * old URI replaces the earlier one in the map.
     */
    private void buildRenameMap() throws ConvertException {
        renameMap = new HashMap<String, RoleTypeRename>();
        for (RoleTypeRename ri : getOrderedRoleURIs()) {
            renameMap.put(ri.getOldURI(), ri);

            boolean ok = false;
            // Any code level other than 2 or 3 leaves ok false, so no rename takes place for that
            // entry.
            if (getCodeLevel() == 2) {
                ok = assignCodesLevel2(ri);
            } else if (getCodeLevel() == 3) {
                ok = assignCodesLevel3(ri);
            }
            // renameFlags set by the code assignment choose the steps: flags 1 gives only the
            // abstract role, 6 gives presentation and definition, 10 gives presentation and role
            // type.
            if (ok) {
                // 标志位：1 抽象角色，2 列报角色，4 定义角色，8 角色类型
                if (ri.hasFlag(1)) {
                    renameAbstractRole(ri);
                }

                if (ri.hasFlag(2)) {
                    renamePresentationRole(ri);
                }

                if (ri.hasFlag(4)) {
                    renameDefinitionRole(ri);
                }

                if (ri.hasFlag(8)) {
                    renameRoleType(ri);
                }
            }
        }
    }

    /**
     * Builds the table role from the old role: disclosure roots are placed under a details
     * abstract concept, other roots keep their trees; roles named old URI plus one character get
     * matching suffixed table roles.
     */
    private void renameRoleType(RoleTypeRename ri) throws ConvertException {
        String uri_f = ri.tableRoleURI;
        String title_f = ri.tableTitle;
        String oldUri = ri.getOldURI();
        // Nothing happens when the table role already equals the old URI, which also keeps the
        // role out of the suffix loop below.
        if (uri_f.equals(oldUri))
            return;

        // The last code in tableCodes is the role's own code and becomes part of the role type id.
        String code_f = ri.tableCodes[ri.tableCodes.length - 1];
        RoleType rt = getOrCreateRoleType(uri_f, code_f, title_f);
        if (rt == null) {
            throw new ConvertException("新角色创建失败： " + uri_f);
        }

        // 旧角色所在所有关系集
        Collection<RelationshipSet> rss = dts.getRelationshipSets(oldUri);
        // Every relationship set of the old role is handled, whatever its link type, and each tree
        // is copied into a link of the same type in the new role.
        for (RelationshipSet rs : rss) {
            for (Object rootNode : rs.getRootNodes()) {
                if (rootNode instanceof XbrlConcept) {
                    // 角色 的根节点， 放到相应的抽象节点下或当前角色所在的节点下
                    XbrlConcept fromConcept = (XbrlConcept) rootNode;
                    // 最顶端的元素， 如果是披露项，放到抽象节点下
                    if ((fromConcept.getName().contains("Explanatory") || QNameConstants.nonnumTextBlockItemType.equals(fromConcept.getSchemaTypeName())
                        || QNameConstants.nonnumEscapedItemType.equals(fromConcept.getSchemaTypeName()))) {// text
                                                                                                           // block;
                        AbstractLabelNames info = new AbstractLabelNames().forDetails(fromConcept);
                        // The abstract concept is looked up first by its derived name, then by its
                        // Chinese label, and only created when both fail, so reruns and shared
                        // disclosures reuse one concept.
                        XbrlConcept abstractConcept = findConcept(this.dts, info.name);
                        if (abstractConcept == null) {
                            abstractConcept = findConceptByLabel(this.dts, info.zhLabel);
                        }
                        if (abstractConcept == null) {
                            abstractConcept = createAbstractConcept(info);
                            addLabel(abstractConcept, info.zhLabel, "zh");
                            addLabel(abstractConcept, info.enLabel, "en");
                        } else {
                            // An existing concept only gets labels in the languages it lacks a
                            // standard label for, so present labels are never duplicated.
                            if (StringUtils.isEmpty(getLabelText(abstractConcept, "zh"))) {
                                addLabel(abstractConcept, info.zhLabel, "zh");
                            }
                            if (StringUtils.isEmpty(getLabelText(abstractConcept, "en"))) {
                                addLabel(abstractConcept, info.enLabel, "en");
                            }
                        }
                        // The root's children are attached below the abstract concept, not below
                        // the disclosure root.
                        this.addRelationships(rs, fromConcept, abstractConcept, rt);
                    } else {
                        // Roots that are not disclosures keep their whole tree, copied under the
                        // same root into the new role.
                        moveChildren(rs, rootNode, ri, rt);
                    }
                }
            }
        }

        // 检查所有角色，处理旧角色后带一位后缀的同类角色
        for (RelationshipSet rs : new ArrayList<RelationshipSet>(dts.getRelationshipSets())) {
            // Only roles that are exactly one character longer than the old URI and start with it
            // count as suffixed variants; the copy of the set list lets the loop add role types
            // while iterating.
            String otherOldUri = rs.getRoleURI();
            if (!otherOldUri.startsWith(oldUri) || otherOldUri.length() != oldUri.length() + 1)
                continue;

            // For example, an old role ending in 100203 with variant 100203a maps to new code plus
            // a, and the title has its code replaced by the suffixed code.
            String suffix = otherOldUri.substring(otherOldUri.length() - 1);
            String otherUri_f = uri_f + suffix;
            String otherCode_f = code_f + suffix;
            String otherTitle_f = StringUtils.replace(title_f, code_f, otherCode_f);

            rt = getOrCreateRoleType(otherUri_f, otherCode_f, otherTitle_f);
            if (rt == null) {
                continue;
            }

            for (Object rootNode : rs.getRootNodes()) {
                moveChildren(rs, rootNode, ri, rt);
            }
        }

    }

    /**
     * A disclosure concept is non-abstract and either has Explanatory in its name or a text block
     * or escaped item type.
     */
    private boolean isDisclosureConcept(XbrlConcept fromConcept) {
        return !fromConcept.isAbstract() && (fromConcept.getName().contains("Explanatory") || QNameConstants.nonnumTextBlockItemType.equals(fromConcept.getSchemaTypeName())
            || QNameConstants.nonnumEscapedItemType.equals(fromConcept.getSchemaTypeName()));
    }

    /**
     * Returns true also when the parent has no children or when a child's target is not a concept,
     * since only concept children that are not abstract count against it.
     */
    private boolean hasOnlyAbstractChildren(RelationshipSet rs, XbrlConcept parent) {
        for (Relationship rship : rs.getEffectiveChildren(parent)) {
            XbrlConcept child = rship.toConcept();
            if (child != null && !child.isAbstract())
                return false;
        }
        return true;
    }

    /**
     * Builds the abstract role from the old role: abstract roots are copied as they are,
     * disclosure roots are split into their abstract children or placed under a new abstract
     * concept, and suffixed variants are copied into suffixed abstract roles.
     */
    private void renameAbstractRole(RoleTypeRename ri) throws ConvertException {
        String uri_d = ri.abstractRoleURI;
        String title_d = ri.abstractTitle;
        String oldUri = ri.getOldURI();
        if (uri_d.equals(oldUri))
            return;
        String code_d = ri.abstractCodes[ri.abstractCodes.length - 1];

        // 把旧角色所有节点关系移动至新的角色类型
        RoleType rt = getOrCreateRoleType(uri_d, code_d, title_d);
        if (rt == null) {
            throw new ConvertException("新角色创建失败： " + uri_d);
        }

        // 旧角色所在所有关系集
        Collection<RelationshipSet> rss = dts.getRelationshipSets(oldUri);
        for (RelationshipSet rs : rss) {
            for (Object rootNode : rs.getRootNodes()) {
                if (rootNode instanceof XbrlConcept) {
                    // 角色 的根节点， 放到相应的抽象节点下或当前角色所在的节点下
                    XbrlConcept fromConcept = (XbrlConcept) rootNode;
                    // 最顶端的元素， 如果是抽象，则直接移动
                    if (fromConcept.isAbstract()) {
                        // An abstract root already fits an abstract role, so its whole tree is
                        // copied unchanged.
                        moveChildren(rs, rootNode, ri, rt);
                        continue;
                    }
                    // 如果顶端元素不是抽象而是披露项，
                    // 移动至抽象节点之下
                    if (isDisclosureConcept(fromConcept)) {
                        // When every child is abstract, each child becomes a root in the new role
                        // with its subtree, and the disclosure root itself is left out.
                        if (hasOnlyAbstractChildren(rs, fromConcept)) {
                            // 如果下层只有抽象节点，则抽象节点加入
                            for (Relationship rship : rs.getEffectiveChildren(fromConcept)) {
                                // moveChildren starts at the child, so the arcs from the
                                // disclosure root to these children are not copied.
                                moveChildren(rs, rship.toTarget(), ri, rt);
                            }
                        } else {
                            // 如果下层有非抽象节点，则创建一个抽象节点
                            AbstractLabelNames info = new AbstractLabelNames().forAbstract(fromConcept);
                            // Same lookup order as elsewhere: derived name, then Chinese label,
                            // then a newly created abstract concept with both labels.
                            XbrlConcept abstractConcept = findConcept(this.dts, info.name);
                            if (abstractConcept == null) {
                                abstractConcept = findConceptByLabel(this.dts, info.zhLabel);
                            }
                            if (abstractConcept == null) {
                                abstractConcept = createAbstractConcept(info);
                                addLabel(abstractConcept, info.zhLabel, "zh");
                                addLabel(abstractConcept, info.enLabel, "en");
                            } else {
                                if (StringUtils.isEmpty(getLabelText(abstractConcept, "zh"))) {
                                    addLabel(abstractConcept, info.zhLabel, "zh");
                                }
                                if (StringUtils.isEmpty(getLabelText(abstractConcept, "en"))) {
                                    addLabel(abstractConcept, info.enLabel, "en");
                                }
                            }
                            this.addRelationships(rs, fromConcept, abstractConcept, rt);
                        }
                    } else {
                        moveChildren(rs, rootNode, ri, rt);
                    }
                } else {
                    // Roots that are not concepts, such as resources, are copied as they are.
                    moveChildren(rs, rootNode, ri, rt);
                }
            }
        }

        // 检查所有角色，处理旧角色后带一位后缀的同类角色
        for (RelationshipSet rs : new ArrayList<RelationshipSet>(dts.getRelationshipSets())) {
            // Same suffix rule as in renameRoleType: only old URI plus one character qualifies,
            // and the tree is copied unchanged.
            String otherOldUri = rs.getRoleURI();
            if (!otherOldUri.startsWith(oldUri) || otherOldUri.length() != oldUri.length() + 1)
                continue;

            String suffix = otherOldUri.substring(otherOldUri.length() - 1);
            String otherUri_d = uri_d + suffix;
            String otherCode_d = code_d + suffix;
            String otherTitle_d = StringUtils.replace(title_d, code_d, otherCode_d);

            rt = getOrCreateRoleType(otherUri_d, otherCode_d, otherTitle_d);
            if (rt == null) {
                continue;
            }

            for (Object rootNode : rs.getRootNodes()) {
                moveChildren(rs, rootNode, ri, rt);
            }
        }
    }

    /**
     * Returns a summary of an editable extended link already holding the role, or creates a new
     * extended link for the role in the given linkbase, adding a roleRef first when the linkbase
     * lacks one.
     */
    private ExtendedLinkSummary getOrCreateExtendedLink(QName presentationLinkQname, String newRoleURI, Linkbase linkbase) {
        RelationshipSet crs = dts.getRelationshipSet(presentationLinkQname, newRoleURI);
        if (crs != null) {// 找一个可用
            // The first relationship that is editable gives the link; for a relationship grouping
            // several arcs, the first editable arc's link is used.
            for (Object rootNode : crs.getFromTargets()) {
                List<Relationship> rships = crs.getChildren(rootNode);
                for (Relationship rship : rships) {
                    if (rship.isSingle() && !rship.isReadOnly()) {
                        ExtendedLink tmpEl = rship.getOwnerExtended();
                        return new ExtendedLinkSummary(tmpEl, instance.getOwnerDTS());
                    }
                    for (Relationship rs : rship.toArray()) {
                        if (!rs.isReadOnly()) {
                            return new ExtendedLinkSummary(rs.arc().getOwnerExtended(), instance.getOwnerDTS());
                        }
                    }
                }
            }
        }

        // The roleRef is only added when the role type is known to the DTS, and it is prepended so
        // it precedes the extended links.
        if (linkbase.getRoleRef(newRoleURI) == null) {
            RoleType rt1 = dts.getRoleTypes().getSingle(newRoleURI);
            if (rt1 != null)
                linkbase.prependChild(linkbase.createRoleRef(rt1));
        }

        // The new element is appended to the linkbase, so its document must be saved for the link
        // to persist.
        ExtendedLink el = (ExtendedLink) linkbase.getOwnerDocument().createElement(presentationLinkQname);
        el.setAttribute(QNameConstants.xlinkRole, newRoleURI);
        el.setAttribute(QNameConstants.xlinkType, "extended");
        linkbase.appendChild(el);
        return new ExtendedLinkSummary(el, instance.getOwnerDTS());
    }

    /* 旧节点的子节点移到抽象节点下 */
    private void addRelationships(RelationshipSet rs, Object from1, XbrlConcept abstractConcept, RoleType rt) {
        // The first editable linkbase of the link type receives the arcs; without one, a new
        // linkbase named after the entry schema and the link type, such as presentation for
        // presentationLink, is created and added to the DTS.
        List<Linkbase> linkbasesToEdit = XbrlHelper.getEditableLinkbases(dts, rs.getExtendedName());
        Linkbase linkbase = (linkbasesToEdit.size() > 0) ? linkbasesToEdit.get(0) : null;
        if (linkbase == null) {
            String entryFileName = entrySchema.getBaseURI();
            if (entryFileName.endsWith(".xsd"))
                entryFileName = entryFileName.substring(0, entryFileName.length() - 3);
            String ename = rs.getExtendedName().getLocalPart().replaceAll("Link", "");
            String path = entryFileName + "-" + ename + ".xml";

            linkbase = createLinkbase(dts, path, rs.getExtendedName(), rt.getRoleURI());
        }

        // from1's children are re-parented under abstractConcept in the new role, and each child's
        // subtree is then copied via addRelationshipTree.
        ExtendedLinkSummary tmpEl = getOrCreateExtendedLink(rs.getExtendedName(), rt.getRoleURI(), linkbase);
        // visited is shared with the recursive tree copy so that no relationship is copied twice
        // within one call, including through cycles.
        Set<Relationship> visited = new HashSet<Relationship>();
        int i = 0;
        List<Relationship> rships = rs.getEffectiveChildren(from1);
        for (Relationship rship : rships) {
            if (visited.contains(rship))
                continue;

            visited.add(rship);

            XbrlConcept from2 = abstractConcept;
            XbrlConcept to = rship.toConcept();

            if (from2 == null || to == null) {
                continue;
            }

            // When the child is the abstract concept itself, its own subtree is copied and i is
            // set to its child count, which shifts the order of the following siblings.
            if (to == abstractConcept) {// 重新递归
                addRelationshipTree(tmpEl, rs, to, visited);
                i = rs.getEffectiveChildren(to).size();
                continue;
            }

            // 可能是抽象节点下单一子节点的重复，
            // 此时跳过该抽象节点，从其下层重新添加关系
            if (rs.isDescendantTarget(to, abstractConcept) && to.isAbstract() && abstractConcept.isAbstract()) {
                List<Relationship> subRships = rs.getEffectiveChildren(to);
                // Covers an abstract child whose two children include abstractConcept: the child
                // is skipped and the children are re-parented from it instead, and this call then
                // ends.
                if (rships.size() == 1 && subRships.size() == 2) {
                    boolean dup = false;
                    for (Relationship rship2 : subRships) {
                        if (rship2.toTarget() == abstractConcept) {
                            dup = true;
                        }
                    }
                    if (dup) {
                        addRelationships(rs, to, abstractConcept, rt);
                        return;
                    }
                }
            }

            Arc arc = rship.arc();
            // The shared attributes map is cleared for each arc; order, use, priority and all
            // xlink attributes are left out because they are passed to addRelationship separately
            // or set by it.
            attributes.clear();
            try {
                for (Node a : arc.getAttributes()) {
                    QName qn = a.getNodeName();
                    if (QNameConstants.order.equals(qn) || QNameConstants.use.equals(qn) || QNameConstants.priority.equals(qn)
                        || qn.getNamespaceURI().equals("http://www.w3.org/1999/xlink")) {
                        continue;
                    }
                    attributes.put(qn, a.getStringValue());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // For example, if the abstract concept already had 3 children, a later sibling with
            // order 2 gets order 2 + (3 - 1) = 4, placing it after the existing children.
            BigDecimal order = arc.getOrder();
            if (i != 0) {
                order = order.add(new BigDecimal(i - 1));
            }

            // The arc keeps its element name, arcrole, priority and use, but its parent becomes
            // abstractConcept.
            tmpEl.addRelationship(from2, to, rship.arc().getNodeName(), arc.getArcrole(), order.toPlainString(), arc.getPriority(), arc.getUse(), attributes);
            addRelationshipTree(tmpEl, rs, to, visited);
        }
    }

    /* 将子节点移到新的角色(覆盖添加) */
    private void moveChildren(RelationshipSet rs, Object rootNode, RoleTypeRename ri, RoleType rt) {
        // Copies the tree below rootNode into the new role, using the same linkbase choice as
        // addRelationships; existing arcs in the target are not removed first.
        List<Linkbase> linkbasesToEdit = XbrlHelper.getEditableLinkbases(dts, rs.getExtendedName());
        Linkbase linkbase = (linkbasesToEdit.size() > 0) ? linkbasesToEdit.get(0) : null;
        if (linkbase == null) {
            String entryFileName = entrySchema.getBaseURI();
            if (entryFileName.endsWith(".xsd"))
                entryFileName = entryFileName.substring(0, entryFileName.length() - 3);
            String ename = rs.getExtendedName().getLocalPart().replaceAll("Link", "");
            String path = entryFileName + "-" + ename + ".xml";

            linkbase = createLinkbase(dts, path, rs.getExtendedName(), rt.getRoleURI());
        }

        ExtendedLinkSummary tmpEl = getOrCreateExtendedLink(rs.getExtendedName(), rt.getRoleURI(), linkbase);
        Set<Relationship> visited = new HashSet<Relationship>();
        // A fresh visited set is used per call, so separate calls may copy the same relationship
        // again.
        addRelationshipTree(tmpEl, rs, rootNode, visited);
    }

    /**
     * Reused scratch map for the extra arc attributes; it is cleared before each arc and is not
     * safe for concurrent conversions on one object.
     */
    final Map<QName, String> attributes = new HashMap<QName, String>();
    /**
     * Chinese standard-label text to abstract-capable concepts, built on the first
     * findConceptByLabel call and kept for the rest of the object's life.
     */
    private Map<String, XbrlConcept[]> labelIndex;

    /**
     * Depth-first copy of every effective relationship below rootNode into tmpEl, keeping each
     * arc's attributes and order; definition arcs with a target role continue in the relationship
     * set of that role.
     */
    private void addRelationshipTree(ExtendedLinkSummary tmpEl, RelationshipSet rs, Object rootNode, Set<Relationship> visited) {
        boolean isDefinitionLink = tmpEl.getExtendedLink().getNodeName().equals(QNameConstants.definitionLink);
        List<Relationship> rships = rs.getEffectiveChildren(rootNode);
        for (Relationship rship : rships) {
            // Skipping visited relationships stops endless recursion when the relationship graph
            // has cycles.
            if (visited.contains(rship))
                continue;
            visited.add(rship);
            XbrlConcept from = rship.fromConcept();
            XbrlConcept to = rship.toConcept();
            if (from != null && to != null) {
                Arc arc = rship.arc();
                attributes.clear();
                // A targetRole equal to the set's own role is removed from the source arc itself,
                // so that source document is changed as well; any other targetRole makes the
                // recursion follow the target set.
                String targetRole = null;
                try {
                    // 不要有带targetrole==本身的角色，除非是引用到另一个关系集
                    if (isDefinitionLink && arc instanceof DefinitionArc) {
                        DefinitionArc da = (DefinitionArc) arc;
                        targetRole = da.getTargetRole();
                        if (!StringUtils.isEmpty(targetRole)
                                && targetRole.equals(rs.getRoleURI())) {
                            da.removeAttributeNode(QNameConstants.targetRole);
                            targetRole = null;
                        }
                    }

                    for (Node a : arc.getAttributes()) {
                        QName qn = a.getNodeName();
                        if (QNameConstants.order.equals(qn) || QNameConstants.use.equals(qn) || QNameConstants.priority.equals(qn)
                            || qn.getNamespaceURI().equals("http://www.w3.org/1999/xlink")) {
                            continue;
                        }
                        attributes.put(qn, a.getStringValue());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Arcs whose source or target is not a concept are skipped along with their
                // subtrees.
                tmpEl.addRelationship(from, to, rship.arc().getNodeName(), arc.getArcrole(), arc.getOrder().toPlainString(), arc.getPriority(), arc.getUse(), attributes);
                // When the target role has a relationship set, the subtree is taken from that set
                // instead of the current one.
                if (!StringUtils.isEmpty(targetRole)) {
                    RelationshipSet crs = dts.getRelationshipSet(rs.getExtendedName(), targetRole);
                    if (crs != null) {
                        addRelationshipTree(tmpEl, crs, to, visited);
                        continue;
                    }
                }
                addRelationshipTree(tmpEl, rs, to, visited);
            }
        }
    }

    /**
     * Returns the entry schema's role type for the URI if one exists; otherwise creates one with a
     * definition holding the title and usedOn for presentation, definition and calculation links,
     * and registers it in the DTS.
     */
    private RoleType getOrCreateRoleType(String roleURI, String code, String title) {
        XbrlSchema schema = this.entrySchema;
        RoleType[] ts = schema.getRoleTypes().get(roleURI);
        // Existing role types are reused as they are, so their title and usedOn are not updated.
        if (ts.length > 0) {
            return ts[0];
        }
        // For example, code 100202 gives the role type id RT_100202.
        RoleType rt = schema.createRoleType(roleURI, "RT_" + code);
        schema.addRoleType(rt);
        Definition def = rt.createDefinition();
        def.setInnerText(title);
        rt.appendChild(def);
        rt.appendChild(rt.createUsedOn(QNameConstants.presentationLink));
        rt.appendChild(rt.createUsedOn(QNameConstants.definitionLink));
        rt.appendChild(rt.createUsedOn(QNameConstants.calculationLink));
        schema.setModified(true);
        // Registering in the DTS role types makes the new role visible to lookups such as
        // getRoleTypes().get within this run.
        this.dts.getRoleTypes().add(rt);

        return rt;
    }

    /**
     * Looks the name up in each schema's target namespace; a concept that has labels is returned
     * at once, otherwise the last unlabelled match is returned unless the base taxonomy set names
     * one of several matches.
     */
    private XbrlConcept findConcept(TaxonomySet dts2, String name) {
        XbrlConcept firstConcept = null;
        XbrlConcept[] matchedConcepts = null;

        if (name != null) {
            for (XmlSchema schema : dts2.getSchemas()) {
                // Schemas without a target namespace are skipped only when they declare elements.
                if (schema.getTargetNamespace() == null && schema.getElements().size() > 0)
                    continue;

                XmlSchemaElement matched = schema.getElementByName(IQName.create(name, schema.getTargetNamespace()));
                if (matched != null && matched instanceof XbrlConcept) {
                    firstConcept = (XbrlConcept) matched;
                    // Labels are checked against the given taxonomy set, so a concept counts as
                    // labelled only through label links in that set.
                    if (firstConcept.getLabels(dts2).size() > 0) {
                        return firstConcept;
                    } else {
                        if (matchedConcepts == null)
                            matchedConcepts = new XbrlConcept[] { firstConcept };
                        else
                            matchedConcepts = ArrayUtil.append(matchedConcepts, firstConcept);
                    }
                }
            }
        }

        // Only with two or more unlabelled matches does the base set decide, and its answer counts
        // only if it is one of those matches.
        if (matchedConcepts != null && matchedConcepts.length > 1) {
            TaxonomySet tset = dts2.getBaseTaxonomySet();
            if (tset != null && tset != dts2) {// 优先从base选取
                XbrlConcept baseConcept = findConcept(tset, name);
                if (baseConcept != null && ArrayUtil.indexOf(matchedConcepts, baseConcept) != -1) {
                    return baseConcept;
                }
            }
        }

        // Null when no schema declares the name.
        return firstConcept;
    }

    /**
     * Maps a Chinese standard label text to an abstract concept, preferring concepts whose target
     * prefix is not ifrs, and returns null if none is abstract.
     */
    private XbrlConcept findConceptByLabel(TaxonomySet dts2, String label) {
        // The index is built once from the first taxonomy set passed in; later calls with another
        // set reuse it, and concepts created afterwards are not indexed.
        if (labelIndex == null) {
            labelIndex = new HashMap<String, XbrlConcept[]>();
            Collection labelSets = dts2.getLabelRelationships();
            for (Iterator iter = labelSets.iterator(); iter.hasNext();) {
                RelationshipSet rs = (RelationshipSet) iter.next();
                Set froms = rs.getFromTargets();
                for (Object from : froms) {
                    if (from instanceof XbrlConcept) {
                        XbrlConcept concept = (XbrlConcept) from;
                        List<Relationship> mx = rs.getChildren(from);
                        for (Relationship m : mx) {
                            // Only optional arcs to Label resources with a zh language and the
                            // standard label role, or no role, are indexed, and duplicate concepts
                            // per text are dropped.
                            if (m.arc().getUse() == ArcUse.Optional && m.toTarget() instanceof Label) {
                                Label label2 = (Label) m.toTarget();
                                if (label2.getLang().startsWith("zh") && (label2.getRole().equals("http://www.xbrl.org/2003/role/label") || StringUtils.isEmpty(label2.getRole())))
                                {
                                    String text = label2.getInnerText();
                                    XbrlConcept[] lst = labelIndex.get(text);
                                    if (lst == null) {
                                        labelIndex.put(text, new XbrlConcept[] { concept });
                                    } else if (!ArrayUtils.contains(lst, concept)) {
                                        labelIndex.put(text, ArrayUtil.append(lst, concept));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Exact text match only, so leading or trailing spaces in the label must agree.
        XbrlConcept[] lst = labelIndex.get(label);
        if (lst != null) {
            // 优先在非国际财务标准查找
            for (XbrlConcept concept : lst) {
                // First pass returns the first abstract concept outside the ifrs prefix; the
                // second pass accepts any abstract one.
                if (concept.isAbstract() && !"ifrs".equals(concept.getTargetPrefix())) {
                    return concept;
                }
            }

            for (XbrlConcept concept : lst) {
                if (concept.isAbstract()) {
                    return concept;
                }
            }
            return null;
        }

        return null;
    }

    /**
     * Forwards loader messages to the callback as text when one is set and falls back to the
     * default handling otherwise.
     */
    class CallbackHandlerContext extends HandlerContext {

        @Override
        public void sendMessage(XbrlMessage xbrlMessage) {
            if (getCallback() != null) {
                getCallback().message(xbrlMessage.toString());
            } else {
                super.sendMessage(xbrlMessage);
            }
        }
    }

    /**
     * Messages are dropped when no callback is set.
     */
    private void log(String s) {
        if (getCallback() != null) {
            getCallback().message(s);
        }
    }

    /**
     * Adds the presentation role: each disclosure root of the old presentation set gets a single
     * parent-child arc from an abstract concept; other roots and the disclosures' children are not
     * copied here.
     */
    private void renamePresentationRole(RoleTypeRename ri) throws ConvertException {
        String uri_p = ri.presentationRoleURI;
        String title_p = ri.presentationTitle;
        String oldUri = ri.getOldURI();
        if (uri_p.equals(oldUri))
            return;

        RoleType rt = getOrCreateRoleType(uri_p, ri.presentationCodes[ri.presentationCodes.length - 1], title_p);
        if (rt == null) {
            throw new ConvertException("新角色创建失败： " + uri_p);
        }

        // Only the presentation link of the old role is read; with none, the new role type is
        // still created.
        RelationshipSet crs = dts.getRelationshipSet(QNameConstants.presentationLink, oldUri);
        if (crs == null)
            return;

        // Roots that are not concepts or not disclosures add nothing to the new presentation role.
        for (Object rootNode : crs.getRootNodes()) {
            if (rootNode instanceof XbrlConcept) {
                XbrlConcept fromConcept = (XbrlConcept) rootNode;
                // 最顶端的元素， 如果是披露项，放到新抽象节点下
                if ((fromConcept.getName().contains("Explanatory") || QNameConstants.nonnumTextBlockItemType.equals(fromConcept.getSchemaTypeName())
                    || QNameConstants.nonnumEscapedItemType.equals(fromConcept.getSchemaTypeName()))) {// text
                                                                                                       // block;
                    AbstractLabelNames info = new AbstractLabelNames().forAbstract(fromConcept);
                    XbrlConcept abstractConcept = findConcept(this.dts, info.name);
                    if (abstractConcept == null) {
                        abstractConcept = findConceptByLabel(this.dts, info.zhLabel);
                    }
                    if (abstractConcept == null) {
                        abstractConcept = createAbstractConcept(info);
                        addLabel(abstractConcept, info.zhLabel, "zh");
                        addLabel(abstractConcept, info.enLabel, "en");
                    } else {
                        if (StringUtils.isEmpty(getLabelText(abstractConcept, "zh"))) {
                            addLabel(abstractConcept, info.zhLabel, "zh");
                        }
                        if (StringUtils.isEmpty(getLabelText(abstractConcept, "en"))) {
                            addLabel(abstractConcept, info.enLabel, "en");
                        }
                    }

                    // The abstract concept becomes the parent and the disclosure its child, the
                    // reverse of the placement used in the table role.
                    addPresentationArc(abstractConcept, fromConcept, rt);
                }
            }
        }
    }

    /**
     * Adds one parent-child presentation arc in the role unless the abstract concept already has
     * that concept as a child there, so repeated calls do not duplicate it.
     */
    private void addPresentationArc(XbrlConcept abstractConcept, XbrlConcept concept, RoleType rt) {
        List<Linkbase> linkbasesToEdit = XbrlHelper.getEditableLinkbases(dts, QNameConstants.presentationLink);
        Linkbase linkbase = (linkbasesToEdit.size() > 0) ? linkbasesToEdit.get(0) : null;

        if (linkbase == null) {
            String entryFileName = entrySchema.getBaseURI();
            if (entryFileName.endsWith(".xsd"))
                entryFileName = entryFileName.substring(0, entryFileName.length() - 3);
            String ename = "presentation";
            String path = entryFileName + "-" + ename + ".xml";

            linkbase = createLinkbase(dts, path, QNameConstants.presentationLink, rt.getRoleURI());
        }

        ExtendedLinkSummary tmpEl = getOrCreateExtendedLink(QNameConstants.presentationLink, rt.getRoleURI(), linkbase);
        // The check reads the relationship set of the chosen extended link only, not other links
        // holding the same role.
        List<Relationship> rships = tmpEl.getRelationshipSet().getEffectiveChildren(abstractConcept);
        for (Relationship rship : rships) {
            if (rship.toTarget() == concept) {
                return;
            }
        }
        // This overload passes no order, priority or use, leaving them to addRelationship.
        tmpEl.addRelationship(abstractConcept, concept, QNameConstants.presentationArc, "http://www.xbrl.org/2003/arcrole/parent-child");
    }

    /**
     * Adds a standard-role label in the given language to the concept through the language's label
     * link, reusing the concept's locator when the link already has one.
     */
    private void addLabel(XbrlConcept abstractConcept, String label, String lang) {
        ExtendedLinkSummary tmpLink = getLabelLink(lang);
        Linkbase linkbase = tmpLink.getExtendedLink().getOwnerLinkbase();
        ExtendedLink el = tmpLink.getExtendedLink();
        XbrlDocument doc = linkbase.getOwnerDocument();
        String from = abstractConcept.getName();
        // Locator and resource labels come from getNextLabel, which yields a free label based on
        // the name given, so new entries do not collide with existing ones.
        Loc fromLoc = tmpLink.getFromLoc(abstractConcept);
        if (fromLoc == null) {
            fromLoc = el.createLoc(abstractConcept, tmpLink.getNextLabel(from));
            el.appendChild(fromLoc);
        }

        // For example, a concept named LoansAbstract gets a resource label based on
        // lbl_LoansAbstract.
        String to = tmpLink.getNextLabel("lbl_" + abstractConcept.getName());
        Resource labpre1 = el.createResource(QNameConstants.label, to, "http://www.xbrl.org/2003/role/label");
        labpre1.setAttribute(QNameConstants.xmlLang, lang);
        labpre1.appendChild(doc.createTextNode(label));
        el.appendChild(labpre1);

        // The arc uses the concept-label arcrole with order 1.0 and is also recorded in the
        // summary so later lookups see it.
        Arc labarc1 = el.createArc(QNameConstants.labelArc, "http://www.xbrl.org/2003/arcrole/concept-label", "1.0");
        labarc1.setAttribute(QNameConstants.xlinkFrom, fromLoc.getLabel());
        labarc1.setAttribute(QNameConstants.xlinkTo, to);
        el.appendChild(labarc1);
        tmpLink.addRelationship(fromLoc, labpre1, labarc1);
        tmpLink.getExtendedLink().getOwnerDocument().setModified(true);
    }

    /**
     * Counter behind nextId; the first generated id is 600010.
     */
    private int idCounter = 600000;
    /**
     * Label relationship sets of the instance's DTS, read in collectLabelLinks and scanned by
     * getLabelLink.
     */
    private Collection<RelationshipSet> labelRelationships;
    /**
     * Label link summaries already chosen or created, at most one per language prefix as looked up
     * by getLabelLink.
     */
    private List<ExtendedLinkSummary> linkSummaries;
    /**
     * Working DTS; replaced in convert() by the reloaded DTS after saving, which applyMenu uses.
     */
    private TaxonomySet dts;
    /**
     * DTS as loaded before saving, kept for the old-role check in applyMenu.
     */
    private TaxonomySet workingDts;
    /**
     * Extension schema found through the instance's schemaRef; receives new role types, abstract
     * concepts and inlined imports.
     */
    private XbrlSchema entrySchema;
    /**
     * Prefix mapped to the entry schema's target namespace.
     */
    private String targetPrefix;
    /**
     * Base every new role URI is built on, followed by /role/cas/ and the codes.
     */
    private String entryBaseUri;

    private Callback callback;
    /**
     * Old role URI to its rename, filled by buildRenameMap and read by collectRemovedRoles and
     * applyMenu.
     */
    private Map<String, RoleTypeRename> renameMap;

    /**
     * Each call adds 10 first, so ids run 600010, 600020 and so on.
     */
    private String nextId() {
        idCounter += 10;
        return Integer.toString(idCounter);
    }

    /**
     * Copies every label held in a read-only document into an editable label link of the same
     * language, then drops namespace declarations no longer used in the linkbases of those links.
     */
    private void collectLabelLinks() {
        linkSummaries = new ArrayList<ExtendedLinkSummary>();
        labelRelationships = this.instance.getOwnerDTS().getLabelRelationships();
        for (Iterator iter = labelRelationships.iterator(); iter.hasNext();) {
            RelationshipSet rs = (RelationshipSet) iter.next();
            Set froms = rs.getFromTargets();
            Iterator it2 = froms.iterator();
            while (it2.hasNext()) {
                Object from = it2.next();
                List rships = rs.getChildren(from);
                for (Iterator iterator = rships.iterator(); iterator.hasNext();) {
                    Relationship rship = (Relationship) iterator.next();
                    if (rship.toTarget() instanceof Label) {
                        Label l = (Label) rship.toTarget();
                        XbrlDocument doc = l.getOwnerDocument();
                        // Labels already in editable documents stay where they are; only those in
                        // read-only documents get a copy.
                        if (!doc.isReadOnly())// 不允许修改标准标签文件
                            continue;
                        addLabelRelationship(rs, rship, l);
                    }
                }
            }
        }

        // linkSummaries here holds every label link getLabelLink chose or created during the
        // copying above.
        for (ExtendedLinkSummary el : linkSummaries) {
            removeRedundantNamespaces(el.getExtendedLink().getOwnerLinkbase());
        }
    }

    /**
     * Collects the element's namespace declarations other than the default and the xlink, linkbase
     * and xsi namespaces, strikes those used in the subtree, and removes the declarations left
     * over.
     */
    private void removeRedundantNamespaces(XdmElement ele) {
        Map<String, String> nse = new HashMap<String, String>();
        XdmNode node = ele.getFirstNS();
        while (node != null) {
            if (node.getNodeNature() == Node.NAMESPACE) {// 命名空间节点
                String key = node.getLocalName();
                String value = node.getInnerText();
                // Map is keyed by namespace URI, so when two prefixes declare the same URI only
                // the last one seen is considered.
                if (!key.equals("xmlns") && !value.equals("http://www.w3.org/1999/xlink")
                    && !value.equals("http://www.xbrl.org/2003/linkbase")
                    && !value.equals("http://www.w3.org/2001/XMLSchema-instance"))
                    nse.put(value, key);
            }
            node = node.getNextSibling();
        }

        // After this call the map holds only namespaces that no element name or attribute name in
        // the subtree uses.
        removeUsedNamespaces(ele, nse);

        // 删掉未使用的命名空间声明
        for (Map.Entry<String, String> entry : nse.entrySet()) {
            String nsp1 = ele.getNamespacePrefix(entry.getKey());
            String nsp2 = entry.getValue();
            // A declaration is only removed when the element still resolves that URI to the same
            // prefix.
            if (nsp1.equals(nsp2)) {
                ele.removeAttributeNode("xmlns:" + nsp1);
            }
        }
    }

    /**
     * Removes from nse every namespace used by the element's own name or its attribute names, then
     * recurses into child elements.
     */
    private void removeUsedNamespaces(XdmNode ele, Map<String, String> nse) {
        // Stops as soon as the map is empty, since nothing more can be removed.
        if (nse.size() == 0)
            return;

        // 不删除本元素的命名空间
        nse.remove(ele.getNamespaceURI());

        try { // 所有属性中的NS
            for (Node a : ele.getAttributes()) {
                String ns2 = a.getNodeName().getNamespaceURI();
                nse.remove(ns2);
            }
        } catch (DataModelException e1) {
            e1.printStackTrace();
        }

        for (XdmNode node = ele.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeNature() == Node.ELEMENT) {// 元素节点
                removeUsedNamespaces(node, nse);
            }
        }

    }

    /**
     * Returns a label link for a language, in this order: a cached summary, an editable link whose
     * first resource has that language, any editable link found, the standard link in a
     * label-cn.xml or label-en.xml file, or a new extended link in that file.
     */
    private ExtendedLinkSummary getLabelLink(String lang) {
        // 检查是否已经存在语言类型的label主体
        for (ExtendedLinkSummary summary : linkSummaries) {
            // The language is matched as a prefix, so zh also matches zh-CN.
            if (summary.getExtendedLink().getFirstResourceLang().startsWith(lang)) {
                return summary;
            }
        }

        // 检查node扩展是否可被创建
        ExtendedLink tmpEl = null;

        for (RelationshipSet rs : labelRelationships) {
            Set froms = rs.getFromTargets();
            for (Object from : froms) {
                List<Relationship> rships = rs.getChildren(from);
                for (Relationship rship : rships) {
                    // tmpEl is overwritten on each editable relationship, so the fallback is the
                    // last editable link seen, whatever its language.
                    if (rship.isSingle() && !rship.isReadOnly()) {

                        tmpEl = rship.getOwnerExtended();

                        if (rship.arc().getOwnerExtended().getFirstResourceLang().startsWith(lang)) {
                            ExtendedLinkSummary el = new ExtendedLinkSummary(rship.arc().getOwnerExtended(), instance.getOwnerDTS());
                            this.linkSummaries.add(el);
                            return el;
                        }
                    }
                }
            }
        }

        // With no link in the requested language, an editable link of another language is used and
        // cached for this one.
        if (tmpEl != null) {
            ExtendedLinkSummary el = new ExtendedLinkSummary(tmpEl, instance.getOwnerDTS());
            this.linkSummaries.add(el);
            return el;
        }

        // 创建新的标签关系链接库
        String readOnlyFile = HttpUtility.toLocalPath(instance.getOwnerDocument().getBaseURI());
        File parentDir = new File(readOnlyFile);
        // Any language starting with zh uses label-cn.xml and every other language uses
        // label-en.xml, placed beside the instance document.
        String newFile = parentDir.getParent() + File.separator + "label-" + (lang.startsWith("zh") ? "cn" : "en") + ".xml";

        // A label file already in the DTS is reused, taking its standard-role link or appending a
        // new extended label link.
        IXbrlDocument labelDoc = dts.getDocument(newFile);
        if (labelDoc != null) {
            Linkbase linkbase = XbrlHelper.getLinkbase(labelDoc);
            if (linkbase != null) {
                ExtendedLink el2 = linkbase.getExtendedLink(QNameConstants.labelLink, "http://www.xbrl.org/2003/role/link");// 标准
                if (el2 != null) {
                    ExtendedLinkSummary el = new ExtendedLinkSummary(el2, instance.getOwnerDTS());
                    this.linkSummaries.add(el);
                    return el;
                }

                ExtendedLink el3 = linkbase.createExtendedLink(QNameConstants.labelLink);
                linkbase.appendChild(el3);
                ExtendedLinkSummary el = new ExtendedLinkSummary(el3, instance.getOwnerDTS());
                this.linkSummaries.add(el);
                return el;
            }
        }

        // createLinkbase itself adds the new document to the DTS and already writes an extended
        // link with the standard role, which is normally returned just below.
        Linkbase linkbase2 = createLinkbase(dts, newFile, QNameConstants.labelLink, "http://www.xbrl.org/2003/role/link");
        dts.addDocument(((IXbrlDocument) linkbase2.getOwnerDocument()));

        ExtendedLink el2 = linkbase2.getExtendedLink(QNameConstants.labelLink, "http://www.xbrl.org/2003/role/link");// 标准
        if (el2 != null) {
            ExtendedLinkSummary el = new ExtendedLinkSummary(el2, instance.getOwnerDTS());
            this.linkSummaries.add(el);
            return el;
        }

        ExtendedLink el3 = linkbase2.createExtendedLink(QNameConstants.labelLink);
        linkbase2.appendChild(el3);
        ExtendedLinkSummary el = new ExtendedLinkSummary(el3, instance.getOwnerDTS());
        this.linkSummaries.add(el);
        return el;

    }

    /**
     * Returns the linkbase element of a document already in the set at that path, or throws if
     * that document is not a linkbase; otherwise builds a new linkbase document with the standard
     * namespaces, schemaLocation and one extended link of the given type and role, and adds it to
     * the set.
     */
    private Linkbase createLinkbase(TaxonomySet tset, String path, QName extLink, String extRole) {
        IXbrlDocument doc = tset.getDocument(path);
        if (doc != null) {
            if (doc instanceof XbrlDocument) {
                try {// 确保linkbase节点存在于文档
                    Node node = ((XbrlDocument) doc).getFirstChild();
                    while (node != null) {
                        if (node.getNodeNature() == Node.ELEMENT && QNameConstants.linkbase.equals(node.getNodeName())) {
                            return (Linkbase) node;
                        }
                        node = node.getNextSibling();
                    }
                } catch (DataModelException e) {
                    e.printStackTrace();
                }
            }

            // Reached when the document exists but has no linkbase element at top level or is not
            // an XbrlDocument.
            throw new RuntimeException("file has been included in the dts, but not a linkbase file");
        }

        // The new document is only in memory; it is written by the save loop in convert() once
        // marked modified.
        XbrlDocument xd = new XbrlDocument(path, tset.getNameTable());
        xd.addContentType(XbrlContentType.Linkbase);
        Linkbase linkbase2 = (Linkbase) xd.createElement(QNameConstants.linkbase);
        xd.appendChild(linkbase2);

        linkbase2.addNamespace(xd.createNSAttribute("link", "http://www.xbrl.org/2003/linkbase"));
        linkbase2.addNamespace(xd.createNSAttribute("xlink", "http://www.w3.org/1999/xlink"));
        linkbase2.addNamespace(xd.createNSAttribute("xsi", "http://www.w3.org/2001/XMLSchema-instance"));
        linkbase2.setAttribute("schemaLocation", "http://www.w3.org/2001/XMLSchema-instance",
            "http://www.xbrl.org/2003/linkbase " + "http://www.xbrl.org/2003/xbrl-linkbase-2003-12-31.xsd");

        // A roleRef is added only for a non-standard role and only when the set knows a role type
        // for it.
        if (!"http://www.xbrl.org/2003/role/link".equals(extRole)) {
            RoleType[] types = tset.getRoleTypes().get(extRole);
            if (types.length > 0) {
                linkbase2.addRoleRef(types[0]);
            }
        }

        XdmElement link2 = xd.createElement(extLink);
        link2.setAttribute(QNameConstants.xlinkRole, extRole);
        link2.setAttribute(QNameConstants.xlinkType, "extended");
        linkbase2.appendChild(link2);

        tset.addDocument(xd);
        return linkbase2;
    }

    /**
     * Copies one label relationship into the editable link for the label's language, keeping its
     * role, text, language and arc order; relationships not starting at a concept are skipped.
     */
    private void addLabelRelationship(RelationshipSet rs, Relationship rship, Label l) {
        if (rship.fromConcept() == null)
            return;
        XbrlConcept from = rship.fromConcept();

        String linkRole = "http://www.xbrl.org/2003/role/link";

        String to = l.getLabel();
        // The original arc order is kept so multiple labels keep their sequence.
        String order = rship.arc().getOrder().toPlainString();

        // A label with no role is written with the standard label role.
        String role = l.getRole();
        if (StringUtils.isEmpty(role)) {
            role = "http://www.xbrl.org/2003/role/label";
        }

        ExtendedLinkSummary tmpLink = getLabelLink(l.getLang());
        Linkbase linkbase = tmpLink.getExtendedLink().getOwnerLinkbase();
        ExtendedLink el = tmpLink.getExtendedLink();
        XbrlDocument doc = linkbase.getOwnerDocument();

        if (!"http://www.xbrl.org/2003/role/link".equals(linkRole)) {
            if (linkbase.getRoleRef(linkRole) == null) {
                RoleType[] types = dts.getRoleTypes().get(linkRole);
                if (types.length > 0) {
                    linkbase.addRoleRef(types[0]);
                }
            }
        }
        // Custom label roles need a roleRef in the linkbase, added when the DTS knows the role
        // type.
        if (!Label.isXbrl21StandardRole(role) && linkbase.getRoleRef(role) == null) {
            RoleType[] types = dts.getRoleTypes().get(role);
            if (types.length > 0) {
                linkbase.addRoleRef(types[0]);
            }
        }

        String from2 = from.getName();
        // The concept's locator is reused when present, so many labels share one locator.
        Loc fromLoc = tmpLink.getFromLoc(from);
        if (fromLoc == null) {
            fromLoc = el.createLoc(from, tmpLink.getNextLabel(from2));
            el.appendChild(fromLoc);
        }

        // The old resource label is only a seed; getNextLabel returns a label free in the target
        // link.
        to = tmpLink.getNextLabel(to);
        Resource labpre1 = el.createResource(QNameConstants.label, to, role);
        labpre1.setAttribute(QNameConstants.xmlLang, l.getLang());
        labpre1.appendChild(doc.createTextNode(l.getInnerText()));
        el.appendChild(labpre1);

        Arc labarc1 = el.createArc(QNameConstants.labelArc, "http://www.xbrl.org/2003/arcrole/concept-label", order);
        labarc1.setAttribute(QNameConstants.xlinkFrom, fromLoc.getLabel());
        labarc1.setAttribute(QNameConstants.xlinkTo, to);
        el.appendChild(labarc1);
        tmpLink.addRelationship(fromLoc, labpre1, labarc1);
        tmpLink.getExtendedLink().getOwnerDocument().setModified(true);
    }

    /**
     * Finds the entry schema's imports of entry-point schemas, removes each, and copies the
     * imports of that schema into the entry schema, so the extension imports the taxonomy parts
     * directly.
     */
    private void inlineEntryPointImports() throws ConvertException {
        XmlSchemaExternal[] importSchemas = null;
        for (XmlSchemaExternal external : entrySchema.getExternals()) {
            if (!(external instanceof XmlSchemaImport))
                continue;
            XmlSchemaImport ig = (XmlSchemaImport) external;
            String spc = ig.getNamespace();
            // Imports of xbrl.org namespaces are never treated as entry points.
            if (spc.startsWith("http://www.xbrl.org/") || spc.startsWith("http://xbrl.org/"))
                continue;
            // An entry point is recognised only by an http namespace containing entry_point.
            if (spc.startsWith("http://") && spc.contains("entry_point")) {
                if (importSchemas == null)
                    importSchemas = new XmlSchemaExternal[] { ig };
                else
                    importSchemas = ArrayUtil.append(importSchemas, ig, XmlSchemaExternal.class);
            }
        }

        // Without such an import the conversion stops, since roles and concepts are resolved
        // through it.
        if (importSchemas == null) {
            throw new ConvertException("没有找到入口分类标准，要求命名空间含有关键字：“entry_point”");
        }

        for (XmlSchemaExternal external : importSchemas) {
            if (!(external instanceof XmlSchemaImport))
                continue;
            XmlSchemaImport entryImport = (XmlSchemaImport) external;
            XbrlSchema entrySchema2 = null;
            // The import's resolved schema is preferred; the schema location is only looked up in
            // the DTS when it did not resolve.
            XmlSchema xds = entryImport.getSchema();
            if (xds != null) {
                entrySchema2 = (XbrlSchema) xds;
            }
            if (entrySchema2 == null) {
                IXbrlDocument doc = instance.getOwnerDTS().getDocument(entryImport.getSchemaLocation());
                if (doc != null)
                    entrySchema2 = (XbrlSchema) doc;
            }
            if (entrySchema2 == null) {
                throw new ConvertException("扩展分类标准导入的模式文件没有找到："
                    + entryImport.getSchemaLocation());
            }

            // The entry-point import is removed before its nested imports are copied, so a nested
            // import of the same schema is not skipped as already present.
            entrySchema.removeItem(external);

            // Only direct imports of the entry-point schema are copied; includes and deeper
            // imports are not followed here.
            for (XmlSchemaExternal nested : entrySchema2.getExternals()) {
                if (nested instanceof XmlSchemaImport) {
                    XmlSchemaImport nested1 = (XmlSchemaImport) nested;
                    copyImports(nested1, entrySchema);
                }
            }
            entrySchema.setModified(true);
        }
    }

    /**
     * The import is skipped when the schema cannot be resolved, declares no elements, or is
     * already imported by target. Otherwise a new import is added with a location relative to
     * target.
     */
    private void copyImports(XmlSchemaImport nested1, XbrlSchema target) {
        XbrlSchema refSchema = null;
        XmlSchema xds = nested1.getSchema();
        if (xds != null) {
            refSchema = (XbrlSchema) xds;
        }
        if (refSchema == null) {
            IXbrlDocument doc = instance.getOwnerDTS().getDocument(nested1.getSchemaLocation());
            if (doc != null)
                refSchema = (XbrlSchema) doc;
        }

        if (refSchema == null)
            return;
        if (refSchema.getElements().size() == 0)
            return;

        for (XmlSchemaExternal xse : target.getExternals()) {
            if (xse.getSchema() == refSchema)
                return;
        }

        XmlSchemaImport freshImport = new XmlSchemaImport(target);
        freshImport.setNamespace(nested1.getNamespace());
        freshImport.setSchema(refSchema);
        // The base URI comes from the schema's base URI string; if that cannot be parsed, the
        // document URI is turned into a file URI instead.
        URI baseURI = target.getDocUri();
        String systemId = target.getBaseURI();
        try {
            baseURI = new URI(systemId);
        } catch (Throwable e) {
            baseURI = new File(baseURI).toURI();
        }
        // A relative location keeps the import working when the output folder is moved.
        freshImport.setSchemaLocation(HttpUtility.relativize(baseURI, refSchema.getDocUri()));
        target.getExternals().add(freshImport);
    }

    public Callback getCallback() {
        return callback;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public boolean isChangeMenu() {
        return changeMenu;
    }

    public void setChangeMenu(boolean changeMenu) {
        this.changeMenu = changeMenu;
    }

    /**
     * Creates a nillable abstract string item with duration period in the entry schema and marks
     * the schema modified; labels are added separately by the callers.
     */
    private XbrlConcept createAbstractConcept(AbstractLabelNames info) {

        XbrlConcept abstractConcept = new XbrlConcept(entrySchema, true);
        abstractConcept.setName(info.name);
        // For example, prefix abc and name LoansAbstract give the id abc_LoansAbstract.
        String id = targetPrefix + "_" + info.name;
        abstractConcept.setId(id);
        abstractConcept.setNillable(true);
        abstractConcept.setAbstract(true);
        abstractConcept.setSubstitutionGroup(QNameConstants.Item);
        abstractConcept.setSchemaTypeName(QNameConstants.stringItemType);
        abstractConcept.setPeriodType(PeriodType.Duration);
        abstractConcept.getSchema().setModified(true);

        return abstractConcept;
    }

    /**
     * Derives the name and Chinese and English labels for an abstract concept from a disclosure
     * concept; each variant returns this and leaves a label empty when the disclosure has none in
     * that language.
     */
    private class AbstractLabelNames {
        private String zhLabel = "";
        private String enLabel = "";
        private String name;

        /**
         * For example, DisclosureOfLoansExplanatory gives the name LoansPoliciesAbstract, after
         * case-insensitive removal of the prefix and suffix.
         */
        AbstractLabelNames forPolicies(XbrlConcept fromConcept) {
            String from = fromConcept.getName();
            name = from;
            name = StringUtils.removeStartIgnoreCase(name, "DisclosureOf");
            name = StringUtils.removeEndIgnoreCase(name, "Explanatory");
            name = name + "PoliciesAbstract";

            // Scans every label set; when several standard labels exist for a language, the last
            // one found wins.
            Collection labelSets = dts.getLabelRelationships();
            for (Iterator iter = labelSets.iterator(); iter.hasNext();) {
                RelationshipSet rs = (RelationshipSet) iter.next();
                List<Relationship> mx = rs.getChildren(fromConcept);
                for (Relationship m : mx) {
                    if (m.arc().getUse() == ArcUse.Optional) {
                        Object oj = m.toTarget();
                        if (oj != null && oj instanceof Label) {
                            Label label = (Label) oj;
                            if (label.getLang().startsWith("zh") && label.getRole().equals("http://www.xbrl.org/2003/role/label"))
                                zhLabel = label.getInnerText().trim();
                            else if (label.getLang().startsWith("en") && label.getRole().equals("http://www.xbrl.org/2003/role/label"))
                                enLabel = label.getInnerText().trim();
                        }
                    }
                }
            }

            // text name/[text block]信息披露
            zhLabel = StringUtils.removeEndIgnoreCase(zhLabel, "[text block]").trim();
            // The Chinese label loses a trailing [text block] and then the trailing 信息披露 before
            // the policies suffix is added.
            zhLabel = StringUtils.removeEndIgnoreCase(zhLabel, "信息披露").trim();
            if (!StringUtils.isEmpty(zhLabel)) {
                zhLabel = zhLabel + "（会计政策） [abstract]";
            }
            // For example, Disclosure of loans [text block] becomes loans, then loans (policies)
            // [abstract], then Loans (policies) [abstract].
            enLabel = StringUtils.removeEndIgnoreCase(enLabel, "[text block]").trim();
            enLabel = StringUtils.removeStartIgnoreCase(enLabel, "Disclosure of").trim();
            if (!StringUtils.isEmpty(enLabel)) {
                enLabel = enLabel + " (policies) [abstract]";
                enLabel = Character.toUpperCase(enLabel.charAt(0)) + enLabel.substring(1);
            }

            return this;
        }

        /**
         * Same derivation as forPolicies with DetailsAbstract in the name, so
         * DisclosureOfLoansExplanatory gives LoansDetailsAbstract.
         */
        AbstractLabelNames forDetails(XbrlConcept fromConcept) {
            String from = fromConcept.getName();
            name = from;
            name = StringUtils.removeStartIgnoreCase(name, "DisclosureOf");
            name = StringUtils.removeEndIgnoreCase(name, "Explanatory");
            name = name + "DetailsAbstract";

            Collection labelSets = dts.getLabelRelationships();
            for (Iterator iter = labelSets.iterator(); iter.hasNext();) {
                RelationshipSet rs = (RelationshipSet) iter.next();
                List<Relationship> mx = rs.getChildren(fromConcept);
                for (Relationship m : mx) {
                    if (m.arc().getUse() == ArcUse.Optional) {
                        Object oj = m.toTarget();
                        if (oj != null && oj instanceof Label) {
                            Label label = (Label) oj;
                            if (label.getLang().startsWith("zh") && label.getRole().equals("http://www.xbrl.org/2003/role/label")) {
                                zhLabel = label.getInnerText().trim();
                            } else if (label.getLang().startsWith("en") && label.getRole().equals("http://www.xbrl.org/2003/role/label")) {
                                enLabel = label.getInnerText().trim();
                            }
                        }
                    }
                }
            }

            // text name/[text block]信息披露
            zhLabel = StringUtils.removeEndIgnoreCase(zhLabel, "[text block]").trim();
            zhLabel = StringUtils.removeEndIgnoreCase(zhLabel, "信息披露").trim();
            if (!StringUtils.isEmpty(zhLabel)) {
                zhLabel = zhLabel + "（详细披露） [abstract]";
            }
            // For example, Disclosure of loans [text block] becomes Loans details [abstract].
            enLabel = StringUtils.removeEndIgnoreCase(enLabel, "[text block]").trim();
            enLabel = StringUtils.removeStartIgnoreCase(enLabel, "Disclosure of").trim();
            if (!StringUtils.isEmpty(enLabel)) {
                enLabel = enLabel + " details [abstract]";
                enLabel = Character.toUpperCase(enLabel.charAt(0)) + enLabel.substring(1);
            }

            return this;
        }

        /**
         * Same derivation with only Abstract appended, so DisclosureOfLoansExplanatory gives
         * LoansAbstract.
         */
        AbstractLabelNames forAbstract(XbrlConcept fromConcept) {
            String from = fromConcept.getName();
            name = from;
            name = StringUtils.removeStartIgnoreCase(name, "DisclosureOf");
            name = StringUtils.removeEndIgnoreCase(name, "Explanatory");
            name = name + "Abstract";

            Collection labelSets = dts.getLabelRelationships();
            for (Iterator iter = labelSets.iterator(); iter.hasNext();) {
                RelationshipSet rs = (RelationshipSet) iter.next();
                List<Relationship> mx = rs.getChildren(fromConcept);
                for (Relationship m : mx) {
                    if (m.arc().getUse() == ArcUse.Optional) {
                        Object oj = m.toTarget();
                        if (oj != null && oj instanceof Label) {
                            Label label = (Label) oj;
                            if (label.getLang().startsWith("zh") && label.getRole().equals("http://www.xbrl.org/2003/role/label")) {
                                zhLabel = label.getInnerText().trim();
                            } else if (label.getLang().startsWith("en") && label.getRole().equals("http://www.xbrl.org/2003/role/label")) {
                                enLabel = label.getInnerText().trim();
                            }
                        }
                    }
                }
            }

            // text name/[text block]信息披露
            zhLabel = StringUtils.removeEndIgnoreCase(zhLabel, "[text block]").trim();
            zhLabel = StringUtils.removeEndIgnoreCase(zhLabel, "信息披露").trim();
            if (!StringUtils.isEmpty(zhLabel)) {
                zhLabel = zhLabel + " [abstract]";
            }
            // For example, Disclosure of loans [text block] becomes Loans [abstract].
            enLabel = StringUtils.removeEndIgnoreCase(enLabel, "[text block]").trim();
            enLabel = StringUtils.removeStartIgnoreCase(enLabel, "Disclosure of").trim();
            if (!StringUtils.isEmpty(enLabel)) {
                enLabel = enLabel + " [abstract]";
                enLabel = Character.toUpperCase(enLabel.charAt(0)) + enLabel.substring(1);
            }

            return this;
        }
    }

    /**
     * Returns the trimmed text of the first standard-role label whose language starts with lang on
     * an optional arc, or null when there is none.
     */
    private String getLabelText(XbrlConcept abstractConcept, String lang) {
        Collection labelSets = dts.getLabelRelationships();
        for (Iterator iter = labelSets.iterator(); iter.hasNext();) {
            RelationshipSet rs = (RelationshipSet) iter.next();
            List<Relationship> mx = rs.getChildren(abstractConcept);
            for (Relationship m : mx) {
                if (m.arc().getUse() == ArcUse.Optional) {
                    Object oj = m.toTarget();
                    if (oj != null && oj instanceof Label) {
                        Label label = (Label) oj;
                        if (label.getLang().startsWith(lang) && label.getRole().equals("http://www.xbrl.org/2003/role/label"))
                            return label.getInnerText().trim();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Builds the table role from the old role's sets: a disclosure root with several children gets
     * a details abstract concept above them; with one child or none, an abstract child's subtree
     * is copied and a non-abstract child leads to a policies abstract concept.
     */
    private void renameDefinitionRole(RoleTypeRename ri) throws ConvertException {
        String uri_f = ri.tableRoleURI;
        String title_f = ri.tableTitle;
        String oldUri = ri.getOldURI();
        if (uri_f.equals(oldUri))
            return;

        RoleType rt = getOrCreateRoleType(uri_f, ri.tableCodes[ri.tableCodes.length - 1], title_f);
        if (rt == null) {
            throw new ConvertException("新角色创建失败： " + uri_f);
        }

        // 旧角色所在所有关系集
        Collection<RelationshipSet> rss = dts.getRelationshipSets(oldUri);
        for (RelationshipSet rs : rss) {
            for (Object rootNode : rs.getRootNodes()) {
                if (rootNode instanceof XbrlConcept) {
                    // The number of effective children of the root decides between the details and
                    // the policies treatment.
                    List<Relationship> rshps = rs.getEffectiveChildren(rootNode);
                    // A root with several children that is not a disclosure adds nothing to the
                    // new role.
                    if (rshps.size() > 1) {
                        // 根节点下有多个子节点时，插入一个抽象节点
                        XbrlConcept fromConcept = (XbrlConcept) rootNode;
                        if ((fromConcept.getName().contains("Explanatory") || QNameConstants.nonnumTextBlockItemType.equals(fromConcept.getSchemaTypeName())
                            || QNameConstants.nonnumEscapedItemType.equals(fromConcept.getSchemaTypeName()))) {// text
                                                                                                               // block;
                            AbstractLabelNames info = new AbstractLabelNames().forDetails(fromConcept);
                            XbrlConcept abstractConcept = findConcept(this.dts, info.name);
                            if (abstractConcept == null) {
                                abstractConcept = findConceptByLabel(this.dts, info.zhLabel);
                            }
                            if (abstractConcept == null) {
                                abstractConcept = createAbstractConcept(info);
                                addLabel(abstractConcept, info.zhLabel, "zh");
                                addLabel(abstractConcept, info.enLabel, "en");
                            } else {
                                if (StringUtils.isEmpty(getLabelText(abstractConcept, "zh"))) {
                                    addLabel(abstractConcept, info.zhLabel, "zh");
                                }
                                if (StringUtils.isEmpty(getLabelText(abstractConcept, "en"))) {
                                    addLabel(abstractConcept, info.enLabel, "en");
                                }
                            }
                            this.addRelationships(rs, fromConcept, abstractConcept, rt);
                        }
                    } else {
                        // With exactly one child, the loop runs once; with none, nothing is
                        // copied.
                        for (Relationship rship : rshps) {
                            XbrlConcept el = rship.toConcept();
                            if (el != null) {
                                if (el.isAbstract()) {
                                    moveChildren(rs, el, ri, rt);
                                } else {
                                    // 如果为非抽象， 则创建一个抽象节点
                                    XbrlConcept fromConcept = (XbrlConcept) rootNode;
                                    if ((fromConcept.getName().contains("Explanatory") || QNameConstants.nonnumTextBlockItemType.equals(fromConcept.getSchemaTypeName())
                                        || QNameConstants.nonnumEscapedItemType.equals(fromConcept.getSchemaTypeName()))) {
                                        // The policies concept is looked up by name only and
                                        // created if absent; it is not searched by label here.
                                        AbstractLabelNames info = new AbstractLabelNames().forPolicies(fromConcept);
                                        XbrlConcept abstractConcept = findConcept(this.dts, info.name);
                                        if (abstractConcept == null) {
                                            abstractConcept = createAbstractConcept(info);
                                            addLabel(abstractConcept, info.zhLabel, "zh");
                                            addLabel(abstractConcept, info.enLabel, "en");
                                        } else {
                                            if (StringUtils.isEmpty(getLabelText(abstractConcept, "zh"))) {
                                                addLabel(abstractConcept, info.zhLabel, "zh");
                                            }
                                            if (StringUtils.isEmpty(getLabelText(abstractConcept, "en"))) {
                                                addLabel(abstractConcept, info.enLabel, "en");
                                            }
                                        }
                                        this.addRelationships(rs, fromConcept, abstractConcept, rt);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Level 2 URIs have the form base/role/cas/first/code; the first code is kept or generated
     * from the old URI's pattern, and the last digit of the new code chooses which roles are
     * built.
     */
    private boolean assignCodesLevel2(RoleTypeRename ri) {
        String newCode = ri.getNewCode();
        newCode = RoleTypeRename.normalizeCode(newCode);

        // patternType reports how the old URI's codes are laid out; any type other than 1, 2 or 3
        // makes this rename fail.
        RoleCodeInfo roleInfo = RoleTypeRename.parseRoleURI(ri.getOldURI());
        roleInfo.inEntryNamespace = ri.getOldURI().startsWith(entryBaseUri);
        String a_r = newCode;
        String a_c, b_c, d_c;
        switch (roleInfo.patternType()) {
        case 1:
            // Within the entry namespace, a first code starting with 6 is kept and any other gets
            // a new id; outside it the first code is kept as it is.
            a_c = roleInfo.inEntryNamespace ? (roleInfo.firstCode.startsWith("6") ? roleInfo.firstCode : nextId()) : roleInfo.firstCode;
            break;
        case 2:
        case 3:
            // For types 2 and 3 within the entry namespace, the first code starting with 6 is
            // used, else the second, else a new id; outside it the second code is used.
            a_c = roleInfo.inEntryNamespace
                ? (roleInfo.firstCode.startsWith("6") ? roleInfo.firstCode
                    : (roleInfo.secondCode.startsWith("6"))
                        ? roleInfo.secondCode
                        : nextId())
                : roleInfo.secondCode;
            break;
        default:
            return false;
        }
        // A new code ending in 1 yields only an abstract role, with flags 1.
        if (newCode.endsWith("1")) {
            ri.abstractRoleURI = entryBaseUri + "/role/cas/" + a_c + "/" + a_r;
            ri.abstractCodes = new String[] { a_c, a_r };
            ri.abstractTitle = ri.buildTitle(1, a_r);
            ri.renameFlags = 1;
        } else if (newCode.endsWith("3")) {
            // A code ending in 3 yields a table role with that code and a presentation role with
            // the last digit turned into 2, flags 6.
            ri.tableRoleURI = entryBaseUri + "/role/cas/" + a_c + "/" + a_r;
            ri.tableCodes = new String[] { a_c, a_r };
            ri.tableTitle = ri.buildTitle(3, a_r);
            // For example, 100203 gives the presentation code 100202.
            b_c = a_r.substring(0, a_r.length() - 1) + "2";
            ri.presentationRoleURI = entryBaseUri + "/role/cas/" + a_c + "/" + b_c;
            ri.presentationCodes = new String[] { a_c, b_c };
            ri.presentationTitle = ri.buildTitle(3, b_c);
            ri.renameFlags = 6;
        } else {
            // Any other ending yields a presentation code ending in 2 and a table code ending in
            // 4, with flags 10; for example, 100200 gives 100202 and 100204.
            b_c = a_r.substring(0, a_r.length() - 1) + "2";
            ri.presentationRoleURI = entryBaseUri + "/role/cas/" + a_c + "/" + b_c;
            ri.presentationCodes = new String[] { a_c, b_c };
            ri.presentationTitle = ri.buildTitle(2, b_c);

            d_c = b_c.substring(0, b_c.length() - 1) + "4";
            ri.tableRoleURI = entryBaseUri + "/role/cas/" + a_c + "/" + d_c;
            ri.tableCodes = new String[] { a_c, d_c };
            ri.tableTitle = ri.buildTitle(4, d_c);
            ri.renameFlags = 10;
        }
        // codesAssigned marks the rename so collectRemovedRoles may delete its old role.
        ri.codesAssigned = true;

        return true;
    }

    /**
     * Level 3 URIs add the parsed code prefix and a middle code:
     * base/role/cas/prefix+first/second/code, with the last digit of the new code choosing the
     * roles as at level 2.
     */
    private boolean assignCodesLevel3(RoleTypeRename ri) {
        String newCode = ri.getNewCode();
        newCode = RoleTypeRename.normalizeCode(newCode);

        RoleCodeInfo roleInfo = RoleTypeRename.parseRoleURI(ri.getOldURI());
        roleInfo.inEntryNamespace = ri.getOldURI().startsWith(entryBaseUri);
        String a_c, b_c, c_c, d_c;
        String suf = newCode;
        switch (roleInfo.patternType()) {
        case 1:
            a_c = roleInfo.firstCode;
            // Within the entry namespace the middle code is 000000; outside it a new id is
            // generated.
            b_c = roleInfo.inEntryNamespace ? "000000" : nextId();
            break;

        case 2:
        case 3:
            if (roleInfo.inEntryNamespace) {
                a_c = roleInfo.firstCode.startsWith("6") ? roleInfo.firstCode
                    : (roleInfo.secondCode.startsWith("6")
                        ? roleInfo.secondCode
                        : nextId());

                // Types 2 and 3 in the entry namespace pick the first code as at level 2 and use
                // 000000 as middle code; outside, both old codes are kept.
                b_c = "000000";
            } else {
                a_c = roleInfo.firstCode;
                b_c = roleInfo.secondCode;
            }
            break;
        default:
            return false;
        }
        // A code ending in 1 yields only the abstract role, flags 1.
        if (newCode.endsWith("1")) {
            c_c = suf;
            ri.abstractRoleURI = new StringBuilder(entryBaseUri).append("/role/cas/").append(roleInfo.codePrefix).append(a_c).append("/").append(b_c).append('/').append(c_c).toString();
            ri.abstractCodes = new String[] { a_c, b_c, c_c };
            ri.abstractTitle = ri.buildTitle(1, c_c);
            ri.renameFlags = 1;
        } else if (newCode.endsWith("3")) {
            c_c = suf;
            ri.tableRoleURI = new StringBuilder(entryBaseUri).append("/role/cas/").append(roleInfo.codePrefix).append(a_c).append("/").append(b_c).append('/').append(c_c).toString();
            ri.tableCodes = new String[] { a_c, b_c, c_c };
            ri.tableTitle = ri.buildTitle(3, c_c);
            // The cut length comes from the middle code; for example, with middle code 000000 and
            // new code 100203, the first 5 characters 10020 plus 2 give 100202.
            c_c = suf.substring(0, b_c.length() - 1) + "2";
            ri.presentationRoleURI = new StringBuilder(entryBaseUri).append("/role/cas/").append(roleInfo.codePrefix).append(a_c).append("/").append(b_c).append('/').append(c_c).toString();
            ri.presentationCodes = new String[] { a_c, b_c, c_c };
            ri.presentationTitle = ri.buildTitle(2, c_c);
            ri.renameFlags = 6;
        } else {
            // With a six-character middle code, a new code 100200 gives presentation code 100202
            // and, below, table code 100204.
            c_c = suf.substring(0, b_c.length() - 1) + "2";
            ri.presentationRoleURI = new StringBuilder(entryBaseUri).append("/role/cas/").append(roleInfo.codePrefix).append(a_c).append("/").append(b_c).append('/').append(c_c).toString();
            ri.presentationCodes = new String[] { a_c, b_c, c_c };
            ri.presentationTitle = ri.buildTitle(2, c_c);
            d_c = c_c.substring(0, b_c.length() - 1) + "4";
            ri.tableRoleURI = new StringBuilder(entryBaseUri).append("/role/cas/").append(roleInfo.codePrefix).append(a_c).append("/").append(b_c).append('/').append(d_c).toString();
            ri.tableCodes = new String[] { a_c, b_c, d_c };
            ri.tableTitle = ri.buildTitle(4, d_c);
            ri.renameFlags = 10;
        }
        ri.codesAssigned = true;

        return true;
    }
}
