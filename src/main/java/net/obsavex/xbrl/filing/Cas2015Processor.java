/*
 * Validates a filing's extension taxonomy against the 2015 accounting standard taxonomies, keeping
 * the general CAS rules and overriding the namespace setup, the reuse check, the role-code checks,
 * the hypercube checks and the default-member checks. After the inherited instance processing,
 * checkReuse flags any DTS document under one of the listed 2015 label or linkbase namespaces.
 * checkRoleURICode1 drives checkAbstractConcept and then checkParentChildPair, which falls back to
 * checkConceptInRole. All three share one CheckState, so message 516 is sent at most once per role
 * in a call. checkHypercubeDimensions matches each hypercube to a standard role by code, then
 * flags roles whose base id appears with an unexpected code.
 */
package net.obsavex.xbrl.filing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.xbrl.core.IXbrlDocument;
import net.obsavex.xbrl.core.Relationship;
import net.obsavex.xbrl.core.RelationshipSet;
import net.obsavex.xbrl.core.RoleType;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlLoader;
import net.obsavex.xbrl.core.dimension.XdtCompiledHypercube;
import net.obsavex.xbrl.core.dimension.XdtComponent;
import net.obsavex.xbrl.core.dimension.XdtDRS;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import system.lang.GenericMutable;
import system.qizx.api.QName;

/**
 * 企业会计准则元数据文件导入规则.
 */
public class Cas2015Processor extends CasProcessor {

	/**
	 * 构造Cas2015元数据文件处理器.
	 * 
	 * @param type
	 *            披露系统
	 */
	public Cas2015Processor(DisclosureSystemType type) {
		super(type);

		// The catalog name is upper-cased at run time, giving "CAS2015FILING".
		catalog = ("Cas2015filing").toUpperCase();//$NON-NLS-1$

		// reuseNamespaces can be filled here because its field initializer has already run once
		// super returns. checkReuse tests document base URIs against these prefixes.
		reuseNamespaces.add("http://xbrl.mof.gov.cn/taxonomy/2015-03-31/bnk/labels"); //$NON-NLS-1$
		reuseNamespaces.add("http://xbrl.mof.gov.cn/taxonomy/2015-03-31/bnk/linkbases"); //$NON-NLS-1$
		reuseNamespaces.add("http://xbrl.mof.gov.cn/taxonomy/2015-03-31/cas/labels"); //$NON-NLS-1$
		reuseNamespaces.add("http://xbrl.mof.gov.cn/taxonomy/2015-03-31/cas/dimensions"); //$NON-NLS-1$
		reuseNamespaces.add("http://xbrl.mof.gov.cn/taxonomy/2015-03-31/cas/linkbases"); //$NON-NLS-1$
		reuseNamespaces.add("http://xbrl.mof.gov.cn/taxonomy/2015-03-31/ogi/labels"); //$NON-NLS-1$
		reuseNamespaces.add("http://xbrl.mof.gov.cn/taxonomy/2015-03-31/ogi/linkbases"); //$NON-NLS-1$

		initNamespace();
	}

	@Override
	protected int getVersion() {
		return 2015;
	}

	@SuppressWarnings("nls")
	@Override
	protected void initNamespace() {
		// 初始化公共命名空间
		cas_NamespaceURI = "http://xbrl.mof.gov.cn/taxonomy/2015-03-31/cas";
		ogi_NamespaceURI = "http://xbrl.mof.gov.cn/taxonomy/2015-03-31/cas/ogi";
		bnk_NamespaceURI = "http://xbrl.mof.gov.cn/taxonomy/2015-03-31/cas/bnk";

		cas_SchemaLocation = "http://xbrl.mof.gov.cn/taxonomy/2015-03-31/cas/cas_core_2015-03-31.xsd";

		cas_EntryPointLocation = "http://xbrl.mof.gov.cn/taxonomy/2015-03-31/cas_entry_point_2015-03-31.xsd";
		ogi_EntryPointLocation = "http://xbrl.mof.gov.cn/taxonomy/2015-03-31/ogi_entry_point_2015-03-31.xsd";
		bnk_EntryPointLocation = "http://xbrl.mof.gov.cn/taxonomy/2015-03-31/bnk_entry_point_2015-03-31.xsd";

		role130000URI = "http://xbrl.mof.gov.cn/role/cas/cas_30_2015-03-31_role-130000";
	}

