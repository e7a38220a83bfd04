/*
 * Turns the formula of one Excel cell into an XBRL formula generic link. buildFormulaLink compiles
 * the cell formula with POI and maps each defined name it references to a taxonomy concept through
 * registerNameVariable. It then writes a formula whose value expression refers to those names as
 * $variables, plus one fact variable per name with concept, period, unit and dimension filters.
 * configureFormula then adds decimals, a precondition and the output aspects of the concept in
 * item. The caller must assign _variable and formulaLabel before buildFormulaLink; _xlink is set
 * there and read by configureFormula and addAxisFilter, and every failure raises isError.
 */
package net.obsavex.xbrl.excel.formula;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.xbrl.core.GenericArc;
import net.obsavex.xbrl.core.GenericLink;
import net.obsavex.xbrl.core.Linkbase;
import net.obsavex.xbrl.core.PeriodType;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.formula.AspectModel;
import net.obsavex.xbrl.core.formula.ConceptName;
import net.obsavex.xbrl.core.formula.ExplicitDimension;
import net.obsavex.xbrl.core.formula.ExplicitDimensionMember;
import net.obsavex.xbrl.core.formula.FactVariable;
import net.obsavex.xbrl.core.formula.Filter;
import net.obsavex.xbrl.core.formula.General;
import net.obsavex.xbrl.core.formula.Period;
import net.obsavex.xbrl.core.formula.Precondition;
import net.obsavex.xbrl.core.formula.QNameElement;
import net.obsavex.xbrl.core.formula.VariableArc;
import net.obsavex.xbrl.core.formula.VariableFilterArc;
import net.obsavex.xbrl.core.formula.XfmConcept;
import net.obsavex.xbrl.core.formula.XfmDecimals;
import net.obsavex.xbrl.core.formula.XfmDivideBy;
import net.obsavex.xbrl.core.formula.XfmDuration;
import net.obsavex.xbrl.core.formula.XfmEntityIdentifier;
import net.obsavex.xbrl.core.formula.XfmExplicitDimension;
import net.obsavex.xbrl.core.formula.XfmFormula;
import net.obsavex.xbrl.core.formula.XfmInstant;
import net.obsavex.xbrl.core.formula.XfmMember;
import net.obsavex.xbrl.core.formula.XfmMultiplyBy;
import net.obsavex.xbrl.core.formula.XfmPeriod;
import net.obsavex.xbrl.core.formula.XfmUnit;
import net.obsavex.xbrl.excel.template.OccType;
import net.obsavex.xbrl.excel.template.XmtOcc;
import net.obsavex.xbrl.excel.template.XmtPeriod;
import net.obsavex.xbrl.excel.template.mapping.AxisValue;
import net.obsavex.xbrl.excel.template.mapping.IMapInfo;
import net.obsavex.xbrl.excel.template.mapping.MapConcept;
import net.obsavex.xbrl.excel.template.mapping.MapItem;
import net.obsavex.xbrl.excel.template.mapping.MapItemType;
import net.obsavex.xbrl.excel.template.mapping.SheetMapping;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.formula.ptg.NamePtg;
import org.apache.poi.ss.formula.ptg.Ptg;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.FormulaCompiler;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import system.qizx.xdm.XdmElement;

/**
 * Holds the state of one output cell, shared across buildFormulaLink, configureFormula and the
 * axis helpers, so each instance builds a single link.
 */
public class ExcelXfmFormula {
	/**
	 * Supplies the cell builder, mapping lookups, taxonomy, session messages and namespace and
	 * arcrole registration used throughout.
	 */
	private FormulaSourceLoader context;
	/**
	 * 报表计算转换规则
	 */
	public SheetMapping mapping;
	
	/**
	 * Mapping entry of the output cell: its name locates _cell, and its concept, periodRef,
	 * unitRef and axis values decide the formula's output aspects.
	 */
	public MapItem item;
	
	/**
	 * Excel Workbook
	 */
	public XSSFWorkbook _workbook;
	
