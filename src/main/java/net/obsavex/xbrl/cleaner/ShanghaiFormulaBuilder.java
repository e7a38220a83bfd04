/*
 * Generates XBRL formula value assertions for a filing and adds them to the filing's taxonomy set.
 * build reads rule models from a RulePackage and can add one axis-aggregation rule per dimensional
 * relationship set. processRule turns each rule into two kinds of check: axis-aggregation
 * assertions (a parent fact must equal the sum of its axis-member facts) and movement-analysis
 * assertions (a closing balance must equal the opening balance plus or minus the movement items
 * presented between two occurrences of the same concept). Both generators write generic links into
 * the linkbase returned by createFormulaLinkbase, pull in the bundled xfix function definitions,
 * and declare concept namespaces as they go. After all rules run, build strips id attributes,
 * saves a copy of the linkbase when a report directory exists, and merges missing instance schemas
 * into the taxonomy set before running the linkbase through TaxonomyProcessor.
 */
package net.obsavex.xbrl.cleaner;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.obsavex.xbrl.core.Arc;
import net.obsavex.xbrl.core.ArcroleType;
import net.obsavex.xbrl.core.BalanceType;
import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.ExtendedLink;
import net.obsavex.xbrl.core.ExtendedLinkSummary;
import net.obsavex.xbrl.core.GenericLink;
import net.obsavex.xbrl.core.IXbrlDocument;
import net.obsavex.xbrl.core.Label;
import net.obsavex.xbrl.core.Linkbase;
import net.obsavex.xbrl.core.PeriodType;
import net.obsavex.xbrl.core.PresentationArc;
import net.obsavex.xbrl.core.ProcessContext;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.Relationship;
import net.obsavex.xbrl.core.RelationshipSet;
import net.obsavex.xbrl.core.Resource;
import net.obsavex.xbrl.core.RoleType;
import net.obsavex.xbrl.core.TaxonomyProcessor;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlContentType;
import net.obsavex.xbrl.core.XbrlDocument;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlSchema;
import net.obsavex.xbrl.core.dimension.XdtCompiledHypercube;
import net.obsavex.xbrl.core.dimension.XdtDRS;
import net.obsavex.xbrl.core.dimension.XdtDimension;
import net.obsavex.xbrl.core.formula.AspectModel;
import net.obsavex.xbrl.core.formula.ConceptDataType;
import net.obsavex.xbrl.core.formula.ConceptDataTypeType;
import net.obsavex.xbrl.core.formula.ConceptName;
import net.obsavex.xbrl.core.formula.DimensionFilterDimension;
import net.obsavex.xbrl.core.formula.ExplicitDimension;
import net.obsavex.xbrl.core.formula.ExplicitDimensionMember;
import net.obsavex.xbrl.core.formula.FactVariable;
import net.obsavex.xbrl.core.formula.GeneralVariable;
import net.obsavex.xbrl.core.formula.GenericMessage;
import net.obsavex.xbrl.core.formula.Period;
import net.obsavex.xbrl.core.formula.QNameElement;
import net.obsavex.xbrl.core.formula.ValueAssertion;
import net.obsavex.xbrl.core.formula.VariableArc;
import net.obsavex.xbrl.core.formula.VariableFilterArc;
import net.obsavex.xbrl.core.formula.VariableSet;
import net.obsavex.xbrl.core.formula.VariableSetFilterArc;
import net.obsavex.xbrl.rule.FormulaBuilder;
import net.obsavex.xbrl.rule.RuleModel;
import net.obsavex.xbrl.rule.RulePackage;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

import system.qizx.api.DataModelException;
import system.qizx.api.Node;
import system.qizx.api.QName;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.xml.schema.XmlSchema;
import system.xml.schema.XmlSchemaSet;

/**
 * Works on the dts and instance fields inherited from FormulaBuilder. The private generators
 * depend on the collections and axis concepts that build sets up first, so they must only run from
 * within build.
 */
public class ShanghaiFormulaBuilder extends FormulaBuilder {
  private Map<String, List<String>> roleAxes;
  protected TaxonomySet casDts;
  /**
   * Keys for movement assertions, identified by role, concept, separate flag and label. build
   * pairs a non-separate key with a separate key of the same role and concept, so the non-separate
   * assertion can exclude SeparateMember facts.
   */
  private HashSet<MovementKey> movementKeys;
  private Set<QName> dimensionNames;
  /**
   * Definition relationship sets of dts, captured in build. findRelationSets scans them, so it
   * must not run before build.
   */
  private Collection<RelationshipSet> definitionRelations;
  /**
   * Counts generated assertions. When it is above zero after processing and no xfix load has
   * succeeded yet, build loads the xfix functions once more.
   */
  private int assertionCount;
  /**
   * Looked up by prefixed name in build. Either one is null when the taxonomy does not define it.
   */
  private XbrlConcept separateMember, consolidatedAxis;
  /**
   * True only when both the axis and the member concept exist. addSeparateFilter does nothing
   * without them, because it needs both prefixed names.
   */
  private boolean hasSeparateAxis;
  /**
   * Namespaces already given a prefix declaration on the linkbase root. build does not reset this
   * set, so it keeps its entries across repeated build calls on the same builder.
   */
  private Set<String> processedNamespaces;
  /**
   * Set once any generic link from the xfix resource has been imported into _linkbase. A failed or
   * empty load leaves it false, so later calls retry.
   */
  private boolean xfixLoaded;

  /**
   * Keeps casDts separately. dts and instance are the inherited fields that build and the
   * generators read, and build returns at once if either is null.
   */
  public ShanghaiFormulaBuilder(TaxonomySet casDts, TaxonomySet dts,
      XbrlInstance filing) {
    this.casDts = casDts;
    this.dts = dts;
    this.instance = filing;
  }

  // 根据 CAS 版本 得 Formula 化文件名
  private String buildFormulaFileName() {
    // Uses the first schema in document order whose target namespace contains "/cas/" and whose
    // namespace does not start with the excluded host. For example, prefix cas and a last path
    // segment of v3 give "br_cas_v3-formula.xml". It returns null when no schema qualifies, and
    // build then skips saving the file.
    for (IXbrlDocument xd : dts.getDocuments()) {
      if (xd instanceof XbrlSchema) {
        XbrlSchema xs = (XbrlSchema) xd;
        String ns = xs.getTargetNamespace();
        if (ns.contains("/cas/") && !ns.startsWith("http://xbrl.mof.gov.cn")) {
          String prefix = xs.getPrefixOfNamespace(ns);
          String ver = ns.substring(ns.lastIndexOf("/") + 1);
          StringBuilder sb = new StringBuilder("br_");
          sb.append(prefix).append("_").append(ver).append("-formula.xml");
          return sb.toString();
        }
      }
    }
    return null;
  }

