/*
 * Drives the list of iba_riskevent records: it seeds the filter panel, turns the panel's filter
 * values into one QFilter for the analysis view opened by RiskEventQingFormPlugin, and guards or
 * follows up the list operations. Closing a warning spans three callbacks in order:
 * beforeDoOperation rejects the selection if any row has the wrong status, afterDoOperation opens
 * the iba_closeevent dialog with the ids as "pkid", and closedCallBack saves the new status and a
 * remark entry. The "donothing" operation opens EventHandleFormPlugin under ACTION_PROCESS, and
 * closedCallBack refreshes the list when that dialog returns "btnok". setFilter widens the
 * main-org filter to all subordinate orgs.
 */
package kd.macc.iba.rsa;

import com.alibaba.fastjson.JSONArray;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterKeyValue;
import kd.bos.entity.filter.FilterKeyValueCollection;
import kd.bos.entity.filter.FilterKeyValueCollections;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.FilterContainerFilterValues;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.service.KDDateFormatUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.iba.helper.ComboItemHelper;
import kd.macc.iba.rsa.enums.RiskEventStatusEnum;

/**
 * 风险预警动态列表界面插件
 *
 */
public class RiskEventList extends AbstractListPlugin {

    /**
     * Action id that is passed to EventHandleFormPlugin.openHandle and matched again in
     * closedCallBack, so both places must use this same value.
     */
    private static final String ACTION_PROCESS = "process";

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // 风险评估单进入时，自动作为过滤条件
        String riskCheckForm = (String) this.getView().getFormShowParameter().getCustomParam("riskCheckForm");
        // The org and timetype defaults are overwritten only when the caller passed riskCheckForm;
        // otherwise the panel keeps its own defaults.
        if (StringUtils.isNotEmpty(riskCheckForm)) {
            FormShowParameter fsp = getView().getFormShowParameter();
            // The org id is read as a String, and the contains check compares it against the
            // column's existing defaults, so a match depends on those defaults also being Strings.
            String orgId = (String) fsp.getCustomParam("orgId");
            List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
            Object timeType = fsp.getCustomParam("timetype");
            for (FilterColumn column : commonFilterColumns) {
                if ("org.id".equals(column.getFieldName())) {
                    // 业务单元
                    if (!column.getDefaultValues().contains(orgId)) {
                        // Replaces the whole default list rather than adding to it, so the org
                        // filter narrows to the passed org alone.
                        column.setDefaultValues(new Object[]{orgId});
                    }
                } else if ("timetype".equals(column.getFieldName()) && timeType != null) {
                    // 过滤期间类型初始化
                    column.setDefaultValues(new Object[]{timeType});
                }
            }
        }
        // 风险等级过滤处理
        List<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        // Loads enabled levels keyed by id; the like pattern needs 1 as a comma-bounded item, so
        // ",1,3," matches while ",11," and "1," do not.
        Map<Object, DynamicObject> riskLevelMap = BusinessDataServiceHelper.loadFromCache("iba_risklevel", "id, name",
                new QFilter[]{new QFilter("apprange", "like", "%,1,%").and("enable", "=", "1")});
        for (FilterColumn filterColumn : commonFilterColumns) {
            String fieldName = filterColumn.getFieldName();
            // Only the risklevel.name column is rebuilt; its options become every level loaded
            // above, whatever the current org.
            if ("risklevel.name".equals(fieldName)) {
                List<ComboItem> comboItems = ComboItemHelper.createComboItemList(riskLevelMap.values());
                CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
                commonFilterColumn.setComboItems(comboItems);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if ("btn_qing".equals(key)) {
            RequestContext context = RequestContext.get();
            // Checks a permission item on iba_riskevent for the current user and org; a result of
            // zero or less is treated as denied, and the method returns before any filter is
            // built.
            int permission = PermissionServiceHelper.checkPermission(Long.valueOf(context.getUserId()), Long.valueOf(context.getOrgId()),
                    "rsa", "iba_riskevent", "16G+83U7CY=/");
            if (permission <= 0) {
                getView().showTipNotification(ResManager.loadKDString("没有轻分析权限，请联系管理员", "RiskEventList_0", "macc-iba-formplugin"));
                return;
            }
            // 应用给轻分析传递过滤条件
            QFilter filter = null;
            try {
                // assembleFilter throws ParseException only when a date filter value cannot be
                // parsed; it is rethrown here as a KDBizException carrying the same message.
                filter = assembleFilter();
            } catch (ParseException e) {
                throw new KDBizException(e, new ErrorCode("", ""), e.getMessage());
            }
            // A null filter means no conditions, and it is passed on as an empty string rather
            // than null.
            RiskEventQingFormPlugin.openQing(this, filter == null ? "" : filter.toSerializedString());
        }
    }

    /**
     * 组装过滤条件。
     */
    private QFilter assembleFilter() throws ParseException {
        // Reads the values cached by the control "filtercontainerap", not the live panel state.
        FilterContainer filterContainer = (FilterContainer) getControl("filtercontainerap");
        // 缓存的过滤条件，包括过滤方案
        FilterContainerFilterValues cachedFilterValues = filterContainer.getCachedFilterValues();

        // Only the "other" filter values are walked; the common filter column values are not read
        // here.
        FilterKeyValueCollections filterValueCollections = cachedFilterValues.getOtherFilterValues();
        List<FilterKeyValueCollection> filterValueCollectionList = filterValueCollections.getFilterValueCollection();

        ListShowParameter lsp = (ListShowParameter) getView().getFormShowParameter();
        String entityNumber = lsp.getBillFormId();
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        // Used only for date fields in non-scheme entries, where each value string is parsed into
        // a Date.
        DateFormat dateFormat = KDDateFormatUtils.getDateTimeFormat();

        // Accumulates every condition with AND; it stays null while nothing has produced a filter.
        QFilter result = null;
        for (FilterKeyValueCollection fkvc : filterValueCollectionList) {
            // The filter key belongs to the whole collection rather than to fkvc, so every entry
            // in one call takes this branch or none does.
            if ("schemefilter".equals(filterValueCollections.getFilterKey())) {
                // 过滤方案，使用 QFilter 需要处理的内容较多，使用 FilterBuilder 来处理
                FilterCondition fc = new FilterCondition();
                SimpleFilterRow row = new SimpleFilterRow();
                List<FilterKeyValue> keyValues = fkvc.getFilterKeyValues();
                for (FilterKeyValue fv : keyValues) {
                    // Every key's value is cast to a JSONArray, and the single-valued keys read
                    // only index 0.
                    JSONArray array = (JSONArray) fv.getValue();
                    switch (fv.getKey()) {
                        case "FieldName":
                            row.setFieldName(array.getString(0));
                            break;
                        case "Compare":
                            row.setCompareType(array.getString(0));
                            break;
                        case "Value":
                            List<FilterValue> valueList = new ArrayList<>(array.size());
                            for (Object o : array) {
                                FilterValue filterValue = new FilterValue();
                                filterValue.setValue(o);
                                valueList.add(filterValue);
                            }
                            row.setValue(valueList);
                            break;
                        case "Left":
                            row.setLeftBracket(array.getString(0));
                            break;
                        case "Right":
                            row.setRightBracket(array.getString(0));
                            break;
                        case "Logic":
                            row.setLogic(array.getString(0));
                            break;
                        case "id":  // 基础资料类型的字段，会返回 id
                            List<FilterValue> idValueList = new ArrayList<>(array.size());
                            for (Object o : array) {
                                FilterValue filterValue = new FilterValue();
                                filterValue.setValue(o);
                                idValueList.add(filterValue);
                            }
                            row.setBaseDataIds(idValueList);
                            break;
                    }
                }
                // Each entry becomes its own one-row FilterCondition, so its brackets and logic
                // act inside that row, and separate entries are joined only by the AND below.
                fc.addFilterRow(row);
                // Built against iba_riskevent metadata, not the list's own bill form id used for
                // the property lookups further down.
                FilterBuilder filterBuilder = new FilterBuilder(EntityMetadataCache.getDataEntityType("iba_riskevent"), fc);
                try {
                    filterBuilder.buildFilter(false);
                } catch (Exception ex) {
                    // Any build failure clears the builder's filter, so getQFilter returns null
                    // and this row adds no condition of its own.
                    filterBuilder.setQFilter(null);
                }
                QFilter qFilter = filterBuilder.getQFilter();
                if (result == null) {
                    result = qFilter;
                } else {
                    result = result.and(qFilter);
                }
                // Scheme entries never reach the plain-value handling below.
                continue;
            }
            // For non-scheme entries, FieldName gives the field, Value gives the values, and any
            // other key is read as the compare id, taken from its first element or null when the
            // array is empty.
            List<FilterKeyValue> keyValues = fkvc.getFilterKeyValues();
            String field = null;
            Object values = null;
            String compareId = null;
            for (FilterKeyValue fv : keyValues) {
                if ("FieldName".equals(fv.getKey())) {
                    if (fv.getValue() instanceof JSONArray) {
                        field = (String) ((JSONArray) fv.getValue()).get(0);
                    }
                } else if ("Value".equals(fv.getKey())) {
                    values = fv.getValue();
                } else {
                    // Because every other key lands here, the last such key in the list decides
                    // compareId.
                    if (fv.getValue() instanceof JSONArray) {
                        JSONArray ja = (JSONArray) fv.getValue();
                        compareId = ja.isEmpty() ? null : String.valueOf(ja.get(0));
                    }
                }
            }

            // An entry without a field or a value is dropped even if it carries a compare id.
            if (field == null || values == null) {
                continue;
            }

            // KEY 是 "Value" 时，值为 JSONArray 类型
            JSONArray valueArray = null;
            if (values instanceof JSONArray) {
                valueArray = (JSONArray) values;
            }
            // With a compare id, the row is built with an empty value list, so the Value array is
            // ignored and only the field and compare type shape the condition.
            if(StringUtils.isNotEmpty(compareId)){
                // 带比较符的条件，交由 FilterBuilder 构建
                FilterCondition fc = new FilterCondition();
                SimpleFilterRow row = new SimpleFilterRow("", compareId, field, "", "", new ArrayList<>());
                fc.addFilterRow(row);
                FilterBuilder filterBuilder = new FilterBuilder(EntityMetadataCache.getDataEntityType("iba_riskevent"), fc);
                try {
                    filterBuilder.buildFilter(false);
                } catch (Exception ex) {
                    filterBuilder.setQFilter(null);
                }
                QFilter qFilter = filterBuilder.getQFilter();
                if (result == null) {
                    result = qFilter;
                } else {
                    result = result.and(qFilter);
                }
                continue;
            }
            // Reached only without a compare id; an empty or non-array value adds nothing.
            if (valueArray == null || valueArray.isEmpty()) {
                continue;
            }

            List<Object> valueList = new ArrayList<>(valueArray.size());
            // Looked up in the list's own entity type, so a field missing there gives null, which
            // makes both checks false and sends its values through Long.valueOf.
            IDataEntityProperty property = mainEntityType.findProperty(field);
            // 是否是时间字段
            boolean isDate = property instanceof DateTimeProp;
            // 是否 ItemClassType 字段
            boolean isItemClassType = property instanceof ItemClassTypeProp;
            // Empty strings are skipped, dates are parsed, ItemClassType values are dropped, and
            // every other value must be a numeric id, since Long.valueOf throws on anything else.
            for (int i = 0; i < valueArray.size(); i++) {
                String val = valueArray.getString(i);
                if (StringUtils.isNotEmpty(val)) {
                    if (isDate) {
                        valueList.add(dateFormat.parse(val));
                    } else if(!isItemClassType) {  // ItemClassType 字段不处理
                        valueList.add(Long.valueOf(val));
                    }
                }
            }
            // When every value was dropped, for example all belonging to an ItemClassType field,
            // the entry adds nothing.
            if (valueList.isEmpty()) {
                continue;
            }

            QFilter filter;
            if (isDate) {
                // The first two parsed dates are inclusive bounds: values [a, b] give field >= a
                // and field <= b.
                filter = QFilter.of(field + " >= ? and " + field + " <= ?", valueList.get(0), valueList.get(1));
            } else {
                // With several values the filter uses in: ["12","15"] gives id in (12, 15); a
                // single ["12"] gives id = 12.
                filter = new QFilter(field, valueArray.size() > 1 ? "in" : "=",
                        valueArray.size() > 1 ? valueList.toArray(new Object[0]) : valueList.get(0));
            }
            if (result == null) {
                result = filter;
            } else {
                result = result.and(filter);
            }
        }

        // 上游传递进来的过滤条件
        ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
        // Conditions passed in by the caller of the list are ANDed after the panel conditions.
        List<QFilter> qFilterList = listShowParameter.getListFilterParameter().getQFilters();
        if (qFilterList != null && !qFilterList.isEmpty()) {
            for (QFilter filter : qFilterList) {
                if (result == null) {
                    result = filter;
                } else {
                    result = result.and(filter);
                }
            }
        }
        return result;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // Only a "process" callback that returns "btnok" shows success and refreshes; a "process"
        // callback with any other return data falls through to super.
        if (ACTION_PROCESS.equals(actionId) && "btnok".equals(returnData)) {
            // 标注成功后，刷新表单
            getView().showSuccessNotification(ResManager.loadKDString("标注成功。", "RiskEventList_1", "macc-iba-formplugin"));
            getView().invokeOperation("refresh");
        } else if ("closewarn".equals(actionId)) {
            //处理关闭返回值
            returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                // The map comes from the iba_closeevent dialog; "pkid" holds the JSON set of ids
                // that afterDoOperation serialized, and "closeexplain" holds the text the user
                // entered.
                Map<String, Object> returnDataMap = (Map<String, Object>) closedCallBackEvent.getReturnData();
                Set<Object> pkIds = SerializationUtils.fromJsonString(returnDataMap.get("pkid").toString(), Set.class);
                String closeExplain = returnDataMap.get("closeexplain").toString();
                //关闭预警，增加备注，修改状态
                DynamicObject[] load = BusinessDataServiceHelper.load(pkIds.stream().map(pk -> Long.parseLong(String.valueOf(pk))).distinct().toArray(), MetadataServiceHelper.getDataEntityType("iba_riskevent"));
                for (DynamicObject dyn : load) {
                    // Every loaded event gets the CLOSE status plus a new remark row recording the
                    // same status, the explanation, the current time and the current user.
                    dyn.set("status", RiskEventStatusEnum.CLOSE.getCode());
                    DynamicObjectCollection remarkEntryEntity = dyn.getDynamicObjectCollection("remarkentryentity");
                    DynamicObject entry = new DynamicObject(remarkEntryEntity.getDynamicObjectType());
                    entry.set("remarkstatus", RiskEventStatusEnum.CLOSE.getCode());
                    entry.set("processremark", closeExplain);
                    entry.set("remarkdate", new Date());
                    entry.set("remarkuser", RequestContext.get().getCurrUserId());
                    remarkEntryEntity.add(entry);
                }
                // All events are saved in one call, then the list refreshes to show the new
                // status.
                SaveServiceHelper.save(load);
                getView().invokeOperation("refresh");
            }
        } else {
            super.closedCallBack(closedCallBackEvent);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Closing is cancelled if any selected event has a status other than "1"; their bill
        // numbers are collected for the message.
        if ("closewarn".equals(operateKey)) {
            ListSelectedRowCollection selectedRows = getSelectedRows();
            Set<Object> eventIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
            List<String> tipBillNos = new ArrayList<>(10);
            try (DataSet rows = QueryServiceHelper.queryDataSet("kd.data.rsa.formplugin.risksetting.RiskEventList", "iba_riskevent", "billno",
                    new QFilter[]{
                            new QFilter("id", "in", eventIds).and("status", "!=", RiskEventStatusEnum.PROCESSED.getCode())}, null)){
                while (rows.hasNext()) {
                    tipBillNos.add(rows.next().getString(0));
                }
            }
            // A single offender goes into a short tip, while several are listed in a message box;
            // both cases refresh the list and cancel the operation.
            if (tipBillNos.size() == 1) {
                getView().showTipNotification(String.format(ResManager.loadKDString("所选的风险预警：%s 的状态不是已处理状态，不允许关闭。", "RiskEventList_2", "macc-iba-formplugin"), tipBillNos.get(0)));
                getView().invokeOperation("refresh");
                args.setCancel(true);
            } else if (tipBillNos.size() > 1) {
                // The list prints as "[A, B]", and the substring strips the brackets, leaving "A,
                // B".
                String tips = tipBillNos.toString();
                getView().showMessage(ResManager.loadKDString("所选的风险预警中，存在以下的预警不是已处理状态，不允许关闭。", "RiskEventList_3", "macc-iba-formplugin"), tips.substring(1, tips.length() - 1), MessageTypes.Default);
                getView().invokeOperation("refresh");
                args.setCancel(true);
            }
        } else if ("createriskwork".equals(operateKey)) {
            // Selected rows are reduced to distinct primary keys, so more than one key cancels the
            // operation before any load.
            Set<Object> selectDataSet = args.getListSelectedData().stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
            if (selectDataSet.size() > 1) {
                getView().showTipNotification(ResManager.loadKDString("每次只允许选择一个风险预警生成风险事件。", "RiskEventList_4", "macc-iba-formplugin"));
                args.setCancel(true);
                return;
            }
            ListSelectedRow selectedRow = args.getListSelectedData().get(0);
            DynamicObject riskEvent = BusinessDataServiceHelper.loadSingleFromCache(selectedRow.getPrimaryKeyValue(), "iba_riskevent");
            // Only statuses "1" and "3" pass this check, and "3" is then refused by the next
            // branch, so only "1" proceeds; a null record passes both checks.
            if (riskEvent != null && (!RiskEventStatusEnum.CLOSE.getCode().equals(riskEvent.get("status")) && !RiskEventStatusEnum.PROCESSED.getCode().equals(riskEvent.get("status")))) {
                getView().showTipNotification(String.format(ResManager.loadKDString("所选的风险预警：%s的状态不是已处理状态，不允许生成风险事件。", "RiskEventList_5", "macc-iba-formplugin"), riskEvent.get("billno")));
                args.setCancel(true);
            } else if (riskEvent != null && RiskEventStatusEnum.CLOSE.getCode().equals(riskEvent.get("status"))){
                // 预警状态为 已关闭时，也不允许生成风险事件
                getView().showErrorNotification(ResManager.loadKDString("该风险预警已关闭。", "RiskEventList_6", "macc-iba-formplugin"));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        IFormView view = getView();
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // Reacts only after a successful "donothing" operation, using the rows still selected in
        // the list.
        if ("donothing".equals(operateKey) && operationResult != null && operationResult.isSuccess()) {
            ListSelectedRowCollection selectedRows = getSelectedRows();
            if (selectedRows.size() >= 1) {
                // The org of the first selected row is used for the whole batch.
                long orgId = selectedRows.get(0).getMainOrgId();
                Object[] pks = new Object[selectedRows.size()];
                int index = 0;
                for (ListSelectedRow row : selectedRows) {
                    pks[index++] = row.getPrimaryKeyValue();
                }

                //仅允许对未处理和处理中做状态标注
                List<Object> noProcessIds = QueryServiceHelper.queryPrimaryKeys("iba_riskevent", new QFilter[]{new QFilter("id", "in", pks),
                        new QFilter("status", "in", Arrays.asList(RiskEventStatusEnum.PROCESSED.getCode(), RiskEventStatusEnum.CLOSE.getCode()))}, null, -1);
                if (!noProcessIds.isEmpty()) {
                    view.showTipNotification(ResManager.loadKDString("仅允许对未处理和处理中事件做状态标注。", "RiskEventList_7", "macc-iba-formplugin"));
                    return;
                }

                // The handle dialog closes back through closedCallBack under ACTION_PROCESS.
                EventHandleFormPlugin.openHandle(pks, this, ACTION_PROCESS, orgId);
            }
        }  else if ("closewarn".equals(operateKey) && operationResult != null && operationResult.isSuccess()) {
            // The keys of this map are the primary keys the operation returned; they are
            // serialized into "pkid", which closedCallBack parses back into Long ids.
            Map<Object, String> billNos = operationResult.getBillNos();
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("iba_closeevent");
            fsp.setCaption(ResManager.loadKDString("关闭预警", "RiskEventList_8", "macc-iba-formplugin"));

            fsp.setCustomParam("pkid", SerializationUtils.toJsonString(billNos.keySet()));

            // Uses the operate key "closewarn" as the action id, which is the value closedCallBack
            // checks for.
            fsp.setCloseCallBack(new CloseCallBack(this, operateKey));
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            view.showForm(fsp);
        } else if ("trackuprisk".equals(operateKey) && operationResult != null && operationResult.isSuccess()) {
            //上查风险单
            ListSelectedRowCollection selectedRows = getSelectedRows();
            if (selectedRows == null || selectedRows.isEmpty()) {
                return;
            }

            // Primary keys are cast to Long, so rows whose key is of another type would fail here.
            Set<Long> riskEventIdSet = selectedRows.stream().map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toSet());
            QFilter riskFilter = new QFilter("id", "in", riskEventIdSet);
            // At most 10000 rows are read for the linked risk.id values.
            DynamicObjectCollection query = QueryServiceHelper.query("iba_riskevent", "risk.id", new QFilter[]{riskFilter}, null, 10000);

            // Duplicate risk ids collapse in the set, so each linked risk is listed once.
            Set<Object> riskIds = query.stream().map(v -> v.get("risk.id")).collect(Collectors.toSet());
            if (riskIds.isEmpty()) {
                view.showTipNotification(ResManager.loadKDString("没有关联数据。", "RiskEventList_9", "macc-iba-formplugin"));
                return;
            }
            LinkQueryPkIdCollection linkQueryPkIdCollection = new LinkQueryPkIdCollection();
            riskIds.forEach(linkQueryPkIdCollection::addLinkQueryPkId);

            ListShowParameter lsp = new ListShowParameter();
            lsp.setCaption(ResManager.loadKDString("上查-风险单", "RiskEventList_10", "macc-iba-formplugin"));
            lsp.setLinkQueryPkIdCollection(linkQueryPkIdCollection);
            lsp.setBillFormId("iba_risk");
            lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // Opens the iba_risk list on a new main tab, limited to the collected ids and with org
            // isolation on.
            lsp.setIsolationOrg(true);
            view.showForm(lsp);
        } else if ("diseffective".equals(operateKey) && operationResult != null && operationResult.isSuccess()){
            //失效成功
            view.showSuccessNotification(ResManager.loadKDString("失效成功。", "RiskEventList_11", "macc-iba-formplugin"));
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        QFilter mainOrgQFilter = e.getMainOrgQFilter();
        if (mainOrgQFilter == null) {
            return;
        }
        // Only a List value is widened; a single org value leaves the filter as the base class set
        // it.
        Object value = mainOrgQFilter.getValue();
        if (value instanceof List) {
            List<Long> orgIdList = (List<Long>) value;
            if (!orgIdList.isEmpty()) {
                // 主组织过滤扩展到所有下级组织
                List<Long> subOrgList = OrgUnitServiceHelper.getAllSubordinateOrgs(
                        "15", orgIdList, true);

                QFilter orgFilter = new QFilter("org.id", "in", subOrgList);
                e.setMainOrgQFilter(orgFilter);
            }
        }
    }
}
