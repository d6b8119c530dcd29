/*
 * Offers two services on one object. getExpressionResult evaluates an operand text against a
 * parameter matrix: it tokenizes the text, replaces parameter names with values, and runs a
 * recursive-descent arithmetic evaluator over the fields tokens and pos. parseCondition runs a
 * second recursive descent over src and at, building an Expr tree that build turns into Condition
 * objects through makeCondition, pushing negation down to the leaves. Both keep their progress in
 * instance fields, so one Parser must not run two calls at once; each call resets its fields
 * before use. newCondition gives every condition this parser, and evaluate hands a built tree the
 * matrix to check.
 */
package programming;

import common.conditions.FileFunction;
import common.conditions.MetadataFunction;
import common.conditions.PPLFunction;
import common.conditions.StringFunction;

import execution.node.ExecutableNode;

import java.util.ArrayList;
import java.util.List;

import programming.conditions.BasicCondition;
import programming.conditions.Condition;
import programming.conditions.FileCondition;
import programming.conditions.MetadataCondition;
import programming.conditions.StringCondition;

import translation.ParameterArgument;
import translation.matrix.ParameterArgumentMatrix;

/**
 * The condition language of conditional modules. A condition is built from comparisons
 * (left op right, op one of == != >= <= > <, operands with + - * / % and parameter functions
 * such as x.collectionSize()) and boolean functions (x.exists(), x.isdir(), x.startsWith("a"),
 * x.endsWith("a"), x.contains("a"), x.hasMetadata(), x.runXQuery("..."), x.belongsToGroup("g")),
 * joined with && (binding tighter) and ||, grouped with parentheses and negated with !.
 * Parameters are named by their names in the module.
 */
public class Parser {

    private static final int AND = 1;
    private static final int OR = 2;

    // ---------------------------------------------------------------- text helpers

    /**
     * The name of a call: startsWith("x") gives startsWith.
     */
    public static String getFunctionName(String call) {
        // Null gives "". Text without '(' is trimmed whole, so " exists " gives exists.
        if (call == null) {
            return "";
        }
        int i = call.indexOf('(');
        return (i < 0 ? call : call.substring(0, i)).trim();
    }

    /**
     * The text inside the first pair of double quotes: "a/b".exists() gives a/b. Text without
     * quotes is returned as it is.
     */
    public static String removeQuotes(String s) {
        if (s == null) {
            return null;
        }
        // Only the first quoted section counts. An unclosed quote gives everything after it, so
        // ab"cd gives cd.
        int a = s.indexOf('"');
        if (a < 0) {
            return s;
        }
        int b = s.indexOf('"', a + 1);
        return b < 0 ? s.substring(a + 1) : s.substring(a + 1, b);
    }