  /**
   * Walks the subtree depth-first and removes the id attribute from this element and from every
   * descendant element. A failure on one element is printed and the walk still continues into its
   * children.
   */
  private void removeIds(XdmElement e) {
    try {
      if (e.getAttribute(QNameConstants.id) != null) {
        e.removeAttributeNode(QNameConstants.id);
      }
    }
    catch (DataModelException e1) {
      e1.printStackTrace();
    }
    for (XdmNode node = e.getFirstChild(); node != null; node =
        node.getNextSibling()) {
      if (node.isElement()) {
        if (node instanceof XdmElement) {
          XdmElement child = (XdmElement) node;
          removeIds(child);
        }
      }
    }
  }

  /**
   * Runs the whole pipeline: reset state, gather rules, generate assertions, then post-process and
   * register the linkbase. Any exception is caught at the end, printed, and reported as two
   * messages through the taxonomy's ProcessContext, when that context exists.
   */
  @Override
  public void build(RulePackage rp) {
    try {
      if (dts == null || instance == null)
        return;
      new HashSet<>();
      roleAxes = new HashMap<String, List<String>>();
      dimensionNames = new HashSet<QName>();
      movementKeys = new HashSet<MovementKey>();
      // These two concepts drive the separate-statement filtering. The axis is also left out of
      // axis-aggregation rules in collectAxisAggregations.
      consolidatedAxis =
          dts.getConcept("cas:ConsolidatedAndIndividualFinancialStatementAxis");
      separateMember = dts.getConcept("cas:SeparateMember");
      hasSeparateAxis = consolidatedAxis != null && separateMember != null;

      definitionRelations = dts.getDefinitionRelationships();

      for (Context context : instance.getContexts())
        for (QName dim : context.getDimensionContents().keySet())
          dimensionNames.add(dim);

      if (rp != null) {
        Collection<RuleModel> rules = rp.getSimpleRules();
        // The rule collection is copied before axis rules are appended, so the collection that the
        // RulePackage returned is not modified. A null collection becomes an empty list.
        if (rp.isAxisAggTest()) {
          if (rules == null)
            rules = new ArrayList<RuleModel>();
          else
            rules = new ArrayList<RuleModel>(rules);
          collectAxisAggregations(rules);
        }

        if (rules != null && rules.size() > 0) {
          for (RuleModel rule : rules)
            processRule(rule);
        }

      }

      // Post-processing happens only when a formula linkbase was created. If no rule produced an
      // assertion, nothing is saved or registered.
      if (_linkbase != null) {
        if (assertionCount > 0 && !xfixLoaded) {
          loadXfixFunctions();
        }

        // A non-separate key gets a complemented SeparateMember filter only when a separate key
        // with the same role and concept exists and the key carries both its link and its variable
        // set. Keys without a twin are left unfiltered.
        if (movementKeys != null && movementKeys.size() > 0) {
          // 给 独立相对应的 指标 增加 filter_SeparateMember
          for (MovementKey k : movementKeys) {
            // A pairing example: keys (roleA, X, separate) and (roleA, X, not separate) cause the
            // second key's variable set to exclude SeparateMember facts. A lone (roleB, Y, not
            // separate) key is left unchanged.
            if (k.separate) // 独立
              continue;
            boolean foundSep = false;
            for (MovementKey k2 : movementKeys) {
              if (k2 == k)
                continue;
              if (k2.separate && k2.roleURI.equals(k.roleURI)
                  && k2.concept.equals(k.concept)) {
                foundSep = true;
                break;
              }
            }

            if (!foundSep)
              continue;
            if (k.link == null || k.variableSet == null)
              continue;
            addSeparateFilter(k.link, k.variableSet, true);
          }
        }

        try {
          XdmElement e2 =
              _linkbase.getOwnerDocument().getDocumentElement();
          removeIds(e2);
          // The linkbase is saved only when a file name could be derived and the platform-specific
          // directory already exists. Save failures are printed and do not stop registration.
          String fileName = buildFormulaFileName();
          if (fileName != null) {
            String dir = "/opt/xbrl/report/formula";
            if (SystemUtils.IS_OS_WINDOWS)
              dir = "C:\\xbrl\\report\\formula";
            File fd = new File(dir);
            if (fd.exists()) {
              File file = new File(fd, fileName);
              _linkbase.getOwnerDocument().save(file.getCanonicalPath());
            }
          }
        }
        catch (Exception e) {
          e.printStackTrace();
        }

        // Strips ids from the root's children and grandchildren again before the document is
        // registered in dts.
        XbrlDocument xd = _linkbase.getOwnerDocument();
        for (XdmNode child = _linkbase.getFirstChild(); child != null; child =
            child.getNextSibling()) {
          // 2: element node
          if (child.getNodeNature() == Node.ELEMENT) {
            XdmElement elem = (XdmElement) child;
            elem.removeAttributeNode(QNameConstants.id);
            for (XdmNode c2 = child.getFirstChild(); c2 != null; c2 =
                c2.getNextSibling()) {
              if (c2.getNodeNature() == Node.ELEMENT) {
                XdmElement e2 = (XdmElement) c2;
                e2.removeAttributeNode(QNameConstants.id);
              }
            }
          }
        }

        xd.getContentType().add(XbrlContentType.Linkbase);
        // Returns early, without registering the linkbase, when dts has no schema for the XBRL
        // instance namespace.
        XmlSchema[] xss = dts.getSchemas("http://www.xbrl.org/2003/instance");
        if (xss.length == 0)
          return;
        XmlSchemaSet xss2 = xss[0].getXmlSchemaSet();
        // When the instance schema belongs to a different schema set, each of that set's schemas
        // whose namespace is absent from dts is added. The role and arcrole types of added XBRL
        // schemas are added too, so the processor can resolve roles used by the formulas.
        if (xss2 != dts) {
          for (XmlSchema xmlSchema : xss2.getSchemas()) {
            XmlSchema[] old = dts.getSchemas(xmlSchema.getTargetNamespace());
            if (old.length == 0) {
              dts.add(xmlSchema);
              if (xmlSchema instanceof XbrlSchema) {
                XbrlSchema xs = (XbrlSchema) xmlSchema;
                for (RoleType rt : xs.getRoleTypes()) {
                  dts.getRoleTypes().add(rt);
                }
                for (ArcroleType a : xs.getArcroleTypes()) {
                  dts.getArcroleTypes().add(a);
                }
              }
            }
          }
        }

        // The document must be in dts before TaxonomyProcessor processes it as a linkbase.
        dts.addDocument(xd);
        ProcessContext pc = new ProcessContext(dts);

        TaxonomyProcessor p = new TaxonomyProcessor(dts, pc);
        p.processLinkbase(xd);
      }

    }
    catch (Exception e) {
      e.printStackTrace();
      ProcessContext pc = dts.getProcessContext();
      if (pc != null) {
        pc.sendMessage("9999", "创建业务规则失败！",
            "http://rules.example/gen/formula.xml");
        pc.sendMessage("9999", e.getMessage(), "");
      }
    }

  }

