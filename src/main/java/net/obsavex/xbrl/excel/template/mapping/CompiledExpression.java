/*
 * Holds a compiled formula in two forms: a token list that getChildren turns lazily into a tree of
 * constants, variables, operators, groups and function calls, and a postfix element list that
 * execute runs on an operand stack. The tree serves display and analysis: GetExpression and
 * getReadableExpression render it, getMapItems, getVariables and getDenominatorVariable pull
 * variable names out of it, and removeExtendItem edits it in place. Evaluation resolves
 * identifiers from an ExecutionContext or from a 26-slot letter store that assignments write, so
 * values assigned in one run stay visible to later runs on the same instance. setTokens must be
 * called before anything touches the tree, and Add must fill the postfix list before execute
 * returns more than an empty operand.
 */
package net.obsavex.xbrl.excel.template.mapping;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.excel.report.IExpression;

import org.apache.commons.lang3.StringUtils;

import system.xml.XmlBoolean;

/**
 * Acts as the root node of its own expression tree: getParent returns null and setParent ignores
 * its argument.
 */
public class CompiledExpression implements IExpression
{
    /**
     * Source tokens, appended to the tree in list order; read only the first time the tree is
     * built.
     */
    private List<RpnToken> tokens;
    /**
     * Postfix program run by evaluate, filled one element at a time through Add and never derived
     * from tokens here.
     */
    private List<RpnElement> rpnElements = new ArrayList<RpnElement>();
    Exception occurredException;
    private ComplexRule complexRule;
    /**
     * Lazily built tree that stays null until the first getChildren call.
     */
    private List<IExpression> children;
    /**
     * getText falls back to a fixed default label while this is null.
     */
    private RuleInfo ruleInfo;
    /**
     * Hands out the live list rather than a copy, so changes a caller makes affect later execute
     * calls.
     */
    public List<RpnElement> getRpnElements() {
        return rpnElements;
    }
    public CompiledExpression FindModel() {
        return this;
    }

    /**
     * Appends in execution order: operands must precede the operators and functions that consume
     * them, or evaluate throws for lack of operands.
     */
    public void Add(RpnElement child) {
        rpnElements.add(child);
    }

    /**
     * Collects distinct, non-empty variable names in order of first appearance, depth first, so a
     * name used twice, as in a + a, is listed once. Calling it builds the tree from tokens if that
     * has not happened yet.
     */
    public List<String> getMapItems(){
        List<String> mapItems = new ArrayList<String>();
        for(IExpression  child : getChildren()){
            if(child instanceof  FormulaVar){
                String name = ((FormulaVar)child).getName();
                if(!StringUtils.isEmpty(name) && !mapItems.contains(name)) mapItems.add(name);
            }
            if(child.getChildren() != null && !child.getChildren().isEmpty()){
                collectNames(child, mapItems);
            }
        }
        return mapItems;
    }

    /**
     * Recursive helper that appends into the caller's list; the list returned is the one passed in
     * unless that was null, and getMapItems ignores the return value.
     */
    private List<String> collectNames(IExpression current, List<String> mapItems) {
        if(mapItems == null){
            mapItems = new ArrayList<>();
        }
        if(current == null){
            return mapItems;
        }
        for (IExpression iExpression : current.getChildren()) {
            if(iExpression instanceof  FormulaVar){
                String name = ((FormulaVar)iExpression).getName();
                if(!StringUtils.isEmpty(name) && !mapItems.contains(name)) mapItems.add(name);
            }
            if(iExpression.getChildren() != null && !iExpression.getChildren().isEmpty()){
                collectNames(iExpression, mapItems);
            }
        }
        return mapItems;
    }

    public Exception getOccurredException() {
        return occurredException;
    }

    public void setOccuredException(Exception occurredException) {
        this.occurredException = occurredException;
    }

    public List<RpnToken> getTokens() {
        return tokens;
    }

    /**
     * The tree is built only once, so replacing tokens after the first getChildren call leaves
     * children unchanged.
     */
    public void setTokens(List<RpnToken> value)   {
        tokens = value;
    }

    public ComplexRule getComplexRule() {
        return complexRule;
    }

    /**
     * Store for single-letter variables, indexed by the letter's lowercase offset from 'a'.
     * resolveOperand reads it and applyAssignment writes it, and nothing resets it, so values
     * carry across execute calls on the same instance.
     */
    private double[] letterValues = new double[26];

    /**
     * Builds the tree on the first call by walking tokens once. Constants and identifiers become
     * leaves of the current node, operators become operator leaves, and a Function or GroupStart
     * token adds a node and descends into it, saving the previous node on a stack that each
     * GroupEnd pops. For the tokens Function, Identifier, GroupEnd, Operator, Constant the root
     * gets a FunctionCall holding the variable, then the operator and the constant. tokens must be
     * set first, or the loop fails on a null list.
     */
    public  List<IExpression> getChildren()   {
        if (children == null) {
            children = new ExpressionCollection(this);
            IExpression current = this;
            Stack<IExpression> tree = new Stack<IExpression>();
            // The root is pushed once beforehand, so a single unmatched GroupEnd returns to the
            // root instead of emptying the stack.
            tree.push(this);
            for (int i = 0; i < tokens.size(); i++) {
                RpnToken tok = tokens.get(i);
                // Token types not listed in this switch add nothing to the tree.
                switch (tok.getElementType()) {
                    case Literal:
                    case HexLiteral:
                    case UCLiteral:
                    case Constant:
                        current.AddChild(new FormulaConst(tok.strValue,tok));
                        break;
                    case Identifier:
                        current.AddChild(new FormulaVar(tok));
                        break;
                    case Function:
                        IExpression expr = new FunctionCall(tok);
                        current.AddChild(expr);
                        tree.push(current);
                        current = expr;
                        break;
                    case Operator:
                        // The operator node is built from the operator's text alone, not from the
                        // token.
                        current.AddChild(FormulaOperator.Parse(tok.strValue));
                        break;
                    case GroupStart:
                        expr = new FormulaGroup();
                        current.AddChild(expr);
                        tree.push(current);
                        current = expr;
                        break;
                    case GroupEnd:
                        current = tree.pop();
                        break;
                }
            }
        }
        return children;
    }

