/*
 * Field picker dialog (iba_entityfieldselect) for a bill's fields. The opener passes a
 * TagTextFiledData whose params hold a MatchParam as JSON under "MatchParam": the bill, which field
 * kinds match, how deep referenced base data is expanded, whether header fields count and which
 * entry the pick is bound to. The dialog lists the matching fields one per row (key, name, type,
 * entry), puts the current row on the field already chosen, and OK returns the chosen field: its
 * key (a path such as "entryentity.material.number") as value and its names as text. In period
 * mode (selectMode "bd_period") the period match scope and start and end period are returned in
 * the MatchParam as well.
 *
 * Field kinds (MatchParam match type, extra and excluded data types): 1 text, 2 integer, 3 base
 * data, 4 combo, 5 number, 6 date, 7 boolean, 9 primary key, 200 multi-valued; match type -1 and
 * 100 take every kind but the excluded ones.
 */
package kd.macc.iba.bservice.conf;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.macc.iba.bservice.helper.ViewHelper;
import kd.macc.iba.dialog.SetValueAbstractDialogPlugin;
import kd.macc.iba.faf.bservice.MatchParam;
import kd.macc.iba.faf.dto.TagTextFiledData;

/**
 * Both dialog steps read their settings from the TagTextFiledData held by the base class:
 * getMatchParam parses the MatchParam again from its params on each call, and btnOk writes the
 * MatchParam back into those params only in period mode.
 */
public class EntityFieldSelcectPlugin extends SetValueAbstractDialogPlugin {

    public static final String FORMID = "iba_entityfieldselect";

    private static final String ENTRYENTITY = "entryentity";
    private static final String F_FIELDKEY = "fieldkey";
    private static final String F_FIELDNAME = "fieldname";
    private static final String F_FIELDTYPE = "fieldtype";
    private static final String F_ENTRYNAME = "entryname";
    private static final String F_PERIODMATCHSCOPE = "periodmatchscope";
    private static final String F_STARTPERIOD = "startperiod";
    private static final String F_ENDPERIOD = "endperiod";
    private static final String FLEX_PERIOD = "flexperiod";

    public static final String PARAM_MATCHPARAM = "MatchParam";
    public static final String SELECTMODE_PERIOD = "bd_period";

    public static final int TYPE_ALL = -1;
    public static final int TYPE_TEXT = 1;
    public static final int TYPE_INTEGER = 2;
    public static final int TYPE_BASEDATA = 3;
    public static final int TYPE_COMBO = 4;
    public static final int TYPE_NUMBER = 5;
    public static final int TYPE_DATE = 6;
    public static final int TYPE_BOOLEAN = 7;
    public static final int TYPE_PK = 9;
    public static final int TYPE_ALL_BUT_EXCLUDED = 100;
    public static final int TYPE_MULTIVALUE = 200;

    /** 展开基础资料属性时取的属性 */
    private static final String[] BASEDATA_PROPS = new String[]{"number", "name"};

