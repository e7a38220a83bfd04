package net.obsavex.xbrl.excel.template.mapping;

import java.util.List;
import java.util.Stack;

import org.apache.commons.lang3.StringUtils;

/**
 * Turns an infix token stream into RPN elements with a shunting-yard algorithm. Conditional
 * operators get branch targets (condGoto) so that evaluation can jump over branches.
 */
public class Parser {
	private static class ParseState {
		int tokenCount;
		int stackMark;
		RpnFunction function;
	}
	
	public static CompiledExpression Compile(String expression)
			throws Exception {
		ITokeniser tokeniser = new MathParser();
		// A null expression is compiled as an empty string.
		expression = expression != null ? expression.replace("fn:", "") : "";

		// Must run after the "fn:" prefix is removed, so that "fn:string-length" also maps to
		// length.
		expression = expression.replace("string-length", "length");
																	
		return Parser.compileTokens(tokeniser, expression, false);
	}

	/*------------------------------------------------------------------------
	 *
	 *  compileTokens
	 *
	 *-----------------------------------------------------------------------*/
	static CompiledExpression compileTokens(ITokeniser tokeniser, String expression, boolean rowMode)
			throws Exception {
		Stack<RpnToken> tokenStack = new Stack<RpnToken>();
		Stack<RpnToken> opIndexStack = new Stack<RpnToken>();
		Stack<ParseState> pstateStack = new Stack<ParseState>();
		ParseState parseState = new ParseState();
		CompiledExpression compiledExp = new CompiledExpression();
		List<RpnElement> rpnElements = compiledExp.getRpnElements();
		TokenStack rpnBuilder = new TokenStack(tokenStack, tokeniser, rpnElements);

		parseState.stackMark = 0;
		parseState.tokenCount = 0;
		parseState.function = null;

		expression = expression.replace("fn:", "");

		List<RpnToken> tokens = tokeniser.Tokenise(expression);

		compiledExp.setTokens(tokens);

		/* Step through the tokens, processing them as appropriate */

		for (int ii = 0; ii < tokens.size(); ii++) {
			RpnToken token = tokens.get(ii);

			switch (token.elementType) {
			case Literal:
			case HexLiteral:
			case UCLiteral:
			case Constant: {
				rpnElements.add(token);
				// tokenCount counts the tokens of the current function argument only, so empty
				// arguments can be detected.
				if (parseState.function != null) // keep track of # of tokens in the stack
					parseState.tokenCount++;
				break;
			}

			case Identifier: {
				rpnElements.add(token);
				if (parseState.function != null) // keep track of # of tokens in the stack
					parseState.tokenCount++;
				break;
			}

			case Operator: {
				rpnBuilder.pushToken(token);
				break;
			}

			case CondTrue: {
				rpnBuilder.pushToken(token);
				rpnBuilder.setBarrier();
				RpnOperator op = tokeniser.CreateOperator(token); // create the Operator element
				token.opIndex = rpnElements.size();
				rpnElements.add(op);
				break;
			}
			// Saves the outer parse state together with its count of pending conditionals, and
			// starts a fresh state for this function's arguments. GroupEnd restores it.
			case Function: {
				if (parseState.function != null) // keep track of # of tokens in the stack
					parseState.tokenCount++;
				// save current parserState to stack
				parseState.stackMark = opIndexStack.size();
				pstateStack.push(parseState);

				parseState = new ParseState();
				parseState.tokenCount = 0;
				parseState.function = new RpnFunction(token);
				tokenStack.push(token);
				break;
			}
			// Flushes the true branch and emits the false operator. The matching CondTrue then
			// jumps to the first element of the false branch.
			case CondFalse: /* false condition */
			{
				rpnBuilder.popToBarrier(false);
				RpnOperator op = tokeniser.CreateOperator(token); // create the Conditional operator element
				token.opIndex = rpnElements.size();
				rpnElements.add(op);
				opIndexStack.push(token);
				ElementType tt = ElementType.Null;
				if (tokenStack.size() > 0) { // we need to know what the matching token is, if any
					token = tokenStack.pop(); // for the current token
					tt = token.elementType;
				}
				if (tt != ElementType.CondTrue)
					throw new Exception("True condition missing from conditional expression");
				// Have a CondTrue matching this CondFalse, so we can set
				// the conditional branch index on the CondTrue operator
				// so we can branch over the 'false' statements
				RpnOperator condElement = (RpnOperator) rpnElements.get(token.getOpIndex());
				// The CondTrue's jump target is the element right after the CondFalse operator.
				condElement.condGoto = rpnElements.size();
				break;
			}

			case Assignment: {
				tokenStack.push(token);
				break;
			}

			case Argument: {
				if (parseState.function == null) {
					throw new Exception("No matching Function token for Argument token");
				}
				parseState.function.argCount++;
				// if empty function parameter detected, eg. sum(a,,) then insert a blank token
				if (parseState.tokenCount == 0) {
					rpnElements.add(new RpnToken());
				}
				parseState.tokenCount = 0;
				rpnBuilder.popToBarrier(true);

				// If the next token on the stack is not a Function (or there is no Function)
				// the check for specific function names ("min", "max")
				boolean isCurrentFunctionNonMathMLMinMax = false;
				// Inside an argument the stack top must be a Function. Only min and max, when
				// grouped, may have a GroupStart here.
				if (tokenStack.peek().elementType != ElementType.Function) {
					String funcName = parseState.function.getStrValue();
					// check if this is one of our MathML specific functions ("min", "max")
					isCurrentFunctionNonMathMLMinMax = ("min".equals(funcName) || "max".equals(funcName))
							&& tokenStack.peek().elementType == ElementType.GroupStart;
					if (!isCurrentFunctionNonMathMLMinMax) {
						throw new Exception("No matching function for argument");
					}
				}
				// resolve the branch targets of all pending conditional operators
				while (opIndexStack.size() > 0) {
					RpnToken indexToken = opIndexStack.pop();
					RpnOperator deferredOperator = (RpnOperator) rpnElements.get(indexToken.getOpIndex());
					deferredOperator.condGoto = rpnElements.size();
				}

				break;
			}

			case GroupStart: {
				tokenStack.push(token);
				parseState.stackMark = opIndexStack.size(); // save the current stack (see note above for Arguments)
				pstateStack.push(parseState);
				break;
			}

			case GroupEnd: {
				rpnBuilder.popToBarrier(true);

				ElementType tt = ElementType.Null;
				RpnToken t = null;
				if (tokenStack.size() > 0) {	// pop token to get the next part of the function/group syntax
					t = tokenStack.pop();
					tt = t.elementType;
				}

				// If the next token is a GroupStart then this was just a bracketed
				// expression, so do nothing.
				if (tt != ElementType.GroupStart) {
					// Check if this is closing a function
					if (tt == ElementType.Function) {
						// If there were any tokens since the last argument was seen
						// add another argument, this corrects for the case where the user
						// has added an extra set of parentheses around the last argument.
						if (parseState.tokenCount > 0) {
							parseState.function.argCount++;
						}
						// add the function token to the Rpn store
						rpnElements.add(parseState.function);

					} else if (tt == ElementType.CondTrue) {
						// error condition - found a closing pair before an alternate
						// result condition for the conditional was found
						throw new Exception("False condition missing from conditional expression");
					} else {
						throw new Exception("Unmatched perentheses: " + expression);
					}
				}
				// Restore parse state to the state when we started this group.
				parseState = pstateStack.pop();

				// restore the stack to its previously saved size
				while (opIndexStack.size() > parseState.stackMark) {
					RpnToken indexToken = opIndexStack.pop();
					RpnOperator deferredOperator = (RpnOperator) rpnElements.get(indexToken.getOpIndex());
					if (tt == ElementType.Function) {
						// The -1 pays attention to the RpnFunction that was just added in.
						deferredOperator.condGoto = rpnElements.size() - 1;
					} else {
						deferredOperator.condGoto = rpnElements.size();
					}
				}
				break;
			}
			default: {
				throw new Exception("Unknown Token type: " + token.toString());
			}
			}
		} /* Repeat for next token... */

		// deal with anything unpleasant left over in the stack.
		rpnBuilder.popToBarrier(false);

		while (opIndexStack.size() > 0) {
			RpnToken p = opIndexStack.pop();
			RpnOperator deferredOperator = (RpnOperator) rpnElements.get(p.getOpIndex());
			deferredOperator.condGoto = rpnElements.size();
		}

		// Any "(" or CondTrue left on the stack means the expression is not closed.
		while (tokenStack.size() != 0) {
			// shift remaining tokens to output list
			RpnToken t = tokenStack.pop();
			if (StringUtils.equals(t.getStrValue(), "("))
			{
				throw new Exception("Unmatched perentheses: " + expression);
			}

			// If the stack contains a CondTrue token - then we got that far
			// only to find the CondFalse was missing, we report this.
			if (t.elementType == ElementType.CondTrue) {
				throw new Exception("False condidtion missing from condition expression");
			}
			RpnOperator op = tokeniser.CreateOperator(t);
			rpnElements.add(op);
		}
		return compiledExp;
	}