	///////////////////////////////////////////////////////////////////////////////////////////////

	private final List<String> reuseNamespaces = new ArrayList<String>();

	/**
	 * 是否复用其它分类标准.
	 */
	protected void checkReuse() {
		// usedForblid stays true until any DTS document's base URI begins with one of the reuse
		// prefixes. One match is enough, and message 559 is then sent once, not once per document.
		boolean usedForblid = true;
		// 检查DTS中是否有文档来自上述标准的标签或链接库
		IXbrlDocument[] docs = dts.getDocuments();
		for (IXbrlDocument doc : docs) {
			String baseUri = doc.getBaseURI();
			for (String ns : reuseNamespaces) {
				if (baseUri.startsWith(ns)) {
					usedForblid = false;
				}
			}
		}

		if (!usedForblid) {
			sendMessage("559"); //$NON-NLS-1$
		}
	}

	@Override
	protected void processInstance(XbrlInstance instance) {
		// The inherited processing runs first, and the reuse check follows it.
		super.processInstance(instance);

		checkReuse();
	}

	/** 在各分类标准中找到的对应概念. */
	private List<XbrlConcept> matchedConcepts = new ArrayList<XbrlConcept>();

	/**
	 * 检测并递归分类标准概念树.
	 * 
	 * @param presentation
	 *            当前角色的展现关系
	 * @param concept
	 *            检测的抽象概念
	 * @param taxonomySets
	 *            所有对应角色的元数据文件
	 * @param presentations
	 *            所有展现关系
	 * @param checker
	 *            角色规则验证定义.
	 * @param roleURI
	 *            角色
	 * @param roleDefine
	 *            角色在代码表中定义
	 * @param level
	 *            递归层级控制
	 * @param state
	 *            检测状态
	 */
	private void checkAbstractConcept(RelationshipSet presentation, XbrlConcept concept, TaxonomySet[] taxonomySets,
	        List<RelationshipSet> presentations, CasRoleValidator checker, String roleURI,
	        CasRedefineRoleType roleDefine, int level, CheckState state) {
		// A role without presentation relationships has nothing to check.
		if (presentation == null) {
			return;
		}

		// 代码为空或无效的角色不检测
		String roleCode = roleDefine.getCode1();
		// Roles whose first code is empty or whose definition is invalid are skipped, and each
		// recursion level repeats this test.
		if (StringUtils.isEmpty(roleCode) || !roleDefine.isValid())
			return;

		// Only abstract concepts are compared, so a concrete root or child ends the walk on this
		// branch.
		if (!concept.isAbstract())
			return;

		// Concepts in the extension namespace are not looked up in the standard taxonomies.
		if (StringUtils.equals(getExtendNamespaceURI(), concept.getQName().getNamespaceURI())) {
			return; // 不检测扩展概念
		}

		// Recording the concept lets checkRoleURICode1 skip hypercube parents already handled
		// here.
		state.concepts.add(concept);

		boolean founded = false;
		// matchedConcepts is a shared buffer: it is cleared on entry and fully read before any
		// recursive call clears it again.
		matchedConcepts.clear();
		for (TaxonomySet taxonomy : taxonomySets) {
			XbrlConcept tcpt = taxonomy.getConcept(concept.getQName());
			if (tcpt != null) {
				if (!matchedConcepts.contains(tcpt))
					matchedConcepts.add(tcpt);

				// With a role filter, the standard roles listed for this code by suffix are
				// searched first. The roles listed by code are searched in every case. The first
				// presentation set containing the concept stops the search across all taxonomies.
				if (checker.hasRoleFilter) {
					// 验证对应的标准角色
					String[] uris = checker.roleUrisBySuffix.get(roleCode);
					if (uris != null) {
						for (String uri : uris) {
							RelationshipSet r = taxonomy.getPresentationRelationships(uri);
							if (r != null && r.contains(tcpt)) {
								founded = true;
								break;
							}
						}
					}
				}

				if (founded)
					break;

				// 验证对应的扩展角色
				String[] uris = checker.roleUrisByCode.get(roleCode);
				if (uris == null)
					continue;

				for (String uri : uris) {
					RelationshipSet r = taxonomy.getPresentationRelationships(uri);
					if (r != null && r.contains(tcpt)) {
						founded = true;
						break;
					}
				}
				if (founded)
					break;
			}
		}

		// The concept is in none of the expected roles. If a matched concept appears in some other
		// presentation set, the role is reported. The inner break ends only one concept's scan, so
		// a later matched concept that is also found replaces findRS.
		if (!founded) {
			RelationshipSet findRS = null;
			// 其它展现关系中是否使用该概念
			for (XbrlConcept matched : matchedConcepts) {
				for (RelationshipSet r : presentations) {
					if (r.contains(matched)) {
						findRS = r;
						break;
					}
				}
			}
			if (findRS != null) {
				// 在其它角色中使用则报此错误
				if (!state.reportedRoles.contains(roleURI)) {
					state.reportedRoles.add(roleURI);
					sendMessage("516", //$NON-NLS-1$
					        new Object[] { getConceptLabel(concept), findRoleName(findRS.getRoleURI(), taxonomySets), roleURI,
					                getRoleName(roleURI), findCodeName(roleDefine.getCode1(), taxonomySets) });
				}
				// After a report, or when the role was already reported, no children are walked.
				return;
			} else if (level < 2) {
				// Children are checked only when the concept is absent from every presentation
				// set. level starts at 0 and recursion continues while it is below 2, so the root
				// and at most two levels of abstract descendants are examined.
				for (Relationship r : presentation.getChildren(concept)) {
					if (r.toConcept() != null && r.toConcept().isAbstract()) {
						checkAbstractConcept(presentation, r.toConcept(), taxonomySets, presentations, checker,
						        roleURI, roleDefine, level + 1, state);
					}
				}
			}
		}
	}

