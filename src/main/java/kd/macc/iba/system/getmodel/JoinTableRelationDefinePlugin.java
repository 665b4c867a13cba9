/*
 * Runs a modal dialog where a user defines how bills are joined, one row per join. openBy
 * serializes a TagTextFiledData and shows the form; afterCreateNewData reads the JoinTableRelation
 * that data carries, fills both bill combos from its bill map and reloads its saved rows into
 * entryentity. Clicking a field cell opens EntityFieldSelcectPlugin with a MatchParam, and the
 * picked result comes back through closedCallBack. btnOk checks that the rows form one chain
 * rooted at the first row's left bill, rebuilds the relation and a readable summary, and returns
 * both to the parent.
 */
package kd.macc.iba.system.getmodel;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.macc.iba.bservice.conf.EntityFieldSelcectPlugin;
import kd.macc.iba.bservice.helper.ViewHelper;
import kd.macc.iba.dialog.SetValueAbstractDialogPlugin;
import kd.macc.iba.faf.bservice.MatchParam;
import kd.macc.iba.faf.bservice.getv.join.JoinTableRelation;
import kd.macc.iba.faf.common.FAFUtils;
import kd.macc.iba.faf.dto.ChangeDataDTO;
import kd.macc.iba.faf.dto.TagTextFiledData;

/**
 * 单据拼接关系定义
 */
public class JoinTableRelationDefinePlugin extends SetValueAbstractDialogPlugin {
    private static final String FORMID = "iba_jointablerelation";

    /**
     * 行元数据
     */
    private static final String[] rowmeta = new String[]{
            "leftbill"
            , "leftfield"
            , "leftfieldv"
            , "condition"
            , "rightbill"
            , "rightfield"
            , "rightfieldv"
    };