    /**
     * Ignores null. The getChildren call builds the tree from tokens first, so an added node lands
     * after the parsed ones; unlike Insert, it does not call setParent on the node.
     */
    public void AddChild(IExpression expr) {
        if (expr == null) {
            return;
        }
        if (getChildren() == null) {
            children = new ExpressionCollection(this);
        }
        getChildren().add(expr);
    }

    /**
     * Turns an identifier into an operand. A qualified token is looked up as qualifier.name. pi,
     * in any letter case, yields Math.PI with no field name; otherwise a non-null context variable
     * becomes a text operand, and failing that the value is a number, 0 unless the name is a
     * single letter. Every non-pi result carries the full name as its field name, which
     * applyAssignment needs to pick a slot.
     */
    private RpnOperand resolveOperand(RpnToken token, ExecutionContext context) {
        RpnOperand result = null;
        String name = token.strValue;
        if (token.IsQualified()) {
            name = token.qualifier + '.' + name;
        }
        if ("pi".equals(name.toLowerCase())) {
            result = new RpnOperand(Math.PI);
        }
        else {
            // A context entry wins over the letter store even for one-letter names, and its value
            // becomes text through toString whatever its type.
            Object o = context != null ? context.GetVariable(name) : null;
            if (o != null) {
                result = new RpnOperand(o.toString());
            }
            if (result == null) {
                double value = 0;
                // Single-letter identifiers read the value stored for that letter
                if (name.length() == 1 && Character.isLetter(name.charAt(0))) {
                    // Example: B lowercases to b, offset 1, so letterValues[1] is read.
                    int index = name.toLowerCase().charAt(0) - 'a';
                    value = letterValues[index];
                }
                result = new RpnOperand(value);
            }
            result.setFieldName(name);
        }
        return result;
    }

    /**
     * Runs the postfix list against context. An empty list gives a default operand without
     * evaluating, and a NumberFormatException during evaluation is turned into a default operand;
     * every other exception, including insufficient operands, reaches the caller.
     */
    public RpnOperand execute(ExecutionContext context) throws Exception {
        RpnOperand result;
        if (rpnElements.size() == 0) {
            result = new RpnOperand();
        }
        else {
            try {
                result = evaluate(rpnElements, context);
            }
            catch (NumberFormatException e) {
                result = new RpnOperand();
            }
        }
        return result;
    }
    /**
     * Same evaluation with a fresh ExecutionContext, so identifiers resolve only to pi, the letter
     * store or 0; unlike the context overload it lets NumberFormatException through.
     */
    public RpnOperand execute() throws Exception {
        RpnOperand result;
        if (rpnElements.size() == 0) {
            result = new RpnOperand();
        }
        else {
            result = evaluate(rpnElements, new ExecutionContext());
        }
        return result;
    }

    /**
     * Stack machine: each element computes result, which is pushed at the bottom of the loop,
     * except the conditional jumps, which continue past the push. Exactly one operand must remain
     * at the end. Example: 7 2 - pushes 7 and 2, the operator pops 2 then 7 and pushes 5, leaving
     * one operand.
     */
    private RpnOperand evaluate(List<RpnElement> elements, ExecutionContext context) throws Exception {
        Stack<RpnOperand> stack = new Stack<RpnOperand>();

        RpnOperand result = null;
        for (int p = 0; p < elements.size(); p++) {
            RpnElement current = elements.get(p);

            switch (current.getElementType()) {
                case Literal:
                case Constant:
                    result = new RpnOperand((RpnToken)current);
                    break;

                case Identifier:
                    result = resolveOperand((RpnToken)current, context);
                    break;

                case Function:
                    RpnFunction fun = (RpnFunction)current;
                    // Each function declares its argument count; with fewer operands on the stack
                    // the call throws instead of popping.
                    if (stack.size() >= fun.argCount) {
                        // Pop parameters to function and collect as an array. Note parameters
                        // come off the stack in reverse order.
                        RpnOperand[] parms = new RpnOperand[fun.argCount];
                        for (int j = fun.argCount - 1; j >= 0; j--) {
                            parms[j] = stack.pop();
                        }
                        result = callFunction(fun, parms);
                    }
                    else {
                        throwInsufficientOperands("function", current.strValue);
                    }
                    break;

                case Operator:
                    RpnOperator oper = (RpnOperator)current;
                    RpnOperand parm1 = null;
                    RpnOperand parm2 = null;
                    // A monadic operator pops one operand and pairs it with 0.0 as its left side,
                    // so unary minus on 4 computes 0 - 4 = -4. Binary operators pop the right
                    // operand first, then the left.
                    if (oper.IsMonadic() && stack.size() >= 1) {
                        parm2 = new RpnOperand(0.0);
                        parm1 = stack.pop();
                    }
                    else if (stack.size() >= 2) {
                        parm1 = stack.pop();
                        parm2 = stack.pop();
                    }
                    if (parm2 != null) {
                        // parm2 is the earlier, left operand and parm1 the later, right one, which
                        // restores source order for non-commutative operators.
                        result = applyOperator(oper, parm2, parm1);
                    }
                    else {
                        throwInsufficientOperands("operator", current.strValue);
                    }
                    break;

                // CondTrue pops the condition and jumps to condGoto only when it equals 0.0;
                // CondFalse jumps without popping. Both set p one short of the target because the
                // loop increment adds one, and both continue so nothing is pushed.
                case CondTrue:
                case CondFalse:
                    oper = (RpnOperator)current;
                    if (stack.size() < 1) {
                        throwInsufficientOperands("operator", current.strValue);
                    }
                    if (oper.opType == OperatorType.CondTrue) {
                        if (stack.pop().numValue == 0.0) {
                            p = oper.condGoto - 1;
                        }
                        continue;
                    }
                    p = oper.condGoto - 1;
                    continue;

                case Assignment:
                    // Needs two operands, the target below the value; the target's field name
                    // selects the letter slot.
                    if (stack.size() > 1) {
                        RpnOperand rhs = stack.pop();
                        RpnOperand lhs = stack.pop();
                        result = applyAssignment((RpnOperator)current, lhs, rhs);
                    }
                    else {
                        throwInsufficientOperands("assignment", current.strValue);
                    }
                    break;
            }
            stack.push(result);
        }

        // Leftover operands, as from 7 2 with no operator, end in the result error just as an
        // empty stack does.
        if (stack.size() == 1) {
            result = stack.pop();
        }
        else {
            throwInsufficientOperands("result", "");
        }

        return result;
    }

