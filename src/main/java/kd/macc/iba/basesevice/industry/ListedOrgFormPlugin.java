/*
 * Runs a modal grid where each row maps a listed company to a business unit (bosorg), and hands
 * the finished rows back to the form that opened it. When the form is created, the grid is filled
 * from the "params" custom parameter, one row per JSON object, using that object's id and bosorg.
 * While the user edits, the bosorg lookup hides two kinds of units: those already mapped by
 * enabled iba_listed_company records, and those picked on other rows. Picking a unit that another
 * row already has clears the new choice. Clicking btnok checks the grid against stored mappings
 * and returns all rows only if there is no clash.
 */
package kd.macc.iba.basesevice.industry;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.time.StopWatch;

public class ListedOrgFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final String ENTRYENTITY = "entryentity";

    private static final String LISTEDCOMPANY = "listedcompany";

    private static final String BOSORG = "bosorg";

    private static final String LABELAP = "labelap";

    private static final Log logger = LogFactory.getLog(ListedOrgFormPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btnok");
        // Registering here routes every lookup opened on the bosorg field to beforeF7Select below;
        // the click listener makes btnok reach click.
        final BasedataEdit bosorg = this.getControl(BOSORG);
        bosorg.addBeforeF7SelectListener(this);

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent args) {
        final String name = args.getProperty().getName();
        final Object originalValue = args.getOriginalValue();
        if (BOSORG.equals(name)) {
            // Rows count as selected only when bosorg.id is non-zero, so rows with no unit never
            // enter the exclusion list.
            final DynamicObjectCollection entryRows = this.getModel().getEntryEntity(ENTRYENTITY);
            // 分录已经选择好的行
            List<DynamicObject> hasSelect = entryRows.stream().filter(e -> e.getLong("bosorg.id") != 0L)
                    .collect(Collectors.toList());

            // 排除选择中的行
            if (originalValue != null) {
                // Drops every row whose unit equals the field's current value, so the user can
                // reopen the lookup and keep or reselect that unit. Any other row holding the same
                // unit is dropped too.
                hasSelect = hasSelect.stream()
                        .filter(e -> e.getLong("bosorg.id") != ((DynamicObject) originalValue).getLong("id"))
                        .collect(Collectors.toList());
            }

            // 业务单元被维护过了，不在维护，业务单元被维护了需要判断，可能会有多个维护
            final QFilter[] listedQFilters = {new QFilter("bosorg", "!=", 0), new QFilter("bosorg", "is not null", null),
                    new QFilter("enable", "=", "1")};

            // Loads only the bosorg property of enabled listed-company records whose bosorg is
            // set, keyed by primary key; checkData repeats the same query.
            final Map<Object, DynamicObject> hasMatchListedCompanies = BusinessDataServiceHelper
                    .loadFromCache("iba_listed_company", "bosorg", listedQFilters);
            // With no map, the method returns before any filter is added, so units chosen on other
            // rows are not hidden either.
            if (hasMatchListedCompanies == null) {
                return;
            }
            List<Long> matchOrgIds = hasMatchListedCompanies.values().stream().map(e -> e.getLong("bosorg.id"))
                    .collect(Collectors.toList());
            // The merged list may hold duplicates, which do not change a "not in" filter. Example:
            // stored units 101 and 102 plus grid rows 103 and 101 give [101, 102, 103, 101], so
            // the lookup hides ids 101, 102 and 103.
            matchOrgIds.addAll(hasSelect.stream().map(e -> e.getLong("bosorg.id")).collect(Collectors.toList()));

            // When nothing needs excluding, no filter is added and the lookup shows every unit.
            if (matchOrgIds.size() == 0) {
                return;
            }
            // Adding to the event's own custom filter list is what narrows the lookup that is
            // about to open.
            args.getCustomQFilters().add(new QFilter("id", "not in", matchOrgIds));
        }
    }

    @Override
    public void click(EventObject evt) {
        final Control c = (Control) evt.getSource();
        if ("btnok".equalsIgnoreCase(c.getKey())) {
            // 业务单元校验
            if (this.checkData()) {
                this.returnData();
            }
        }
    }

    /**
     * 根据上市公司名字自动分配匹配到对应的业务单元的方法。
     *
     * @param e The EventObject that triggers the automatic allocation process.
     **/
    @Override
    public void afterCreateNewData(EventObject e) {
        final Object paramsObj = this.getView().getFormShowParameter().getCustomParams().get("params");
        if (Objects.isNull(paramsObj)) {
            return;
        }
        // The parameter is written back to JSON text and parsed as an array, so each element can
        // be cast to JSONObject in the loop below.
        final String params = JSON.toJSONString(paramsObj);
        final JSONArray jsonArray = JSONObject.parseArray(params);

        final Label label = this.getControl(LABELAP);
        // The count shown is the array size, taken before any row is created. Example: three
        // objects give the number 3.
        label.setText(String.format(ResManager.loadKDString("已根据名称自动匹配完成%s条，请人工进行核对。",
                        "ListedOrgFormPlugin_0", "macc-iba-formplugin",
                        new Object[0]),
                jsonArray.size()));

        // The stopwatch covers only the batch row creation and is written to the log at the end.
        final StopWatch sw = new StopWatch("hstj");
        sw.start();

        // 批量设值
        final AbstractFormDataModel abstractModel = (AbstractFormDataModel) this.getModel();
        // 初始化模型数据 这一行记得加
        abstractModel.beginInit();

        // 用于添加/设置表格行列对应的属性
        final TableValueSetter tvs = new TableValueSetter("listedcompany", "bosorg");
        if (CollectionUtils.isNotEmpty(jsonArray)) {
            for (final Object obj : jsonArray) {
                final JSONObject object = (JSONObject) obj;

                // Values follow the TableValueSetter field order: the object's id goes to
                // listedcompany and its bosorg to bosorg, and a missing key yields null.
                tvs.addRow(new Object[] {object.getLong("id"), object.getLong("bosorg")});
            }
            abstractModel.batchCreateNewEntryRow(ENTRYENTITY, tvs);
        }
        abstractModel.endInit();

        logger.info("<cwzdfx>--ListedOrgFormPlugin, createNewEntryRow：{}", sw);
        sw.reset();

    }

    /**
     * 重写属性变化监听事件
     * 监听业务单元属性变化
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        final IDataModel model = this.getModel();
        final String propName = e.getProperty().getName();
        final ChangeData[] valueSet = e.getChangeSet();
        // Only the first entry of the change set is read, so the row index and new value come from
        // that single change.
        final Object propValue = valueSet[0].getNewValue();
        final int rowIndex = valueSet[0].getRowIndex();

        if (BOSORG.equals(propName)) {
            // 判断同一个业务单元，选择了两个上市公司
            DynamicObjectCollection entryEntity = model.getEntryEntity(ENTRYENTITY);
            // A cleared value is written back as null on the same row, and the duplicate check is
            // skipped.
            if (Objects.isNull(propValue)) {
                this.getModel().setValue(BOSORG, null, rowIndex);
                return;
            }

            // The grid is read after the change, so the list already contains the new value; rows
            // without a unit contribute 0.
            List<Long> bosorg = entryEntity.stream().map(v -> v.getLong("bosorg.id")).collect(Collectors.toList());
            Long id = 0L;
            // The new value may arrive as a raw Long id or as a DynamicObject, and both are
            // reduced to a Long id.
            if (propValue instanceof Long) {
                id = NumberUtils.toLong(String.valueOf(propValue));
            } else {
                id = ((DynamicObject) propValue).getLong("id");
            }
            Long finalId = id;
            List<Long> sameOrgIds = bosorg.stream().filter(v -> v.equals(finalId)).collect(Collectors.toList());
            // The changed row always matches itself, so two or more matches means another row
            // already holds the unit. Example: rows hold 101 and 205, and row 2 changes to 101;
            // the list is [101, 101], the count is 2, a tip appears and row 2's unit is cleared.
            if (sameOrgIds.size() >= 2) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "选中的业务单元重复，请核对后选择。",
                        "ListedOrgFormPlugin_1", "macc-iba-formplugin",
                        new Object[0]));
                this.getModel().setValue(BOSORG, null, rowIndex);
            }

        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

    }

    /**
     * 业务校验
     */
    private Boolean checkData() {
        // 获取分录数据
        final DynamicObjectCollection entryRows = this.getModel().getEntryEntity(ENTRYENTITY);
        // 选中的业务单元数据
        List<DynamicObject> hasSelect = entryRows.stream().filter(e -> e.getLong("bosorg.id") != 0L)
                .collect(Collectors.toList());
        // Unlike beforeF7Select, no row is exempted here, so any grid unit that already has a
        // stored mapping fails the check.
        final QFilter[] listedQFilters = {new QFilter("bosorg", "!=", 0), new QFilter("bosorg", "is not null", null),
                new QFilter("enable", "=", "1")};

        final Map<Object, DynamicObject> hasMatchListedCompanies = BusinessDataServiceHelper
                .loadFromCache("iba_listed_company", "bosorg", listedQFilters);

        // Without a map there is nothing to clash with, and the check passes.
        if (hasMatchListedCompanies == null) {
            return Boolean.TRUE;
        }

        List<Long> matchOrgIds = hasMatchListedCompanies.values().stream().map(e -> e.getLong("bosorg.id"))
                .collect(Collectors.toList());
        List<DynamicObject> hasMatchCheck = hasSelect.stream()
                .filter(e -> matchOrgIds.contains(e.getLong("bosorg.id")))
                .collect(Collectors.toList());
        if (hasMatchCheck.size() > 0) {
            // Names come from the clashing grid rows and are joined with "、" into one message.
            // Example: units A and B clash, giving "A、B".
            final List<String> names = hasMatchCheck.stream().map(e -> e.getString("bosorg.name"))
                    .collect(Collectors.toList());
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("业务单元“%s”已存在映射关系，请重新选择。",
                            "ListedOrgFormPlugin_2", "macc-iba-formplugin",
                            new Object[0]),
                    String.join("、", names)));
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    private void returnData() {
        final DynamicObjectCollection entryRows = this.getModel().getEntryEntity(ENTRYENTITY);
        // Every row is returned, including rows whose bosorg is still empty.
        final List<DynamicObject> rows = entryRows.stream().collect(Collectors.toList());
        // The data is handed back before the form closes, so the parent receives it together with
        // the close.
        this.getView().returnDataToParent(rows);
        this.getView().close();
    }
}
