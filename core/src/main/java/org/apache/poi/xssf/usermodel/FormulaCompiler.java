package org.apache.poi.xssf.usermodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFEvaluationWorkbook;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.formula.FormulaParser;
import org.apache.poi.ss.formula.FormulaParsingWorkbook;
import org.apache.poi.ss.formula.FormulaType;
import org.apache.poi.ss.formula.ptg.AbstractFunctionPtg;
import org.apache.poi.ss.formula.ptg.AttrPtg;
import org.apache.poi.ss.formula.ptg.MemAreaPtg;
import org.apache.poi.ss.formula.ptg.MemErrPtg;
import org.apache.poi.ss.formula.ptg.MemFuncPtg;
import org.apache.poi.ss.formula.ptg.OperationPtg;
import org.apache.poi.ss.formula.ptg.ParenthesisPtg;
import org.apache.poi.ss.formula.ptg.PercentPtg;
import org.apache.poi.ss.formula.ptg.Ptg;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.util.LittleEndianOutput;

/**
 * Compiles the formula of a cell into its tokens in written (infix) order, so that rendering
 * them one after another gives the expression back: "Rev+B1*2" gives the name token of Rev, "+",
 * B1, "*", 2. Operands are POI's own tokens (names come out as NamePtg whose index is that of the
 * workbook name); operators, parentheses, function names and argument separators come out as
 * tokens whose formula string is their text. Not part of POI: the report code keeps it under
 * this package name.
 */
public class FormulaCompiler {

	/** An operator, parenthesis, function name or separator; it is rendered, never encoded. */
	private static final class Token extends Ptg {
		/**
		 * The text this token renders; it is also named in the exception that write throws.
		 */
		private final String text;

		Token(String text) {
			this.text = text;
		}

		@Override
		public int getSize() {
			// Zero, since the token never goes into an encoded formula.
			return 0;
		}

		@Override
		public void write(LittleEndianOutput out) {
			throw new UnsupportedOperationException("Text token " + text + " has no binary form");
		}

		@Override
		public String toFormulaString() {
			return text;
		}

		@Override
		public byte getDefaultOperandClass() {
			return Ptg.CLASS_VALUE;
		}

		@Override
		public boolean isBaseToken() {
			return true;
		}
	}

	/**
	 * Only XSSF and HSSF workbooks are accepted; any other type throws IllegalArgumentException
	 * before the formula is read.
	 */
	public static Ptg[] compile(Cell cell, Workbook workbook) {
		FormulaParsingWorkbook fpw;
		if (workbook instanceof XSSFWorkbook)
			fpw = XSSFEvaluationWorkbook.create((XSSFWorkbook) workbook);
		else if (workbook instanceof HSSFWorkbook)
			fpw = HSSFEvaluationWorkbook.create((HSSFWorkbook) workbook);
		else
			throw new IllegalArgumentException("Unsupported workbook: " + workbook.getClass().getName());
		// The parser gets the index of the cell's own sheet.
		int sheetIndex = workbook.getSheetIndex(cell.getSheet());
		Ptg[] rpn = FormulaParser.parse(cell.getCellFormula(), fpw, FormulaType.CELL, sheetIndex);
		List<Ptg> infix = toInfix(rpn);
		return infix.toArray(new Ptg[infix.size()]);
	}

	/** Rebuilds the written order from the parser's reverse Polish order. */
	static List<Ptg> toInfix(Ptg[] rpn) {
		// Each entry is one finished operand as its tokens in written order; the top entry is the
		// latest.
		LinkedList<List<Ptg>> stack = new LinkedList<List<Ptg>>();
		for (Ptg ptg : rpn) {
			// These tokens carry no text of their own, so they are dropped and the area that
			// follows them is kept.
			if (ptg instanceof MemAreaPtg || ptg instanceof MemFuncPtg || ptg instanceof MemErrPtg)
				continue; // markers ahead of the area they describe
			if (ptg instanceof ParenthesisPtg) {
				List<Ptg> t = new ArrayList<Ptg>();
				t.add(new Token("("));
				t.addAll(stack.pop());
				t.add(new Token(")"));
				stack.push(t);
			} else if (ptg instanceof AttrPtg) {
				// A SUM with a single argument is encoded as an attribute token, not a function
				// token, so it is rebuilt here as SUM(arg).
				if (((AttrPtg) ptg).isSum())
					stack.push(function("SUM", pop(stack, 1)));
				// the other attributes (IF/CHOOSE jumps, spaces) have no text
			} else if (ptg instanceof AbstractFunctionPtg) {
				AbstractFunctionPtg f = (AbstractFunctionPtg) ptg;
				stack.push(function(f.getName(), pop(stack, f.getNumberOfOperands())));
			} else if (ptg instanceof OperationPtg) {
				OperationPtg op = (OperationPtg) ptg;
				List<List<Ptg>> args = pop(stack, op.getNumberOfOperands());
				List<Ptg> t = new ArrayList<Ptg>();
				// Two operands make an infix operator. Percent is the one postfix operator, and
				// the remaining one-operand operators (unary plus and minus) go before their
				// operand.
				if (args.size() == 2) {
					t.addAll(args.get(0));
					// With empty operands the operator renders as its bare text, e.g. "+" or "<>".
					t.add(new Token(op.toFormulaString(new String[] { "", "" })));
					t.addAll(args.get(1));
				} else if (op instanceof PercentPtg) {
					t.addAll(args.get(0));
					t.add(new Token("%"));
				} else {
					t.add(new Token(op.toFormulaString(new String[] { "" })));
					t.addAll(args.get(0));
				}
				stack.push(t);
			} else {
				stack.push(new ArrayList<Ptg>(Arrays.asList(ptg)));
			}
		}
		List<Ptg> result = new ArrayList<Ptg>();
		// Normally one entry is left. Inserting each popped entry at the front keeps any extra
		// entries in the order they were pushed.
		while (!stack.isEmpty())
			result.addAll(0, stack.pop());
		return result;
	}

	/**
	 * The stack must hold at least n entries, otherwise pop throws NoSuchElementException. The
	 * popped entries are reversed so the arguments come out left to right.
	 */
	private static List<List<Ptg>> pop(LinkedList<List<Ptg>> stack, int n) {
		List<List<Ptg>> args = new ArrayList<List<Ptg>>(n);
		for (int i = 0; i < n; i++)
			args.add(stack.pop());
		Collections.reverse(args);
		return args;
	}

	/**
	 * Renders name(a,b); with no arguments it gives name().
	 */
	private static List<Ptg> function(String name, List<List<Ptg>> args) {
		List<Ptg> t = new ArrayList<Ptg>();
		t.add(new Token(name));
		t.add(new Token("("));
		for (int i = 0; i < args.size(); i++) {
			if (i > 0)
				t.add(new Token(","));
			t.addAll(args.get(i));
		}
		t.add(new Token(")"));
		return t;
	}
}