    /**
     * Always throws, so the branches that call it never fall through to push a stale result.
     */
    private void throwInsufficientOperands(String operationDesc, String name) throws Exception {
        String msg = String.format("Insufficiant operands on stack for {0}: {1}", operationDesc, name);
        throw new Exception(msg);
    }

    /**
     * Writes the letter slot named by the first character of lhs's field name and returns the
     * stored value. Compound forms combine with the slot's current value, and any other assignment
     * type stores rhs as is. Integer divide truncates only the divisor: a slot holding 7 with rhs
     * 2.9 stores 7 / 2 = 3.5.
     */
    private RpnOperand applyAssignment(RpnOperator oper, RpnOperand lhs, RpnOperand rhs) {
        RpnOperand result;
        // Only the first character counts, so a field name Total selects slot t, index 19.
        int index = lhs.getFieldName().toLowerCase().charAt(0) - 'a';
        double rhsValue = rhs.numValue;
        double lhsValue = letterValues[index];
        switch (oper.opType) {
            case AssignPlus:
                rhsValue = lhsValue + rhsValue;
                break;
            case AssignMinus:
                rhsValue = lhsValue - rhsValue;
                break;
            case AssignMultiply:
                rhsValue = lhsValue * rhsValue;
                break;
            case AssignDivide:
                rhsValue = lhsValue / rhsValue;
                break;
            case AssignIntegerDivide:
                rhsValue = lhsValue / (int)rhsValue;
                break;
            case AssignRemainder:
                rhsValue = lhsValue % rhsValue;
                break;
        }
        letterValues[index] = rhsValue;
        result = new RpnOperand(rhsValue);
        return result;
    }

    /**
     * Dispatches on the operator's group; a group outside the four handled here throws.
     */
    private RpnOperand applyOperator(RpnOperator oper, RpnOperand lhs, RpnOperand rhs) throws Exception {
        RpnOperand result;
        switch (oper.opGroup) {
            case Arithmetic:
                result = applyArithmetic(oper, lhs, rhs);
                break;
            case Comparison:
                result = applyComparison(oper, lhs, rhs);
                break;
            case Logical:
                result = applyLogical(oper, lhs, rhs);
                break;
            case Bitwise:
                result = applyBitwise(oper, lhs, rhs);
                break;
            default:
                throw new Exception("Invalid operator: " + oper.toString());
        }
        return result;
    }

    /**
     * A NaN numeric value on either side is allowed only for Plus, which then concatenates the two
     * text values; every other arithmetic operator throws. Numeric results follow double rules, so
     * a zero divisor gives an infinity or NaN rather than an exception.
     */
    private RpnOperand applyArithmetic(RpnOperator oper, RpnOperand lhs, RpnOperand rhs) throws Exception {
        RpnOperand result;
        boolean isString = false;
        String stringResult = "";
        double result1 = 0.0;
        double leftValue = lhs.getNumValue();
        double rightValue = rhs.getNumValue();
        if (Double.isNaN(leftValue) || Double.isNaN(rightValue)) {
            if (oper.opType == OperatorType.Plus) {
                isString = true;
            }
            else {
                throw new Exception("Invalid Nan operation: " + oper.strValue);
            }
        }

        switch (oper.opType) {
            case Plus:
                if (isString) {
                    stringResult = lhs.text + rhs.text;
                }
                else {
                    result1 = lhs.numValue + rhs.numValue;
                }
                break;

            case Minus:
                result1 = lhs.numValue - rhs.numValue;
                break;

            case Multiply:
                result1 = lhs.numValue * rhs.numValue;
                break;

            case Divide:
            case IntegerDivide:
                // IntegerDivide divides as doubles and then truncates toward zero through the int
                // cast: 7 / 2 gives 3 and -7 / 2 gives -3, and results beyond the int range clamp
                // to its limits.
                result1 = lhs.numValue / rhs.numValue;
                if (oper.opType == OperatorType.IntegerDivide) {
                    result1 = (int)result1;
                }
                break;

            case Remainder:
                result1 = lhs.numValue % rhs.numValue;
                break;
        }

        if (isString) {
            result = new RpnOperand(stringResult);
        }
        else {
            result = new RpnOperand(result1);
        }
        return result;
    }