  /**
   * Builds one RuleModel per DRS role, listing the prefixed names of every dimension in that DRS's
   * direct hypercubes except the consolidated axis. Roles left with no such dimension get no rule.
   */
  private void collectAxisAggregations(
      Collection<net.obsavex.xbrl.rule.RuleModel> rules) {
    if (dts == null || rules == null)
      return;
    if (dts.getAllDRS() == null)
      return;
    Set<String> axisNames = new HashSet<String>();
    for (XdtDRS drs : dts.getAllDRS().values()) {
      // The set is cleared for each DRS, so the names in one rule come from a single role.
      // Duplicate dimensions across hypercubes collapse into one entry.
      axisNames.clear();
      String roleURI = drs.getRole();
      for (XdtCompiledHypercube[] cubes : drs.getDirectHasHyperCubes().values()) {
        for (XdtCompiledHypercube cube : cubes) {
          for (XdtDimension dim : cube.getDimensions()) {
            if (dim.getConcept() == consolidatedAxis)
              continue;
            axisNames.add(dim.getConcept().getPrefixedName());
          }
        }
      }

      if (axisNames.size() > 0) {
        RuleModel rm = new RuleModel();
        rm.setRoleURI(roleURI);
        rm.setAxisAgg(new ArrayList<String>(axisNames));
        rules.add(rm);
      }
    }
  }

  /**
   * Turns the first underscore into a colon when no colon is present. For example, "cas_Foo_Bar"
   * becomes "cas:Foo_Bar", while "cas:Foo" and "Foo" come back unchanged. Empty or null input is
   * returned as given.
   */
  private String toPrefixedName(String name) {
    if (StringUtils.isEmpty(name))
      return name;
    if (name.contains(":"))
      return name;
    int pos = name.indexOf("_");
    if (pos != -1) {
      return name.substring(0, pos) + ":" + name.substring(pos + 1);
    }
    return name;
  }

  /**
   * Rules without a role URI are ignored. Axis aggregation runs first, against definition sets
   * paired with the role. Movement analysis then runs against the role's presentation set, and
   * returns early when the rule has no movement items.
   */
  private void processRule(RuleModel s) {
    if (s == null)
      return;
    if (StringUtils.isEmpty(s.getRoleURI()))
      return;
    String roleURI = s.getRoleURI();

    Collection<String> axisNames = s.getAxisAgg();

    // 生成 轴向聚合 校验
    if (axisNames != null && axisNames.size() != 0) {
      // Each listed axis is matched in every paired definition set that contains it, and
      // createAxisAggregation skips role and axis pairs it has already handled.
      List<RelationshipSet> rss = findRelationSets(roleURI);
      if (rss.size() != 0) {
        for (String name : axisNames) {
          XbrlConcept ac = this.dts.getConcept(this.toPrefixedName(name));
          if (ac == null)
            continue;
          for (RelationshipSet rs : rss) {
            if (rs.contains(ac)) {
              createAxisAggregation(rs, ac);
            }
          }
        }
      }
    }

    // 生成 变动分析校验
    RelationshipSet rs =
        dts.getRelationshipSet(QNameConstants.presentationLink, roleURI);
    // Movement analysis needs the presentation set of exactly this role. Items absent from it are
    // skipped.
    if (rs != null) {
      Collection<String> itemNames = s.getMovement();
      if (itemNames == null || itemNames.size() == 0)
        return;
      HashSet<XbrlConcept> parents = new HashSet<XbrlConcept>();
      for (String name : itemNames) {
        XbrlConcept movementItem = this.dts.getConcept(this.toPrefixedName((name)));
        if (movementItem == null || !rs.contains(movementItem)) {
          // 科目不出现在当前展示关系中
          continue;
        }
        // A movement item can sit under several parents. Each distinct parent is scanned
        // separately, with its own items list.
        parents.clear();
        for (Relationship r : rs.getParents(movementItem)) {
          if (r.fromConcept() == null)
            continue;
          parents.add(r.fromConcept());
        }
        for (XbrlConcept parent : parents) {
          // Scans the parent's children in order. The first arc to the movement item opens the
          // window, and numeric duration concepts that follow are collected. The second arc closes
          // the window and ends the scan for that parent.
          boolean start = false;
          boolean hasSplitCol = false;

          ArrayList<XbrlConcept> items = new ArrayList<XbrlConcept>();
          for (Relationship r : rs.getChildren(parent)) {
            // Trace: children [M(periodStartLabel), A, B(instant), C, M(periodEndLabel)] collect
            // [A, C]. One of the two occurrences of M uses a period-start label, so an assertion
            // is created. If neither occurrence carries such a label, nothing is created. A single
            // occurrence of M also creates nothing.
            if (r.toTarget() == movementItem) {
              if (r.arc() instanceof PresentationArc) {
                // 需要出现在 变动分析 列 中
                String preferedLabel =
                    ((PresentationArc) r.arc()).getPreferredLabel();
                boolean isSplitCol = Label.isPeriodStartLabel(preferedLabel);
                // Once either occurrence has a period-start preferred label, hasSplitCol stays
                // true.
                if (hasSplitCol || isSplitCol)
                  hasSplitCol = true;
                else
                  hasSplitCol = false;
                if (start) {
                  if (hasSplitCol) {
                    createMovementAssertion(movementItem, items, roleURI);
                  }
                  break;
                }
                start = true;
              }
              continue;
            }
            if (start) {
              XbrlConcept c = r.toConcept();
              if (c != null && c.isNumeric()
                  && c.getPeriodType() == PeriodType.Duration) {
                items.add(c);
              }
            }
          }
        }

      }

    }
  }

