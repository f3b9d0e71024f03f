/*
 * Checks the evaluator against worked results for precedence, parentheses, left-to-right chaining
 * and unary minus, and that bad input throws IllegalArgumentException.
 */
package app.ledger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ExpressionEvaluatorTest {
    @Test
    public void followsPrecedenceParenthesesAndUnaryMinus() {
        // 2*(3+4.5) gives 15 and 1/4 gives 0.25, so the result is 14.75.
        assertEquals(14.75, ExpressionEvaluator.evaluate("2*(3+4.5)-1/4"), 1e-9);
        assertEquals(7, ExpressionEvaluator.evaluate("1+2*3"), 1e-9);
        assertEquals(1, ExpressionEvaluator.evaluate("8/4/2"), 1e-9);
        assertEquals(3, ExpressionEvaluator.evaluate("10-4-3"), 1e-9);
        assertEquals(-6, ExpressionEvaluator.evaluate("-(2+1)*2"), 1e-9);
        // The second minus is unary: 2-(-3) is 5.
        assertEquals(5, ExpressionEvaluator.evaluate("2--3"), 1e-9);
        assertEquals(0.5, ExpressionEvaluator.evaluate(" .5 "), 1e-9);
    }

    @Test
    public void throwsOnEmptyOrMalformedInput() {
        // Covers an empty string, a trailing or doubled operator, unbalanced parentheses, two
        // decimal points, letters, and two numbers with only a space between.
        for (String bad : new String[] {"", "3+", "(1+2", "1+2)", "2**3", "1.2.3", "abc", "4 4"}) {
            try {
                ExpressionEvaluator.evaluate(bad);
                fail("accepted: " + bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