    /**
     * 打开字段选择
     *
     * @param plugin 父插件，接收 actionid_set_value_by_dialog 回调
     * @param data 当前值与参数（MatchParam）
     */
    public static void openBy(AbstractFormPlugin plugin, TagTextFiledData data) {
        // Any failure while building or showing the dialog is shown as a tip on the parent view
        // instead of being thrown to the caller.
        try {
            FormShowParameter fsp = new FormShowParameter();
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setFormId(FORMID);
            fsp.setCaption(ResManager.loadKDString("选择字段", "EntityFieldSelcectPlugin_0", "macc-iba-formplugin"));
            // The whole TagTextFiledData, including its params with the MatchParam JSON, travels
            // to the dialog as one JSON custom parameter under CUSTPARAM_DATA.
            fsp.setCustomParam(CUSTPARAM_DATA, SerializationUtils.toJsonString(data));
            // The callback carries ACTIONID_SET_VALUE, so the parent plug-in can tell this
            // dialog's returned TagTextFiledData apart from other closed callbacks.
            fsp.setCloseCallBack(new CloseCallBack(plugin, ACTIONID_SET_VALUE));
            plugin.getView().showForm(fsp);
        } catch (Exception ex) {
            ViewHelper.showTip(plugin.getView(), ex);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // When no bill number is set, listFields throws a KDBizException here, before the entry is
        // touched.
        MatchParam param = getMatchParam();
        List<String[]> fields = listFields(param);
        String chosen = this.getTagTextFiledData().getValue();
        // Any rows already in the entry are removed, so the grid holds exactly the matching fields
        // in the order listFields returns them.
        this.getModel().deleteEntryData(ENTRYENTITY);
        int current = -1;
        if (!fields.isEmpty()) {
            // beginInit and endInit wrap the bulk setValue calls, so each cell is filled without
            // firing a change event.
            this.getModel().beginInit();
            int[] rows = this.getModel().batchCreateNewEntryRow(ENTRYENTITY, fields.size());
            for (int i = 0; i < rows.length; i++) {
                String[] field = fields.get(i);
                this.getModel().setValue(F_FIELDKEY, field[0], rows[i]);
                this.getModel().setValue(F_FIELDNAME, field[1], rows[i]);
                this.getModel().setValue(F_FIELDTYPE, field[2], rows[i]);
                this.getModel().setValue(F_ENTRYNAME, field[3], rows[i]);
                // The current row is found by exact key. When the stored value is not in the list,
                // for example after the match settings changed, current stays -1 and no row is
                // preselected.
                if (field[0].equals(chosen)) {
                    current = rows[i];
                }
            }
            this.getModel().endInit();
        }
        // The period values are filled, and the period panel shown, only in period mode; in any
        // other mode the panel is hidden.
        boolean periodMode = SELECTMODE_PERIOD.equals(param.getSelectMode());
        if (periodMode) {
            this.getModel().beginInit();
            this.getModel().setValue(F_PERIODMATCHSCOPE, param.getPeriodMatchscope());
            this.getModel().setValue(F_STARTPERIOD, param.getStartPeriod());
            this.getModel().setValue(F_ENDPERIOD, param.getEndPeriod());
            this.getModel().endInit();
        }
        this.getView().setVisible(periodMode, FLEX_PERIOD);
        this.getView().updateView(ENTRYENTITY);
        // The current row is set after the grid has been refreshed, and only when a stored key
        // matched a row.
        if (current >= 0) {
            this.getModel().setEntryCurrentRowIndex(ENTRYENTITY, current);
        }
    }

    @Override
    protected void btnOk() {
        // OK needs a current row inside the entry; an index of -1 or one past the end shows a tip
        // and keeps the dialog open.
        int row = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
        DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTRYENTITY);
        if (row < 0 || row >= rows.size()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择字段。", "EntityFieldSelcectPlugin_1",
                    "macc-iba-formplugin"));
            return;
        }
        DynamicObject field = rows.get(row);
        TagTextFiledData data = this.getTagTextFiledData();
        MatchParam param = getMatchParam();
        // In period mode a blank match scope stops OK. The start and end periods are stored as
        // primary keys and may be null. The updated MatchParam is serialised back into params, so
        // it reaches the parent together with the chosen field.
        if (SELECTMODE_PERIOD.equals(param.getSelectMode())) {
            String scope = (String) this.getModel().getValue(F_PERIODMATCHSCOPE);
            if (StringUtils.isBlank(scope)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择期间匹配范围。",
                        "EntityFieldSelcectPlugin_2", "macc-iba-formplugin"));
                return;
            }
            param.setPeriodMatchscope(scope);
            param.setStartPeriod(pkOf(this.getModel().getValue(F_STARTPERIOD)));
            param.setEndPeriod(pkOf(this.getModel().getValue(F_ENDPERIOD)));
            data.getParams().put(PARAM_MATCHPARAM, SerializationUtils.toJsonString(param));
        }
        // The value is the field path, for example "entryentity.material.number"; the text is its
        // dotted display name after the base class's trimText.
        data.setValue(field.getString(F_FIELDKEY));
        data.setText(trimText(field.getString(F_FIELDNAME)));
        this.getView().returnDataToParent(data);
        this.getView().close();
    }

    /**
     * A base-data value becomes its primary key; any other value, null included, passes through
     * unchanged.
     */
    private static Object pkOf(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private MatchParam getMatchParam() {
        Object json = this.getTagTextFiledData().getParams().get(PARAM_MATCHPARAM);
        // A missing or blank MatchParam gives a default MatchParam, which then has no bill number,
        // so listFields rejects it.
        if (json == null || StringUtils.isBlank(json.toString())) {
            return new MatchParam();
        }
        return SerializationUtils.fromJsonString(json.toString(), MatchParam.class);
    }

    /**
     * 匹配的字段，每个为 {字段路径, 名称, 类型, 所在分录名称}
     */
    private static List<String[]> listFields(MatchParam param) {
        if (StringUtils.isBlank(param.getBillnumber())) {
            throw new KDBizException(ResManager.loadKDString("未指定单据。", "EntityFieldSelcectPlugin_3",
                    "macc-iba-formplugin"));
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(param.getBillnumber());
        // The bill's display name is the name prefix and the entry label for header fields; when
        // there is no display name, the bill number is used.
        String billName = entityType.getDisplayName() == null ? param.getBillnumber() : entityType.getDisplayName().toString();
        List<String[]> fields = new ArrayList<>();
        // Only the text "false", in any letter case, turns header fields off; null and every other
        // value keep them on.
        boolean matchHead = !"false".equalsIgnoreCase(param.getMatchHead());
        if (matchHead) {
            // The primary-key row is added on its own because collectFields skips the property
            // named "id"; it gets key "id" and name "<bill name>.id".
            if (matches(param, TYPE_PK)) {
                fields.add(new String[]{"id", billName + ".id", typeName(TYPE_PK), billName});
            }
            collectFields(param, entityType, "", billName, billName, fields);
        }
        // Header fields come first, then each entry's fields. When matchEntryEntity is set, only
        // the entry with that exact key is listed, and the prefix makes keys such as
        // "entryentity.material".
        for (IDataEntityProperty prop : entityType.getProperties()) {
            if (!(prop instanceof EntryProp)) {
                continue;
            }
            String entryKey = prop.getName();
            if (StringUtils.isNotBlank(param.getMatchEntryEntity()) && !entryKey.equals(param.getMatchEntryEntity())) {
                continue;
            }
            DynamicObjectType itemType = ((EntryProp) prop).getDynamicCollectionItemPropertyType();
            // An entry whose item type is not an EntityType contributes no fields.
            if (itemType instanceof EntityType) {
                String entryName = nameOf(prop);
                collectFields(param, (EntityType) itemType, entryKey + ".", entryName, entryName, fields);
            }
        }
        return fields;
    }

    private static void collectFields(MatchParam param, EntityType type, String prefix, String namePrefix,
                                      String entryName, List<String[]> fields) {
        for (IDataEntityProperty prop : type.getProperties()) {
            // Nested entries and the id property are skipped here, so fields come from the header
            // and one entry level only.
            if (prop instanceof EntryProp || "id".equals(prop.getName())) {
                continue;
            }
            int dataType = dataTypeOf(prop);
            String key = prefix + prop.getName();
            String name = namePrefix + "." + nameOf(prop);
            // Whether a field is listed and whether it is expanded are decided separately, so a
            // base-data field that does not match can still add its number and name rows.
            if (matches(param, dataType)) {
                fields.add(new String[]{key, name, typeName(dataType), entryName});
            }
            if (prop instanceof BasedataProp && param.getMatchLevel() > 0) {
                addBasedataFields(param, ((BasedataProp) prop).getBaseEntityId(), key, name, entryName,
                        param.getMatchLevel(), fields);
            }
        }
    }

    /**
     * 展开基础资料的编码、名称等属性，最多到匹配层级
     */
    private static void addBasedataFields(MatchParam param, String baseEntityId, String key, String name,
                                          String entryName, int level, List<String[]> fields) {
        // level is the remaining depth. With matchLevel 1, "material" adds only "material.number"
        // and "material.name". With matchLevel 2 it also recurses into each base-data property of
        // material, giving for example "material.unit.number". Each step down lowers level by one.
        if (level <= 0 || StringUtils.isBlank(baseEntityId)) {
            return;
        }
        MainEntityType baseType = EntityMetadataCache.getDataEntityType(baseEntityId);
        for (String propName : BASEDATA_PROPS) {
            // Only "number" and "name" are offered, and only when the base entity has them; a
            // missing one is skipped.
            IDataEntityProperty prop = baseType.getProperties().get(propName);
            if (prop == null) {
                continue;
            }
            int dataType = dataTypeOf(prop);
            if (matches(param, dataType)) {
                fields.add(new String[]{key + "." + propName, name + "." + nameOf(prop), typeName(dataType), entryName});
            }
        }
        for (IDataEntityProperty prop : baseType.getProperties()) {
            if (prop instanceof BasedataProp && level > 1) {
                addBasedataFields(param, ((BasedataProp) prop).getBaseEntityId(), key + "." + prop.getName(),
                        name + "." + nameOf(prop), entryName, level - 1, fields);
            }
        }
    }

    /**
     * 字段的数据类型是否匹配
     */
    public static boolean matches(MatchParam param, int dataType) {
        // Exclusion is tested first and wins over everything else, including match types -1 and
        // 100.
        if (param.getNotMatchType().contains(dataType)) {
            return false;
        }
        int matchtype = param.getMatchtype();
        if (matchtype == TYPE_ALL || matchtype == TYPE_ALL_BUT_EXCLUDED || matchtype == dataType) {
            return true;
        }
        // A number match type also accepts integer fields: matchtype 5 with dataType 2 gives true.
        // Match type 2 does not accept decimal fields.
        if (matchtype == TYPE_NUMBER && dataType == TYPE_INTEGER) {
            return true;
        }
        // Last, any type listed in extMatchDataType is accepted.
        return param.getExtMatchDataType().contains(dataType);
    }

    /**
     * 字段属性的数据类型
     */
    public static int dataTypeOf(IDataEntityProperty prop) {
        // Multi-valued properties are tested first, so they always get code 200 and never 3 or 4.
        if (prop instanceof MulBasedataProp || prop instanceof MulComboProp) {
            return TYPE_MULTIVALUE;
        }
        if (prop instanceof BasedataProp) {
            return TYPE_BASEDATA;
        }
        if (prop instanceof ComboProp) {
            return TYPE_COMBO;
        }
        if (prop instanceof DecimalProp) {
            return TYPE_NUMBER;
        }
        if (prop instanceof IntegerProp || prop instanceof LongProp) {
            return TYPE_INTEGER;
        }
        if (prop instanceof DateProp || prop instanceof DateTimeProp) {
            return TYPE_DATE;
        }
        if (prop instanceof BooleanProp) {
            return TYPE_BOOLEAN;
        }
        if (prop instanceof TextProp) {
            return TYPE_TEXT;
        }
        // A property of none of the classes above also gets 200, so excluding 200 hides those
        // fields as well; code 9 is never returned here and appears only on the explicit id row.
        return TYPE_MULTIVALUE;
    }

    /**
     * Codes without a case of their own, 200 among them, get the default "其他" label.
     */
    private static String typeName(int dataType) {
        switch (dataType) {
            case TYPE_TEXT:
                return ResManager.loadKDString("文本", "EntityFieldSelcectPlugin_4", "macc-iba-formplugin");
            case TYPE_INTEGER:
                return ResManager.loadKDString("整数", "EntityFieldSelcectPlugin_5", "macc-iba-formplugin");
            case TYPE_BASEDATA:
                return ResManager.loadKDString("基础资料", "EntityFieldSelcectPlugin_6", "macc-iba-formplugin");
            case TYPE_COMBO:
                return ResManager.loadKDString("下拉列表", "EntityFieldSelcectPlugin_7", "macc-iba-formplugin");
            case TYPE_NUMBER:
                return ResManager.loadKDString("数值", "EntityFieldSelcectPlugin_8", "macc-iba-formplugin");
            case TYPE_DATE:
                return ResManager.loadKDString("日期", "EntityFieldSelcectPlugin_9", "macc-iba-formplugin");
            case TYPE_BOOLEAN:
                return ResManager.loadKDString("复选框", "EntityFieldSelcectPlugin_10", "macc-iba-formplugin");
            case TYPE_PK:
                return ResManager.loadKDString("主键", "EntityFieldSelcectPlugin_11", "macc-iba-formplugin");
            default:
                return ResManager.loadKDString("其他", "EntityFieldSelcectPlugin_12", "macc-iba-formplugin");
        }
    }

    /**
     * When the display name is missing or blank, the property key is shown instead.
     */
    private static String nameOf(IDataEntityProperty prop) {
        return prop.getDisplayName() == null || StringUtils.isBlank(prop.getDisplayName().toString())
                ? prop.getName() : prop.getDisplayName().toString();
    }

}