  /**
   * Both components use the same base concept, under the variable names start and end. addItems is
   * not read here, since collectComponents adds the movement items later.
   */
  private Movement buildMovement(XbrlConcept baseItem,
      ArrayList<XbrlConcept> addItems) {
    Movement movement = new Movement();

    Component component = new Component();
    component.concept = baseItem;
    component.variableName = "start";
    component.label = findLabel(baseItem, dts,
        "http://www.xbrl.org/2003/role/periodStartLabel");
    // findLabel returns the local name when no Chinese label with the role exists, so matching the
    // local name is the signal to try the next role.
    if (baseItem.getName().equals(component.label))
      component.label = findLabel(baseItem, dts,
          "http://www.xbrl.org/2009/role/negatedPeriodStartLabel");
    movement.startItem = component;

    component = new Component();
    component.concept = baseItem;
    component.variableName = "end";
    component.label = findLabel(baseItem, dts,
        "http://www.xbrl.org/2003/role/periodEndLabel");
    if (baseItem.getName().equals(component.label)) {
      component.label = findLabel(baseItem, dts,
          "http://www.xbrl.org/2009/role/negatedPeriodEndLabel");
      if (baseItem.getName().equals(component.label))
        component.label = findLabel(baseItem, dts,
            "http://www.xbrl.org/2003/role/label");
    }
    movement.endItem = component;

    return movement;
  }

  /**
   * Declares a prefix on the linkbase root the first time a namespace is seen, taking the prefix
   * from the first schema in dts for that namespace. The schemaLocation check runs on every call,
   * and it appends a namespace and location pair only when the namespace text is not already in
   * the attribute value.
   */
  private void ensureNamespace(QName qname) {
    String ns = qname.getNamespaceURI();
    if (processedNamespaces == null)
      processedNamespaces = new HashSet<String>();
    if (!processedNamespaces.contains(ns)) {
      processedNamespaces.add(ns);
      String prefix = _linkbase.getPrefixOfNamespace(ns);
      if (StringUtils.isEmpty(prefix)) {
        XmlSchema[] xss = dts.getSchemas(ns);
        if (xss != null && xss.length > 0) {
          prefix = xss[0].getPrefixOfNamespace(ns);
          if (!StringUtils.isEmpty(prefix)) {
            _linkbase.setAttribute("xmlns:" + prefix, ns);
          }
        }
      }
    }

    String value = _linkbase.getAttributeValue(QNameConstants.schemaLocation);
    if (!value.contains(ns)) {
      String uri = XbrlHelper.getSchemaLocation(ns);
      if (uri != null) {
        value = value + " " + ns + " " + uri;
        _linkbase.setAttribute(QNameConstants.schemaLocation, value);
      }
    }
  }

  private void ensureConceptNamespace(XbrlConcept concept) {
    if (_linkbase == null || concept == null)
      return;
    ensureNamespace(concept.getQName());
  }