    /**
     * The position of the last '.' that is not inside double quotes, or -1.
     */
    public static int lastDotOutsideQuotes(String s) {
        // Quotes toggle a flag and have no escapes. In x.startsWith("a.b") the quoted dot is
        // skipped, so the result is 1. s must not be null.
        boolean inQuotes = false;
        int ret = -1;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"') {
                inQuotes = !inQuotes;
            } else if (c == '.' && !inQuotes) {
                ret = i;
            }
        }
        return ret;
    }

    // ---------------------------------------------------------------- operand expressions

    /**
     * Evaluates an operand: parameter names stand for the value of their first argument; an
     * arithmetic expression over numbers is computed (an integral result has no fraction), a
     * sum of texts is joined, and anything else is given back as it is.
     */
    public String getExpressionResult(ParameterArgumentMatrix m, String expr) {
        if (expr == null) {
            return "";
        }
        String text = expr.trim();
        // The whole text is tried as a parameter name first, so a name such as a-b is not split at
        // the minus.
        String whole = valueOf(m, text);
        if (whole != null) {
            return whole;
        }
        // The text is split at operator characters and parentheses outside quotes. Quoted tokens
        // lose their quotes, parameter names become their values, and any other token stays as
        // text.
        List<String> tokens = tokenizeExpression(text);
        List<String> values = new ArrayList<String>();
        for (String t : tokens) {
            if (isOperatorToken(t)) {
                values.add(t);
            } else if (t.length() > 1 && t.startsWith("\"") && t.endsWith("\"")) {
                values.add(t.substring(1, t.length() - 1));
            } else {
                String v = valueOf(m, t);
                values.add(v == null ? t : v);
            }
        }
        try {
            // sum, product and unary read these fields, so they are reset for every call.
            pos = 0;
            this.tokens = values;
            double d = sum();
            // Leftover tokens mean the text was not one expression. For "(1))", pos ends at 3 of 4
            // tokens, and the throw sends it to the fallback.
            if (pos != values.size()) {
                throw new NumberFormatException("Unexpected " + values.get(pos));
            }
            // With x = 1.5, "x * 2" gives 3.0, returned as "3", while "7 / 2" gives "3.5".
            // Integral values below 1e15 fit a long exactly. NaN and Infinity fail the test and
            // come back as "NaN" and "Infinity".
            if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15) {
                return String.valueOf((long) d);
            }
            return String.valueOf(d);
        } catch (RuntimeException ex) {
            // not arithmetic: join the operands of a sum, or keep the text
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < values.size(); i++) {
                String v = values.get(i);
                // Every odd position must be "+". With a = "x" and b = "y", "a + b" gives xy while
                // "a - b" returns the original text; with a = "1" and b = "2" the arithmetic path
                // gives 3. An empty text fails in unary on the empty list and so gives "".
                if (i % 2 == 1) {
                    if (!v.equals("+")) {
                        return text;
                    }
                } else {
                    sb.append(v);
                }
            }
            return sb.toString();
        }
    }

    /**
     * The value of a parameter's first argument, looked up by id or by name; null when the text
     * names no parameter.
     */
    private static String valueOf(ParameterArgumentMatrix m, String name) {
        // No matrix or an empty name means no parameter.
        if (m == null || name.length() == 0) {
            return null;
        }
        List<ParameterArgument> args = m.getArguments(name);
        if (args == null) {
            // As a fallback, a bare name matches an id ending in "." plus the name, so x matches
            // m.x. The first such id in getParameterIds order wins.
            for (String id : m.getParameterIds()) {
                if (id.endsWith("." + name)) {
                    args = m.getArguments(id);
                    break;
                }
            }
        }
        if (args == null) {
            return null;
        }
        // Only the first argument is used. A parameter with no arguments gives "".
        return args.isEmpty() ? "" : args.get(0).getValueAsString();
    }

    private static boolean isOperatorToken(String t) {
        return Syntax.isOperationOperator(t) || t.equals("(") || t.equals(")");
    }

    private static List<String> tokenizeExpression(String text) {
        List<String> ret = new ArrayList<String>();
        StringBuilder cur = new StringBuilder();
        boolean inQuotes = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            String ch = String.valueOf(c);
            // Quote characters stay in the token so getExpressionResult can tell quoted text
            // apart, and operators between quotes are not split off.
            if (c == '"') {
                inQuotes = !inQuotes;
                cur.append(c);
            } else if (!inQuotes && (Syntax.isOperationOperator(ch) || c == '(' || c == ')')) {
                if (cur.toString().trim().length() > 0) {
                    ret.add(cur.toString().trim());
                }
                cur.setLength(0);
                ret.add(ch);
            } else {
                cur.append(c);
            }
        }
        if (cur.toString().trim().length() > 0) {
            ret.add(cur.toString().trim());
        }
        return ret;
    }

    private List<String> tokens;
    private int pos;

    /**
     * Precedence runs from sum over product down to unary. The loops make operators
     * left-associative, so 2-3-4 is (2-3)-4 = -5.
     */
    private double sum() {
        double v = product();
        while (pos < tokens.size() && (tokens.get(pos).equals("+") || tokens.get(pos).equals("-"))) {
            String op = tokens.get(pos++);
            double r = product();
            v = op.equals("+") ? v + r : v - r;
        }
        return v;
    }

    private double product() {
        double v = unary();
        while (pos < tokens.size() && (tokens.get(pos).equals("*") || tokens.get(pos).equals("/")
                || tokens.get(pos).equals("%"))) {
            String op = tokens.get(pos++);
            double r = unary();
            // Division by zero gives Infinity or NaN rather than an exception, and % is the double
            // remainder.
            v = op.equals("*") ? v * r : op.equals("/") ? v / r : v % r;
        }
        return v;
    }

    private double unary() {
        // Reading past the end throws IndexOutOfBoundsException, which getExpressionResult treats
        // as non-arithmetic, as with "1 +".
        String t = tokens.get(pos);
        if (t.equals("-")) {
            pos++;
            // Unary minus recurses, so - - 2 is 2.
            return -unary();
        }
        if (t.equals("(")) {
            pos++;
            double v = sum();
            if (!tokens.get(pos++).equals(")")) {
                throw new NumberFormatException("Missing )");
            }
            return v;
        }
        pos++;
        // Every other token must parse as a double. Text such as abc throws NumberFormatException
        // here.
        return Double.parseDouble(t);
    }

    // ---------------------------------------------------------------- conditions

    /** A parsed condition: an atom, a negation (left) or && / || of left and right. */
    private static class Expr {
        /**
         * build checks the forms in this order: atom set means a leaf, else not means the negation
         * of left, else op (AND or OR) joins left and right.
         */
        String atom;
        boolean not;
        int op;
        Expr left, right;
    }

    /**
     * Source text and cursor of parseCondition, shared by every parse method below.
     */
    private String src;
    private int at;

    /**
     * Turns a conditional module's source code into condition objects for the given node: a
     * Basic, File, String or Metadata condition per comparison or boolean function, nested with
     * their && / || operators, negation pushed down to the conditions.
     *
     * @throws IllegalArgumentException when the source code is not a condition
     */
    public Condition parseCondition(String sourceCode, ExecutableNode node) {
        if (sourceCode == null || sourceCode.trim().length() == 0) {
            throw new IllegalArgumentException("The condition is empty");
        }
        // For a > 1 && !(b.exists() || c == 2) the tree is AND(atom, NOT(OR(atom, atom))). build
        // pushes the ! down, so b.exists() and c == 2 get isNot and their || becomes &&.
        src = sourceCode;
        at = 0;
        Expr e = parseOr();
        skipSpace();
        // Any text left over, such as a stray ), is reported with its position.
        if (at < src.length()) {
            throw new IllegalArgumentException("Unexpected text at " + at + ": " + src.substring(at));
        }
        return build(e, false, node);
    }

    /**
     * Evaluates a condition tree on one instance's arguments.
     */
    public static boolean evaluate(Condition condition, ParameterArgumentMatrix matrix) {
        condition.setParameterArgumentMatrix(matrix);
        return condition.checkCondition();
    }

    private void skipSpace() {
        while (at < src.length() && Character.isWhitespace(src.charAt(at))) {
            at++;
        }
    }

    private boolean accept(String s) {
        skipSpace();
        // Whitespace is consumed even when the text does not match.
        if (src.startsWith(s, at)) {
            at += s.length();
            return true;
        }
        return false;
    }

    private Expr parseOr() {
        Expr left = parseAnd();
        // a || b || c nests to the left as ((a || b) || c). parseAnd is used for each side, so &&
        // binds tighter.
        while (accept("||")) {
            left = binary(OR, left, parseAnd());
        }
        return left;
    }

    private Expr parseAnd() {
        Expr left = parseUnary();
        while (accept("&&")) {
            left = binary(AND, left, parseUnary());
        }
        return left;
    }

    private static Expr binary(int op, Expr l, Expr r) {
        Expr e = new Expr();
        e.op = op;
        e.left = l;
        e.right = r;
        return e;
    }

    private Expr parseUnary() {
        skipSpace();
        // A '!' that starts "!=" is left for the comparison. Repeated ! nests, so !!x.exists()
        // cancels out in build.
        if (at < src.length() && src.charAt(at) == '!' && !src.startsWith("!=", at)) {
            at++;
            Expr e = new Expr();
            e.not = true;
            e.left = parseUnary();
            return e;
        }
        // Keeps the position of the '(' in case the group proves to be part of an arithmetic
        // operand.
        int save = at;
        if (accept("(")) {
            Expr e = parseOr();
            if (!accept(")")) {
                throw new IllegalArgumentException("Missing ) at " + at);
            }
            // For (a + 1) > 2 the inner parse reads the atom a + 1. Then > follows, so the cursor
            // returns to the '(' and parseAtom reads the whole comparison.
            if (!followsOperand()) {
                return e;
            }
            // the group is the start of a comparison's left operand
            at = save;
        }
        return parseAtom();
    }

    /**
     * Whether the text at the current position continues an operand: a comparison or an
     * arithmetic operator.
     */
    private boolean followsOperand() {
        skipSpace();
        for (String op : Syntax.COMPARISON_OPERATORS) {
            if (src.startsWith(op, at)) {
                return true;
            }
        }
        // The length check keeps substring inside the text at the end of the source.
        return at < src.length() && Syntax.isOperationOperator(src.substring(at, at + 1));
    }

    /**
     * An atom runs to the next && or || or unmatched ), outside quotes and calls.
     */
    private Expr parseAtom() {
        skipSpace();
        int start = at;
        int depth = 0;
        boolean inQuotes = false;
        // x.contains("a)") && y stops just before &&: the quoted ) and the call's own parentheses
        // do not end it.
        while (at < src.length()) {
            char c = src.charAt(at);
            if (c == '"') {
                inQuotes = !inQuotes;
            } else if (!inQuotes) {
                if (c == '(') {
                    depth++;
                } else if (c == ')') {
                    // A ) at depth 0 closes an enclosing group and is left for parseUnary's
                    // accept(")").
                    if (depth == 0) {
                        break;
                    }
                    depth--;
                } else if (depth == 0 && (src.startsWith("&&", at) || src.startsWith("||", at))) {
                    break;
                }
            }
            at++;
        }
        String text = src.substring(start, at).trim();
        // Reached for a dangling operator as in "a &&" and for an empty group "()".
        if (text.length() == 0) {
            throw new IllegalArgumentException("Missing condition at " + start);
        }
        Expr e = new Expr();
        e.atom = text;
        return e;
    }

    private Condition build(Expr e, boolean negate, ExecutableNode node) {
        if (e.atom != null) {
            Condition c = makeCondition(e.atom, node);
            // negate holds the parity of the enclosing ! operators.
            c.setIsNot(negate);
            return c;
        }
        if (e.not) {
            return build(e.left, !negate, node);
        }
        int op = e.op;
        // De Morgan: under a negation, !(a && b) becomes !a || !b.
        if (negate) {
            op = op == AND ? OR : AND;
        }
        Condition l = build(e.left, negate, node);
        Condition r = build(e.right, negate, node);
        // The operator is stored on the right-hand condition and joins it to the one before.
        r.setLogicalOperator(op);
        // For a && b || c, the && step nests b under a. At the || step a already has nested
        // conditions, so the result is a 1 == 1 condition with children a (set to AND) and c (set
        // to OR).
        if (!l.hasNestedConditions()) {
            // l op r
            l.addNestedCondition(r);
            return l;
        }
        // l already joins a group, so both go under an always-true condition: true && (l op r)
        Condition w = newCondition(new BasicCondition("1", "1", "=="), node);
        l.setLogicalOperator(AND);
        w.addNestedCondition(l);
        w.addNestedCondition(r);
        return w;
    }

    private Condition newCondition(Condition c, ExecutableNode node) {
        // Every condition, leaf or wrapper, gets the node and this parser here.
        c.setExecutableNode(node);
        c.setParser(this);
        return c;
    }

    private Condition makeCondition(String text, ExecutableNode node) {
        boolean inQuotes = false;
        int depth = 0;
        // Looks for the first comparison operator at depth 0 outside quotes, so one inside a call
        // argument, as in x.startsWith("a==b"), is skipped.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"') {
                inQuotes = !inQuotes;
            } else if (!inQuotes && c == '(') {
                depth++;
            } else if (!inQuotes && c == ')') {
                depth--;
            } else if (!inQuotes && depth == 0) {
                // Operators are tried in Syntax.COMPARISON_OPERATORS order at each position. A
                // two-character operator is found whole only if it is listed before its
                // one-character prefix.
                for (String op : Syntax.COMPARISON_OPERATORS) {
                    if (text.startsWith(op, i)) {
                        String left = text.substring(0, i).trim();
                        String right = text.substring(i + op.length()).trim();
                        // Rejects texts such as "a ==" and "== 1".
                        if (left.length() == 0 || right.length() == 0) {
                            throw new IllegalArgumentException("Missing operand of " + op + " in " + text);
                        }
                        return newCondition(new BasicCondition(left, right, op), node);
                    }
                }
            }
        }
        if (text.equals("true") || text.equals("false")) {
            // A bare true or false becomes a comparison with "true".
            return newCondition(new BasicCondition(text, "true", "=="), node);
        }
        int dot = lastDotOutsideQuotes(text);
        // The name is taken after the last dot outside quotes, so x.startsWith("a.b") gives
        // startsWith.
        String name = dot < 0 ? "" : getFunctionName(text.substring(dot + 1));
        // The families are tried in the order File, String, Metadata, so a boolean name found in
        // more than one goes to the first. A non-boolean call such as x.collectionSize() ends at
        // the throw.
        if (isBooleanFunction(FileFunction.getSupportedFunctions(), name)) {
            return newCondition(new FileCondition(text, null, null), node);
        }
        if (isBooleanFunction(StringFunction.getSupportedFunctions(), name)) {
            return newCondition(new StringCondition(text, null, null), node);
        }
        if (isBooleanFunction(MetadataFunction.getSupportedFunctions(), name)) {
            // A MetadataCondition also gets the node's module, or null when there is no node.
            return newCondition(new MetadataCondition(text, null, null, node == null ? null : node.getModule()), node);
        }
        throw new IllegalArgumentException("Not a condition: " + text);
    }

    private static boolean isBooleanFunction(List<PPLFunction> functions, String name) {
        for (PPLFunction f : functions) {
            // Both sides go through getFunctionName, so a function whose name is given as
            // "exists()" matches exists.
            if (f.isBoolean() && getFunctionName(f.getName()).equals(name)) {
                return true;
            }
        }
        return false;
    }
}
