/*
 * Parses and computes an arithmetic expression in one recursive-descent pass. sum handles + and -,
 * product handles * and /, and factor handles signs, parentheses and numbers, so each level calls
 * the next tighter one. All of them share the cursor pos, which only moves forward.
 */
package app.ledger;

/**
 * Evaluates arithmetic typed into the amount fields and calculators: numbers with decimals,
 * + - * /, parentheses and unary minus, with the usual precedence.
 */
public class ExpressionEvaluator
{
	private final String text;
	private int pos;

	private ExpressionEvaluator(String text)
	{
		this.text = text;
	}

	/** Throws IllegalArgumentException on empty or malformed input. */
	public static double evaluate(String expression)
	{
		ExpressionEvaluator parser = new ExpressionEvaluator(expression);
		double value = parser.sum();
		parser.skipSpaces();
		// Anything left after the top-level sum is rejected rather than ignored, such as a stray )
		// or a second number after a space.
		if (parser.pos != parser.text.length())
			throw new IllegalArgumentException("Unexpected character at " + parser.pos + " in: " + expression);
		return value;
	}

	private void skipSpaces()
	{
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
			pos++;
	}

	private boolean take(char c)
	{
		skipSpaces();
		if (pos < text.length() && text.charAt(pos) == c)
		{
			pos++;
			return true;
		}
		return false;
	}

	private double sum()
	{
		double value = product();
		while (true)
		{
			// The loop makes the operators left-associative, so 8-3-2 gives (8-3)-2 = 3.
			if (take('+')) value += product();
			else if (take('-')) value -= product();
			else return value;
		}
	}

	private double product()
	{
		double value = factor();
		while (true)
		{
			if (take('*')) value *= factor();
			else if (take('/')) value /= factor();
			else return value;
		}
	}

	private double factor()
	{
		// Signs may repeat, so --2 gives 2.
		if (take('-')) return -factor();
		if (take('+')) return factor();
		if (take('('))
		{
			double value = sum();
			if (!take(')'))
				throw new IllegalArgumentException("Missing ) in: " + text);
			return value;
		}
		skipSpaces();
		int start = pos;
		while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.'))
			pos++;
		if (start == pos)
			throw new IllegalArgumentException("Number expected at " + start + " in: " + text);
		// A run like 1.2.3 passes the scan, but parseDouble then throws NumberFormatException,
		// which is itself an IllegalArgumentException.
		return Double.parseDouble(text.substring(start, pos));
	}
}
