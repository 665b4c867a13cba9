/*
 * Handles the filter schema of an analysis model. Choosing a model rebuilds the dimension filter
 * entry with one row per model dimension. The rows for the model's organisation and period
 * dimensions are then locked to a fixed compare type. Clicking a row's value text opens a
 * dimension F7, and the dialog's result returns through closedCallBack into the text and tag
 * columns. refreshLock runs after data binding and after each rebuild, so the locks always match
 * the rows now loaded.
 */
package kd.macc.iba.system.imodel;

import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.macc.iba.bservice.helper.ViewHelper;
import kd.macc.iba.faf.bservice.system.Dimension;
import kd.macc.iba.faf.common.FAFUtils;
import kd.macc.iba.faf.designer.model.IndexModelBusinessDynamic;
import kd.macc.iba.faf.dto.ChangeDataDTO;
import kd.macc.iba.faf.dto.TagTextFiledData;
import kd.macc.iba.faf.fas.enums.FAFParamsCompareEnum;

/**
 * 分析模型维度过滤条件
 *
 */
public class IBAIndexModelSchemaEdit extends AbstractFormPlugin {
    /**
     * Entry key shared by click, closedCallBack, initEntryFilter and refreshLock; click takes the
     * F7 target row from this entry's current row.
     */
    public static final String ENTRY_FILTER  = "dimensionfilter";
    /**
     * The text column shows the picked values and the tag column holds them; propertyChanged
     * clears the two together.
     */
    public static final String F_E_VALUE_TEXT = "comparevdesc";
    public static final String F_E_VALUE_tag = "comparev_tag";
    private static final String F_E_COMPARETYPE = "comparetype";

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // Only the value text column gets a click listener, and click ignores every other key.
        this.addClickListeners(F_E_VALUE_TEXT);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Reapplies the organisation and period row locks to the rows just bound.
        this.refreshLock();
    }




    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ChangeDataDTO changeDataDTO = new ChangeDataDTO(e);
        if ("number".equals(name)) {
            String number = (String) this.getModel().getValue("number");
            // Lower-casing is idempotent, so a repeated change carrying the already lower-cased
            // value leaves it unchanged.
            number = StringUtils.lowerCase(number);
            this.getModel().setValue("number", number);
        } else if ("system".equals(name)) {
            // Changing the system drops the chosen model.
            this.getModel().setValue("indexmodel", null);
        } else if ("indexmodel".equals(name)) {
            // The entry is rebuilt before refreshLock so the locks are applied to the new rows.
            this.initEntryFilter();
            refreshLock();
        } else if (F_E_VALUE_TEXT.equals(name)) {
            // When the new text is null or an empty string, the same row's tag is cleared, so stored
            // values never outlive their display.
            if (changeDataDTO.getNewValue() == null || StringUtils.isEmpty(String.valueOf(changeDataDTO.getNewValue()))) {
                this.getModel().setValue(F_E_VALUE_tag, null, changeDataDTO.getRowIndex());
            }
        } else if (F_E_COMPARETYPE.equals(name)) {
            // A new compare type invalidates the picked values, so both text and tag of that row
            // are cleared.
            this.getModel().setValue(F_E_VALUE_TEXT, null, changeDataDTO.getRowIndex());
            this.getModel().setValue(F_E_VALUE_tag, null, changeDataDTO.getRowIndex());

        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        IDataModel model = this.getModel();
        if (F_E_VALUE_TEXT.equals(key)) {
            int rowIndex = model.getEntryCurrentRowIndex(ENTRY_FILTER);
            Object pkvalue = model.getValue("dimension_id", rowIndex);
            // A null or 0L dimension id means no dimension is chosen on this row; the user is
            // warned and no dialog opens.
            if (pkvalue == null || pkvalue.equals(0L)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择“维度”。", "IBAIndexModelSchemaEdit_0", "macc-iba-formplugin", new Object[0]));
                return;
            }
            Object value = this.getModel().getValue(F_E_COMPARETYPE, rowIndex);

            // The F7 opens only for the COMPARE_IN_0 compare type; for other types the click does
            // nothing.
            if (FAFParamsCompareEnum.COMPARE_IN_0.eq(value)) {
                // Reads the current row's text and tag pair so the dialog can start from the
                // existing selection.
                TagTextFiledData data = new TagTextFiledData(F_E_VALUE_TEXT, F_E_VALUE_tag).pickValue(getModel(), ENTRY_FILTER);
                ViewHelper.showDimensionF7(this,pkvalue,data);
            }
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        try {
            String actionId = e.getActionId();
            // Returned values are written between beginInit and endInit, and the entry is then
            // repainted explicitly with updateView.
            this.getModel().beginInit();
            // Only this dialog action with non-null return data is written; a dialog closed
            // without data still ends init and refreshes the entry.
            if ("actionid_set_value_by_dialog".equals(actionId) && e.getReturnData()!=null) {
                TagTextFiledData data = new TagTextFiledData(F_E_VALUE_TEXT, F_E_VALUE_tag).cast(e.getReturnData());
                data.callBackValue(e.getReturnData());
                data.fillValue(getModel());
            }
            this.getModel().endInit();
            this.getView().updateView(ENTRY_FILTER);
        }catch (Exception ex){
            // A failure while casting or filling the returned data is shown to the user instead of
            // propagating.
            ViewHelper.showNotification(this.getView(), "", ex);
        }

    }


    /**
     * 初始化过滤分录
     */
    private void initEntryFilter() {

        getModel().beginInit();

        // Old rows are removed unconditionally, so a model that is cleared or not a DynamicObject
        // leaves an empty entry.
        this.getModel().deleteEntryData(ENTRY_FILTER);
        Object indexmodel = this.getModel().getValue("indexmodel");
        if (indexmodel instanceof DynamicObject) {
            IndexModelBusinessDynamic dynamic = IndexModelBusinessDynamic.create(((DynamicObject) indexmodel).getPkValue());
            List<Dimension> dimensions = dynamic.getDimensions();
            if (!dimensions.isEmpty()) {
                // rowIndexes[i] is the index of the row created for dimensions.get(i); three
                // dimensions give three rows, each with its dimension id and compare type "9".
                int[] rowIndexes = this.getModel().batchCreateNewEntryRow(ENTRY_FILTER, dimensions.size());
                for (int i = 0; i < rowIndexes.length; i++) {
                    this.getModel().setValue("dimension", dimensions.get(i).getID(), rowIndexes[i]);
                    this.getModel().setValue("comparetype", "9", rowIndexes[i]);

                }
            }
        }

        getModel().endInit();

        this.getView().updateView(ENTRY_FILTER);
    }

    private void refreshLock() {
        // Runs only when an index model id is set; with no model the rows keep their current
        // enable state.
        Object indexmodelId = this.getModel().getValue("indexmodel_id");
        if (FAFUtils.idNotNull(indexmodelId)) {
            IndexModelBusinessDynamic dynamic = IndexModelBusinessDynamic.create(indexmodelId);
            DynamicObjectCollection collection = this.getModel().getEntryEntity(ENTRY_FILTER);
            for (int i = 0; i < collection.size(); i++) {
                DynamicObject entry = collection.get(i);
                // Rows for the model's org field or period field are forced to "9" and disabled;
                // every other row is re-enabled explicitly, because enable state is set per row
                // index.
                if (Objects.equals(dynamic.getOrgField().getID(), entry.get("dimension_id"))) {
                    this.getModel().setValue(F_E_COMPARETYPE, "9", i);
                    this.getView().setEnable(false, i, F_E_COMPARETYPE);
                } else if (Objects.equals(dynamic.getPeriodField().getID(), entry.get("dimension_id"))) {
                    this.getModel().setValue(F_E_COMPARETYPE, "9", i);
                    this.getView().setEnable(false, i, F_E_COMPARETYPE);
                } else {
                    this.getView().setEnable(true, i, F_E_COMPARETYPE);
                }

            }
            this.getView().updateView(ENTRY_FILTER);
        }
    }


}