    private RpnOperand applyComparison(RpnOperator oper, RpnOperand lhs, RpnOperand rhs) {
        RpnOperand result;
        int cmp = 0;
        // Text comparison applies only when both sides are flagged as strings and is
        // lexicographic, so "10" sorts before "9". A mixed pair compares numerically, where
        // Double.compare orders NaN above every number and -0.0 below 0.0.
        if (lhs.stringFlag && rhs.stringFlag) {
            cmp = lhs.text.compareTo(rhs.text);
        }
        else {
            //Untyped values are treated as double
            cmp = Double.compare(lhs.numValue, rhs.numValue);
        }
        double result1 = 0.0;
        // Each comparison yields 1.0 for true and 0.0 for false, the encoding that the logical
        // operators and the if function test for.
        switch (oper.opType) {
            case CompEqual:
                if (cmp == 0) {
                    result1 = 1.0;
                }
                break;

            case CompNotEqual:
                if (cmp != 0) {
                    result1 = 1.0;
                }
                break;

            case CompGreater:
                if (cmp > 0) {
                    result1 = 1.0;
                }
                break;

            case CompGreaterEqual:
                if (cmp >= 0) {
                    result1 = 1.0;
                }
                break;

            case CompLessThan:
                if (cmp < 0) {
                    result1 = 1.0;
                }
                break;

            case CompLessThanEqual:
                if (cmp <= 0) {
                    result1 = 1.0;
                }
                break;
        }
        result = new RpnOperand(result1);
        return result;
    }

    /**
     * Rejects NaN operands. Each operand is floored by rounding and stepping down when rounding
     * went up: 2.5 rounds to 3, above 2.5, so becomes 2; -2.5 rounds to -2, above -2.5, so becomes
     * -3. The floored values are then combined as longs.
     */
    private RpnOperand applyBitwise(RpnOperator oper, RpnOperand lhs, RpnOperand rhs) throws Exception {
        RpnOperand result;
        double lhsValue = lhs.numValue;
        double rhsValue = rhs.numValue;
        if (Double.isNaN(lhsValue) || Double.isNaN(rhsValue)) {
            throw new Exception("Bitwise operation not defined for strings");
        }
        double l = Math.round(lhsValue);
        if (l > lhsValue) {
            l = l - 1.0;
        }
        lhsValue = l;
        l = Math.round(rhsValue);
        if (l > rhsValue) {
            l = l - 1.0;
        }
        rhsValue = l;
        long leftInt = (long)lhsValue;
        long rightInt = (long)rhsValue;
        long resultInt = 0;
        // Only And, Or and Xor are handled; any other bitwise type yields 0.
        switch (oper.opType) {
            case BitwiseAnd:
                resultInt = leftInt & rightInt;
                break;

            case BitwiseOr:
                resultInt = leftInt | rightInt;
                break;

            case BitwiseXor:
                resultInt = leftInt ^ rightInt;
                break;
        }
        result = new RpnOperand(resultInt);
        return result;
    }

    /**
     * Only exactly 1.0 counts as true, so And of 1 and 2 gives 0.0. Both sides were already
     * evaluated, so nothing short-circuits, and logical types other than And and Or give 0.0.
     */
    private RpnOperand applyLogical(RpnOperator oper, RpnOperand lhs, RpnOperand rhs) {
        RpnOperand result;
        double resultNum = 0.0;
        boolean rhsBool = false;
        boolean lhsBool = false;
        if (rhs.numValue == 1.0) {
            rhsBool = true;
        }
        if (lhs.numValue == 1.0) {
            lhsBool = true;
        }

        switch (oper.opType) {
            case LogicalAnd:
                if (lhsBool && rhsBool) {
                    resultNum = 1.0;
                }
                break;
            case LogicalOr:
                if (lhsBool || rhsBool) {
                    resultNum = 1.0;
                }
                break;

        }
        result = new RpnOperand(resultNum);
        return result;
    }

