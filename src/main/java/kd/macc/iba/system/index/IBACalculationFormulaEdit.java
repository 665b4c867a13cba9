/*
 * Calculation formula dialog (iba_calculationformula) of a composite index: the user writes an
 * arithmetic expression over the numbers of other indices of the same analysis system, e.g.
 * "NP01/REV01*100". jumpMe opens it with the stored formula, its description and the system id.
 * The dialog lists the system's indices; the insert button adds the current row's number to the
 * expression. OK checks that the expression is not empty, names only indices of the system and
 * parses, then returns a FAFFormulaResultDTO (expression, its translation with index names, the
 * description and the referenced indices) under the "formula_calculation" action id.
 */
package kd.macc.iba.system.index;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.designer.botp.FormulaEditHelper;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.iba.faf.fas.FAFFormulaCalculationDataHelper;
import kd.macc.iba.faf.fas.FAFIndexConstants;
import kd.macc.iba.faf.fas.dto.FAFFormulaResultDTO;

/**
 * Works in two phases: afterCreateNewData fills the index list and the stored formula, and click
 * handles insertion and confirmation. The result reaches the opener only through
 * returnDataToParent before close.
 */
public class IBACalculationFormulaEdit extends AbstractFormPlugin {

    public static final String FORMID = "iba_calculationformula";

    /**
     * Action id the opener's closedCallBack must match to receive the FAFFormulaResultDTO.
     */
    private static final String ACTIONID = "formula_calculation";
    private static final String F_EXPRESSION = "fexpression";
    private static final String F_DESC = "desc";
    private static final String ENTRYENTITY = "entryentity";
    private static final String F_FIELDNUMBER = "fieldnumber";
    private static final String F_FIELDNAME = "fieldname";

    /**
     * 打开计算公式设置，结果回到 plugin 的 closedCallBack（"formula_calculation"）
     */
    public static void jumpMe(IFormView view, String indexformula, String indexformulaDesc, AbstractFormPlugin plugin,
                              DynamicObject system) {
        // Opens as a modal dialog; the formula, its description and the system's primary key
        // travel as custom parameters. system must not be null, since its key is read here.
        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setFormId(FORMID);
        fsp.setCaption(ResManager.loadKDString("计算公式设置", "IBACalculationFormulaEdit_0", "macc-iba-formplugin"));
        fsp.setCustomParam("indexformula", indexformula);
        fsp.setCustomParam("indexformuladesc", indexformulaDesc);
        fsp.setCustomParam("systemid", system.getPkValue());
        fsp.setCloseCallBack(new CloseCallBack(plugin, ACTIONID));
        view.showForm(fsp);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok", "btncancel", "btninsert");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // Lists the indices of this system, ordered by number. With no system id, getSystemId
        // gives 0 and the filter is system = 0.
        DynamicObject[] indices = BusinessDataServiceHelper.load(FAFIndexConstants.ENTITY_INDEX, "id,number,name",
                new QFilter[]{new QFilter("system", "=", getSystemId())}, "number");
        this.getModel().beginInit();
        if (indices.length > 0) {
            // Creates all rows in one batch; row rows[i] gets index i, keeping the number order of
            // the query.
            int[] rows = this.getModel().batchCreateNewEntryRow(ENTRYENTITY, indices.length);
            for (int i = 0; i < indices.length; i++) {
                this.getModel().setValue(F_FIELDNUMBER, indices[i].getString("number"), rows[i]);
                this.getModel().setValue(F_FIELDNAME, indices[i].getString("name"), rows[i]);
            }
        }
        // The stored formula and description are written inside the same init block as the rows.
        this.getModel().setValue(F_EXPRESSION, fsp.getCustomParam("indexformula"));
        this.getModel().setValue(F_DESC, fsp.getCustomParam("indexformuladesc"));
        this.getModel().endInit();
        // Refreshes the entry so rows filled during init are shown.
        this.getView().updateView(ENTRYENTITY);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            btnOk();
        } else if ("btncancel".equals(key)) {
            this.getView().close();
        } else if ("btninsert".equals(key)) {
            // The current row index is checked against the entry size, so no selection (a negative
            // index) or a stale index gives a tip instead of an error.
            int row = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
            DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTRYENTITY);
            if (row < 0 || row >= rows.size()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择指标。", "IBACalculationFormulaEdit_1",
                        "macc-iba-formplugin"));
                return;
            }
            // Adds the selected index's number into the expression field, keeping the rest of the
            // text.
            FormulaEditHelper.insertExpression(this.getView(), key, F_EXPRESSION, rows.get(row).getString(F_FIELDNUMBER));
        }
    }

    private void btnOk() {
        Object value = this.getModel().getValue(F_EXPRESSION);
        // A null or whitespace-only expression counts as empty and stops here.
        String expression = value == null ? "" : value.toString().trim();
        if (expression.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请设置计算公式。", "IBACalculationFormulaEdit_2",
                    "macc-iba-formplugin"));
            return;
        }
        // Every listed index is given the value 1 because calculate only serves as a check here:
        // for "A/B*100" with A = B = 1 it evaluates to 100 and the result is thrown away; only a
        // failure matters.
        Map<String, BigDecimal> values = new HashMap<>();
        for (DynamicObject row : this.getModel().getEntryEntity(ENTRYENTITY)) {
            values.put(row.getString(F_FIELDNUMBER), BigDecimal.ONE);
        }
        // Each referenced name must be a listed index of this system; the first unknown one stops
        // with its name in the message.
        Set<String> refs = FAFFormulaCalculationDataHelper.getReferences(expression);
        try {
            for (String ref : refs) {
                if (!values.containsKey(ref)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("“%s”不是本分析体系的指标。",
                            "IBACalculationFormulaEdit_3", "macc-iba-formplugin"), ref));
                }
            }
            FAFFormulaCalculationDataHelper.calculate(expression, values, 2);
        } catch (KDBizException ex) {
            this.getView().showErrorNotification(ex.getMessage());
            return;
        }
        // Reloads just the referenced indices of this system, with id, number and name, for the
        // result.
        DynamicObject[] args = BusinessDataServiceHelper.load(FAFIndexConstants.ENTITY_INDEX, "id,number,name",
                new QFilter[]{new QFilter("system", "=", getSystemId()), new QFilter("number", "in", new ArrayList<>(refs))});
        List<DynamicObject> argList = new ArrayList<>();
        for (DynamicObject arg : args) {
            argList.add(arg);
        }
        // Wraps them in a collection of the index entity type, the form FAFFormulaResultDTO
        // carries.
        DynamicObjectCollection indexArgs = new DynamicObjectCollection(
                EntityMetadataCache.getDataEntityType(FAFIndexConstants.ENTITY_INDEX), null, argList);
        Object desc = this.getModel().getValue(F_DESC);
        // Returns the trimmed expression, its translation with index names, the description (null
        // stays null) and the referenced indices.
        this.getView().returnDataToParent(new FAFFormulaResultDTO(expression,
                FAFFormulaCalculationDataHelper.translateFormulaExpression(expression, getSystemId()),
                desc == null ? null : desc.toString(), indexArgs));
        // Closes after returning the data, which is what fires the opener's close callback with
        // it.
        this.getView().close();
    }

    private Long getSystemId() {
        Object systemId = this.getView().getFormShowParameter().getCustomParam("systemid");
        // A missing system id becomes 0; a present one is parsed from its string form.
        return systemId == null ? 0L : Long.valueOf(systemId.toString());
    }
}
