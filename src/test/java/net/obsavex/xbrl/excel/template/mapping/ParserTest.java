package net.obsavex.xbrl.excel.template.mapping;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ParserTest {

	private static RpnOperand run(String expression, Object... vars) throws Exception {
		ExecutionContext ctx = new ExecutionContext();
		for (int i = 0; i < vars.length; i += 2)
			ctx.SetVariable((String) vars[i], vars[i + 1]);
		return Parser.Compile(expression).execute(ctx);
	}

	/** A mapping check rule compiles and evaluates against the cell values bound to its variables. */
	@Test
	void compiledRuleEvaluates() throws Exception {
		assertEquals(1.0, run("$Assets = $Cash + $Receivables", "Assets", 90, "Cash", 60, "Receivables", 30).numValue);
		assertEquals(14.0, run("2 + 3 * 4").numValue);
		assertEquals(20.0, run("(2 + 3) * 4").numValue);
		assertEquals(7.0, run("if ($a gt 0) then $b else $c", "a", 1, "b", 7, "c", 9).numValue);
		assertEquals("A；B；", run("string-join('A','B','；')").getStrValue());
		assertTrue(Parser.Compile("$Assets = $Cash + $Receivables").getVariables().contains("Cash"));
	}

	/** Every operator code decodes back to its own operator, "<=" too. */
	@Test
	void operatorCodesDecode() {
		for (OperatorType t : OperatorType.values())
			assertEquals(t, OperatorType.valueOf(t.value()));
	}

	/** Tuple keys parsed without a taxonomy set, so their key concepts are unresolved, compare as different instead of throwing (both TupleKey classes). */
	@Test
	void unresolvedTupleKeysDiffer() {
		MapTuple tuple = new MapTuple(new WorkbookMapping());
		tuple.setConcept("t:Tuple");
		tuple.setPrimaryConcept("t:Name");
		assertFalse(TupleKey.parse(tuple, null).equals(TupleKey.parse(tuple, null)));
		assertFalse(net.obsavex.xbrl.excel.report.TupleKey.parse(tuple, null)
				.equals(net.obsavex.xbrl.excel.report.TupleKey.parse(tuple, null)));
	}
}