    /**
     * Matches the name case-insensitively, computes an untyped result object, then wraps it by
     * runtime type: Double, Long and Integer become numeric operands carrying booleanResult, an
     * RpnOperand from nvl or if passes through unchanged, BigDecimal from round gets its own
     * constructor, any other object becomes text through toString, and null becomes a null-flagged
     * operand. An unknown name throws before any argument count is checked.
     */
    private RpnOperand callFunction(RpnFunction fun, RpnOperand[] parms) throws Exception {
        // Starts as Integer 0; each matched branch either replaces it or flags a bad argument
        // count.
        Object resultObj = 0;
        boolean booleanResult = false;
        boolean badArgCount = false;
        String funLower = fun.getName().toLowerCase();

        if ("min".equals(funLower)) {
            // Min(val1, val2)
            if (parms.length != 2) {
                badArgCount = true;
            }
            else {
                resultObj = Math.min(parms[0].numValue, parms[1].numValue);
            }
        }
        else if ("max".equals(funLower)) {
            // Max(val1, val2)
            if (parms.length != 2) {
                badArgCount = true;
            }
            else {
                resultObj = Math.max(parms[0].numValue, parms[1].numValue);
            }
        }
        else if ("nvl".equals(funLower)) {
            // nvl(val1, val2)
            if (parms.length != 2) {
                badArgCount = true;
            }
            else {
                // The first argument is kept unless it is flagged null or is a string with empty
                // text.
                resultObj = parms[0];
                if (parms[0].nullFlag ||
                    (parms[0].stringFlag && StringUtils.isEmpty(parms[0].text))) {
                    resultObj = parms[1];
                }
            }
        }
        else if ("if".equals(funLower)) {
            // if(condition, true value, false value)
            if (parms.length != 3) {
                badArgCount = true;
            }
            else {
                // Only a condition of exactly 1.0 picks the true value; both branch values were
                // evaluated before the call.
                if (parms[0].numValue == 1.0) {
                    resultObj = parms[1];
                }
                else {
                    resultObj = parms[2];
                }
            }
        }
        else if ("abs".equals(funLower)) {
            // abs(col)
            if (parms.length != 1) {
                badArgCount = true;
            }
            else {
                resultObj = Math.abs(parms[0].numValue);
            }
        }
        else if ("length".equals(funLower)) {
            // length(col) get string length
            if (parms.length != 1) {
                badArgCount = true;
            }
            else {
                // Empty or null text gives 0; the length is an Integer and so becomes a numeric
                // operand.
                resultObj = StringUtils.isEmpty(parms[0].text) ? 0 : parms[0].text.length();
            }
        }
        else if ("trim".equals(funLower)) {
            // trim(col)
            if (parms.length != 1) {
                badArgCount = true;
            }
            else {
                // Empty or null text gives an empty string, which becomes a text operand.
                resultObj = StringUtils.isEmpty(parms[0].text) ? "" : parms[0].text.trim();
            }
        }
        else if ("trunc".equals(funLower)) {
            // trunc(number) = integer portion
            if (parms.length != 1) {
                badArgCount = true;
            }
            else {
                // The long cast truncates toward zero and clamps values outside the long range.
                resultObj = (long)(parms[0].numValue);
            }
        }
        else if ("round".equals(funLower)) {
            // round(number, decimal places)
            if (parms.length == 1) {
                // One argument is rejected just like three or more; only the value-and-scale form
                // is accepted, and the scale is cast to int, so 1.9 means scale 1.
                badArgCount = true;
            }
            else if (parms.length == 2) {
                // BigDecimal.valueOf uses the double's shortest decimal form, so 2.675 rounds to
                // 2.68 at scale 2. A negative scale rounds to tens, hundreds and so on.
                resultObj = (BigDecimal.valueOf(parms[0].numValue)).setScale((int)(parms[1].numValue), RoundingMode.HALF_UP);
            }
            else {
                badArgCount = true;
            }
        }
        else if ("sum".equals(funLower)) {
            // sum(all passed parameters)
            double sum = 0.0;
            // sum and count accept any number of arguments, including none, which gives 0.0.
            for (RpnOperand o : parms) {
                sum += o.numValue;
            }
            resultObj = sum;
        }
        else if ("count".equals(funLower)) {
            // Count the passed arguments
            double sum = 0.0;
            // Counts arguments regardless of their values, so count(0, 0) is 2.0.
            for (RpnOperand o : parms) {
                sum += 1.0;
            }
            resultObj = sum;
        }
        else if ("contains".equals(funLower)) {
            // Returns the text true or false rather than a number: false when the first text or
            // the search text is empty, otherwise whether the first contains the second as a
            // substring.
            if (parms.length != 2) {
                badArgCount = true;
            }
            else if (parms[0] != null && !StringUtils.isEmpty(parms[0].getStrValue())) {
                String item =	parms[1] == null? null : parms[1].getStrValue();
                if (StringUtils.isEmpty(item)) {
                    resultObj = "false";
                }
                else {
                    resultObj = String.valueOf(StringUtils.contains(parms[0].getStrValue(), item));
                }
            }
            else {
                resultObj = "false";
            }
        }
        else if ("not".equals(funLower)) {

            if (parms.length != 1) {
                badArgCount = true;
            }
            else {
                // Negates the argument's text as parsed by XmlBoolean and returns the outcome as
                // text.
                resultObj = String.valueOf(!XmlBoolean.valueOf(parms[0].getStrValue()));
                booleanResult = true;
            }
        }
        else if ("join".equals(funLower) || "string-join".equals(funLower)) {
            // Empty items are skipped without doubling the separator, and a non-empty result
            // always ends with the separator: x, an empty item and y joined with ; give x;y; . A
            // single argument, the separator alone, is rejected.
            int length = parms.length;
            //最后一个参数为分隔符，其余参数连接
            if(length > 1){
                String split = parms[length-1].getStrValue();
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < length -1; i++) {
                    String str = parms[i].getStrValue();
                    if(!StringUtils.isEmpty(str)){
                        if(sb.length() != 0){
                            sb.append(split);
                        }
                        sb.append(str);
                    }
                }
                String value = sb.toString();
                if(value.length() > 0 && split != null && split.length() > 0){
                    if(!value.endsWith(split)){
                        value += split;
                    }
                }
                resultObj = value;
            }else{
                badArgCount = true;
            }
        }
        else if ("sin".equals(funLower)) {
            // sin(number)
            if (parms.length != 1) {
                badArgCount = true;
            }
            else {
                resultObj = Math.sin(parms[0].numValue);
            }
        }
        else if ("cos".equals(funLower)) {
            // cos(number)
            if (parms.length != 1) {
                badArgCount = true;
            }
            else {
                resultObj = Math.cos(parms[0].numValue);
            }
        }
        else if ("tan".equals(funLower)) {
            // tan(number)
            if (parms.length != 1) {
                badArgCount = true;
            }
            else {
                resultObj = Math.tan(parms[0].numValue);
            }
        }
        else if ("cot".equals(funLower)) {
            // cot(number)
            if (parms.length != 1) {
                badArgCount = true;
            }
            else {
                // tan(0) is 0, so cot(0) is an infinity rather than an error.
                resultObj = 1.0 / Math.tan(parms[0].numValue);
            }
        }