	@SuppressWarnings("nls")
	@Override
	protected void checkRoleURICode1(CasRoleValidator checker, Map<String, CasRedefineRoleType> roleDefines) {
		// Without a current taxonomy set there is no standard to compare against.
		if (currentTaxonomySet == null) {
			return;
		}

		TaxonomySet[] sets = null;
		// With a role filter, the base taxonomy set is searched too when it exists; otherwise only
		// the current set is searched.
		if (checker.hasRoleFilter) {
			// 角色过滤时同时考虑基本标准
			ArrayList<TaxonomySet> taxonomies = new ArrayList<TaxonomySet>();
			taxonomies.add(currentTaxonomySet);
			if (currentTaxonomySet.getBaseTaxonomySet() != null) {
				taxonomies.add(currentTaxonomySet.getBaseTaxonomySet());
			}
			sets = taxonomies.toArray(new TaxonomySet[taxonomies.size()]);
		} else {
			sets = new TaxonomySet[] { currentTaxonomySet };
		}

		// presentations holds every presentation set of the searched taxonomies and is used to
		// find where a concept is used instead.
		ArrayList<RelationshipSet> presentations = new ArrayList<RelationshipSet>();
		for (TaxonomySet ts : sets) {
			presentations.addAll(ts.getPresentationRelationships());
		}

		// One CheckState spans all roles, so reportedRoles carries over between them, while the
		// per-role fields are overwritten inside the loop.
		CheckState state = new CheckState();
		state.taxonomySets = sets;
		state.relationshipSets = presentations;
		state.checker = checker;

		for (Map.Entry<String, CasRedefineRoleType> entry : roleDefines.entrySet()) {
			// 获取角色的展现关系
			RelationshipSet presentation = dts.getPresentationRelationships(entry.getKey());
			if (presentation == null) {
				continue;
			}

			state.roleURI = entry.getKey();
			state.redefineType = entry.getValue();
			state.roleCode = entry.getValue().getCode1();
			// concepts is cleared per role, so step 2 skips only parents checked for this role.
			state.concepts.clear();

			// 验证扩展分类标准的展现树结构正确性
			// 1. 检查角色下所有根抽象概念是否都存在于分类标准的角色的展现树中
			for (Object root : presentation.getRootNodes()) {
				// Root nodes may be objects other than concepts, and those are skipped.
				if (!(root instanceof XbrlConcept))
					continue;

				checkAbstractConcept(presentation, (XbrlConcept) root, sets, presentations, checker, entry.getKey(),
				        entry.getValue(), 0, state);
			}

			// 2. 检查角色中Hypercube与其父概念的父子关系是否在分类标准的角色的展现树中正确
			if (state.reportedRoles.contains(state.roleURI))
				continue;

			// 跳过没有代码的角色
			if (StringUtils.isEmpty(state.roleCode))
				continue;

			// Step 2 runs only for roles not yet reported and having a code. allConcepts is a
			// reused buffer, cleared before getAllConcepts fills it for this role.
			state.allConcepts.clear();
			presentation.getAllConcepts(state.allConcepts);
			for (XbrlConcept cpt : state.allConcepts) {
				if (!cpt.isHypercube())
					continue;

				// Each parent of a hypercube in this role's tree is checked as a pair, except
				// parents already checked as abstract concepts in step 1.
				for (Relationship r : presentation.getParents(cpt)) {
					XbrlConcept parent = r.fromConcept();
					if (parent == null)
						continue;

					if (state.concepts.contains(parent))
						continue;

					checkParentChildPair(state, parent, cpt);
				}
			}
		}
	}