    /**
     * 弹出窗口
     * @param plugin 父插件
     * @param data   传递参数
     */
    public static void openBy(AbstractFormPlugin plugin, TagTextFiledData data) {
        try {
            // The data travels as JSON under the custom parameter "TagTextFiledData_json", and the
            // close callback carries the action id "actionid_set_value_by_dialog" back to the
            // parent plugin; any failure while opening is shown as a tip, not thrown.
            FormShowParameter fsp = new FormShowParameter();
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setFormId(FORMID);
            fsp.setCustomParam("TagTextFiledData_json", SerializationUtils.toJsonString(data));
            fsp.setCloseCallBack(new CloseCallBack(plugin, "actionid_set_value_by_dialog"));
            plugin.getView().showForm(fsp);
        } catch (Exception ex) {
            ViewHelper.showTip(plugin.getView(), ex);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the two field cells get click handling; click() turns each click into a field
        // picker for the bill chosen on the current row.
        this.addClickListeners("leftfield", "rightfield");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        TagTextFiledData data = this.getTagTextFiledData();
        JoinTableRelation joinTableRelation = data.getValueT(JoinTableRelation.class);
        // Without a relation in the passed data, the combos keep no items and the grid keeps its
        // default rows.
        if (joinTableRelation == null) {
            return;
        }
        Map<String, String> billMap = joinTableRelation.getBillMap();
        // Both bill columns share one item list, so the left and right sides always offer the same
        // bills.
        List<ComboItem> comboItems = this.buildComboItems(billMap);

        ComboEdit leftbillEdit = (ComboEdit) this.getControl("leftbill");
        leftbillEdit.setComboItems(comboItems);
        ComboEdit rightbillEdit = (ComboEdit) this.getControl("rightbill");
        rightbillEdit.setComboItems(comboItems);

        List<String[]> rows = joinTableRelation.getDatas();
        if (!rows.isEmpty()) {
            // Existing rows are deleted first, so the saved rows replace the grid rather than
            // being appended; the index i is then used as the row number, starting at 0.
            this.getModel().deleteEntryData("entryentity");
            this.getModel().beginInit();
            int[] rowIndexes = this.getModel().batchCreateNewEntryRow("entryentity", rows.size());
            for (int i = 0; i < rowIndexes.length; i++) {
                String[] rowValues = rows.get(i);
                // Each saved String[] is read by position against the relation's own row meta,
                // which btnOk sets to rowmeta, so a row needs at least as many elements as that
                // meta (seven when it is rowmeta).
                String[] rowMeta = joinTableRelation.getRowMeta();
                for (int col = 0; col < rowMeta.length; col++) {
                    this.getModel().setValue(rowMeta[col], rowValues[col], i);
                }
            }
            // All values are written between beginInit and endInit, and the grid is refreshed once
            // after the loop.
            this.getModel().endInit();
            this.getView().updateView("entryentity");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        try {
            String name = e.getProperty().getName();
            ChangeDataDTO changeDataDTO = new ChangeDataDTO(e);
            if (Objects.equals(name, "leftfield")) {
                // Clearing the field text also clears its hidden value on the current row, so
                // btnOk's empty check on leftfieldv catches the row.
                if (StringUtils.isBlank(changeDataDTO.getNewValue())) {
                    this.getModel().setValue("leftfieldv", null);
                }
                // 当修改第一行对应单据的字段，下面所有同步修改（清空重选）
                int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
                // Only an edit on the first row cascades, because the pickers for every later row
                // take their filter from the first row's left field (see
                // findFirstLeftFieldByEntry).
                if (rowIndex == 0) {
                    int entryRowCount = this.getModel().getEntryRowCount("entryentity");
                    this.getModel().beginInit();
                    for (int i = 0; i < entryRowCount; i++) {
                        // Rows below the first that start from the same bill lose their left
                        // field; row 0 is skipped because it holds the field just chosen. Example:
                        // rows A→B, B→C, A→D; changing row 0's field clears row 2's left field
                        // only.
                        if (Objects.equals(this.getModel().getValue("leftbill",i),this.getFirstBill())) {
                            if (i>0) {
                                this.getModel().setValue("leftfield", null, i);
                                this.getModel().setValue("leftfieldv", null, i);
                            }
                        }
                        // Any row whose join bill equals the first row's left bill loses its right
                        // field, row 0 included.
                        if (Objects.equals(this.getModel().getValue("rightbill",i),this.getFirstBill())) {
                            this.getModel().setValue("rightfield", null, i);
                            this.getModel().setValue("rightfieldv", null, i);
                        }
                    }
                    this.getModel().endInit();
                    this.getView().updateView("entryentity");
                }
            } else if (Objects.equals(name, "rightfield")) {
                if (StringUtils.isBlank(changeDataDTO.getNewValue())) {
                    this.getModel().setValue("rightfieldv", null);
                }
            } else
                if (Objects.equals(name, "leftbill")) {
                this.getModel().setValue("leftfield", null);
                this.getModel().setValue("leftfieldv", null);
            } else if (Objects.equals(name, "rightbill")) {
                this.getModel().setValue("rightfield", null);
                this.getModel().setValue("rightfieldv", null);
            }
        } catch (Exception ex) {
            ViewHelper.showTip(this.getView(), ex);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        try {
            Control control = (Control) evt.getSource();
            String key = control.getKey();
            if (Objects.equals(key, "leftfield")) {
                // The picker data names the text and value columns to fill and is loaded from the
                // current entryentity row before the checks below.
                TagTextFiledData data = new TagTextFiledData("leftfield", "leftfieldv");
                data.pickValue(this.getModel(), "entryentity");
                Object value = this.getModel().getValue("leftbill");
                // No picker can open until the row has a bill, because the bill number drives the
                // field list.
                if (StringUtils.isBlank(value)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择当前行的“单据”。", "JoinTableRelationDefinePlugin_0", "macc-iba-formplugin", new Object[0]));
                    return;
                }

                MatchParam param = new MatchParam();
                param.setMatchtype(9);
                param.getExtMatchDataType().add(1);
                param.getExtMatchDataType().add(3);
                param.setMatchLevel(0);
                param.setBillnumber(String.valueOf(value));

                // 给数据字段刷新提供过滤条件取值用
                int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
                // On the first row the picker gets no entry restriction; every other row is tied
                // to the first row's left bill and the entry found from its field.
                if (rowIndex == 0) {
                    param.setMatchEntryEntity(null);
                } else {
                    // 返回的都是第一行左边单据
                    String firstBill = this.validFirstBill(rowIndex);
                    param.setMatchEntryBill(firstBill);
                    param.setMatchEntryEntity(this.findFirstLeftFieldByEntry());
                }

                // The match settings travel to the picker as JSON in the data's params under
                // "MatchParam".
                data.getParams().put("MatchParam", SerializationUtils.toJsonString(param));
                EntityFieldSelcectPlugin.openBy(this, data);
            } else if (Objects.equals(key, "rightfield")) {
                TagTextFiledData data = new TagTextFiledData("rightfield", "rightfieldv");
                data.pickValue(this.getModel(), "entryentity");
                Object rightbill = this.getModel().getValue("rightbill");
                if (StringUtils.isBlank(rightbill)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择当前行的“拼接单据”。", "JoinTableRelationDefinePlugin_1", "macc-iba-formplugin", new Object[0]));
                    return;
                }
                // 返回的都是第一行左边单据
                String firstBill = this.validFirstBill(this.getModel().getEntryCurrentRowIndex("entryentity"));

                // These match settings repeat those of the left branch; only the bill number and
                // the first-row restriction differ.
                MatchParam param = new MatchParam();
                param.setMatchtype(9);
                param.getExtMatchDataType().add(1);
                param.getExtMatchDataType().add(3);
                param.setMatchLevel(0);
                param.setBillnumber(String.valueOf(rightbill));
                param.setMatchEntryBill(firstBill);
                param.setMatchEntryEntity(this.findFirstLeftFieldByEntry());
                data.getParams().put("MatchParam", SerializationUtils.toJsonString(param));
                EntityFieldSelcectPlugin.openBy(this, data);
            }
        } catch (Exception ex) {
            ViewHelper.showTip(this.getView(), ex);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // Only results for this action id are applied, and a null return (dialog closed without a
        // choice) leaves the row unchanged; fillValue writes the picked text and value back into
        // the model.
        if ("actionid_set_value_by_dialog".equals(actionId)) {
            if (event.getReturnData() != null) {
                TagTextFiledData data = FAFUtils.cast(event.getReturnData());
                if (data != null) {
                    data.fillValue(this.getModel());
                }
            }
        }
    }

    /**
     * 校验拼接关系并返回给父页面
     */
    @Override
    protected void btnOk() {
        TagTextFiledData data = this.getTagTextFiledData();
        JoinTableRelation joinTableRelation = data.getValueT(JoinTableRelation.class);
        if (joinTableRelation == null) {
            joinTableRelation = new JoinTableRelation();
        }
        // reset runs before the rows are added again to getDatas, and the row meta is set to
        // rowmeta so afterCreateNewData can read the rows back by position.
        joinTableRelation.reset();
        Map<String, String> billMap = joinTableRelation.getBillMap();
        joinTableRelation.setRowMeta(rowmeta);
        StringBuilder sb = new StringBuilder();
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        // 已出现在拼接关系中的单据
        Set<String> set = new HashSet<>(entryentity.size() * 2);
        for (int row = 0; row < entryentity.size(); row++) {
            DynamicObject dynamicObject = entryentity.get(row);
            String leftbill = dynamicObject.getString("leftbill");
            String leftfieldv = dynamicObject.getString("leftfieldv");
            String rightbill = dynamicObject.getString("rightbill");
            String rightfieldv = dynamicObject.getString("rightfieldv");
            // Checks stop at the first failing row, whose number is shown starting from 1.
            if (Objects.equals(leftbill, rightbill)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行：“拼接单据”不允许与其所在行的“单据”相同。", "JoinTableRelationDefinePlugin_2", "macc-iba-formplugin", new Object[0]), (row + 1)));
                return;
            }
            // From the second row on, the left bill must already be in the chain and the right
            // bill must be new. Example: A→B then B→C passes; A→B then C→D fails on row 2 (C is
            // not in {A,B}); A→B then B→A fails (A is already in).
            if (!set.isEmpty() && !set.contains(leftbill)) {
                getView().showTipNotification(String.format(ResManager.loadKDString("第%s行：“单据”必须在上面行中的“单据”或“拼接单据”之中。", "JoinTableRelationDefinePlugin_3", "macc-iba-formplugin", new Object[0]), (row + 1)));
                return;
            }
            if (!set.isEmpty() && set.contains(rightbill)) {
                getView().showTipNotification(String.format(ResManager.loadKDString("第%s行：“拼接单据”不允许在上面行中的“单据”或“拼接单据”之中。", "JoinTableRelationDefinePlugin_4", "macc-iba-formplugin", new Object[0]), (row + 1)));
                return;
            }
            if (StringUtils.isEmpty(leftfieldv)) {
                getView().showTipNotification(String.format(ResManager.loadKDString("第%s行：“字段”不允许为空。", "JoinTableRelationDefinePlugin_5", "macc-iba-formplugin", new Object[0]), (row + 1)));
                return;
            }
            if (StringUtils.isEmpty(rightfieldv)) {
                getView().showTipNotification(String.format(ResManager.loadKDString("第%s行：“拼接字段”不允许为空。", "JoinTableRelationDefinePlugin_6", "macc-iba-formplugin", new Object[0]), (row + 1)));
                return;
            }
            set.add(leftbill);
            set.add(rightbill);

            // Adds one summary piece per row as leftName.leftfield, then the condition combo item
            // for the stored condition, then rightName.rightfield;, with names taken from billMap.
            sb.append(billMap.get(leftbill)).append(".").append(dynamicObject.getString("leftfield"));
            sb.append(((ComboProp) this.getModel().getProperty("condition")).getItemByName(dynamicObject.getString("condition")));
            sb.append(billMap.get(rightbill)).append(".").append(dynamicObject.getString("rightfield")).append(";");
            // Columns are copied in rowmeta order, matching the row meta set above.
            String[] rowValues = new String[rowmeta.length];
            for (int col = 0; col < rowmeta.length; col++) {
                rowValues[col] = dynamicObject.getString(rowmeta[col]);
            }
            // The first row's left bill and field are stored as the relation's anchor, the same
            // values the pickers filter on.
            if (row == 0) {
                joinTableRelation.setFirstleftbill(leftbill);
                joinTableRelation.setFirstleftfield(leftfieldv);
            }
            joinTableRelation.getDatas().add(rowValues);
        }
        // 检查billMap中所有单据都必须被定义到拼接关系中
        Set<Map.Entry<String, String>> entries = billMap.entrySet();
        for (Map.Entry<String, String> entry : entries) {
            if (!set.contains(entry.getKey())) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("“%s”还未定义拼接关系。", "JoinTableRelationDefinePlugin_7", "macc-iba-formplugin", new Object[0]), entry.getValue()));
                return;
            }
        }
        // Reached only when every check passes: the relation goes back as JSON value with the
        // summary as text, and the dialog closes.
        data.setValue(SerializationUtils.toJsonString(joinTableRelation));
        data.setText(sb.toString());
        this.getView().returnDataToParent(data);
        this.getView().close();
    }

    /**
     * 构建ComboItem
     */
    private List<ComboItem> buildComboItems(Map<String, String> billMap) {
        // One item per map entry, caption from the value and stored key from the key, in the map's
        // iteration order.
        Set<Map.Entry<String, String>> entries = billMap.entrySet();
        List<ComboItem> items = new ArrayList<>(entries.size());
        for (Map.Entry<String, String> entry : entries) {
            items.add(new ComboItem(new LocaleString(entry.getValue()), entry.getKey()));
        }
        return items;
    }

    /**
     * 校验第一行并返回第一行的单据
     */
    private String validFirstBill(int rowIndex) {
        // An empty grid returns "", so callers then get no first bill to filter on.
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        if (entryentity.isEmpty()) {
            return "";
        }
        DynamicObject dynamicObject = entryentity.get(0);
        String leftfieldv = dynamicObject.getString("leftfieldv");
        if (StringUtils.isEmpty(leftfieldv)) {
            throw new KDBizException(ResManager.loadKDString("要先选第一行第一个单据的字段。", "JoinTableRelationDefinePlugin_8", "macc-iba-formplugin", new Object[0]));
        }
        String leftbill = dynamicObject.getString("leftbill");
        String rightbill = dynamicObject.getString("rightbill");
        // The same-bill check applies only when the caller is on row 0; for other rows the first
        // row's left bill is returned as is.
        if (rowIndex == 0 && Objects.equals(leftbill,rightbill)) {
            throw new KDBizException(ResManager.loadKDString("“拼接单据”不允许与其所在行的“单据”相同。", "JoinTableRelationDefinePlugin_9", "macc-iba-formplugin", new Object[0]));
        }
        return leftbill;
    }

    private String getFirstBill() {
        // Returns "" for an empty grid, which propertyChanged compares against each row's bills.
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        if (!entryentity.isEmpty()) {
            DynamicObject dynamicObject = entryentity.get(0);
            return dynamicObject.getString("leftbill");
        }
        return "";
    }

    private String getFirstBillFieldv() {
        // Returns null for an empty grid, which findFirstLeftFieldByEntry treats as blank.
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        if (!entryentity.isEmpty()) {
            DynamicObject dynamicObject = entryentity.get(0);
            return dynamicObject.getString("leftfieldv");
        }
        return null;
    }

    /**
     * 选择数据字段使用
     */
    private String findFirstLeftFieldByEntry() {
        // Builds a temporary relation holding only the first row's field value and lets it work
        // out the entry; returns "" when that field is blank.
        String firstBillFieldv = this.getFirstBillFieldv();
        if (StringUtils.isNotBlank(firstBillFieldv)) {
            JoinTableRelation relation = new JoinTableRelation();
            relation.setFirstleftfield(firstBillFieldv);
            return relation.findFirstLeftFieldByEntry();
        }
        return "";
    }

}