	/**
	 * Excel 当前工作表
	 */
	public Sheet _worksheet;

	/**
	 * 当前输出计算项
	 */
	public XSSFCell _cell;
	
	/**
	 * 用到的变量
	 */
	public List<MappingTemplateInfo> _variable;
	
	/**
	 * Label given to the formula resource and used as the from end of every variable arc, so it
	 * must be set before buildFormulaLink.
	 */
	public String formulaLabel;
	
	/**
	 * 发现错误
	 */
	public boolean isError;
	
	/**
	 * Set by buildFormulaLink; configureFormula and addAxisFilter append to it, so they only work
	 * after that assignment.
	 */
	public GenericLink _xlink;
	
	/**
	 * Created lazily by addError and joined with full-width semicolons.
	 */
	private StringBuilder errorMessages;
	
	/**
	 * Resolves the output cell by the item's name; on IllegalArgumentException, or when the cell
	 * is not an XSSFCell, _cell stays null and buildFormulaLink later produces nothing.
	 */
	ExcelXfmFormula(FormulaSourceLoader context, MapItem item, SheetMapping mapping){
		this.context = context;
		this.item = item;
		this.mapping = mapping;
		this._worksheet = this.mapping.getActiveSheet();
		this._workbook = (XSSFWorkbook) _worksheet.getWorkbook();
		try {
			Cell cell = context.builder.getCell(item.getName());
			if(cell instanceof XSSFCell)
				this._cell = (XSSFCell) cell;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			context.session.error(e.getMessage());
		}
	}
	
