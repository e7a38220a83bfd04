/*
 * A read-only view of a ComplexRule that exposes its title, primary item, comparator, radius
 * settings, error level and flags through getters. The public constructor wraps a new empty rule,
 * and the package constructor wraps an existing one, so later changes to that rule show through.
 */
package net.obsavex.xbrl.excel.template.mapping;

import java.math.BigDecimal;

/** 
 映射规则信息
 
 
*/
public class RuleInfo
{
    private CompiledExpression compiledExpression;

    /** 
     获取已编译的表达式
     
     
     
    */  
    CompiledExpression getCompiledExpression() {
		return compiledExpression;
	}
    
    private ComplexRule rule;


    RuleInfo(ComplexRule rule2)
    {
        rule = rule2;
    }

    public RuleInfo()
    {
        rule = new ComplexRule();
    }

    /** 
     获取此规则的显示标题
     
     
    */  
    public String getTitle()
    {
        return rule.Title;
    }

    /** 
     获取与该规则关联的主数据项
     
     
    */  
    public String getPrimaryItem()
    {
        // The text comes from the parent object's toString, so its form depends on how that object
        // prints itself.
        return rule.parent.toString();
    }

    /** 
     获取与该规则关联的主数据项比较方式
     
     
    */  
    public PrimaryItemCmp getPrimaryCmp()
    {
        return rule.getComparator();
    }

    /** 
     获取用于计算规则验收半径的半径类型
     
     
    */  
    public RadiusType getRadiusType()
    {
        return rule.radiusType;
    }

    /** 
     获取规则的验收半径
     
     
    */  
    public BigDecimal getAcceptanceRadius()
    {
        return rule.acceptanceRadius;
    }

    /** 
     获取与此规则关联的错误级别
     
     
    */  
    public ErrorLevel getLevel()
    {
        return rule.level;
    }

    /** 
     获取值，指示此规则是否为一般规则
     
     
    */  
    public boolean IsGeneralRule()
    {
        return rule.isGeneral();
    }

    /** 
     获取值，指示规则是否被禁用
     
     
    */  
    public boolean isDisabled() {
		return rule.isDisabled();
	}
}
