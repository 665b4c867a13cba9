/*
 * Shows a popup where the user picks fields from a code-to-name map supplied by the opener, then
 * returns the picked ones. afterCreateNewData builds one field_entry row per map entry and caches
 * the map as JSON in the page cache. search clears the grid and rebuilds it from that cache, so
 * after the first load the cache is the only source of rows. afterBindData preselects rows whose
 * number appears in the comma-separated had_selectField parameter. The btnok click returns a map
 * of selected number to name to the parent and closes the view.
 */
package kd.macc.iba.system.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.plugin.AbstractFormPlugin;

import org.apache.commons.lang3.StringUtils;

public class IBAFieldselectPopupFormPlugin extends AbstractFormPlugin implements SearchEnterListener {

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // btnok must be registered before click can receive it. The search box's enter event is
        // routed to this class's search method.
        this.addClickListeners(new String[]{"btnok"});
        Search search = (Search) this.getControl("searchap");
        search.addEnterListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel model = this.getModel();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Map keys become the row number and values the row name; a null or empty map leaves the
        // grid empty.
        Map<String, String> availableFields = (Map<String, String>) formShowParameter.getCustomParam("param_available_field");
        if (availableFields != null && !availableFields.isEmpty()) {
            for (Map.Entry<String, String> field : availableFields.entrySet()) {
                int entryRow = model.createNewEntryRow("field_entry");
                model.setValue("name", field.getValue(), entryRow);
                model.setValue("number", field.getKey(), entryRow);
            }
        }

        // The cache keeps the full list so that search can restore or filter it after the rows are
        // deleted. This runs even when no fields were passed.
        this.getPageCache().put("selectFields", JSON.toJSONString(
                availableFields, SerializerFeature.DisableCircularReferenceDetect));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = this.getModel();
        int entryRowCount = model.getEntryRowCount("field_entry");
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String hadSelectField = (String) fsp.getCustomParam("had_selectField");
        // Selection is applied after binding, once the rows exist in the grid.
        if (StringUtils.isNotEmpty(hadSelectField)) {
            // The set drops duplicate numbers, and selectIdx is sized to it as an upper bound. For
            // example, had_selectField a,b,x against rows a,c,b gives indexes 0 and 2; j ends at
            // 2, and the unused slot is trimmed.
            Set<String> selectFieldSet = new HashSet<>(Arrays.asList(hadSelectField.split(",")));
            EntryGrid entryGrid = (EntryGrid) this.getControl("field_entry");
            int[] selectIdx = new int[selectFieldSet.size()];
            int j = 0;

            // The loop also stops early once as many rows as requested numbers have been matched.
            for (int i = 0; i < entryRowCount && j < selectIdx.length; ++i) {
                if (selectFieldSet.contains(model.getValue("number", i))) {
                    selectIdx[j++] = i;
                }
            }

            // only select the rows that actually matched
            entryGrid.selectRows(Arrays.copyOf(selectIdx, j), 0);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctl = (Control) evt.getSource();
        String key = ctl.getKey();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        switch (key) {
            case "btnok":
                int entryRowCount = model.getEntryRowCount("field_entry");
                EntryGrid entry = (EntryGrid) this.getControl("field_entry");
                int[] selectRows = entry.getSelectRows();
                // Keys are row numbers, so two selected rows with the same number keep only the
                // later name. The HashMap gives the parent no ordering.
                Map<String, String> choiceFields = new HashMap<>(entryRowCount);

                for (int selectRow : selectRows) {
                    choiceFields.put(model.getValue("number", selectRow).toString(), model.getValue("name", selectRow).toString());
                }

                // The changed flag is cleared because the rows were only built for display. The
                // selection then goes back to the parent before the view closes.
                model.setDataChanged(false);
                view.returnDataToParent(choiceFields);
                view.close();
                break;
            default:
                break;
        }
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        IDataModel model = this.getModel();
        model.deleteEntryData("field_entry");
        // Parsing into LinkedHashMap keeps the cached entries in their JSON order for the rebuilt
        // grid.
        String selectFieldJson = this.getPageCache().get("selectFields");
        Map<String, String> selectFieldMap = (Map) JSON.parseObject(
                selectFieldJson, LinkedHashMap.class);
        if (selectFieldMap == null) {
            return;
        }
        if (searchEnterEvent.getSearchFields() != null && !searchEnterEvent.getSearchFields().isEmpty()) {
            // Only the first search field's value list is used. A field gets a row when its name
            // contains a search value, compared case-sensitively with String.contains.
            ArrayList<String> searchValues = (ArrayList) ((Map) searchEnterEvent.getSearchFields().get(0)).get("value");
            Set<String> addedNumbers = new HashSet<>();
            for (String searchValue : searchValues) {
                for (Map.Entry<String, String> field : selectFieldMap.entrySet()) {
                    if (field.getValue().contains(searchValue) && addedNumbers.add(field.getKey())) {
                        int entryRow = model.createNewEntryRow("field_entry");
                        model.setValue("name", field.getValue(), entryRow);
                        model.setValue("number", field.getKey(), entryRow);
                    }
                }
            }
        } else {
            // With no search input, every cached field is restored, which undoes an earlier
            // filter.
            for (Map.Entry<String, String> entry : selectFieldMap.entrySet()) {
                int entryRow = model.createNewEntryRow("field_entry");
                model.setValue("name", entry.getValue(), entryRow);
                model.setValue("number", entry.getKey(), entryRow);
            }
        }

    }
}