	/**
	 * Maps a name token to a MapConcept and records it once in _variable; non-name tokens are
	 * ignored, and a failed lookup only warns and raises isError so the caller can keep scanning.
	 */
	void registerNameVariable(Ptg ptg){
		if(ptg instanceof NamePtg){
			NamePtg ptgname = (NamePtg)ptg;
			int index = ptgname.getIndex();
			Name name = _workbook.getNameAt(index);
			String cellName = name.getNameName();
			// Keeps the workbook name, because cellName may be replaced below by the cell's hidden
			// name.
			String cellName0 = cellName;
			IMapInfo info = context.mapping.tryGetMapping(cellName);
			if(info == null){
				// 先尝试找到对应单元格，再找到对应的限制名
				Cell ref = context.builder.getCell(cellName);
				if(ref != null){
					// When the cell carries no hidden name, cellName becomes null, info stays null
					// and the check below reports the token.
					cellName = context.builder.getHiddenNames(ref);
					if(cellName != null)
						info = context.mapping.tryGetMapping(cellName);
				}
			}
			if(info == null){
				context.session.warn(ptg.toFormulaString() + " 没有映射到一个XBRL数据项;");
				isError = true;
				return;
			}
			
			if(!(info instanceof MapConcept)){
				context.session.warn(ptg.toFormulaString() + " 没有映射到一个XBRL数据项, 映射类型错误;");
				isError = true;
				return;
			}
		
			boolean isFound = false;
			// Duplicates are matched on the workbook name rather than the resolved name, so two
			// workbook names pointing to the same mapped cell each get their own variable, as
			// each one appears in the expression.
			for (MappingTemplateInfo varInfo : _variable) {
				if(cellName0.equals(varInfo.getCellRef())){
					isFound = true;
					break;
				}
			}
			
			// 新增
			if(!isFound){
				// sheetName gets the name that actually matched the mapping, while cellRef keeps
				// the workbook name used in the expression.
				MappingTemplateInfo var =  new MappingTemplateInfo();
				var.setMapInfo(info);
				var.setSheetName(cellName);
				var.setCellRef(cellName0);
				_variable.add(var);
			}
		}
	}
	
	
	/**
	 * Returns with no output when there is no cell or formula. Every name token is scanned before
	 * isError is checked, so all unmapped names are warned about in one pass, and no XML is built
	 * if any failed.
	 */
	void buildFormulaLink(Linkbase doc){
		if(_cell == null || StringUtils.isEmpty(_cell.getCellFormula()))
			return;
		// Each token is appended in the order the compiler returns it, preceded by a space; name
		// tokens become $ plus the workbook name.
		Ptg[] ptgs = FormulaCompiler.compile(_cell, _workbook);
		StringBuilder expression = new StringBuilder();
		for (Ptg ptg : ptgs) {
			if(ptg instanceof NamePtg){
				NamePtg ptgname = (NamePtg)ptg;
				int index = ptgname.getIndex();
				// Guards getNameAt, which needs an index below the number of names in the
				// workbook.
				if(index < _workbook.getNumberOfNames()){
					Name name = _workbook.getNameAt(index);
					String cellName = name.getNameName();
					// 首先注册参照
					registerNameVariable(ptg);
					
					// 输出结果
					expression.append(" ").append("$").append(cellName);
				} else {
					context.session.warn(ptg.toFormulaString() + " 单元格未找到;");
					isError = true;
				}
			}
			else {
				expression.append(" ").append(ptg.toFormulaString());
			}
		}
		if(isError)
			return;
		
		// 公式变量
		String s = expression.toString();
		FactVariable fset = null;
		// sourceName is set to the workbook name so fact variable names match the $names written
		// into the expression.
		for (MappingTemplateInfo var : _variable) {
			var.setSourceName(var.getCellRef());
		}
		
		
		// 一、公用项设置
		GenericLink xlink = _xlink = (GenericLink) doc.createExtendedLink(QNameConstants.genericLink);
		xlink.setRole("http://www.xbrl.org/2008/role/link");
		context.ensureNamespace(QNameConstants.formulaFormula);
		
		XfmFormula formula = xlink.createFormula(null);
		formula.setLabel(formulaLabel);
		formula.setValueExpression(s);
		formula.setImplicitFiltering(true);
		formula.setAspectModel(AspectModel.Dimensional);
		xlink.appendChild(formula);
		// The link is added to the document before the variable loop, so an early return below
		// leaves it there holding whatever was appended so far.
		doc.appendChild(xlink);
		
		for (MappingTemplateInfo var : _variable) {
			IMapInfo info = var.getMapInfo();
			// Any variable whose mapping is not a MapItemType stops the whole build, and
			// configureFormula is then never reached.
			if(!(info instanceof MapItemType)){
				isError = true;
				context.session.error("变量映射不是数据项Item!");
				return;
			}
			
			MapItemType minfo = (MapItemType)info;
			
			XmtPeriod period = null;
			// Without a periodRef, period stays null and the filters below fall back to the report
			// start and end settings.
			if(minfo != null && !StringUtils.isEmpty(minfo.getPeriodRef())){
				period = context.getPeriod(minfo);;
			}
			
			String conceptName = minfo.getConcept();
			String refName = var.getSourceName();
			XbrlConcept refConcept = context.taxonomySet.getConcept(conceptName);
			if(refConcept == null){
				isError = true;
				context.session.error("变量映射元素定义未找到：" + conceptName);
				return;
			}
			
			FactVariable fvar = xlink.createFactVariable(refName);
			// A missing fact binds the fallback "0" instead of suppressing evaluation; the
			// precondition added in configureFormula tests the variables through
			// xfis:has-non-fallback-value.
			fvar.setBindAsSequence(true);
			fvar.setFallbackValue("0");
			
			xlink.appendChild(fvar);
			
			// from formula to variable
			VariableArc arc = xlink.createVariableArc();
			arc.setVariableName(refName);
			arc.setFrom(formulaLabel);
			arc.setTo(fvar.getLabel());
			xlink.appendChild(arc);
			context.addArcroleRef(arc, "http://xbrl.org/arcrole/2008/variable-set");
			
			// CONCEPT
			context.ensureNamespace(refConcept.getQName());
			
			// Concept filter labelled "Concept_" plus the variable name, tied to the fact variable
			// by the filter arc below.
			ConceptName cvar = xlink.createConceptName("Concept_"+refName, conceptName);
			xlink.appendChild(cvar);
			
			VariableFilterArc cvArc = xlink.createVariableFilterArc();
			cvArc.setFrom(fvar.getLabel());
			cvArc.setTo(cvar.getLabel());
			xlink.appendChild(cvArc);
			context.addArcroleRef(cvArc, "http://xbrl.org/arcrole/2008/variable-filter");
			
			// Period
			Filter pvar = null;
			// Tuple concepts get the period aspect covered instead of a period test.
			if(refConcept.isTuple()){
				pvar = (Filter)xlink.createResource(QNameConstants.acfAspectCover, "Period_"+refName, null);
				xlink.appendChild(pvar);
				// 设置属性
				XdmElement aspect = xlink.getOwnerDocument().createElement(QNameConstants.acfAspect);
				aspect.setInnerText("period");
				pvar.appendChild(aspect);
			}
			else {
				Period perVar = (Period)xlink.createResource(QNameConstants.pfPeriod, "Period_"+refName, null);
				pvar = perVar;
				xlink.appendChild(perVar);
				String start = null;
				String end = null;
				// With no period this gives xfi:period-instant(.) eq $ prefix:REPORT_END_DATE_24H;
				// a period with an empty instant uses its endDate instead.
				if(refConcept.getPeriodType() == PeriodType.Instant){
					if(period == null){
						end = "REPORT_END_DATE";
					}
					else {
						end = period.instant;
						if(StringUtils.isEmpty(end))
							end = period.endDate;
					}
					
					perVar.setTestExpression("xfi:period-instant(.) eq $" + FormulaExecutor.ReportSettingPrefix + ":" + end + "_24H");
				}
				else {
					// Only the end date gets the _24H suffix, e.g. with no period:
					// xfi:period-start(.) eq $prefix:REPORT_START_DATE and xfi:period-end(.) eq
					// $prefix:REPORT_END_DATE_24H.
					if(period == null){
						start = "REPORT_START_DATE";
						end = "REPORT_END_DATE";
					}
					else {
						end = period.instant;
						if(StringUtils.isEmpty(end))
							end = period.endDate;
						
						start = period.startDate;
					}
					perVar.setTestExpression("xfi:period-start(.) eq $" + FormulaExecutor.ReportSettingPrefix + ":" + start + " and xfi:period-end(.) eq $" + FormulaExecutor.ReportSettingPrefix + ":" + end +"_24H");
				}
			}
			if(pvar != null){
				VariableFilterArc pArc = xlink.createVariableFilterArc();
				pArc.setFrom(fvar.getLabel());
				pArc.setTo(pvar .getLabel());
				xlink.appendChild(pArc);
			}
			
			// UNIT
			Filter unitVar = null;
			// Tuples and non-monetary items cover the unit aspect; monetary items get no unit
			// filter, so unit stays uncovered.
			if(refConcept.isTuple() || !refConcept.isMonetaryItem()){
				unitVar = (Filter)xlink.createResource(QNameConstants.acfAspectCover, "Unit_"+refName, null);
				xlink.appendChild(unitVar);
				// 设置属性
				XdmElement aspect = xlink.getOwnerDocument().createElement(QNameConstants.acfAspect);
				aspect.setInnerText("unit");
				unitVar.appendChild(aspect);			
			}
			if(unitVar != null){
				VariableFilterArc pArc = xlink.createVariableFilterArc();
				pArc.setFrom(fvar.getLabel());
				pArc.setTo(unitVar.getLabel());
				xlink.appendChild(pArc);
			}
			
			// AXIS
			List<AxisValue> axisValues = minfo.getAxisValues();
			Set<XbrlConcept> dims = null;
			// Each axis value adds an explicit dimension filter and records its dimension; one
			// failure abandons the build before configureFormula.
			if(axisValues != null && axisValues.size() > 0){
				dims = new HashSet<XbrlConcept>();
				for (AxisValue axis : axisValues) {
					if(!addAxisFilter(var, fvar, axis, dims))
						return;
				}
			}
			
			// 限定变量的维度范围
			StringBuilder sb = new StringBuilder("xfis:axis-in-range");
			sb.append("(. , (");
			if(dims != null){
				int index = -1;
				for (XbrlConcept dim : dims) {
					index++;
					if(index != 0) sb.append(",");
					sb.append("fn:QName('").append(dim.getSchema().getTargetNamespace()).append("','").append(dim.getName()).append("')");
				}
			}
			sb.append("))");
			
			// The general filter, the aspect cover below and the explicit dimension filters from
			// addAxisFilter all share the label Axis_ plus the variable name, so the single arc
			// below reaches every one of them, as XLink arcs target labels.
			General genAxis = xlink.createGeneralFilter("Axis_"+refName, sb.toString());
			xlink.appendChild(genAxis);
			
			Filter axis = (Filter)xlink.createResource(QNameConstants.acfAspectCover, "Axis_"+refName, null);
			xlink.appendChild(axis);
			// 设置属性
			XdmElement aspect = xlink.getOwnerDocument().createElement(QNameConstants.acfAspect);
			aspect.setInnerText("dimensions");
			axis.appendChild(aspect);
			
			VariableFilterArc pArc = xlink.createVariableFilterArc();
			pArc.setFrom(fvar.getLabel());
			pArc.setTo(("Axis_"+refName));
			xlink.appendChild(pArc);
		}
		
		// 构造针对公式的参数项
		this.configureFormula(formula);
	}
	
