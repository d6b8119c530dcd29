/*
 * Defines the condition language's symbols: six comparison operators, and a test that accepts only
 * a single character among + - * / %.
 */
package programming;

/**
 * The characters of the condition language.
 */
public class Syntax {

    public static final String[] COMPARISON_OPERATORS = {"==", "!=", ">=", "<=", ">", "<"};

    /**
     * True for the arithmetic operators + - * / %.
     */
    public static boolean isOperationOperator(String ch) {
        // A null, empty or multi-character string gives false, so "+=" or "" is never taken as an
        // operator.
        return ch != null && ch.length() == 1 && "+-*/%".contains(ch);
    }
}