	/**
	 * Mutable state passed through the checks of one checkRoleURICode1 call. roleURI, roleCode,
	 * redefineType and concepts are set anew for each role. taxonomySets, relationshipSets and
	 * checker stay fixed, and reportedRoles only grows.
	 */
	private static class CheckState {
		Set<XbrlConcept> concepts = new HashSet<XbrlConcept>();

		Set<XbrlConcept> allConcepts = new HashSet<XbrlConcept>();

		String roleURI;
		Set<String> reportedRoles = new HashSet<String>();

		ArrayList<RelationshipSet> relationshipSets;

		TaxonomySet[] taxonomySets;

		String roleCode;

		CasRoleValidator checker;

		CasRedefineRoleType redefineType;
	}

	/**
	 * Looks for the parent-child arc from parent to c in the expected roles, in the same order as
	 * checkAbstractConcept. If the arc is absent there but another presentation set holds it, the
	 * role is reported. If no set holds it, the hypercube alone is checked by checkConceptInRole.
	 */
	private void checkParentChildPair(CheckState state, XbrlConcept parent, XbrlConcept c) {
		boolean founded = false;
		for (TaxonomySet taxonomy : state.taxonomySets) {
			if (state.checker.hasRoleFilter) {
				// 验证对应的标准角色
				String[] uris = state.checker.roleUrisBySuffix.get(state.roleCode);
				if (uris != null) {
					for (String uri : uris) {
						RelationshipSet r = taxonomy.getPresentationRelationships(uri);
						if (r != null && r.containRelationship(parent, c, "http://www.xbrl.org/2003/arcrole/parent-child")) { //$NON-NLS-1$
							founded = true;
							break;
						}
					}
				}
				if (founded)
					break;
			}

			// 验证对应的扩展角色
			String[] uris = state.checker.roleUrisByCode.get(state.roleCode);
			if (uris == null)
				continue;

			for (String uri : uris) {
				RelationshipSet r = taxonomy.getPresentationRelationships(uri);
				if (r != null && r.containRelationship(parent, c, "http://www.xbrl.org/2003/arcrole/parent-child")) { //$NON-NLS-1$
					founded = true;
					break;
				}
			}
			if (founded)
				break;
		}

		if (!founded) {
			RelationshipSet findRS = null;
			// The first presentation set holding the arc supplies the role name for the message.
			for (RelationshipSet r : state.relationshipSets) {
				if (r != null && r.containRelationship(parent, c, "http://www.xbrl.org/2003/arcrole/parent-child")) { //$NON-NLS-1$
					findRS = r;
					break;
				}
			}
			if (findRS != null) {
				if (!state.reportedRoles.contains(state.roleURI)) {
					state.reportedRoles.add(state.roleURI);
					// The first message argument joins both labels with " - " to name the pair.
					sendMessage("516", //$NON-NLS-1$
					        new Object[] { getConceptLabel(parent) + " - " + getConceptLabel(c), findRoleName(findRS.getRoleURI(), state.taxonomySets),
					                state.roleURI, getRoleName(state.roleURI),
					                findCodeName(state.redefineType.getCode1(), state.taxonomySets) });
				}
			} else {
				// No set has this arc, so the check falls back to whether c appears in the
				// expected roles at all.
				checkConceptInRole(state, c);
			}
		}
	}