	private static class TokenStack {
		private Stack<RpnToken> stack;
		private List<RpnElement> output;
		private ITokeniser tokeniser;

		/**
		 * Stack depth that popToBarrier must not pop below while a conditional is open. -1 means
		 * no barrier is set.
		 */
		private int barrier;

		TokenStack(Stack<RpnToken> tokens, ITokeniser tokeniser, List<RpnElement> output) {
			this.stack = tokens;
			this.tokeniser = tokeniser;
			this.output = output;

			barrier = -1;
		}

		/**
		 * Only the first barrier counts until it is cleared. Nested conditionals do not move it.
		 */
		void setBarrier() {
			if (barrier < 0) {
				barrier = stack.size() - 1;
			}
		}

		void pushToken(RpnToken token) throws Exception {
			while (stack.size() != 0) {
				RpnToken prev = stack.peek();
				ElementType prevType = prev.elementType;
				boolean isConditional = token.elementType == ElementType.CondTrue;
				boolean higherPrec = token.precedence > prev.precedence;
				boolean isAssociative = token.association == Association.Right;
				// Stops popping when the incoming token binds tighter, when it meets a group,
				// function or assignment boundary, at a nested '?', or on a right-associative tie.
				// Otherwise the earlier operator goes to the output first.
				if (higherPrec ||
						prevType == ElementType.GroupStart ||
						prevType == ElementType.Function ||
						prevType == ElementType.Assignment ||
						(prevType == ElementType.CondTrue && isConditional) ||
						(isAssociative && token.precedence == prev.precedence)) {
					// continue and push
					break;
				}
				// move the stack top to the output
				prev = stack.pop();
				RpnOperator op = tokeniser.CreateOperator(prev);
				output.add(op);
			}
			stack.push(token);
		}

		/**
		 * Sends operators to the output down to the nearest group or function. If clear is false,
		 * it also stops at the barrier and at conditional tokens.
		 */
		void popToBarrier(boolean clear) throws Exception {
			while (stack.size() > 0) {

				RpnToken t = stack.peek();
				ElementType tt = t.elementType;
				if (clear == false && (stack.size() == barrier ||
						tt == ElementType.CondTrue ||
						tt == ElementType.CondFalse)) {
					break;
				}
				if (tt == ElementType.GroupStart || tt == ElementType.Function) {
					if (stack.size() == barrier) {
						barrier = -1;
					}

					break;
				}
				RpnOperator op = tokeniser.CreateOperator(stack.pop());
				output.add(op);
			}
		}
	}
}
