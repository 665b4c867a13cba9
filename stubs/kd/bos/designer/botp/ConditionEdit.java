// Stands in for the platform's ConditionEdit: the condition editor form (filter grid "ffiltergrid" plus expression field "fexpression").
package kd.bos.designer.botp;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.botp.CRFormula;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ConditionEdit extends AbstractFormPlugin {

    protected static final String KEY_FILTERGRID = "ffiltergrid";
    protected static final String KEY_EXPRESSION = "fexpression";

    /** Operator buttons of the editor and the text each inserts into the expression. */
    private static final Map<String, String> BUTTON_TEXTS = new HashMap<>();

    static {
        BUTTON_TEXTS.put("btnadd", "+");
        BUTTON_TEXTS.put("btnsub", "-");
        BUTTON_TEXTS.put("btnmul", "*");
        BUTTON_TEXTS.put("btndiv", "/");
        BUTTON_TEXTS.put("btnequal", "==");
        BUTTON_TEXTS.put("btngreater", ">");
        BUTTON_TEXTS.put("btngreaterequal", ">=");
        BUTTON_TEXTS.put("btnless", "<");
        BUTTON_TEXTS.put("btnlessequal", "<=");
        BUTTON_TEXTS.put("btnand", "AND");
        BUTTON_TEXTS.put("btnor", "OR");
        BUTTON_TEXTS.put("btnnot", "NOT");
        BUTTON_TEXTS.put("btnleft", "(");
        BUTTON_TEXTS.put("btnright", ")");
    }

    /** Reads a formula from its JSON; blank text gives an empty formula. */
    protected CRFormula deserialize(String json) {
        if (json == null || json.trim().isEmpty()) {
            return new CRFormula();
        }
        return JSON.parseObject(json, CRFormula.class);
    }

    /** Shows the formula: its filter condition in the filter grid and its expression in the expression field. */
    protected void setFormulaObj(CRFormula formula) {
        if (formula.getFilterCondition() != null) {
            ((FilterGrid) this.getView().getControl(KEY_FILTERGRID)).SetValue(formula.getFilterCondition());
        }
        this.getModel().setValue(KEY_EXPRESSION, formula.getExpression());
    }

    /** Fills the formula from what the editor shows. */
    protected void getFormulaObj(CRFormula formula) {
        FilterGrid filterGrid = (FilterGrid) this.getView().getControl(KEY_FILTERGRID);
        formula.setFilterCondition(filterGrid.getFilterGridState().getFilterCondition());
        Object expression = this.getModel().getValue(KEY_EXPRESSION);
        formula.setExpression(expression == null ? null : expression.toString());
    }

    /** Checks the expression's syntax; throws IllegalArgumentException naming the first fault. A blank expression passes. */
    protected void tranExpression(String expression) {
        if (expression == null || expression.trim().isEmpty()) {
            return;
        }
        new ExpressionChecker(tokenize(expression)).check();
    }

    /** The expression with each field key replaced by the field's name from the "treenodes" parameter. */
    protected String tranFormula(CRFormula formula) {
        String expression = formula.getExpression();
        if (expression == null || expression.trim().isEmpty()) {
            return expression;
        }
        Map<String, String> names = new HashMap<>();
        Object treenodes = this.getView().getFormShowParameter().getCustomParam("treenodes");
        if (treenodes != null) {
            collectNames(JSON.parseObject(treenodes.toString()), names);
        }
        StringBuilder tran = new StringBuilder();
        for (String token : tokenize(expression)) {
            if (tran.length() > 0) {
                tran.append(' ');
            }
            tran.append(names.getOrDefault(token, token));
        }
        return tran.toString();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    /** The editor listens to its OK and cancel buttons and to every operator button. */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok", "btncancel", "btnnotequal");
        this.addClickListeners(BUTTON_TEXTS.keySet().toArray(new String[0]));
    }

    /** An operator button inserts its text into the expression. */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        String text = BUTTON_TEXTS.get(key);
        if (text != null) {
            FormulaEditHelper.insertExpression(this.getView(), key, KEY_EXPRESSION, text);
        }
    }

    private static void collectNames(JSONObject node, Map<String, String> names) {
        if (node == null) {
            return;
        }
        if (node.getString("id") != null && node.getString("text") != null) {
            names.put(node.getString("id"), node.getString("text"));
        }
        JSONArray children = node.getJSONArray("children");
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                collectNames(children.getJSONObject(i), names);
            }
        }
    }

    /** Splits into strings, numbers, (dotted) names, two-character operators and single characters. */
    static List<String> tokenize(String text) {
        List<String> tokens = new ArrayList<>();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'' || c == '"') {
                int end = text.indexOf(c, i + 1);
                if (end < 0) {
                    throw new IllegalArgumentException("unclosed string at " + i);
                }
                tokens.add(text.substring(i, end + 1));
                i = end + 1;
            } else if (Character.isLetterOrDigit(c) || c == '_' || c == '.') {
                int start = i;
                while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_'
                        || text.charAt(i) == '.')) {
                    i++;
                }
                tokens.add(text.substring(start, i));
            } else if (i + 1 < text.length() && "== != >= <= <> && ||".contains(text.substring(i, i + 2))
                    && text.substring(i, i + 2).trim().length() == 2) {
                tokens.add(text.substring(i, i + 2));
                i += 2;
            } else {
                tokens.add(String.valueOf(c));
                i++;
            }
        }
        return tokens;
    }

    /** Recursive-descent check of: or := and (OR and)*; and := not (AND not)*; not := NOT not | cmp; cmp := sum (op sum)?; sum := term ((+|-) term)*; term := unary ((*|/|%) unary)*; unary := - unary | primary. */
    private static final class ExpressionChecker {
        private final List<String> tokens;
        private int pos;

        ExpressionChecker(List<String> tokens) {
            this.tokens = tokens;
        }

        void check() {
            or();
            if (pos < tokens.size()) {
                throw new IllegalArgumentException("unexpected \"" + tokens.get(pos) + "\"");
            }
        }

        private String peek() {
            return pos < tokens.size() ? tokens.get(pos) : null;
        }

        private boolean accept(String... options) {
            String token = peek();
            for (String option : options) {
                if (option.equalsIgnoreCase(token)) {
                    pos++;
                    return true;
                }
            }
            return false;
        }

        private void or() {
            and();
            while (accept("OR", "||")) {
                and();
            }
        }

        private void and() {
            not();
            while (accept("AND", "&&")) {
                not();
            }
        }

        private void not() {
            if (accept("NOT", "!")) {
                not();
            } else {
                comparison();
            }
        }

        private void comparison() {
            sum();
            if (accept("==", "=", "!=", "<>", ">", ">=", "<", "<=", "LIKE", "IN")) {
                sum();
            }
        }

        private void sum() {
            term();
            while (accept("+", "-")) {
                term();
            }
        }

        private void term() {
            unary();
            while (accept("*", "/", "%")) {
                unary();
            }
        }

        private void unary() {
            if (accept("-")) {
                unary();
            } else {
                primary();
            }
        }

        private void primary() {
            String token = peek();
            if (token == null) {
                throw new IllegalArgumentException("the expression ends too early");
            }
            if (accept("(")) {
                or();
                expect(")");
            } else if (token.startsWith("'") || token.startsWith("\"")) {
                pos++;
            } else if (Character.isLetterOrDigit(token.charAt(0)) || token.charAt(0) == '_' || token.charAt(0) == '.') {
                pos++;
                if (accept("(")) {
                    if (!accept(")")) {
                        or();
                        while (accept(",")) {
                            or();
                        }
                        expect(")");
                    }
                }
            } else {
                throw new IllegalArgumentException("unexpected \"" + token + "\"");
            }
        }

        private void expect(String token) {
            if (!accept(token)) {
                throw new IllegalArgumentException("\"" + token + "\" expected");
            }
        }
    }
}