	/**
	 * Runs the same search as checkParentChildPair, but for concept c alone. If c is absent from
	 * the expected roles but present elsewhere, message 516 is sent once per role. If it is absent
	 * everywhere, nothing is reported.
	 */
	private void checkConceptInRole(CheckState state, XbrlConcept c) {
		boolean founded = false;
		for (TaxonomySet taxonomy : state.taxonomySets) {
			if (state.checker.hasRoleFilter) {
				// 验证对应的标准角色
				String[] uris = state.checker.roleUrisBySuffix.get(state.roleCode);
				if (uris != null) {
					for (String uri : uris) {
						RelationshipSet r = taxonomy.getPresentationRelationships(uri);
						if (r != null && r.contains(c)) {
							founded = true;
							break;
						}
					}
				}
				if (founded)
					break;
			}

			// 验证对应的扩展角色
			String[] uris = state.checker.roleUrisByCode.get(state.roleCode);
			if (uris == null)
				continue;

			for (String uri : uris) {
				RelationshipSet r = taxonomy.getPresentationRelationships(uri);
				if (r != null && r.contains(c)) {
					founded = true;
					break;
				}
			}
			if (founded)
				break;
		}

		if (!founded) {
			RelationshipSet findRS = null;
			for (RelationshipSet r : state.relationshipSets) {
				if (r != null && r.contains(c)) {
					findRS = r;
					break;
				}
			}
			if (findRS != null) {
				if (!state.reportedRoles.contains(state.roleURI)) {
					state.reportedRoles.add(state.roleURI);
					sendMessage("516", //$NON-NLS-1$
					        new Object[] { getConceptLabel(c), findRoleName(findRS.getRoleURI(), state.taxonomySets), state.roleURI,
					                getRoleName(state.roleURI), findCodeName(state.redefineType.getCode1(), state.taxonomySets) });
				}
			}
		}
	}

