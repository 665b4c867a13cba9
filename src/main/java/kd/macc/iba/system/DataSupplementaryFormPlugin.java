/*
 * Landing page for data supplementary entry. A card entry lists analysis models with their
 * analysis systems, and clicking a card opens that model's data table as a list inside the
 * listflex container. afterCreateNewData fills the cards and clicks the first one. The search box
 * rebuilds the cards with a name or number filter. preOpenForm cancels opening when the license
 * check fails. The embedded list's page id is kept in the page cache so that the list can be
 * closed when opening another model fails.
 */
package kd.macc.iba.system;

import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.iba.faf.designer.ModelBusinessServiceHelper;
import kd.macc.iba.faf.designer.SupplementaryPermissionServiceHelper;
import kd.macc.iba.faf.designer.model.ModelBusinessDynamic;
import kd.macc.iba.util.LicenseUtil;

import org.apache.commons.lang3.StringUtils;

public class DataSupplementaryFormPlugin extends AbstractFormPlugin implements SearchEnterListener, RowClickEventListener {

    @Override
    public void initialize() {
        super.initialize();
        CardEntry cardEntry = this.getControl("entryentity");
        // The row-click listener is added here so that card clicks reach entryRowClick.
        cardEntry.addRowClickListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Search search = this.getControl("searchap");
        search.addEnterListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        this.refreshLeftGuideList(null);
        // With no models, a tip says where to create them. Otherwise the first card is selected
        // and its click is fired, so the list appears without user action.
        if (this.getModel().getEntryRowCount("entryentity") == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("未发现已创建数据表的分析模型，请前往“分析体系-分析模型”中创建。",
                    "DataSupplementaryFormPlugin_0", "macc-iba-formplugin", new Object[0]));
        } else {
            CardEntry cardEntry = this.getControl("entryentity");
            cardEntry.selectRows(0, true);
            cardEntry.entryRowClick(0);
        }
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        this.refreshLeftGuideList(searchEnterEvent.getText());
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("entryentity".equals(key)) {
            this.showModelListForm();
        }
    }

    private void showModelListForm() {
        try {
            Set<Long> permOrgs = SupplementaryPermissionServiceHelper.getImportDataToModelAllPermOrgs(this.getView());
            // An empty set means no permission and stops here. A null set passes this check and
            // skips the organization filter further down.
            if (permOrgs != null && permOrgs.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("您没有数据补录的查询权限，请联系管理员添加权限。",
                        "DataSupplementaryFormPlugin_1", "macc-iba-formplugin", new Object[0]));
                return;
            }
            // The model id is taken from the currently selected card row.
            int entryIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            Long modelId = (Long) this.getModel().getValue("modelid", entryIndex);
            ModelBusinessDynamic businessDynamic = ModelBusinessDynamic.create(modelId);
            // Any exception from here on falls into the catch block, which reports the message.
            businessDynamic.validToUse();
            ListShowParameter lsp = new ListShowParameter();
            lsp.setBillFormId(businessDynamic.getTableNumber_d());
            lsp.setFormId("bos_list");
            lsp.getOpenStyle().setShowType(ShowType.InContainer);
            lsp.getOpenStyle().setTargetKey("listflex");
            List<QFilter> qFilters = lsp.getListFilterParameter().getQFilters();
            // Only rows whose importbatch differs from a single space are listed.
            qFilters.add(new QFilter("importbatch", "!=", " "));
            if (permOrgs != null) {
                // The organization field name comes from the model, so the filter column differs
                // per model.
                qFilters.add(new QFilter(businessDynamic.getOrgNumber(), "in", permOrgs));
            }
            getView().showForm(lsp);
            // The page id is cached so the catch block can find this embedded list on a later
            // failure.
            getPageCache().put("listFlexPageId", lsp.getPageId());
        } catch (Exception ex) {
            LogFactory.getLog(DataSupplementaryFormPlugin.class).error("showModelListForm", ex);
            getView().showErrorNotification(ex.getMessage());
            // On failure, the list left open by an earlier click is closed so that it no longer
            // shows another model's data. sendFormAction pushes the close to the client.
            String listFlexPageId = getPageCache().get("listFlexPageId");
            if (listFlexPageId != null) {
                IFormView listFlexView = this.getView().getView(listFlexPageId);
                if (listFlexView != null) {
                    listFlexView.invokeOperation("close");
                    this.getView().sendFormAction(listFlexView);
                }
            }
        }
    }

    private void refreshLeftGuideList(String searchText) {
        QFilter qFilter = ModelBusinessServiceHelper.getAllModelQFilter(null);
        if (StringUtils.isNotEmpty(searchText)) {
            // For example, the search text "cost" becomes "%cost%" and is matched against model
            // name and number and analysis-system name and number.
            String likeStr = String.format("%%%s%%", searchText);
            QFilter likeOr = new QFilter("name", "like", likeStr)
                    .or("number", "like", likeStr)
                    .or("analysis_system.name", "like", likeStr)
                    .or("analysis_system.number", "like", likeStr);
            qFilter.and(likeOr);
        }

        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // Sorting by system id, then model id, both descending, keeps models of one system next to
        // each other. The DataSet is closed by try-with-resources.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("data_supplement_list", "iba_analysismodel",
                "id,name,analysis_system.id,analysis_system.name", qFilter.toArray(), "analysis_system.id desc, id desc")) {
            // The cards are deleted and rebuilt between beginInit and endInit, and the view is
            // refreshed explicitly afterwards.
            model.beginInit();
            model.deleteEntryData("entryentity");
            for (Row row : dataSet) {
                int entryIndex = model.createNewEntryRow("entryentity");
                model.setValue("systemid", row.get("analysis_system.id"), entryIndex);
                model.setValue("systemname", row.get("analysis_system.name"), entryIndex);
                model.setValue("modelid", row.get("id"), entryIndex);
                model.setValue("modelname", row.get("name"), entryIndex);
            }
            model.endInit();
            view.updateView("entryentity");
        }
    }


    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        String bizAppId = ShowFormHelper.getBizAppId(e.getFormShowParameter());
        String formId = e.getFormShowParameter().getFormId();
        LicenseCheckResult checkResult = LicenseUtil.Check(bizAppId, formId);
        boolean hasLicense = checkResult.getHasLicense();
        // The cancel message and the replacement form both come from the license check result.
        e.setCancel(!hasLicense);
        e.setCancelMessage(checkResult.getMsg());
        e.setCancelFormShowParameter(checkResult.getCancelFormShowParameter());
    }
}
