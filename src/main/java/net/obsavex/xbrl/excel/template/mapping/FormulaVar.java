/*
 * Formula variable node that stands for one mapped item, given either as an IMapInfo or only
 * through its RPN token text. getName and toString(TaxonomySet) prefer the map item and fall back
 * to the token text. CloneNew keeps the map item but drops the token. isLengthParam climbs the
 * parent chain to tell whether the variable is the argument of a string-length call.
 */
package net.obsavex.xbrl.excel.template.mapping;

import net.obsavex.xbrl.core.ConceptType;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.excel.report.IExpression;

import org.apache.commons.lang3.StringUtils;

/**
 * 计算公式变量
 */
public class FormulaVar extends Expression {
	/**
	 * 通过RPN记号实例化
	 * @param token RPN记号
	 */
	public FormulaVar(RpnToken token){
		super(token);
	}
	
	/**
	 * 通过指定的映射项，
	 * 实例的化（创建解析节点树）
	 * @param map 映射项
	 */
	public FormulaVar(IMapInfo map, RpnToken token) {
		super(token);
		this.mapInfo = map;
	}

	/**映射项*/
	private IMapInfo mapInfo;

	/**
	 * 获取字符串形式的映射项名称
	 * @return String 字符串形式的映射项名称
	 */
	public String getName() {
		if (mapInfo != null) {
			return mapInfo.getName();
		}
		else {
			if (this.getRpnToken() != null) {
				RpnToken rpnToken = this.getRpnToken();
				String strValue = rpnToken.getStrValue();
				if (strValue == null) {
					return "";
				}
				else {
					String qualifier = rpnToken.getQualifier();
					String s = StringUtils.isEmpty(qualifier) ? strValue : qualifier + "." + strValue;
					// Only a leading $ on the joined string is removed: "$x" alone gives "x", but
					// qualifier "t" with value "$x" gives "t.$x".
					if (s.startsWith("$")) {
						return s.substring(1);
					}
					return s;
				}
			}
			return "";
		}
	}

	/**获取映射项*/
	public IMapInfo getMapInfo() {
		return mapInfo;
	}

	/**设置映射项*/
	public void setMapInfo(IMapInfo value) {
		mapInfo = value;
	}

	/**重写：获取字符串形式的映射项的名称*/
	@Override
	public String toString() {
		if (mapInfo != null) {
			return mapInfo.toString();
		}
		return super.toString();
	}

	@Override
	public String getImageKey() {
		return "FormulaItem";
	}

	/**重写：克隆 */
	@Override
	public FormulaVar CloneNew() {
		// The clone has no token, so without a map item its getName returns "".
		return new FormulaVar(mapInfo, null);
	}
	
	/**
	 * 获取示例数据
	 * @return 示例数据
	 */
	public String getSampleData() {
		if (mapInfo != null) {
			// Typed samples come only from MapItemType items that have a concept; every other case
			// gives "1".
			MapItemType type = mapInfo instanceof MapItemType ? (MapItemType) mapInfo : null;
			if (type != null) {
				XbrlConcept xbrlConcept = type.getXbrlConcept();
				if (xbrlConcept != null) {
					if (xbrlConcept.isTypeOf(ConceptType.DateItem) || xbrlConcept.isTypeOf(ConceptType.DateTimeItem)) {
						return "2013-12-31";
					}
					else if (xbrlConcept.isSimpleNumeric()) {
						return "1";
					}
					else {
						return "'TextAbc'";
					}
				}
			}
		}

		return "1";
	}
	
	/**
	 * 根据分类标准集获取字符串形式
	 * @param dts 分类标准集
	 * @return 字符串形式
	 */
	public String toString(TaxonomySet dts) {
		if(mapInfo instanceof MapInfo){
			return ((MapInfo)mapInfo).toString(dts);
		}
		// This path is reached when mapInfo is not a MapInfo, so a token must be present here.
		return this.getRpnToken().strValue;
	}
	
	public boolean isLengthParam(){
		IExpression ir = getParent();
		// Only the nearest FunctionCall ancestor decides: for x in length(abs(x)) the nearest call
		// is abs, so the result is false.
		while(ir != null){
			if(!(ir instanceof FunctionCall)){
				ir = ir.getParent();
				continue;
			}
			FunctionCall call = (FunctionCall)ir;
			if("string-length".equals(call.getAliasName()) || "length".equals(call.getAliasName())
					|| "fn:string-length".equals(call.getFunctionName()) || "length".equals(call.getFunctionName())){
				return true;
			}else{
				return false;
			}
		}
		return false;
	}
}