        else if ("sqrt".equals(funLower)) {
            // sqrt(number)
            if (parms.length != 1) {
                badArgCount = true;
            }
            else {
                resultObj = Math.sqrt(parms[0].numValue);
            }
        }
        else if ("sqr".equals(funLower)) {
            // sqr(number) = number squared
            if (parms.length != 1) {
                badArgCount = true;
            }
            else {
                resultObj = parms[0].numValue * parms[0].numValue;
            }
        }
        else if ("log".equals(funLower)) {
            // log(number), base 10
            if (parms.length != 1) {
                badArgCount = true;
            }
            else {
                // Non-positive input gives NaN or negative infinity here and in ln, not an
                // exception.
                resultObj = Math.log10(parms[0].numValue);
            }
        }
        else if ("ln".equals(funLower)) {
            // ln(number)
            if (parms.length != 1) {
                badArgCount = true;
            }
            else {
                resultObj = Math.log(parms[0].numValue);
            }
        }
        else if ("exp".equals(funLower)) {
            // exp(number)
            if (parms.length != 1) {
                badArgCount = true;
            }
            else {
                resultObj = Math.exp(parms[0].numValue);
            }
        }
        else {
            throw new Exception("Undefined function: " + fun.getName());
        }

        // Checked after the branch ran, so the message names the matched function and the count
        // actually passed.
        if (badArgCount) {
            throw new Exception(
                "Incorrect number of arguments passed to function: " + fun.getName() + " (" +
                    parms.length + ")");
        }

        RpnOperand result;
        if (resultObj instanceof Double) {
            result = new RpnOperand((double)resultObj, booleanResult);
        }
        else if (resultObj instanceof Long) {
            result = new RpnOperand((long)resultObj, booleanResult);
        }

        else if (resultObj instanceof Integer) {
            result = new RpnOperand((int)resultObj, booleanResult);
        }
        else if (resultObj instanceof RpnOperand) {
            result = (RpnOperand)resultObj;
        }
	    else if(resultObj instanceof BigDecimal){
		    result = new RpnOperand((BigDecimal) resultObj);
	    }
            else if (resultObj != null) {
            result = new RpnOperand(resultObj.toString());
        }
        else {
            // A null result is marked with nullFlag, which is what nvl tests for.
            result = new RpnOperand();
            result.nullFlag = true;
        }