	@Override
	void checkHypercubeDimensions(String[] roleURIFilter) {
		// validRoleURI collects DTS roles reported in the hypercube pass, so the duplicate pass
		// below skips them.
		Set<String> validRoleURI = new HashSet<String>();
		// allDrs comes from the whole DTS and allDimDrs from the current taxonomy set only;
		// hypercubes in the first are matched against the second.
		Collection<XdtDRS> allDrs = dts.getAllDRS().values();
		Collection<XdtDRS> allDimDrs = currentTaxonomySet.getAllDRS().values();

		// 保证标准表单唯一
		Map<String, List<RoleInfo>> baseIdRoleinfos = new HashMap<String, List<RoleInfo>>();
		// Builds two indexes of the current taxonomy's valid roles. The first is by base id and
		// holds all of them. The second is by code, using redefineCode when set and code
		// otherwise, and leaves out roles with neither.
		Map<String, List<RoleInfo>> roleCodeRoleinfos = new HashMap<String, List<RoleInfo>>();
		for (RelationshipSet rs : currentTaxonomySet.getPresentationRelationships()) {
			RoleType rt = currentTaxonomySet.getRoleTypes().getSingle(rs.getRoleURI());
			if (rt == null)
				continue;

			RoleInfo r = new RoleInfo(rt);
			if (!r.isValid()) {
				continue;
			}

			List<RoleInfo> infos = baseIdRoleinfos.get(r.baseId);
			if (infos == null) {
				infos = new ArrayList<RoleInfo>();
				baseIdRoleinfos.put(r.baseId, infos);
			}
			infos.add(r);

			String roleCode = r.redefineCode;
			if (StringUtils.isEmpty(roleCode)) {
				roleCode = r.code;
			}
			if (StringUtils.isEmpty(roleCode)) {
				continue;
			}

			infos = roleCodeRoleinfos.get(roleCode);
			if (infos == null) {
				infos = new ArrayList<RoleInfo>(4);
				roleCodeRoleinfos.put(roleCode, infos);
			}
			infos.add(r);
		}

		// 增量：检测Hypercube的角色（只限于本期增量角色且非标准角色）
		GenericMutable<String> valueb = new GenericMutable<String>();
		// For every direct has-hypercube of each DTS DRS, looks for the same hypercube concept on
		// the same component concept in a current-taxonomy DRS whose role code matches.
		for (XdtDRS drs : allDrs) {
			for (Map.Entry<XdtComponent, XdtCompiledHypercube[]> e : drs.getDirectHasHyperCubes().entrySet()) {
				XbrlConcept dimConcept = e.getKey().getConcept();
				if (dimConcept == null)
					continue;

				for (XdtCompiledHypercube hyper : e.getValue()) {
					XbrlConcept hyperConcept = hyper.getConcept();
					// Roles without a redefinition entry are not checked.
					CasRedefineRoleType roleDefine = redefineRoles.get(drs.getRole());
					if (roleDefine == null)
						continue;

					String roleCode = roleDefine.getCode1();
					// Only six-character codes not starting with '6' are checked: for example
					// "130000" passes and "610000" is skipped.
					if (roleCode == null || roleCode.length() != 6 || roleCode.charAt(0) == '6')
						continue;

					// 查找对应标准表格
					boolean founded = false;
					String founedRole = null;
					String foundedCode = null;
					// valueb starts empty for each hypercube search.
					valueb.value = StringUtils.EMPTY;
					for (XdtDRS dimDrs : allDimDrs) {
						if (founded)
							break;

						XdtCompiledHypercube[] dims = dimDrs.tryGetHypercubes(dimConcept);
						if (dims == null)
							continue;

						for (XdtCompiledHypercube h : dims) {
							// Hypercubes are compared by identity. The role and code of every
							// identical hypercube are kept even when the code does not match, so a
							// later report can name them.
							if (h.getConcept() == hyperConcept) {
								founedRole = dimDrs.getRole();
								foundedCode = parseRoleCode(founedRole, valueb);
								// A match needs roleCode to equal the value parseRoleCode wrote
								// into valueb, or valueb to be empty and roleCode to equal the
								// returned code. && binds before ||, so with valueb empty,
								// roleCode "130000" and returned code "130000", the role matches.
								if (StringUtils.equals(roleCode, valueb.value)
								        || StringUtils.isEmpty(valueb.value)
								        && StringUtils.equals(roleCode, foundedCode)) {
									founded = true;
									break;

								}
							}
						}
					}
					// Fallback for a hypercube whose only dimension is supplementAxis. It is
					// accepted if a current-taxonomy role indexed under this code has a
					// presentation set with dimConcept as a valid target and a redefineCode equal
					// to the code.
					if (!founded && hyper.getDimensions().length == 1
					        && hyper.getDimensions()[0].getConcept() == supplementAxis) {
						// 如果所有分类标准及当前分类标准都找不到对应的表格，考虑增补表格
						List<RoleInfo> infos = roleCodeRoleinfos.get(roleCode);
						if (infos != null) {
							for (RoleInfo info : infos) {
								RelationshipSet rs = currentTaxonomySet.getPresentationRelationships(info.roleURI);
								if (rs != null && rs.containValidTarget(dimConcept) && StringUtils.equals(roleCode, info.redefineCode)) {
									founded = true;
									break;
								}
							}
						}
					}

					if (!founded) {
						// A report is made only when an identical hypercube was seen under some
						// standard role, that is when foundedCode is not null. Hypercubes absent
						// from the standard altogether are not reported here.
						if (!founded && foundedCode != null) {
							validRoleURI.add(drs.getRole());
							sendMessage(
							        "516", //$NON-NLS-1$
							        new Object[] {
							                getConceptLabel(dimConcept) + " - " + getConceptLabel(hyperConcept),
							                findRoleName(founedRole, currentTaxonomySet),
							                drs.getRole(),
							                getRoleName(drs.getRole()),
							                getCodeLabel(roleCode) });
						}
					}
				}
			}
		}

		// 验证是否重复给出标准
		for (RelationshipSet rs : dts.getPresentationRelationships()) {
			if (validRoleURI.contains(rs.getRoleURI()))
				continue;

			RoleType rt = dts.getRoleTypes().getSingle(rs.getRoleURI());
			if (rt == null)
				continue;

			// DTS roles get RoleInfo with the extra true flag. Invalid ones, and those whose base
			// id is not among the standard roles, are skipped.
			RoleInfo r = new RoleInfo(rt, true);
			if (!r.isValid()) {
				continue;
			}

			List<RoleInfo> infos = baseIdRoleinfos.get(r.baseId);
			if (infos == null || infos.size() == 0)
				continue;

			// A role is acceptable if some standard role with the same base id has a redefineCode
			// equal to its code. It is also acceptable if that role has a code equal to its code
			// and no redefineCode; because && binds first, this second test needs both conditions.
			boolean foundCode = false;
			for (RoleInfo target : infos) {
				// 标准表格重复给出
				if (StringUtils.equals(target.redefineCode, r.code) || StringUtils.equals(target.code, r.code)
				        && StringUtils.isEmpty(target.redefineCode)) {
					foundCode = true;
					break;
				}
			}

			if (!foundCode) {
				// Otherwise the first standard role with that base id is named in the message.
				RoleInfo target = infos.get(0);
				sendMessage("516",
				        new Object[] { r.baseId,
				                target.roleURI, r.redefineCode, r.roleURI, target.code });
			}
		}
	}

