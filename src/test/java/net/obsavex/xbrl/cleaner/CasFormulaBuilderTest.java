/*
 * These tests build rule packages in code, hand them to a formula builder that adds assertions to
 * the instance's own DTS, then check the result two ways. One way counts the assertion objects
 * among the targets of the generic-link relationship sets. The other runs FormulaProcessor over
 * the instance and reads satisfied and unsatisfied counts by assertion label. The processor is
 * always created after build has run, on the same TaxonomySet, so it sees the added assertions.
 * buildMovement and movementTitles are shared by the two movement tests, which differ only in the
 * builder lambda they pass.
 */
package net.obsavex.xbrl.cleaner;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import org.junit.jupiter.api.Test;

import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.RelationshipSet;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.formula.ExistenceAssertion;
import net.obsavex.xbrl.core.formula.FormulaProcessor;
import net.obsavex.xbrl.core.formula.IAssertionResult;
import net.obsavex.xbrl.core.formula.ValueAssertion;
import net.obsavex.xbrl.rule.FormulaBuilder;
import net.obsavex.xbrl.rule.RuleModel;
import net.obsavex.xbrl.rule.RulePackage;

/** Business rules turned into a formula linkbase of the DTS, then run on the report. */
class CasFormulaBuilderTest {

    @Test
    void buildAddsExistenceAndValueAssertionsThatTheFormulaProcessorRuns() throws Exception {
        // Loads the shared fixture through CasCleanerTest's helper; the rules below are read
        // against the DTS that owns this instance.
        XbrlInstance inst = CasCleanerTest.load("test.xbrl");
        TaxonomySet dts = inst.getOwnerDTS();
        RuleModel rule = new RuleModel();
        rule.setRoleURI(CasCleanerTest.ROLE + "110000");
        // The existence rule names its concept by prefixed name, while the value rule on the next
        // line uses the element id; both notations are passed as written.
        rule.getExistence().add("t:Name");
        rule.getLessThanZero().add("t_Cash"); // Cash is 60: not satisfied
        List<RuleModel> rules = new ArrayList<>();
        rules.add(rule);
        RulePackage rp = new RulePackage();
        rp.setSimpleRules(rules);
        new CasFormulaBuilder(null, dts, inst).build(rp);

        // Each target adds 1 to at most one counter, since a target is either an
        // ExistenceAssertion or a ValueAssertion with this exact test expression.
        int existence = 0, value = 0;
        for (RelationshipSet rs : dts.getRelationshipSets(QNameConstants.genericLink))
            for (Object target : rs.getFromTargets()) {
                existence += target instanceof ExistenceAssertion ? 1 : 0;
                // Only a value assertion whose test attribute is exactly "$VARIABLE_Concept lt 0"
                // counts, so value assertions built from other rule kinds do not change the count.
                value += target instanceof ValueAssertion && "$VARIABLE_Concept lt 0".equals(((ValueAssertion) target).getAttributeValue("test")) ? 1 : 0;
            }
        assertEquals(1, existence);
        assertEquals(1, value);
        // The expected counts follow from the data: Cash is 60, so "60 lt 0" is false and gives
        // the one unsatisfied result, and the other result under this label is satisfied.
        IAssertionResult result = new FormulaProcessor(dts).process(inst).getAssertionResults().get("ASSERTION");
        assertEquals(1, result.getCountSatisfied());
        assertEquals(1, result.getCountNotSatisfied());
    }

    /** movement/m.xbrl with a movement rule on m:Equity (Chinese label 所有者权益) of role 210000, given twice, built by the builder given. */
    static XbrlInstance buildMovement(BiFunction<TaxonomySet, XbrlInstance, FormulaBuilder> builder) throws Exception {
        // Equity 100 at 2014-12-31, Profit 30 and Dividends 10 in 2015, Equity 120 at 2015-12-31
        String f = new java.io.File(CasFormulaBuilderTest.class.getResource("/movement/m.xbrl").toURI()).getAbsolutePath();
        // The instance is loaded by absolute file path, and the same path is used to fetch the
        // parsed document back from the loader.
        net.obsavex.xbrl.core.XbrlLoader loader = new net.obsavex.xbrl.core.XbrlLoader();
        loader.load(f);
        XbrlInstance inst = net.obsavex.xbrl.core.XbrlHelper.getXbrlInstance(loader.getDocument(f));
        RuleModel rule = new RuleModel();
        rule.setRoleURI("http://example.com/role/210000");
        rule.getMovement().add("m:Equity");
        List<RuleModel> rules = new ArrayList<>();
        rules.add(rule);
        // The same rule object goes in twice, so the builder receives a duplicate; movementTitles
        // later expects a single title from it.
        rules.add(rule);
        RulePackage rp = new RulePackage();
        rp.setSimpleRules(rules);
        // The builder gets the instance's owner DTS, which is where movementTitles and the formula
        // processor look afterwards.
        builder.apply(inst.getOwnerDTS(), inst).build(rp);
        return inst;
    }

    /** The titles of the movement assertions: one, naming the closing balance by its Chinese label (there is no period-end label). */
    static List<String> movementTitles(TaxonomySet dts) {
        List<String> titles = new ArrayList<>();
        for (RelationshipSet rs : dts.getRelationshipSets(QNameConstants.genericLink))
            for (Object target : rs.getFromTargets())
                if (target instanceof ValueAssertion && "vaMovementAnalysis".equals(((ValueAssertion) target).getLabel()))
                    titles.add(((ValueAssertion) target).getTitle().replaceAll(" roleURI=.*", ""));
        return titles;
    }

    @Test
    void aMovementRuleChecksTheClosingBalanceAgainstTheOpeningOnePlusTheMovements() throws Exception {
        XbrlInstance inst = buildMovement((dts, i) -> new CasFormulaBuilder(null, dts, i));
        // Trace of the fixture numbers: opening 100 plus profit 30 minus dividends 10 gives 120,
        // equal to the closing balance, so the one evaluation is satisfied and none fail.
        IAssertionResult result = new FormulaProcessor(inst.getOwnerDTS()).process(inst).getAssertionResults().get("vaMovementAnalysis");
        assertEquals(1, result.getCountSatisfied());
        assertEquals(0, result.getCountNotSatisfied());
        // List.toString wraps the single title in brackets, so this also checks that exactly one
        // movement assertion exists.
        assertEquals("[CAS规则: 移动分析 - 所有者权益 [定制]]", movementTitles(inst.getOwnerDTS()).toString());
    }

    @Test
    void theShanghaiBuilderNamesTheMovementRuleAfterTheClosingBalanceToo() throws Exception {
        XbrlInstance inst = buildMovement((dts, i) -> new ShanghaiFormulaBuilder(null, dts, i));
        // Only the title is checked here, not evaluation, so this test covers the naming path of
        // the second builder.
        assertEquals("[CAS规则: 移动分析 - 所有者权益 [定制]]", movementTitles(inst.getOwnerDTS()).toString());
    }
}