	/**
	 * Builds the formula's decimals, precondition and output aspects from the variables collected
	 * by buildFormulaLink and from item; _xlink must already be set.
	 */
	private void configureFormula(XfmFormula formula){
		XfmDecimals ele = formula.createDecimals();
		StringBuilder sb = new StringBuilder();
		StringBuilder sb1 = new StringBuilder();
		// For variables A and B, decimals becomes xfis:min-decimals(($A , $B)) and precision holds
		// "$A , $B", reused for entity and monetary unit expressions.
		sb1.append("xfis:min-decimals((");
		int index = -1;
		for (MappingTemplateInfo mappingTemplateInfo : _variable) {
			index++;
			if(index != 0){
				sb1.append(" , ");
				sb.append(" , ");
			}
			sb1.append("$").append(mappingTemplateInfo.getSourceName());
			sb.append("$").append(mappingTemplateInfo.getSourceName());
		}
		
		sb1.append("))");
		ele.setInnerText(sb1.toString());
		sb1.setLength(0);
		String precision = sb.toString();
		sb.setLength(0);
		
		// Fixed label "precondition"; the generic arc below links it from the formula label.
		Precondition pre = _xlink.createPrecondition("precondition");
		sb1.append("xfis:has-non-fallback-value((");
		index = -1;
		for (MappingTemplateInfo mappingTemplateInfo : _variable) {
			index++;
			if(index != 0){
				sb1.append(" , ");
			}
			sb1.append("$").append(mappingTemplateInfo.getSourceName());
		}
		sb1.append("))");
		pre.setTestExpression(sb1.toString());
		sb1.setLength(0);
		
		GenericArc arc3 = _xlink.createGenericArc();
		arc3.setArcrole("http://xbrl.org/arcrole/2008/variable-set-precondition");
		arc3.setFrom(formula.getLabel());
		arc3.setTo(pre.getLabel());
		_xlink.appendChild(arc3);
		context.addArcroleRef(arc3, "http://xbrl.org/arcrole/2008/variable-set-precondition");
		
		
		// A missing target concept leaves the formula with decimals and precondition but no
		// aspects.
		XbrlConcept concept = context.taxonomySet.getConcept(item.getConcept());
		if(concept == null){
			this.addError("计算科目映射元素未找到：" + item.getConcept());
			return;
		}
		XdmElement aspects = formula.createAspects();
		formula.appendChild(aspects);
		
		XfmConcept c_ele = formula.createConcept();
		QNameElement qname = formula.createQname();
		c_ele.appendChild(qname);
		qname.setInnerText(concept.getPrefixedName());
		context.registerConceptNamespace(concept);
		
		aspects.appendChild(c_ele);
		
		// Entity scheme and value are computed from the same variable list as precision.
		XfmEntityIdentifier entity = formula.createEntityIdentifier();
		entity.setAttribute("scheme", "xfis:formula-scheme-value((" + precision + "))");
		entity.setAttribute("value", "xfis:formula-identifier-value((" + precision + "))");
		
		aspects.appendChild(entity);
		
		XfmPeriod xprid = formula.createPeriod();
		
		// period
		XmtPeriod period = null;
		// Same period rules as the variable filters: no periodRef means report start and end
		// settings, and an empty instant falls back to endDate.
		if(!StringUtils.isEmpty(item.getPeriodRef()))
			period = context.getPeriod(item);
		
		String start = null;
		String end = null;
		
		if(concept.getPeriodType() == PeriodType.Instant){
			if(period == null){
				end = "REPORT_END_DATE";
			}
			else {
				end = period.instant;
				if(StringUtils.isEmpty(end))
					end = period.endDate;
			}
			
			XfmInstant xin = formula.createInstant();
			sb.setLength(0);
			// Instant value, e.g. $prefix:REPORT_END_DATE_24H.
			xin.setAttribute("value", sb.append("$").append(FormulaExecutor.ReportSettingPrefix).append(":").append(end).append("_24H").toString());
			
			xprid.appendChild(xin);
		}
		else {
			if(period == null){
				start = "REPORT_START_DATE";
				end = "REPORT_END_DATE";
			}
			else {
				end = period.instant;
				if(StringUtils.isEmpty(end))
					end = period.endDate;
				
				start = period.startDate;
			}
			
			XfmDuration xdur = formula.createDuration();
			sb.setLength(0);
			// Start has no _24H suffix, while the end written next has it, matching the period
			// filters.
			xdur.setAttribute("start", sb.append("$").append(FormulaExecutor.ReportSettingPrefix).append(":").append(start).toString());
			sb.setLength(0);
			xdur.setAttribute("end", sb.append("$").append(FormulaExecutor.ReportSettingPrefix).append(":").append(end).append("_24H").toString());
			xprid.appendChild(xdur);
		}
		aspects.appendChild(xprid);
		
		XfmUnit unit = formula.createUnit();
		// Unit and dimension aspects are produced only when item has no unitRef; otherwise an
		// error is recorded and neither is appended.
		unit.setAttribute("augment", "false");
		if(StringUtils.isEmpty(item.getUnitRef())){
			if(concept.isMonetaryItem()){
				XfmMultiplyBy xmlt = formula.createMultiplyBy();
				unit.appendChild(xmlt);
				xmlt.setAttribute("measure", "xfis:formula-monetary-measure((" + precision + "))");
			}
			else {
				// perShare items get the monetary measure divided by xbrli:pure; other
				// non-monetary items get pure alone.
				if(concept.getSchemaTypeName() != null && concept.getSchemaTypeName().getLocalPart().equals("perShare")){
					XfmMultiplyBy xmlt = formula.createMultiplyBy();
					unit.appendChild(xmlt);
					xmlt.setAttribute("measure", "xfis:formula-monetary-measure((" + precision + "))");
					
					XfmDivideBy xdivt = formula.createDivideBy();
					unit.appendChild(xdivt);
					xdivt.setAttribute("measure", "QName('http://www.xbrl.org/2003/instance','pure')");
				}
				else{
					XfmMultiplyBy xmlt = formula.createMultiplyBy();
					unit.appendChild(xmlt);
					xmlt.setAttribute("measure", "QName('http://www.xbrl.org/2003/instance','pure')");
				}
			}
			
			aspects.appendChild(unit);
			
			// Tracks each dimension's chosen member so conflicting axis values for one dimension
			// are caught.
			Map<XbrlConcept, Object> dims = null;
			List<AxisValue> axisValues = item.getAxisValues();
			if(axisValues != null && axisValues.size() > 0){
				dims = new HashMap<XbrlConcept, Object>();
				for (AxisValue axis : axisValues) {
					if(!addAxisDimension(formula, aspects, axis, dims))
						return;
				}
			}
		}
		else {
			// 引用的单位还未处理
			this.addError("引用度量暂时还没有处理");
		}
	}
	