	/**
	 * 检查默认成员的一致性. <br/>
	 * 扩展中基本标准中有默认成员并且取值于基本标准一致. <br/>
	 */
	@Override
	protected void checkAxisDefault() {
		// Any exception is printed and ends the check without reaching the caller.
		try {
			TaxonomySet baseTaxonomySet = dts.getBaseTaxonomySet();
			// When there is no separate base set, or the base set is the core set from XbrlLoader,
			// the current taxonomy set is used as the base.
			if (baseTaxonomySet == null || baseTaxonomySet == XbrlLoader.getXbrlCore()) {
				// 增量包含基本标准, 将基本标准指定为当前分类标准
				baseTaxonomySet = this.currentTaxonomySet;
			}

			if (baseTaxonomySet == null)
				return;

			Collection<QName> dimensions = dts.hasDefaultDimensions();
			for (QName qname : dimensions) {
				QName[] defaultMember = dts.getDimensionDefault(qname);
				if (defaultMember != null) {
					for (QName member : defaultMember) {
						QName[] baseDefaultMember = baseTaxonomySet.getDimensionDefault(qname);
						// Dimensions with no default in the base set are not checked. For the
						// others, each DTS default member must be one of the base defaults.
						if (baseDefaultMember != null && baseDefaultMember.length > 0) {
							if (!ArrayUtils.contains(baseDefaultMember, member)) {
								XbrlConcept dimension = dts.getConcept(qname);
								XbrlConcept defaultConcept = dts.getConcept(member);
								// The message names only the first base default, even when the
								// base has several.
								XbrlConcept baseDefaultConcept = baseTaxonomySet.getConcept(baseDefaultMember[0]);

								// CAS562.1=维度{0}的成员{1} 与基本标准中的维度成员{2}不一致
								sendMessage(
								        "562.1",//$NON-NLS-1$
								        new Object[] {
								                getConceptLabel(dimension) + " - "+ (dimension != null ? dimension.getPrefixedName() : qname.toString()),
								                getConceptLabel(defaultConcept) + " - "+ (defaultConcept != null ? defaultConcept.getPrefixedName() : member.toString()),
								                getConceptLabel(baseDefaultConcept) + " - "+ (baseDefaultConcept != null ? baseDefaultConcept.getPrefixedName() : baseDefaultMember[0].toString()) });
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
