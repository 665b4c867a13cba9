/*
 * Aggregation formula dialog (iba_modelformulaedit) of an elementary index: the user writes an
 * arithmetic expression over the measures of the index's source model, e.g. "(amount - cost) /
 * qty". The opener passes a TagTextFiledData whose params hold the model type and id ("modeltype",
 * "modelid"), the model's entity ("entityNumber") and the stored formula JSON ("formulaJson").
 * The dialog lists the model's measures; the insert button adds the current row's measure to the
 * expression and the operator buttons add their operator. OK checks that the expression uses only
 * numbers, the model's measures, + - * / and brackets in a valid order, then returns the formula
 * JSON {"expression", "exprTran"} as value and the expression with measure names as text.
 */
package kd.macc.iba.bservice.conf;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.FormulaEditHelper;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.macc.iba.bservice.helper.ViewHelper;
import kd.macc.iba.dialog.SetValueAbstractDialogPlugin;
import kd.macc.iba.faf.bservice.BusinessDynamicFactory;
import kd.macc.iba.faf.bservice.index.IndexSourceModel;
import kd.macc.iba.faf.bservice.system.Measure;
import kd.macc.iba.faf.dto.TagTextFiledData;

/**
 * The measure rows shown in the dialog are the only identifiers btnOk accepts. The stored value
 * keeps the expression with measure codes, which parseExpression reads back when the dialog opens
 * again.
 */
public class ModelFormulaEdit extends SetValueAbstractDialogPlugin {

    public static final String FORMID = "iba_modelformulaedit";

    private static final String F_EXPRESSION = "fexpression";
    private static final String ENTRYENTITY = "entryentity";
    private static final String F_FIELDNUMBER = "fieldnumber";
    private static final String F_FIELDNAME = "fieldname";
    private static final String BTN_INSERT = "btninsert";

    /** 运算符按钮及插入的内容 */
    private static final Map<String, String> OPERATOR_BUTTONS = new LinkedHashMap<>();

    static {
        // The key is the button's control key and the value is the text inserted. The keys also
        // drive registerListener and the lookup in click.
        OPERATOR_BUTTONS.put("btnadd", "+");
        OPERATOR_BUTTONS.put("btnsub", "-");
        OPERATOR_BUTTONS.put("btnmul", "*");
        OPERATOR_BUTTONS.put("btndiv", "/");
        OPERATOR_BUTTONS.put("btnleft", "(");
        OPERATOR_BUTTONS.put("btnright", ")");
    }

