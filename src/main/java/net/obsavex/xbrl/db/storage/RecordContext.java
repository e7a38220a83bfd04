/*
 * Decides whether one record passes its table's validity expression. A caller builds this with the
 * logic object and the table configuration, checks isCheckValidExpr, sets the current record, then
 * calls isValidRow for each record. The expression is compiled once, on the first isValidRow call,
 * under a synthetic column named __RECORD, and that compiled form is kept and rebound for every
 * later record. Each call binds the expression's variables, evaluates it and takes the effective
 * boolean value; a compile or evaluation failure counts the row as valid.
 */
package net.obsavex.xbrl.db.storage;

import java.util.ArrayList;

import net.obsavex.xbrl.core.extensions.XQueryExtensions;
import net.obsavex.xbrl.db.storage.template.mapping.MapTable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import system.qizx.api.CompilationException;
import system.qizx.api.EvaluationException;
import system.qizx.api.Expression;
import system.qizx.api.ItemSequence;
import system.qizx.api.QName;
import system.qizx.xquery.ResultSequence;
import system.qizx.xquery.XQValue;
import system.qizx.xquery.dt.SingleString;

/**
 * 记录上下文
 *
 */
public class RecordContext {

    private static final Logger logger = LoggerFactory.getLogger(RecordContext.class);

    /**
     * Set only when the table has a map table; left null otherwise, which makes isCheckValidExpr
     * return false.
     */
    private MapTable mapTable;

    private ConfigTable configTable;

    /**
     * Non-null once isValidRow has run, which marks that compilation was attempted; a null
     * compiledExpr is then never compiled again.
     */
    private ConfigColumn recordColumn;

    private XdbRecord record;

    private XdbLogic logic;

    private Expression compiledExpr;

    public RecordContext(XdbLogic logic, ConfigTable table) {
        this.initConfigTable(table);
        this.logic = logic;
    }

    public ConfigTable getConfigTable(){
        return this.configTable;
    }

    private void initConfigTable(ConfigTable table) {
        this.configTable = table;
        if (table != null && table.getMapTable() != null) {
            this.mapTable = table.getMapTable();
        }
    }

    /**
     * isValidRow reads mapTable without a null check, so it must only be called after this returns
     * true.
     */
    public boolean isCheckValidExpr() {
        if (this.mapTable != null && !StringUtils.isEmpty(this.mapTable.getValidExpression())) {
            return true;
        }
        return false;
    }

    public XdbRecord getRecord() {
        return record;
    }

    public void setRecord(XdbRecord record) {
        this.record = record;
    }

    /**
     * 表达式验证行有效性
     */
    public boolean isValidRow() {
        final String expr = mapTable.getValidExpression();

        if (this.recordColumn == null) {
            this.recordColumn = new ConfigColumn(configTable);
            this.recordColumn.setColumnName("__RECORD");
            // 创建一个Context
            ColumnContext colCtx = new ColumnContext(logic, this.recordColumn);
            // Compiled against a ColumnContext for the synthetic column; a null result is only
            // logged below, again on every call.
            this.compiledExpr = logic.getContext().getCompiledExpression(expr, colCtx);
        }

        final Expression compiledExpr = this.compiledExpr;
        final ConfigColumn recordColumn = this.recordColumn;

        if (compiledExpr != null) {
            ItemSequence sequence = null;
            try {
                // The value variable is bound to an empty sequence before the loop, and the loop
                // then skips it.
                compiledExpr.bindVariable(XdbContext.valueName, XQValue.empty);

                ArrayList<QName> vars = (ArrayList<QName>) (ArrayList) XQueryExtensions.GetVariables(compiledExpr);
                for (QName name : vars) {
                    // A variable whose local name equals the synthetic column name would refer
                    // back to this same expression, so it is bound to an empty sequence instead of
                    // a record value.
                    if (name.getLocalPart().equals(this.recordColumn.getColumnName())) {
                        logger.error(this.recordColumn.getColumnName() + " \u6b7b\u5faa\u73af\uff0c\u5f15\u7528\u81ea\u5df1\u3002");
                        compiledExpr.bindVariable(name, new ResultSequence());
                        continue;
                    }

                    // 已绑定，无需重绑
                    if (name.equals(XdbContext.valueName)) {
                        continue;
                    }

                    // 特殊变量
                    if (XdbContext.reportEndDateName.equals(name) || XdbContext.endDateName.equals(name)) {
                        // When a record is set, the record binding below follows this one for the
                        // same name.
                        compiledExpr.bindVariable(name, new SingleString(this.logic.getContext().getReportEndDate()));
                    } else if (XdbContext.reportTypeName.equals(name)) {
                        compiledExpr.bindVariable(name, new SingleString(this.logic.getContext().getReportType()));
                    } else if (XdbContext.stockCodeName.equals(name)) {
                        compiledExpr.bindVariable(name, new SingleString(this.logic.getContext().getStockCode()));
                    }

                    if (this.record != null) {
                        // Lookup order is the record's column with the variable's local name, then
                        // a non-empty value resolved by the logic context, then an empty sequence;
                        // with no record set, only the report-level variables above get values.
                        ItemSequence xq = this.record.getSequenceByColumn(name.getLocalPart());
                        if (xq == null) {
                            String cellValue = this.logic.getContext().getResolvedValue(name);
                            if (!StringUtils.isEmpty(cellValue)) {
                                ResultSequence resultSeq = new ResultSequence();
                                resultSeq.addItem(new SingleString(cellValue));
                                xq = resultSeq;
                            }
                        }
                        if (xq == null) {
                            xq = new ResultSequence();
                        }
                        compiledExpr.bindVariable(name, xq);
                    }
                }

                sequence = compiledExpr.evaluate();
                // The effective boolean value of the evaluated sequence decides the row.
                return XQueryExtensions.IsEffectiveBoolean(sequence);
            } catch (CompilationException e) {
                logger.error(recordColumn.getConfigTable().getUniqueKey() + "." + recordColumn.getColumnName() + " Expr:" + expr);
            } catch (EvaluationException e) {
                // sequence is still null when evaluate itself threw, so the logged value is then
                // blank.
                String value = sequence != null ? sequence.toString() : "";
                logger.warn(recordColumn.getConfigTable().getUniqueKey() + "." + recordColumn.getColumnName() + " Expr:" + expr + " $value:" + value);
                logger.warn("eval exeption: " + e.getMessage());
            }
        } else {
            logger.error(recordColumn.getConfigTable().getUniqueKey() + "." + recordColumn.getColumnName() + " Compile Expr:" + expr);
        }
        // Reached after a compile failure, an evaluation failure or a null compiled expression, so
        // such rows count as valid.
        return true;
    }
}
