/*
 * Runs POI's formula engine over SpreadCell objects. Each cell handed in is wrapped in a new
 * SpreadEvaluationCell before it reaches the WorkbookEvaluator, and the engine's result is turned
 * back into a POI CellValue. Change notifications are forwarded the same way so the engine can
 * drop stale cached results. Any cell type other than SpreadCell is rejected, either by exception
 * or by a failed cast.
 */
package net.obsavex.xbrl.excel.spreadjs;

import org.apache.poi.ss.formula.BaseFormulaEvaluator;
import org.apache.poi.ss.formula.EvaluationCell;
import org.apache.poi.ss.formula.WorkbookEvaluator;
import org.apache.poi.ss.formula.eval.BoolEval;
import org.apache.poi.ss.formula.eval.ErrorEval;
import org.apache.poi.ss.formula.eval.NumberEval;
import org.apache.poi.ss.formula.eval.StringEval;
import org.apache.poi.ss.formula.eval.ValueEval;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.RichTextString;

public class SpreadFormulaEvaluator extends BaseFormulaEvaluator
{
    protected SpreadFormulaEvaluator(WorkbookEvaluator bookEvaluator)
    {
        super(bookEvaluator);
    }

    @Override
    public void evaluateAll()
    {
        //do nothing
    }

    protected EvaluationCell toEvaluationCell(Cell cell)
    {
        if(cell instanceof SpreadCell)
        {
            // Wrapped without a sheet reference, unlike the wrappers SpreadEvaluationSheet
            // creates.
            return new SpreadEvaluationCell((SpreadCell)cell);
        }
        throw new IllegalArgumentException("Unexpected type of cell: "
            + cell.getClass() + "." + " Only SpreadCells can be evaluated.");

    }

    protected RichTextString createRichTextString(String text)
    {
        // Results are plain SpreadRichTextString text without formatting.
        return new SpreadRichTextString(text);
    }

    @Override
    public void notifySetFormula(Cell cell)
    {
        _bookEvaluator.notifyUpdateCell(new SpreadEvaluationCell((SpreadCell)cell));
    }

    @Override
    public void notifyDeleteCell(Cell cell)
    {
        _bookEvaluator.notifyDeleteCell(new SpreadEvaluationCell((SpreadCell)cell));
    }

    @Override
    public void notifyUpdateCell(Cell cell)
    {
        _bookEvaluator.notifyUpdateCell(new SpreadEvaluationCell((SpreadCell)cell));
    }

    @Override
    protected CellValue evaluateFormulaCellValue(Cell cell) {
        EvaluationCell evalCell = toEvaluationCell(cell);
        // Numbers, booleans and strings map to CellValues of the same kind, and an ErrorEval maps
        // to an error CellValue by its code. Any other result class throws a RuntimeException.
        ValueEval eval = this._bookEvaluator.evaluate(evalCell);
        if(eval instanceof NumberEval) {
            NumberEval ne = (NumberEval)eval;
            return new CellValue(ne.getNumberValue());
        } else if(eval instanceof BoolEval) {
            return CellValue.valueOf(((BoolEval)eval).getBooleanValue());
        } else if(eval instanceof StringEval) {
            StringEval ne = (StringEval)eval;
            return new CellValue(ne.getStringValue());
        }

        if (eval instanceof ErrorEval) {
            return CellValue.getError(((ErrorEval)eval).getErrorCode());
        }

        throw new RuntimeException("Unexpected eval class (" + eval.getClass().getName() + ")");
    }
}