    /**
     * 打开聚合公式设置
     *
     * @param plugin 父插件，接收 actionid_set_value_by_dialog 回调
     * @param data 公式显示与隐藏字段、模型类型、模型ID、实体与已有公式
     */
    public static void openBy(AbstractFormPlugin plugin, TagTextFiledData data) {
        try {
            FormShowParameter fsp = new FormShowParameter();
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setFormId(FORMID);
            fsp.setCaption(ResManager.loadKDString("设置数据聚合方式", "ModelFormulaEdit_0", "macc-iba-formplugin"));
            fsp.setCustomParam(CUSTPARAM_DATA, SerializationUtils.toJsonString(data));
            fsp.setCloseCallBack(new CloseCallBack(plugin, ACTIONID_SET_VALUE));
            plugin.getView().showForm(fsp);
        } catch (Exception ex) {
            ViewHelper.showTip(plugin.getView(), ex);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the six operator buttons and the insert button get click listeners, so click sees
        // no other buttons.
        List<String> keys = new ArrayList<>(OPERATOR_BUTTONS.keySet());
        keys.add(BTN_INSERT);
        this.addClickListeners(keys.toArray(new String[0]));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // getMeasures returns an empty map when there is no "modelid"; the expression is still
        // filled in that case.
        Map<String, String> measures = getMeasures();
        this.getModel().deleteEntryData(ENTRYENTITY);
        this.getModel().beginInit();
        if (!measures.isEmpty()) {
            int[] rows = this.getModel().batchCreateNewEntryRow(ENTRYENTITY, measures.size());
            // i follows the iteration order of the LinkedHashMap, so each new row gets the next
            // measure's code and name.
            int i = 0;
            for (Map.Entry<String, String> entry : measures.entrySet()) {
                this.getModel().setValue(F_FIELDNUMBER, entry.getKey(), rows[i]);
                this.getModel().setValue(F_FIELDNAME, entry.getValue(), rows[i]);
                i++;
            }
        }
        // The stored formula is shown as its expression only; parseExpression returns null for a
        // blank formula, which leaves the field empty.
        this.getModel().setValue(F_EXPRESSION, parseExpression((String) getTagTextFiledData().getParams().get("formulaJson")));
        this.getModel().endInit();
        this.getView().updateView(ENTRYENTITY);
        this.getView().updateView(F_EXPRESSION);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // A key in OPERATOR_BUTTONS inserts its symbol, the insert button inserts a measure, and
        // any other key does nothing.
        String operator = OPERATOR_BUTTONS.get(key);
        if (operator != null) {
            FormulaEditHelper.insertExpression(this.getView(), key, F_EXPRESSION, operator);
        } else if (BTN_INSERT.equals(key)) {
            int row = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
            DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTRYENTITY);
            if (row < 0 || row >= rows.size()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择度量。", "ModelFormulaEdit_1",
                        "macc-iba-formplugin"));
                return;
            }
            // The measure's code is inserted, not its name; names appear only in the translated
            // text built by translate.
            FormulaEditHelper.insertExpression(this.getView(), key, F_EXPRESSION, rows.get(row).getString(F_FIELDNUMBER));
        }
    }

    @Override
    protected void btnOk() {
        Object value = this.getModel().getValue(F_EXPRESSION);
        // An expression made only of whitespace counts as empty.
        String expression = value == null ? "" : value.toString().trim();
        if (expression.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请设置聚合公式。", "ModelFormulaEdit_2",
                    "macc-iba-formplugin"));
            return;
        }
        // Allowed measures are read from the rows on screen, not loaded again from the model.
        Map<String, String> measures = new HashMap<>();
        DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTRYENTITY);
        for (DynamicObject row : rows) {
            measures.put(row.getString(F_FIELDNUMBER), row.getString(F_FIELDNAME));
        }
        String exprTran;
        try {
            // A syntax error is reported with translate's message and the dialog stays open.
            exprTran = translate(expression, measures);
        } catch (KDBizException ex) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("表达式有语法错误：%s。",
                    "ModelFormulaEdit_3", "macc-iba-formplugin"), ex.getMessage()));
            return;
        }
        JSONObject formula = new JSONObject();
        formula.put("expression", expression);
        formula.put("exprTran", exprTran);
        TagTextFiledData data = getTagTextFiledData();
        data.setValue(formula.toJSONString());
        data.setText(trimText(exprTran));
        this.getView().returnDataToParent(data);
        this.getView().close();
    }

    /**
     * 来源模型的度量：编码 -> 名称
     */
    private Map<String, String> getMeasures() {
        Map<String, Object> params = getTagTextFiledData().getParams();
        Map<String, String> measures = new LinkedHashMap<>();
        Object modelId = params.get("modelid");
        if (modelId == null) {
            return measures;
        }
        IndexSourceModel model = BusinessDynamicFactory.createIndexSourceModel(String.valueOf(params.get("modeltype")), modelId);
        for (Measure measure : model.getMeasures()) {
            measures.put(measure.getNumber(), measure.getName());
        }
        return measures;
    }

    /**
     * 已保存公式中的表达式；不是 JSON 的文本原样作为表达式
     */
    static String parseExpression(String formulaJson) {
        // A blank formula gives null. Text starting with "{" is parsed as JSON and its
        // "expression" is returned, which is null when that key is absent. Any other text, for
        // example "amount*2", is returned trimmed as the expression.
        if (StringUtils.isBlank(formulaJson)) {
            return null;
        }
        String text = formulaJson.trim();
        if (text.startsWith("{")) {
            JSONObject json = JSON.parseObject(text);
            return json.getString("expression");
        }
        return text;
    }

    /**
     * 校验表达式并把度量编码换成名称
     *
     * @throws KDBizException 表达式含未知字段、非法字符或顺序错误
     */
    static String translate(String expression, Map<String, String> measures) {
        // Tokenising comes first, so an unsupported character fails before the grammar is checked.
        List<String> tokens = tokenize(expression);
        StringBuilder tran = new StringBuilder();
        // expectOperand: 下一个应为数值、度量、左括号或负号
        boolean expectOperand = true;
        // depth is the number of brackets still open.
        int depth = 0;
        // Each token is checked against the position the parser is in. In operand position it
        // accepts "(", a minus sign, a number or a measure code; in operator position it accepts
        // ")" or + - * /. Trace "(amount - cost) / qty": "(" makes depth 1, amount switches to
        // operator position, "-" back to operand position, cost, ")" makes depth 0, "/", then qty.
        // The expression ends in operator position with depth 0, so it is valid.
        for (String token : tokens) {
            if (expectOperand) {
                if ("(".equals(token)) {
                    depth++;
                } else if ("-".equals(token)) {
                    // 负号
                } else if (Character.isDigit(token.charAt(0)) || token.charAt(0) == '.') {
                    // A number must be digits with an optional fraction, or a leading dot: "12",
                    // "1.5" and ".5" pass; "1.2.3" and "1a" fail, and the message is the token
                    // itself.
                    if (!token.matches("\\d+(\\.\\d+)?|\\.\\d+")) {
                        throw new KDBizException(token);
                    }
                    expectOperand = false;
                } else if (measures.containsKey(token)) {
                    expectOperand = false;
                } else {
                    throw new KDBizException(String.format(ResManager.loadKDString("“%s”不是模型的度量",
                            "ModelFormulaEdit_4", "macc-iba-formplugin"), token));
                }
            } else {
                // ")" keeps the parser in operator position, so "(a) * b" works; a closing bracket
                // with none open fails at once.
                if (")".equals(token)) {
                    depth--;
                    if (depth < 0) {
                        throw new KDBizException(ResManager.loadKDString("括号不匹配", "ModelFormulaEdit_5", "macc-iba-formplugin"));
                    }
                } else if ("+-*/".contains(token) && token.length() == 1) {
                    expectOperand = true;
                } else {
                    throw new KDBizException(String.format(ResManager.loadKDString("“%s”前缺少运算符",
                            "ModelFormulaEdit_6", "macc-iba-formplugin"), token));
                }
            }
            // Tokens are joined with single spaces, and measure codes are replaced by their names.
            // With names Sales, Cost and Qty, "(amount-cost)/qty" becomes "( Sales - Cost ) /
            // Qty".
            if (tran.length() > 0) {
                tran.append(' ');
            }
            tran.append(measures.getOrDefault(token, token));
        }
        // Ending in operand position means a trailing operator or an open bracket, as in "a +" or
        // "(", or that there were no tokens at all.
        if (expectOperand) {
            throw new KDBizException(ResManager.loadKDString("表达式不完整", "ModelFormulaEdit_7", "macc-iba-formplugin"));
        }
        // Brackets left open, as in "(a + b", are rejected here.
        if (depth != 0) {
            throw new KDBizException(ResManager.loadKDString("括号不匹配", "ModelFormulaEdit_5", "macc-iba-formplugin"));
        }
        return tran.toString();
    }

    private static List<String> tokenize(String expression) {
        List<String> tokens = new ArrayList<>();
        int i = 0;
        // Runs of letters, digits, "_" and "." form one token, so "qty2", "1.5" and "a.b" are each
        // a single token. Each operator or bracket is a token of its own, whitespace only
        // separates tokens, and any other character, such as "%", throws with that character in
        // the message.
        while (i < expression.length()) {
            char c = expression.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (Character.isLetterOrDigit(c) || c == '_' || c == '.') {
                int start = i;
                while (i < expression.length() && (Character.isLetterOrDigit(expression.charAt(i))
                        || expression.charAt(i) == '_' || expression.charAt(i) == '.')) {
                    i++;
                }
                tokens.add(expression.substring(start, i));
            } else if ("+-*/()".indexOf(c) >= 0) {
                tokens.add(String.valueOf(c));
                i++;
            } else {
                throw new KDBizException(String.format(ResManager.loadKDString("不支持的字符“%s”",
                        "ModelFormulaEdit_8", "macc-iba-formplugin"), String.valueOf(c)));
            }
        }
        return tokens;
    }
}
