// Stands in for the platform's form opening sequence: creates the view, model and plug-ins a form's metadata names and fires the opening events in order.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.ReportShowParameter;

public class FormOpener {
    private FormOpener() {
    }

    /**
     * Opens a form: view, model and plug-ins from its metadata, then initialize, registerListener,
     * preOpenForm (a cancel shows its message and leaves the view closed), loadCustomControlMetas,
     * new data (createNewData/afterCreateNewData) or the given pk (afterLoadData), beforeBindData,
     * afterBindData; a list then runs its first query (setFilter).
     */
    public static IFormView open(FormShowParameter parameter, IFormView parent) {
        FormConfig config = FormMetadataCache.getFormConfig(parameter.getFormId());
        String kind = config.getKind();
        FormView view;
        FormConfig dataConfig = config;
        List<String> plugIns;
        if (parameter instanceof ListShowParameter || "list".equals(kind) || "treelist".equals(kind)) {
            String billFormId = parameter instanceof ListShowParameter ? ((ListShowParameter) parameter).getBillFormId() : null;
            if (billFormId == null) {
                billFormId = config.getBillFormId();
            }
            dataConfig = FormMetadataCache.getFormConfig(billFormId);
            plugIns = config.isDeclared() && !"entity".equals(kind) && !"bill".equals(kind) && !"basedata".equals(kind)
                    ? config.getPlugins(true) : dataConfig.getListPlugins();
            view = new ListView(billFormId);
            if (!(parameter instanceof ListShowParameter)) {
                ListShowParameter listParameter = copy(parameter, new ListShowParameter());
                listParameter.setBillFormId(billFormId);
                parameter = listParameter;
            }
        } else {
            plugIns = config.getPlugins(false);
            if (parameter instanceof ReportShowParameter || "report".equals(kind)) {
                view = new ReportView();
                if (!(parameter instanceof ReportShowParameter)) {
                    parameter = copy(parameter, new ReportShowParameter());
                }
            } else if (parameter instanceof BillShowParameter || "bill".equals(kind) || "basedata".equals(kind)) {
                view = new BillView();
                if (!(parameter instanceof BillShowParameter)) {
                    parameter = copy(parameter, new BillShowParameter());
                }
            } else {
                view = new FormView();
            }
        }
        view.initialize(parameter, config, parent);
        view.setModel(new FormDataModel(dataConfig.getEntityTypeId()));
        for (String className : plugIns) {
            view.addPlugIn(newPlugIn(className));
        }
        List<AbstractFormPlugin> all = new ArrayList<>(view.getPlugIns());
        for (AbstractFormPlugin plugIn : all) {
            plugIn.initialize();
        }
        kd.bos.entity.datamodel.events.GetEntityTypeEventArgs typeArgs = new kd.bos.entity.datamodel.events.GetEntityTypeEventArgs(
                kd.bos.entity.EntityMetadataCache.getDataEntityType(dataConfig.getEntityTypeId()));
        for (AbstractFormPlugin plugIn : all) {
            plugIn.getEntityType(typeArgs);
        }
        if (typeArgs.getNewEntityType() != null) {
            // a plug-in extended the form's entity type (e.g. entry columns added at run time)
            ((FormDataModel) view.getModel()).setEntityType(typeArgs.getNewEntityType());
        }
        for (AbstractFormPlugin plugIn : all) {
            plugIn.registerListener(new EventObject(view));
        }
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(parameter);
        for (AbstractFormPlugin plugIn : all) {
            plugIn.preOpenForm(preOpen);
        }
        if (preOpen.isCancel()) {
            view.cancelOpen(preOpen.getCancelMessage());
            return view;
        }
        LoadCustomControlMetasArgs customMetas = new LoadCustomControlMetasArgs(parameter);
        for (AbstractFormPlugin plugIn : all) {
            plugIn.loadCustomControlMetas(customMetas);
        }
        if (!customMetas.getItems().isEmpty()) {
            view.addAction("customControlMetas " + com.alibaba.fastjson.JSON.toJSONString(customMetas.getItems()));
        }
        if (view instanceof ListView) {
            // A list has no bill data of its own, but its plug-ins still hear that the page's data is ready.
            for (AbstractFormPlugin plugIn : all) {
                plugIn.afterCreateNewData(new EventObject(view));
            }
            bindData(view);
            ((ListView) view).refresh();
        } else {
            createData(view, parameter.getPkId());
            if (view instanceof ReportView) {
                ((ReportView) view).applyFilterToModel();
            }
            bindData(view);
        }
        return view;
    }

    /** The given show parameter as the kind of parameter its form needs. */
    private static <T extends FormShowParameter> T copy(FormShowParameter from, T to) {
        to.setFormId(from.getFormId());
        to.setPageId(from.getPageId());
        to.setParentPageId(from.getParentPageId());
        to.setParentFormId(from.getParentFormId());
        to.setAppId(from.getAppId());
        to.setCaption(from.getCaption());
        to.setStatus(from.getStatus());
        to.setPkId(from.getPkId());
        to.setCustomParams(from.getCustomParams());
        to.setOpenStyle(from.getOpenStyle());
        to.setCloseCallBack(from.getCloseCallBack());
        return to;
    }

    private static AbstractFormPlugin newPlugIn(String className) {
        try {
            return (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create plug-in " + className, e);
        }
    }

    /** Loads the given pk (afterLoadData), else starts new data (createNewData, afterCreateNewData). */
    public static void createData(FormView view, Object pk) {
        IDataModel model = view.getModel();
        List<AbstractFormPlugin> all = new ArrayList<>(view.getPlugIns());
        if (pk != null) {
            model.load(pk);
            for (AbstractFormPlugin plugIn : all) {
                plugIn.afterLoadData(new EventObject(view));
            }
            return;
        }
        BizDataEventArgs bizData = new BizDataEventArgs(view);
        for (AbstractFormPlugin plugIn : all) {
            plugIn.createNewData(bizData);
        }
        if (bizData.getDataEntity() instanceof DynamicObject && model instanceof FormDataModel) {
            ((FormDataModel) model).setDataEntity((DynamicObject) bizData.getDataEntity());
        } else {
            model.createNewData();
        }
        // a group opened from a tree node ("parentid") starts under that node
        Object parentId = view.getFormShowParameter().getCustomParam("parentid");
        if (parentId != null && model.getDataEntity().getDataEntityType().getProperties().get("parent") != null) {
            model.setValue("parent", Long.valueOf(parentId.toString()));
        }
        for (AbstractFormPlugin plugIn : all) {
            plugIn.afterCreateNewData(new EventObject(view));
        }
    }

    public static void bindData(FormView view) {
        List<AbstractFormPlugin> all = new ArrayList<>(view.getPlugIns());
        for (AbstractFormPlugin plugIn : all) {
            plugIn.beforeBindData(new EventObject(view));
        }
        for (AbstractFormPlugin plugIn : all) {
            plugIn.afterBindData(new EventObject(view));
        }
    }
}