  /**
   * Each role and concept pair is handled once, and it is marked as processed before any work. A
   * later failure therefore still blocks a retry. Nothing is generated when the movement cannot be
   * classified (collectComponents returns false).
   */
  private void createMovementAssertion(XbrlConcept baseItem,
      ArrayList<XbrlConcept> addItems, String roleURI) {
    if (isMovementProcessed(roleURI, baseItem))
      return;
    addMovementProcessed(roleURI, baseItem);

    loadXfixFunctions(); // 确保 xfix 的变量函数已经加载
    Linkbase target = createFormulaLinkbase();
    if (target == null)
      return;

    Movement movement = buildMovement(baseItem, addItems);
    if (movement == null || !movement.collectComponents(addItems))
      return;
    movement.roleURI = roleURI;

    String vsName = "vaMovementAnalysis";
    // 创建 Formula
    try {
      GenericLink link = (GenericLink) target
          .createExtendedLink(QNameConstants.genericLink);
      link.setRole("http://www.xbrl.org/2008/role/link");

      // 创建 ValueAssertion
      ValueAssertion va = link.createValueAssertion(vsName);
      link.appendChild(va);

      va.setAspectModel(AspectModel.Dimensional);
      va.setImplicitFiltering(true);

      StringBuilder sb = new StringBuilder();

      // Example: if $end has decimals 2, the tolerance is 10^-2 div 2 = 0.005. The assertion
      // passes when the difference is at most 0.005 + 0.00002.
      sb.append("abs($end - $gvEndBlance)").append(" le ( ")
          .append(toleranceExpression("end")).append(" + 0.00002 )");
      va.setTestExpression(sb.toString());
      sb.setLength(0);

      ensureConceptNamespace(baseItem);

      // 创建变量集
      VariableArc arc = link.createVariableArc();
      arc.setFrom(vsName);
      arc.setTo("end");
      arc.setVariableName(("end"));
      arc.setOrder("1.0");
      link.appendChild(arc);

      // end and start are single facts of the base concept, both filtered by the shared
      // balanceConcept concept-name filter. The pf_ period filters separate them by the 'end' and
      // 'start' argument.
      FactVariable fv = link.createFactVariable("end");
      fv.setBindAsSequence(false);
      link.appendChild(fv);

      // ConceptName 科目
      ConceptName cn = link.createConceptName("balanceConcept",
          baseItem.getPrefixedName());
      link.appendChild(cn);

      VariableFilterArc vfa = link.createVariableFilterArc();
      vfa.setFrom("end");
      vfa.setTo("balanceConcept");
      link.appendChild(vfa);

      // 创建变量集
      arc = link.createVariableArc();
      arc.setFrom(vsName);
      arc.setTo("start");
      arc.setVariableName(("start"));
      arc.setOrder("2.0");
      link.appendChild(arc);

      fv = link.createFactVariable("start");
      fv.setBindAsSequence(false);
      link.appendChild(fv);

      vfa = link.createVariableFilterArc();
      vfa.setFrom("start");
      vfa.setTo("balanceConcept");
      link.appendChild(vfa);

      // Lists every item variable, for example "$a, $b". The period filters pass this list to
      // xfix:instantDuration so that instant and duration periods are matched across the item
      // facts.
      String variablesList = movement.buildVariableList();

      // endBalance
      vfa = link.createVariableFilterArc();
      vfa.setOrder("2.0");
      vfa.setFrom("end");
      vfa.setTo("pf_endBalance");
      link.appendChild(vfa);
      Period p1 = (Period) link.createResource(QNameConstants.pfPeriod,
          "pf_endBalance", null);
      p1.setTestExpression("xfix:instantDuration( . , (" + variablesList
          + "), 'end')");
      link.appendChild(p1);

      // startBalance
      vfa = link.createVariableFilterArc();
      vfa.setOrder("2.0");
      vfa.setFrom("start");
      vfa.setTo("pf_startBalance");
      link.appendChild(vfa);

      Period p2 = (Period) link.createResource(QNameConstants.pfPeriod,
          "pf_startBalance", null);
      p2.setTestExpression("xfix:instantDuration( . , (" + variablesList
          + "), 'start')");
      link.appendChild(p2);

      // Arc orders run end = 1.0, start = 2.0, then items from 3 upward. The general variable
      // takes the next number, so two items give 3 and 4, with gvEndBlance at 5.
      int i = 2;
      for (Component item : movement.items) {
        String vn = item.variableName;

        arc = link.createVariableArc();
        arc.setOrder(Integer.toString(++i));
        arc.setFrom(vsName);
        arc.setTo(vn);
        arc.setAttribute("name", item.variableName);
        link.appendChild(arc);

        fv = link.createFactVariable(vn);
        // A fallbackValue of 0 lets the assertion evaluate when an item has no fact in the
        // matching context.
        fv.setAttribute("fallbackValue", "0");
        fv.setBindAsSequence(false);
        link.appendChild(fv);

        String filterName = "filter_" + vn;
        cn = link.createConceptName(filterName, item.concept.getPrefixedName());
        link.appendChild(cn);

        ensureConceptNamespace(item.concept);

        vfa = link.createVariableFilterArc();
        vfa.setOrder("1.0");
        vfa.setFrom(vn);
        vfa.setTo(filterName);
        vfa.setComplement(false);
        vfa.setCover(true);
        link.appendChild(vfa);

      }
      GeneralVariable gv = link.createGeneralVariable("gvEndBlance");

      gv.setBindAsSequence(false);
      String balanceExpression = movement.buildBalanceExpression();
      // With items a (addition) and b (subtraction), the expression becomes "$start  +  $a -  $b".
      gv.setSelectExpression("$start " + balanceExpression);

      link.appendChild(gv);

      arc = link.createVariableArc();
      i++;
      arc.setOrder(Integer.toString(i));
      arc.setFrom(vsName);
      arc.setTo("gvEndBlance");
      arc.setAttribute("name", "gvEndBlance");
      link.appendChild(arc);

      // 设置错误信息
      StringBuilder sb2 = new StringBuilder("CAS规则: 移动分析");
      sb2.append(" - ").append(movement.endItem.label);

      sb2.append(" [定制]");
      if (!StringUtils.isEmpty(movement.roleURI)) {
        RoleType rt = dts.getRoleTypes().getSingle(movement.roleURI);
        String roleDef = rt != null ? rt.getDefinitionText() : null;
        sb2.append(" roleURI=\"").append(roleURI).append("\" ").append(roleDef);
      }

      String name = sb2.toString();

      va.setTitle(name);

      // The message resource id is derived from the assertion's label, and the unsatisfied-message
      // arc below links the two.
      String messageId = "umsg_" + va.getLabel();

      String prefix = link.getPrefixOfNamespace("http://xbrl.org/2010/message");
      if (StringUtils.isEmpty(prefix)) {
        link.getOwnerLinkbase().setAttribute("xmlns:msg",
            "http://xbrl.org/2010/message");
      }

      Resource msg = link.createResource(QNameConstants.genericMessage,
          messageId, "http://www.xbrl.org/2010/role/message");
      if (msg instanceof GenericMessage) {
        ensureNamespace(msg.getNodeName());
        GenericMessage gm = (GenericMessage) msg;
        gm.setLang("zh");

        // The message text shows the end concept, its context id, its value against the computed
        // balance, the opening value, and each signed item as an XPath value template.
        sb2.append(" ").append(movement.endItem.concept.getPrefixedName());
        sb2.append(", @contextRef=\"{").append(" xfi:context($")
            .append(movement.endItem.variableName).append("[1])/@id }\"");
        sb2.append(" = {$").append(movement.endItem.variableName).append("}");

        sb2.append(" ≠ {").append("  $gvEndBlance }; ");

        sb2.append(movement.startItem.label).append(" = {  $")
            .append(movement.startItem.variableName).append(" }; ");

        for (Component item : movement.items) {
          sb2.append("(").append(item.addition ? "+" : "-").append(")")
              .append(item.label).append(" = {  $")
              .append(item.variableName).append(" }; ");
        }

        gm.setInnerText(sb2.toString());
        link.appendChild(msg);

        Arc arc2 = link.createArc(QNameConstants.genericArc,
            "http://xbrl.org/arcrole/2010/assertion-unsatisfied-message",
            "3.0");
        arc2.setFrom(va.getLabel());
        arc2.setTo(messageId);
        link.appendChild(arc2);

      }

      // Only a link that was built without an exception is appended to the target and counted.
      target.appendChild(link);
      XbrlHelper.removeRedundanceNamespaceDecl(link);
      assertionCount++;

    }
    catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * 轴向聚合
   */
  private boolean createAxisAggregation(RelationshipSet rs, XbrlConcept axis) {
    // The return value is false only when no formula linkbase can be created. Skipped cases, and
    // runs that end in an exception, still return true. A successful run marks the role and axis
    // pair as processed.
    if (isAxisAggregationProcessed(rs.getRoleURI(), axis))
      return true;
    // 生成 ValueAssertion
    XdtDRS drs = dts.getAllDRS().get(rs.getRoleURI());
    if (drs == null)
      return true;

    // The parent concept filter lists every non-abstract primary item of the DRS, so one assertion
    // covers all of them.
    Collection<XbrlConcept> items = drs.getAllPrimaryItems();
    if (items == null || items.isEmpty())
      return true;

    Linkbase target = createFormulaLinkbase();
    if (target == null)
      return false;

    String vsName = "vaAxisAggregation";

    String itemName = axis.getPrefixedName();
    ensureConceptNamespace(axis);

    // 创建 Formula
    try {
      GenericLink link = (GenericLink) target
          .createExtendedLink(QNameConstants.genericLink);
      link.setRole("http://www.xbrl.org/2008/role/link");

      // 创建 ValueAssertion
      ValueAssertion va = link.createValueAssertion(vsName);
      link.appendChild(va);

      va.setAspectModel(AspectModel.Dimensional);
      va.setImplicitFiltering(true);

      StringBuilder testExpr = new StringBuilder();

      // With $child bound as a sequence, sum($child) adds every member fact that passes
      // filter_child. The tolerance comes from the parent's decimals.
      testExpr.append("abs($parent - sum($child) )").append(" le (  ")
          .append(toleranceExpression("parent")).append(" + 0.00002 )");
      va.setTestExpression(testExpr.toString());
      testExpr.setLength(0);

      // 父变量
      String fvName1 = "parent";
      // 创建变量集

      VariableArc arc = link.createVariableArc();
      arc.setFrom(vsName);
      arc.setTo(fvName1);
      arc.setVariableName(fvName1);
      arc.setOrder("1.0");
      link.appendChild(arc);
      FactVariable fv1 = link.createFactVariable(fvName1);
      fv1.setBindAsSequence(false);
      link.appendChild(fv1);

      // 主项目科目筛选
      ConceptName cn = link.createConceptName("filter_concepts", null);
      XbrlDocument doc = link.getOwnerDocument();
      // Each primary item becomes a cf:concept entry holding its prefixed QName, and its namespace
      // is declared so the QName resolves.
      for (XbrlConcept con : items) {
        if (con.isAbstract())
          continue;
        XdmElement e = doc.createElement(QNameConstants.cfConcept);
        cn.appendChild(e);

        XdmElement e2 = doc.createElement(QNameConstants.cfQName);
        e.appendChild(e2);
        e2.setInnerText(con.getPrefixedName());
        ensureConceptNamespace(con);
      }
      link.appendChild(cn);

      VariableFilterArc vfa = link.createVariableFilterArc();
      vfa.setCover(false);
      vfa.setFrom(fvName1);
      vfa.setTo("filter_concepts"); // 加入筛选器
      vfa.setOrder("0.0");
      link.appendChild(vfa);

      // filter_parent has no member list. The parent variable is filtered only on the axis
      // dimension itself.
      ExplicitDimension ed = link.createExplicitDimension("filter_parent",
          itemName);

      link.appendChild(ed);

      vfa = link.createVariableFilterArc();
      vfa.setFrom(fvName1);
      vfa.setTo("filter_parent");
      vfa.setOrder("1.0");

      link.appendChild(vfa);

      // Restricts the parent variable to monetary item types, reusing one shared data-type filter
      // per link.
      this.addMonetaryFilter(link, fv1);

      String fvName2 = "child";

      // 创建 子变量， members=子科目
      arc = link.createVariableArc();
      arc.setFrom(vsName);
      arc.setTo(fvName2);
      arc.setVariableName(fvName2);
      arc.setOrder("2.0");
      link.appendChild(arc);

      FactVariable fv = link.createFactVariable(fvName2);
      fv.setBindAsSequence(true);
      link.appendChild(fv);

      String fvName3 = "filter_child";
      // filter_child selects children of the axis's parent member within the relationship set's
      // role. That makes the children match the members the parent total covers.
      ed = link.createExplicitDimension(fvName3, itemName);
      ed.appendChild(link.createExplicitDimensionChildMember("parent",
          rs.getRoleURI()));

      link.appendChild(ed);

      vfa = link.createVariableFilterArc();
      vfa.setFrom(fvName2);
      vfa.setTo(fvName3);
      vfa.setOrder("1.0");
      link.appendChild(vfa);

      // 生成 错误信息
      StringBuilder sb = new StringBuilder("CAS规则: 维度聚合");
      String axisLabel = this.getChineseLabel(axis);
      sb.append(" [定制] - ").append(axisLabel);
      String roleURI = rs.getRoleURI();

      RoleType rt = dts.getRoleTypes().getSingle(roleURI);
      String roleDef = rt != null ? rt.getDefinitionText() : null;
      if (!StringUtils.isEmpty(roleURI))
        sb.append(" roleURI=\"").append(roleURI).append("\" ").append(roleDef);

      String name = "维度聚合" + " - " + axisLabel
          + (roleDef == null ? "" : (" - " + roleDef));
      va.setTitle(name);

      String parentName = "$" + fvName1;

      if (parentName != null) {
        String messageId = "umsg_" + va.getLabel();
        String prefix2 = link.getPrefixOfNamespace("http://xbrl.org/2010/message");
        if (StringUtils.isEmpty(prefix2)) {
          link.getOwnerLinkbase().setAttribute("xmlns:msg",
              "http://xbrl.org/2010/message");
        }

        Resource msg = link.createResource(QNameConstants.genericMessage,
            messageId, "http://www.xbrl.org/2010/role/message");
        if (msg instanceof GenericMessage) {
          ensureNamespace(msg.getNodeName());
          GenericMessage gm = (GenericMessage) msg;
          gm.setLang("zh");

          sb.append(" ").append("元素: {xfi:concept-label( node-name(")
              .append(parentName).append(") ,'','','zh' )} ")
              .append("{node-name(").append(parentName).append(")},")
              .append(" @contextRef=\"{").append(" xfi:context(")
              .append(parentName).append(")/@id }\"");
          sb.append(" = {").append(parentName).append("}");

          gm.setInnerText(sb.toString());
          link.appendChild(gm);

          Arc arc2 = link.createArc(QNameConstants.genericArc,
              "http://xbrl.org/arcrole/2010/assertion-unsatisfied-message",
              "3.0");
          arc2.setFrom(va.getLabel());
          arc2.setTo(messageId);
          link.appendChild(arc2);
        }

      }

      target.appendChild(link);
      XbrlHelper.removeRedundanceNamespaceDecl(link);

      // For roles whose definition mentions Separate, the whole variable set is restricted to
      // SeparateMember facts (complement false). Nothing is added when the separate axis concepts
      // are missing.
      boolean isSeparate = this.isSeparateRole(rs.getRoleURI());
      // 独立报表角色: 只校验 SeparateMember 维度上的事实
      if (this.hasSeparateAxis) {
        if (isSeparate) {
          this.addSeparateFilter(link, va, false);
        }
      }

      this.addAxisAggregationProcessed(rs.getRoleURI(), axis);
      assertionCount++;

    }
    catch (Exception e) {
      e.printStackTrace();
    }

    return true;
  }

  /**
   * Returns an empty list rather than null when no definition set pairs with the role. It needs
   * definitionRelations from build.
   */
  private List<RelationshipSet> findRelationSets(String roleURI) {
    ArrayList<RelationshipSet> rss = new ArrayList<RelationshipSet>();
    for (RelationshipSet rs2 : definitionRelations) {
      if (CasCleaner.isPairURI(roleURI, rs2.getRoleURI()))
        rss.add(rs2);
    }
    return rss;
  }

  /**
   * Triggers the xfix load because the expression calls xfix:power and xfix:decimals.
   */
  private String toleranceExpression(String variable) {
    if (!xfixLoaded)
      loadXfixFunctions();
    StringBuilder sb = new StringBuilder("xfix:power( 10 , -1 * ");
    sb.append("xfix:decimals( $").append(variable).append(") )");
    sb.append(" div 2 ");
    return sb.toString();
  }

  /**
   * Needs _linkbase to exist, since it imports every top-level generic link from the bundled xfix
   * resource into it. A parse failure is printed and leaves xfixLoaded false.
   */
  private void loadXfixFunctions() {
    if (xfixLoaded)
      return;
    if (_linkbase == null)
      return;

    XbrlDocument xd = new XbrlDocument(
        "http://www.xbrl.org/2008/function/instance/extension.xsd",
        dts.getNameTable());
    String xf = "/net/obsavex/xbrl/core/resources/xfix-2012-05-01.xml";
    InputStream xin = this.getStream(xf);
    try {
      xd.load(xin);
      xd.setSchemas(dts);

      XdmElement e = xd.getDocumentElement();
      for (XdmNode child = e.getFirstChild(); child != null; child =
          child.getNextSibling()) {
        // 2: element node
        if (child.getNodeNature() == Node.ELEMENT) {
          if (QNameConstants.genericLink.equals(child.getNodeName())) {
            try {
              XdmNode node = _linkbase.getOwnerDocument().importNode(child, true);
              _linkbase.appendChild(node);
              xfixLoaded = true;
            }
            catch (DataModelException e1) {
              e1.printStackTrace();
            }

          }

        }
      }

    }
    catch (XMLStreamException e) {
      e.printStackTrace();
    }

  }

  /**
   * The explicit-dimension filter is created once per link, checked by its arc-end label. Each
   * call still appends a new variable-set filter arc from the given variable set. With complement
   * true, SeparateMember facts are excluded. With false, only they are kept.
   */
  private void addSeparateFilter(ExtendedLink link, VariableSet vs,
      boolean complement) {
    if (!hasSeparateAxis)
      return;
    ExtendedLinkSummary summary = new ExtendedLinkSummary(link, dts);

    String key = "filter_SeparateMember__";
    if (!summary.hasArcEnd(key)) {
      // 创建 ExplicitDimension
      ExplicitDimension ed = (ExplicitDimension) link.createResource(
          QNameConstants.dfExplicitDimension, key, null);
      link.appendChild(ed);

      DimensionFilterDimension df = ed.createDimension();
      ed.appendChild(df);

      QNameElement edqn = ed.createQname();
      df.appendChild(edqn);
      edqn.setInnerText(consolidatedAxis.getPrefixedName());

      ExplicitDimensionMember m = ed.createMember();
      ed.appendChild(m);
      edqn = ed.createQname();
      m.appendChild(edqn);
      edqn.setInnerText(separateMember.getPrefixedName());
    }

    VariableSetFilterArc arc = (VariableSetFilterArc) link.createArc(
        QNameConstants.variableSetFilterArc,
        "http://xbrl.org/arcrole/2008/variable-set-filter", "9");
    link.appendChild(arc);
    arc.setFrom(vs.getLabel());
    arc.setTo(key);
    arc.setComplement(complement);

  }

  /**
   * Searches only the direct children of the link for the lb_monetaryItem resource, so each link
   * gets at most one such filter. Each call adds its own arc from the given fact variable.
   */
  private void addMonetaryFilter(ExtendedLink link, FactVariable fv) {
    String resourceId = "lb_monetaryItem";
    boolean dataTypeFilterExists = false;
    for (XdmNode node = link.getFirstChild(); node != null; node =
        node.getNextSibling()) {
      if (node instanceof Resource) {
        Resource r = (Resource) node;
        if (resourceId.equals(r.getLabel())) {
          dataTypeFilterExists = true;
          break;
        }
      }
    }

    if (!dataTypeFilterExists) {
      ConceptDataType dataType =
          new ConceptDataType("cf", "conceptDataType",
              "http://xbrl.org/2008/filter/concept", link.getOwnerDocument());
      // strict is false, so the data-type filter is not limited to an exact type match.
      dataType.setAttribute(QNameConstants.strict, "false");
      dataType.setXlinkType();
      dataType.setLabel("lb_monetaryItem");
      ConceptDataTypeType ctype = dataType.createDataType();
      dataType.appendChild(ctype);

      QNameElement e = ctype.createQNameElement();
      e.setInnerText("xbrli:monetaryItemType");
      ctype.appendChild(e);
      link.appendChild(dataType);
    }

    Arc arc = link.createArc(QNameConstants.variableFilterArc,
        "http://xbrl.org/arcrole/2008/variable-filter", "2.0");
    if (arc instanceof VariableFilterArc) {
      VariableFilterArc vfa = (VariableFilterArc) arc;
      vfa.setComplement(false);
      vfa.setCover(false);
      vfa.setFrom(fv.getLabel());
      vfa.setTo(resourceId);
      link.appendChild((XdmNode) arc);
    }

  }

  /**
   * Returns the first Chinese label with the standard label role, in the order getLabels yields
   * them. Otherwise it returns the local name.
   */
  private String getChineseLabel(XbrlConcept c) {
    Collection<Label> labels = c.getLabels(this.dts);
    for (Label l : labels) {
      if (l.getLang().startsWith("zh")
          && l.getRole().equals("http://www.xbrl.org/2003/role/label")) {
        return l.getInnerText();
      }
    }
    return c.getName();
  }

  /**
   * Only Chinese labels with the exact requested role match. The concept's local name is returned
   * otherwise; buildMovement tests for it to go on to its fallback roles.
   */
  private String findLabel(XbrlConcept c, TaxonomySet dts, String role) {
    Collection<Label> labels = c.getLabels(dts);
    for (Label l : labels) {
      if (l.getLang().startsWith("zh") && l.getRole().equals(role)) {
        return l.getInnerText();
      }
    }
    return c.getName();
  }

  /**
   * A role counts as separate when any of its role types has definition text containing
   * "Separate".
   */
  private boolean isSeparateRole(String roleURI) {
    RoleType[] types = dts.getRoleTypes().get(roleURI);
    if (types != null) {
      for (RoleType t : types) {
        String s = t.getDefinitionText();
        if (s != null && (s.contains("Separate") || s.contains("Separated")))
          return true;
      }
    }
    return false;
  }

  /**
   * Holds the opening and closing components, which share one concept, and the signed movement
   * items. collectComponents must succeed before buildVariableList or buildBalanceExpression is
   * used, because both read items.
   */
  private class Movement {
    Component startItem;
    Component endItem;
    String roleURI;
    String baseExpression;
    List<Component> items; // 变动项目
    List<Component> extraItems; // 变动分析拓展项目

    /**
     * When both concepts have a debit or credit balance, a matching balance means the item adds.
     * For example, a credit item under a credit closing balance adds. Without a balance on either
     * side, keywords in the label decide.
     */
    private final boolean isIncrease(XbrlConcept con, String label) {
      if (con != null && this.endItem != null && this.endItem.concept != null
          && con.getBalance() != BalanceType.None
          && endItem.concept.getBalance() != BalanceType.None) {
        if (con.getBalance() == endItem.concept.getBalance())
          return true;
        return false;
      }
      else if (label != null) { // 无借贷方向时按标签判断
        if (label.contains("新增") || label.contains("增加")
            || label.contains("租入") || label.contains("转入"))
          return true;
      }
      return false;
    }

    /**
     * The mirror of isIncrease: differing balances mean the item subtracts. Otherwise label
     * keywords such as 减少 or 转出 decide.
     */
    private final boolean isDecrease(XbrlConcept con, String label) {
      if (con != null && this.endItem != null && this.endItem.concept != null
          && con.getBalance() != BalanceType.None
          && this.endItem.concept.getBalance() != BalanceType.None) {
        if (con.getBalance() != endItem.concept.getBalance())
          return true;
        return false;
      }
      else if (label != null) { // 无借贷方向时按标签判断
        if (label.contains("减少") || label.contains("回租")
            || label.contains("转回") || label.contains("转出"))
          return true;
      }
      return false;
    }

    void addComponent(Component item) {
      if (this.items == null)
        this.items = new ArrayList<Component>();
      this.items.add(item);
    }

    /**
     * Items come first, then any extra items, all separated by ", ". An empty items list gives an
     * empty string.
     */
    public String buildVariableList() {
      StringBuilder sb = new StringBuilder();
      for (Component item : this.items) {
        if (sb.length() == 0)
          sb.append("$").append(item.variableName);
        else
          sb.append(", $").append(item.variableName);
      }
      if (extraItems != null && extraItems.size() > 0) {
        for (Component item : this.extraItems) {
          if (sb.length() == 0)
            sb.append("$").append(item.variableName);
          else
            sb.append(", $").append(item.variableName);
        }
      }
      return sb.toString();
    }

    /**
     * When there is no base expression and no extra items, each item contributes " + " or " - "
     * followed by its variable. When baseExpression is set, extra items are appended after it.
     */
    private String buildBalanceExpression() {
      if (extraItems != null && extraItems.size() != 0) {
        StringBuilder sb = new StringBuilder(baseExpression);
        for (Component item : extraItems) {
          sb.append(item.addition ? " + " : " - ");
          sb.append(" $").append(item.variableName);
        }
        return sb.toString();
      }
      else if (baseExpression == null) {
        StringBuilder sb = new StringBuilder();
        for (Component item : items) {
          sb.append(item.addition ? " + " : " - ");
          sb.append(" $").append(item.variableName);
        }
        return sb.toString();
      }
      else
        return baseExpression;
    }

    /**
     * Fails unless start and end share one concept. It also fails on the first item that is
     * classified as both increase and decrease, or as neither, which drops the whole movement.
     * Items that are not numeric duration concepts, and duplicate QNames, are skipped. It succeeds
     * only when at least one component results.
     */
    boolean collectComponents(List<XbrlConcept> addItems) {
      if (startItem == null || endItem == null)
        return false;
      if (startItem.concept != endItem.concept)
        return false;
      if (items == null)
        items = new ArrayList<Component>();
      items.remove(startItem);
      items.remove(endItem);

      for (XbrlConcept c : addItems) {
        if (!(c.isNumeric() && c.getPeriodType() == PeriodType.Duration))
          continue;
        QName id = c.getQName();

        boolean found = false;
        for (Component item : items) {
          if (item.qname.equals(id)) {
            found = true;
            break;
          }
        }
        if (found)
          continue;

        String label = getChineseLabel(c);

        boolean addi = isIncrease(c, label);
        boolean deci = isDecrease(c, label);
        if (addi && deci)
          return false;
        if (!addi && !deci)
          return false;
        Component item = new Component();
        item.concept = c;
        item.qname = c.getQName();
        item.label = label;
        item.addition = addi;
        // The concept id becomes the XPath variable name, so ids must be valid variable names and
        // unique within the link.
        item.variableName = c.getId();
        this.addComponent(item);
      }
      if (items.size() > 0)
        return true;
      return false;
    }
  }

  /**
   * A single variable in a movement assertion. addition is true for items that are added to the
   * opening balance.
   */
  private static class Component {
    String variableName;
    QName qname;
    String label;
    XbrlConcept concept;
    boolean addition;
  }

  /**
   * The key used to pair separate and non-separate movement assertions for the same role and
   * concept. The link and variableSet fields let build attach the SeparateMember filter later.
   */
  private static class MovementKey {
    private String roleURI;
    private QName concept;
    private int hashCache;
    private boolean separate; // 独立
    private String label;
    VariableSet variableSet;
    ExtendedLink link;

    @Override
    public int hashCode() {
      // The hash is cached on first use. With role hash R and concept hash C, it is 17R + C, plus
      // 1 for separate keys, and int arithmetic wraps on overflow.
      if (this.hashCache == 0) {
        hashCache = roleURI.hashCode() * 17 + concept.hashCode();
        hashCache += separate ? 1 : 0;
      }
      return hashCache;
    }

    @Override
    public boolean equals(Object obj) {
      // label is part of equality but not of the hash. Keys that differ only by label therefore
      // share a bucket while staying distinct.
      if (obj instanceof MovementKey) {
        MovementKey key = (MovementKey) obj;
        if (key.concept.equals(concept) && key.roleURI.equals(roleURI)
            && key.separate == separate && label.equals(key.label))
          return true;
      }
      return false;
    }

  }

}