	/**
	 * Adds one explicit dimension aspect to the formula from a direct dimension and member pair or
	 * a referenced explicit-dimension occ. Typed, non-XDT and source-driven axes record an error
	 * and return false. An axis with none of these fields returns false without a message.
	 */
	private boolean addAxisDimension(XfmFormula formula, XdmElement dims, AxisValue axis, Map<XbrlConcept, Object> canDims) {
		if(!StringUtils.isEmpty(axis.dimension) && !StringUtils.isEmpty(axis.member)){
			XbrlConcept dim = context.taxonomySet.getConcept(axis.dimension);
			XbrlConcept mem = context.taxonomySet.getConcept(axis.member);
			if(dim == null){
				this.addError("维度" + axis.dimension + "元素没有找到！");
				return false;
			}
			if(mem == null){
				this.addError("域成员" + axis.member + "元素没有找到！");
				return false;
			}
		
			// Members are compared by reference, so a repeated dimension passes only when
			// getConcept returns the same member object; a matching repeat still emits another
			// dimension element.
			Object curm = canDims.get(dim);
			if(curm != null && curm != mem){
				this.addError("域" + axis.dimension + "配置重复，且值不同！");
				return false;
			}
			
			XfmExplicitDimension xep = formula.createExplicitDimension();
			xep.setAttribute("dimension", dim.getPrefixedName());
			context.registerConceptNamespace(dim);
			
			XfmMember xmem = formula.createMember();
			xep.appendChild(xmem);
			
			QNameElement qem = formula.createQname();
			qem.setInnerText(mem.getPrefixedName());
			context.registerConceptNamespace(mem);
			
			xmem.appendChild(qem);
			
			dims.appendChild(xep);
			
			canDims.put(dim, mem);
			return true;
		}
		else if(!StringUtils.isEmpty(axis.occRef)){
			// The occ only decides the dimension kind; dimension and member are still read from
			// axis.
			XmtOcc occ = context.getTemplate().getOcc(axis.occRef);
			if(occ == null){
				this.addError("引用的Axis信息不存在: " + axis.occRef);
				return false;
			}
			if(occ.getOccType() == OccType.NonXdt){
				this.addError("暂不支持非维度过滤器: " + occ.name);
				return false;
			}
			if(occ.getOccType() == OccType.ExplictDimension){
				// 维度
				XbrlConcept dim = context.taxonomySet.getConcept(axis.dimension);
				XbrlConcept mem = context.taxonomySet.getConcept(axis.member);
				if(dim == null){
					this.addError("维度" + axis.dimension + "元素没有找到！");
					return false;
				}
				if(mem == null){
					this.addError("域成员" + axis.member + "元素没有找到！");
					return false;
				}
			
				Object curm = canDims.get(dim);
				if(curm != null && curm != mem){
					this.addError("域" + axis.dimension + "配置重复，且值不同！");
					return false;
				}
				
				XfmExplicitDimension xep = formula.createExplicitDimension();
				xep.setAttribute("dimension", dim.getPrefixedName());
				context.registerConceptNamespace(dim);
				
				XfmMember xmem = formula.createMember();
				xep.appendChild(xmem);
				
				QNameElement qem = formula.createQname();
				qem.setInnerText(mem.getPrefixedName());
				context.registerConceptNamespace(mem);
				
				xmem.appendChild(qem);
				
				dims.appendChild(xep);
				
				canDims.put(dim, mem);
				return true;
			}
			if(occ.getOccType() == OccType.TypedDimension){
				// 维度
				this.addError("暂不支持型式维度过滤器: " + occ.name);
				return false;
			}
			// Occ types other than the three checked add nothing and count as success.
			return true;
		}
		else if(!StringUtils.isEmpty(axis.source)){
			// 动态Axis取值
			this.addError("动态Axis取值，不支持 " + axis.source);
			return false;
		}
		
		return false;
	}