        return result;
    }

    public String getImageKey() {
        return "FormulaExpression";
    }

    /**
     * Recursive renderer for nested nodes. With check set, variables show their sample data;
     * otherwise they show $ and the map info name, or the token text when there is no map info.
     * Operators and constants are padded with spaces, and groups and function arguments are
     * wrapped in spaced parentheses.
     */
    private void appendSampleExpression(IExpression expr, StringBuilder sb, boolean check) {
        for (IExpression expression : expr.getChildren()) {
            IExpression mvar = expression;
            FormulaVar vn = mvar instanceof FormulaVar ? (FormulaVar)mvar : null;
            if (vn != null) {
                sb.append(check ? vn.getSampleData() : (" $" + (vn.getMapInfo() != null ? vn.getMapInfo().getName() : vn.getRpnToken().getStrValue())));
            }
            else if (mvar instanceof FormulaOperator) {
                FormulaOperator op = (FormulaOperator)mvar;
                sb.append(" ").append(op.getSign()).append(" ");
            }
            else if (mvar instanceof FormulaConst) {
                FormulaConst fc = (FormulaConst)mvar;
                sb.append(" ").append(fc.getValue()).append(" ");
            }
            else if (mvar instanceof FormulaGroup) {
                sb.append(" ( ");
                if (expression.getChildren().size() > 0) {
                    appendSampleExpression(expression, sb, check);
                }
                sb.append(" ) ");
            }
            else if (mvar instanceof FunctionCall) {
                sb.append(((FunctionCall)mvar).FunctionName).append(" ( ");
                if (expression.getChildren().size() > 0) {
                    appendSampleExpression(expression, sb, check);
                }
                sb.append(" ) ");
            }
        }
    }

    /**
     * Same walk as appendSampleExpression, but variables render through their taxonomy-aware
     * toString and operators through their readable sign, and parentheses are padded only on the
     * outside.
     */
    private void appendReadableExpression(IExpression expr, StringBuilder sb, TaxonomySet dts) {
        for (IExpression expression : expr.getChildren()) {
            IExpression mvar = expression;

            FormulaVar vn = mvar instanceof FormulaVar ? (FormulaVar)mvar : null;
            if (vn != null) {
                sb.append(vn.toString(dts));
            }
            else if (mvar instanceof FormulaOperator) {
                FormulaOperator op = (FormulaOperator)mvar;
                sb.append(" ").append(op.getSignReadable()).append(" ");
            }
            else if (mvar instanceof FormulaConst) {
                FormulaConst fc = (FormulaConst)mvar;
                sb.append(" ").append(fc.getValue()).append(" ");
            }
            else if (mvar instanceof FormulaGroup) {
                sb.append(" (");
                if (expression.getChildren().size() > 0) {
                    appendReadableExpression(expression, sb, dts);
                }
                sb.append(") ");
            }
            else if (mvar instanceof FunctionCall) {
                sb.append(((FunctionCall)mvar).FunctionName).append(" (");
                if (expression.getChildren().size() > 0) {
                    appendReadableExpression(expression, sb, dts);
                }
                sb.append(") ");
            }
        }
    }

    /**
     * Renders the top level itself and hands groups and function arguments to
     * appendSampleExpression. With check set, top-level variables become the digit 1 while nested
     * ones show their sample data, so in a + (b) the a and the b are rendered differently.
     */
    public String GetExpression(boolean check) {
        if (getChildren() == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (IExpression expression : getChildren()) {
            IExpression mvar = expression;
            FormulaVar vn = mvar instanceof FormulaVar ? (FormulaVar)mvar : null;
            if (vn != null) {
                sb.append(check ? "1" : (" $" + (vn.getMapInfo() != null ? vn.getMapInfo().getName() : vn.getRpnToken().strValue)));
            }
            else if (mvar instanceof FormulaOperator) {
                FormulaOperator op = (FormulaOperator)mvar;
                sb.append(" ").append(op.getSign()).append(" ");
            }
            else if (mvar instanceof FormulaConst) {
                FormulaConst fc = (FormulaConst)mvar;
                sb.append(" ").append(fc.getValue()).append(" ");
            }
            else if (mvar instanceof FormulaGroup) {
                sb.append(" ( ");
                if (expression.getChildren() != null && expression.getChildren().size() > 0) {
                    appendSampleExpression(expression, sb, check);
                }
                sb.append(" ) ");
            }
            else if (mvar instanceof FunctionCall) {
                sb.append(((FunctionCall)mvar).FunctionName).append(" ( ");
                if (expression.getChildren().size() > 0) {
                    appendSampleExpression(expression, sb, check);
                }
                sb.append(" ) ");
            }
        }
        return sb.toString();
    }

    /**
     * Readable counterpart of GetExpression that uses the taxonomy set to name variables; node
     * types not listed contribute nothing to the text.
     */
    public String getReadableExpression(TaxonomySet dts) {
        if (getChildren() == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (IExpression expression : getChildren()) {
            IExpression mvar = expression;
            FormulaVar vn = mvar instanceof FormulaVar ? (FormulaVar)mvar : null;
            if (vn != null) {
                sb.append(vn.toString(dts));
            }
            else if (mvar instanceof FormulaOperator) {
                FormulaOperator op = (FormulaOperator)mvar;
                sb.append(" ").append(op.getSignReadable()).append(" ");
            }
            else if (mvar instanceof FormulaConst) {
                FormulaConst fc = (FormulaConst)mvar;
                sb.append(" ").append(fc.getValue()).append(" ");
            }
            else if (mvar instanceof FormulaGroup) {
                sb.append(" (");
                if (expression.getChildren() != null && expression.getChildren().size() > 0) {
                    appendReadableExpression(expression, sb, dts);
                }
                sb.append(") ");
            }
            else if (mvar instanceof FunctionCall) {
                sb.append(((FunctionCall)mvar).FunctionName).append(" (");
                if (expression.getChildren().size() > 0) {
                    appendReadableExpression(expression, sb, dts);
                }
                sb.append(") ");
            }
        }
        return sb.toString();
    }


    public RuleInfo getRuleInfo() {
        return ruleInfo;
    }

    /**
     * Without rule info returns a fixed default label; with it, the primary item and its
     * comparison operator followed by an ellipsis.
     */
    public String getText() {
        String ret = "校验表达式";
        if (getRuleInfo() != null) {
            ret = getRuleInfo().getPrimaryItem() + " " + getRuleInfo().getPrimaryCmp().getOperator() + " ....";
        }
        else {
            ret = "校验表达式";
        }
        return ret;
    }


    /**
     * Returns -1 for a null item; matching follows the collection's indexOf and thus the items'
     * equality.
     */
    public int IndexOf(IExpression item) {
        if (getChildren() == null || item == null) {
            return -1;
        }
        return children.indexOf(item);
    }

    /**
     * Inserts among the top-level nodes and points the item's parent at this root; index must lie
     * between 0 and the current size.
     */
    public void Insert(int index, IExpression item) {
        if (item == null) {
            return;
        }
        if (getChildren() == null) {
            children = new ExpressionCollection(this);
        }
        getChildren().add(index, item);
        item.setParent(this);
    }

    /**
     * The compiled expression is the root, so it has no parent and no next sibling.
     */
    public IExpression getParent() {
        return null;
    }

    public void setParent(IExpression value) {
    }

    public IExpression getNextExpression() {
        return null;
    }

    /**
     * Gathers distinct variable names, recursing into any node with children. Only top-level names
     * lose a leading $; names found inside groups or function calls through collectVariables are
     * added unchanged.
     */
    public Set<String> getVariables() {
        Set<String> names = new HashSet<String>();
        for (IExpression expression : getChildren()) {
            if (expression instanceof FormulaVar) {
                FormulaVar formulaVar = (FormulaVar)expression;
                String name = formulaVar.getName();
                names.add(name.startsWith("$") ? name.substring(1) : name);
            }
            else if (expression.getChildren() != null) {
                collectVariables(expression, names);
            }
        }
        return names;
    }

    private void collectVariables(IExpression formulaGroup, Set<String> names) {
        for (IExpression expression : formulaGroup.getChildren()) {
            if (expression instanceof FormulaVar) {
                FormulaVar formulaVar = (FormulaVar)expression;
                names.add(formulaVar.getName());
            }
            else if (expression.getChildren() != null) {
                collectVariables(expression, names);
            }
        }
    }

    /**
     * Compiles a string-join sample, runs it with an empty context and prints the joined text.
     */
    public static void main(String[] args) throws Exception {
        String text = "string-join('A','B','C','；')";
        CompiledExpression compiledExpression = Parser.Compile(text);
        Set<String> fv = compiledExpression.getVariables();
        ExecutionContext ec = new ExecutionContext();
        RpnOperand rop = compiledExpression.execute(ec);
        System.out.println(rop.getStrValue());
    }

    //移除符合事项中某一特定项
    public int removeExtendItem(String name) {
        // Removes top-level variables with the given name while keeping the expression well
        // formed, and returns how many matched. The walk runs from the last node to the first so
        // removals never shift nodes not yet visited. Nested groups are not searched, and only the
        // tree changes; execute still runs the unchanged postfix list.
        List<IExpression> children = this.getChildren();
        int count = 0;
        for (int i = children.size() - 1; i > -1; i--) {
            IExpression child = children.get(i);
            FormulaVar formulaVar = null;
            if (child instanceof FormulaVar) {
                formulaVar = (FormulaVar)child;
            }
            if (formulaVar != null) {
                String name1 = formulaVar.getName();
                if (StringUtils.equals(name1, name)) {
                    count++;
                    //如果要删除的元素为整个表达式的首个元素
                    if (i == 0) {
                        //删除后没有剩余项了
                        if (children.size() == 1) {
                            // A lone variable is replaced by the constant 0 so the expression
                            // never becomes empty.
                            RpnToken rpnToken = new RpnToken();
                            rpnToken.setConstValue(0d);
                            FormulaConst formulaConst = new FormulaConst("0", rpnToken);
                            children.set(0, formulaConst);
                        }
                        else {
                            IExpression middle = children.get(1);
                            FormulaOperator formulaOperator = null;
                            if (middle instanceof FormulaOperator) {
                                formulaOperator = (FormulaOperator)middle;
                            }
                            if (formulaOperator != null) {
                                //如果中间项是加号，则删除前2个元素
                                if ("+".equals(formulaOperator.getSign())) {
                                    // With a + after it, the variable and the + are dropped: a + b
                                    // becomes b.
                                    children.remove(1);
                                    children.remove(0);
                                }
                                //如果中间项是减号,将被删项的结果赋值为0
                                else if ("-".equals(formulaOperator.getSign())) {
                                    // With a - after it, the variable becomes 0 so the sign of the
                                    // rest survives: a - b becomes 0 - b. Any other operator
                                    // leaves the variable in place, though it is still counted.
                                    RpnToken rpnToken = new RpnToken();
                                    rpnToken.setConstValue(0d);
                                    FormulaConst formulaConst = new FormulaConst("0", rpnToken);
                                    children.set(0, formulaConst);
                                }
                            }
                        }
                    }
                    //如果要删除的元素不是第1个元素
                    else {
                        //Case1：前面为符号，后面为元素，则这个是整个表达式的最后一个元素
                        IExpression formulaModel = null;
                        if (i - 1 >= 0) {
                            formulaModel = children.get(i - 1);
                        }

                        if (formulaModel == null) {
                            RpnToken rpnToken = new RpnToken();
                            rpnToken.setConstValue(0d);
                            FormulaConst formulaConst = new FormulaConst("0", rpnToken);
                            children.set(i, formulaConst);
                        }

                        //移除被删元素和它前面的运算符
                        else {
                            // Drops the variable and the operator before it, so a + b - c without
                            // c becomes a + b. The extra decrement makes the next pass look at the
                            // node that preceded the removed operator.
                            children.remove(i);
                            children.remove(--i);
                        }
                    }
                }
            }
        }

        return count;
    }

    /**
     * True if the node itself or anything beneath it, at any depth, is a variable.
     */
    public boolean containsFormulaVar(IExpression formulaGroup) {
        if (formulaGroup instanceof FormulaVar)
            return true;
        if (formulaGroup.getChildren() != null) {
            for (IExpression expression : formulaGroup.getChildren()) {
                if (expression instanceof FormulaVar) {
                    return true;
                }
                else if (expression.getChildren() != null) {
                    boolean ret = containsFormulaVar(expression);
                    if (ret)
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the variable names of the first divisor found, null when no division is found, and
     * an empty array when that divisor holds no variable.
     */
    public String[] getDenominatorVariable() {
        return findDenominatorVariables(this);
    }

    // 递归函数以收集变量名
    private String[] collectVariableNames(IExpression group) {
        // Flattens every variable name under group in tree order, keeping duplicates: the group (b
        // + b * c) gives b, b, c. A null group gives an empty array.
        List<String> variables = new ArrayList<String>();
        if (group != null) {
            if (group instanceof FormulaVar) {
                // 如果遇到变量，记录其名称
                FormulaVar var = (FormulaVar)group;
                variables.add(var.getName());
            }
            else if (group.getChildren() != null) {
                // 递归遍历子元素
                for (IExpression expression : group.getChildren()) {
                    String[] tmp = collectVariableNames(expression);
                    if (tmp != null && tmp.length > 0) {
                        for (String formulaVar : tmp) {
                            variables.add(formulaVar);
                        }
                    }
                }
            }
        }
        return variables.toArray(new String[variables.size()]);
    }

    // 递归函数以找到分母的变量
    private String[] findDenominatorVariables(IExpression group) {
        // At each level only the node right after the first / counts as the divisor, so a / b * c
        // yields b alone and a / (b + c) yields b and c; the last node is skipped since nothing
        // follows it. A level with no / searches its children depth first and the first non-empty
        // result wins. A / followed by a constant gives an empty array, which ends the search at
        // the level where it occurs but is passed over when it comes back from a nested level.
        List<IExpression> children = group.getChildren();
        if (children == null || children.isEmpty()) {
            return null;
        }

        for (int i = 0; i < children.size() - 1; i++) {
            // 查找除法运算符
            if (children.get(i) instanceof FormulaOperator && "/".equals(((FormulaOperator)children.get(i)).getSign())) {
                // 收集分母部分的变量
                return collectVariableNames(children.get(i + 1));
            }
        }
        // 递归遍历子元素
        for (IExpression child : children) {
            if (child.getChildren() != null) {
                String[] variablesList = findDenominatorVariables(child);
                if (variablesList != null && variablesList.length > 0) {
                    return variablesList;
                }
            }
        }
        return null;
    }
}