	/**
	 * Appends a message, joined to earlier ones with a full-width semicolon, and raises isError.
	 */
	private void addError(String errorMessage) {
		if(errorMessages == null)
			errorMessages = new StringBuilder();
		if(errorMessages.length() != 0)
			errorMessages.append("；");
		errorMessages.append(errorMessage);
		this.isError = true;
	}

	/**
	 * Creates the explicit dimension filter for one fact variable and records the dimension in
	 * dims for the axis-in-range test. Unlike addAxisDimension there is no duplicate check, and a
	 * source-only or empty axis falls through to the final error.
	 */
	private boolean addAxisFilter(MappingTemplateInfo var, FactVariable fvar, AxisValue axis, Set<XbrlConcept> dims) {
		if(!StringUtils.isEmpty(axis.dimension) && !StringUtils.isEmpty(axis.member)){
			XbrlConcept dim = context.taxonomySet.getConcept(axis.dimension);
			XbrlConcept mem = context.taxonomySet.getConcept(axis.member);
			if(dim == null){
				this.addError("维度" + axis.dimension + "元素没有找到！");
				return false;
			}
			if(mem == null){
				this.addError("域成员" + axis.member + "元素没有找到！");
				return false;
			}
		
			// 设置
			// 维度
			ExplicitDimension axisValueVar = _xlink.createExplicitDimension("Axis_"+var.getSourceName(), axis.dimension);
			ExplicitDimensionMember edmem = axisValueVar.createMember();
			axisValueVar.appendChild(edmem);
			
			QNameElement memQ = axisValueVar.createQname();
			context.registerConceptNamespace(mem);
			memQ.setInnerText(mem.getPrefixedName());
			edmem.appendChild(memQ);
			_xlink.appendChild(axisValueVar);
			
			dims.add(dim);
			return true;
		}
		else if(!StringUtils.isEmpty(axis.occRef)){
			XmtOcc occ = context.getTemplate().getOcc(axis.occRef);
			if(occ == null){
				this.addError("引用的Axis信息不存在: " + axis.occRef);
				return false;
			}
			if(occ.getOccType() == OccType.NonXdt){
				this.addError("暂不支持非维度过滤器: " + occ.name);
				return false;
			}
			if(occ.getOccType() == OccType.ExplictDimension){
				// 维度
				XbrlConcept dim = context.taxonomySet.getConcept(axis.dimension);
				XbrlConcept mem = context.taxonomySet.getConcept(axis.member);
				if(dim == null){
					this.addError("维度" + axis.dimension + "元素没有找到！");
					return false;
				}
				if(mem == null){
					this.addError("域成员" + axis.member + "元素没有找到！");
					return false;
				}
			
				// 设置
				// 维度
				ExplicitDimension axisValueVar = _xlink.createExplicitDimension("Axis_"+var.getSourceName(), axis.dimension);
				ExplicitDimensionMember edmem = axisValueVar.createMember();
				axisValueVar.appendChild(edmem);
				
				QNameElement memQ = axisValueVar.createQname();
				context.registerConceptNamespace(mem);
				memQ.setInnerText(mem.getPrefixedName());
				edmem.appendChild(memQ);
				_xlink.appendChild(axisValueVar);
				
				dims.add(dim);
				return true;
			}
			if(occ.getOccType() == OccType.TypedDimension){
				// 维度
				this.addError("暂不支持型式维度过滤器: " + occ.name);
				return false;
			}
			return true;
		}
		
		// Reached for axes with only a source or with no usable fields; the message uses the
		// axis's toString.
		this.addError("未能处理的Axis信息：" + axis.toString());
		return false;
	}
	
}
