// Stands in for the platform's form view: holds an open form's show parameter, model, plug-ins, controls and page cache, keeps what it shows, runs operations, and opens forms.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Imitates a form view with no client: shown messages, confirm boxes, visibility and enable
 * changes, opened forms and operation outcomes are recorded as text lines on the client proxy, and
 * takeActions hands those lines out instead of anything reaching a screen. initialize registers
 * each view under its page id in a static map. A form passed to showForm is only kept as a
 * parameter, and FormOpener builds it the first time getView asks for that page id. Confirm boxes
 * wait in pendingConfirms until answerConfirm. close passes the returned data to a parent FormView
 * through fireClosedCallBack.
 */
public class FormView implements IFormView {
    private static final Map<String, IFormView> VIEWS = new ConcurrentHashMap<>();
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control", "kd.bos.form.field",
        "kd.bos.form.container", "kd.bos.form.cardentry", "kd.bos.ext.form.control", "kd.bos.filter", "kd.bos.list",
        "kd.bos.report", "kd.bos.report.filter"};

    /** The controls every list, report or tree form has under the same key. */
    private static final Map<String, String> STANDARD_CONTROLS = new HashMap<>();

    static {
        STANDARD_CONTROLS.put("billlistap", "BillList");
        STANDARD_CONTROLS.put("reportlistap", "ReportList");
        STANDARD_CONTROLS.put("filtercontainerap", "FilterContainer");
        STANDARD_CONTROLS.put("reportfilterap", "ReportFilter");
        STANDARD_CONTROLS.put("toolbarap", "Toolbar");
        STANDARD_CONTROLS.put("tbmain", "Toolbar");
        STANDARD_CONTROLS.put("treeview", "TreeView");
    }

    private FormShowParameter showParameter;
    private FormConfig config;
    private IDataModel model;
    private IFormView parentView;
    private PageCache pageCache;
    private ClientViewProxy proxy;
    private final List<AbstractFormPlugin> plugIns = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enable = new HashMap<>();
    private final Map<String, FormShowParameter> shownForms = new LinkedHashMap<>();
    private final Map<String, Object[]> pendingConfirms = new LinkedHashMap<>();
    private Object returnData;
    private boolean closed;

    /** Sets the view up for a show parameter; FormOpener calls it before any event. */
    public void initialize(FormShowParameter parameter, FormConfig formConfig, IFormView parent) {
        this.showParameter = parameter;
        this.config = formConfig;
        this.parentView = parent;
        this.pageCache = new PageCache(parameter.getPageId());
        this.proxy = new ClientViewProxy(parameter.getFormId());
        VIEWS.put(parameter.getPageId(), this);
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    public FormConfig getFormConfig() {
        return config;
    }

    protected void addAction(String line) {
        proxy.addAction(line);
    }

    /** The lines this view showed since the last take. */
    public List<String> takeActions() {
        return proxy.takeActions();
    }

    @Override
    public String getPageId() {
        return showParameter.getPageId();
    }

    @Override
    public String getFormId() {
        return showParameter.getFormId();
    }

    @Override
    public String getEntityId() {
        return config == null ? getFormId() : config.getEntityTypeId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type.isInstance(proxy)) {
            return (T) proxy;
        }
        if (type.isInstance(pageCache)) {
            return (T) pageCache;
        }
        if (type.isInstance(model)) {
            return (T) model;
        }
        return null;
    }

    @Override
    public List<AbstractFormPlugin> getPlugIns() {
        return plugIns;
    }

    public void addPlugIn(AbstractFormPlugin plugIn) {
        plugIn.setView(this);
        plugIns.add(plugIn);
        if (model != null) {
            model.addDataModelChangeListener(plugIn);
        }
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    /** The open view of a page; a form this view showed opens on first use. */
    @Override
    public IFormView getView(String pageId) {
        if (pageId == null) {
            return null;
        }
        IFormView view = VIEWS.get(pageId);
        if (view == null && shownForms.containsKey(pageId)) {
            // map and object parameters reach the new page serialised, as the JSON objects the client hands back
            Map<String, Object> params = shownForms.get(pageId).getCustomParams();
            for (Map.Entry<String, Object> param : params.entrySet()) {
                Object value = param.getValue();
                if (value instanceof Map && !(value instanceof com.alibaba.fastjson.JSONObject)
                        || value != null && !value.getClass().getName().startsWith("java.") && !value.getClass().getName().startsWith("com.alibaba.")) {
                    param.setValue(com.alibaba.fastjson.JSON.toJSON(param.getValue()));
                }
            }
            view = FormOpener.open(shownForms.get(pageId), this);
        }
        return view;
    }

    /** Forgets every open view (a runner starting over). */
    public static void clearViews() {
        VIEWS.clear();
    }

    // ---- controls (contract 4) ----

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null && config != null && "none".equals(config.getControls().get(key))) {
            // the metadata says the form has no such control
            return null;
        }
        if (control == null) {
            OnGetControlArgs args = new OnGetControlArgs(this, key, null);
            for (AbstractFormPlugin plugIn : new ArrayList<>(plugIns)) {
                plugIn.onGetControl(args);
            }
            control = args.getControl() != null ? args.getControl() : createControl(key);
            control.setKey(key);
            control.setView(this);
            control.setModel(model);
            controls.put(key, control);
            if ("tbmain".equals(key) || "toolbarap".equals(key)) {
                // the form's main toolbar hands its item clicks to every plug-in
                for (AbstractFormPlugin plugIn : plugIns) {
                    control.addItemClickListener(plugIn);
                }
            }
        }
        return (T) control;
    }

    /**
     * A later request of the same page (a runner step "call view nextRequest"): as the platform does
     * for every user action, the controls are built afresh and each plug-in's registerListener runs
     * again, now seeing the form's data.
     */
    public void nextRequest() {
        controls.clear();
        for (AbstractFormPlugin plugIn : new ArrayList<>(plugIns)) {
            plugIn.registerListener(new EventObject(this));
        }
    }

    private Control createControl(String key) {
        String className = config == null ? null : config.getControls().get(key);
        if (className == null) {
            className = STANDARD_CONTROLS.get(key);
        }
        if (className == null) {
            String type = config == null ? null : config.getFieldTypes().get(key);
            className = controlClassOf(type);
        }
        for (String pkg : CONTROL_PACKAGES) {
            try {
                Class<?> type = Class.forName(className.contains(".") ? className : pkg + "." + className);
                return (Control) type.getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                continue;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create control " + key + " of class " + className, e);
            }
        }
        throw new IllegalStateException("No control class " + className + " for " + key);
    }

    private static String controlClassOf(String fieldType) {
        if (fieldType == null) {
            return "Control";
        }
        switch (fieldType) {
            case "basedata":
                return "BasedataEdit";
            case "mulbasedata":
                return "MulBasedataEdit";
            case "combo":
                return "ComboEdit";
            case "mulcombo":
                return "MulComboEdit";
            case "text":
                return "TextEdit";
            case "largetext":
                return "LargeTextEdit";
            case "entry":
                return "EntryGrid";
            default:
                return "FieldEdit";
        }
    }

    @Override
    public void createControlIndex(List<Control> list) {
        for (Control control : list) {
            control.setView(this);
            controls.put(control.getKey(), control);
        }
    }

    @Override
    public void addCustomControls(String... keys) {
        for (String key : keys) {
            controls.remove(key);
            getControl(key);
        }
        addAction("addCustomControls " + Arrays.toString(keys));
    }

    // ---- what the form shows (contract 4) ----

    @Override
    public void showTipNotification(String message) {
        addAction("tip: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        addAction("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        addAction("success: " + message);
    }

    @Override
    public void showMessage(String message) {
        addAction("message: " + message);
    }

    /**
     * The message type is ignored in this stub: the recorded line holds only the message and
     * detail, whereas the platform's view uses the type to choose the kind of message box it
     * shows.
     */
    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        addAction("message: " + message + (detail == null ? "" : " | " + detail));
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options) {
        showConfirm(message, null, options, ConfirmTypes.Default, null, null, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, ConfirmTypes.Default, listener, null, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener) {
        showConfirm(message, null, options, type, listener, null, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener) {
        showConfirm(message, detail, options, type, listener, null, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        showConfirm(message, detail, options, type, listener, buttonNames, null);
    }

    /** Shows a confirm box; it stays pending until answerConfirm. */
    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames, String customValue) {
        String callBackId = listener == null ? null : listener.getCallBackId();
        pendingConfirms.put(callBackId, new Object[]{listener, customValue});
        addAction("confirm[" + callBackId + "] " + options + ": " + (message == null ? "" : message)
                + (detail == null ? "" : " | " + detail));
    }

    /** The callback ids of the confirm boxes waiting for an answer. */
    public List<String> getPendingConfirms() {
        return new ArrayList<>(pendingConfirms.keySet());
    }

    /**
     * Answers a pending confirm box: fires confirmCallBack(MessageBoxClosedEvent) on its plug-in
     * (on every plug-in when it named none); a box held by an operation reruns that operation on
     * Yes/OK, marked with "sourceName" = "MessageCallBackType".
     */
    public void answerConfirm(String callBackId, MessageBoxResult result) {
        Object[] pending = pendingConfirms.remove(callBackId);
        if (pending == null) {
            throw new IllegalStateException("No confirm box waits under " + callBackId);
        }
        ConfirmCallBackListener listener = (ConfirmCallBackListener) pending[0];
        addAction("confirm[" + callBackId + "] answered " + result);
        if (listener == null) {
            // a box shown without a callback just closes
            return;
        }
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, callBackId, result);
        event.setCustomVaule((String) pending[1]);
        Object target = listener.getPlugin();
        if (target instanceof FormOperate) {
            if (result == MessageBoxResult.Yes || result == MessageBoxResult.OK) {
                FormOperate operate = (FormOperate) target;
                operate.getParameter().put("sourceName", "MessageCallBackType");
                runOperation(operate);
            }
        } else if (target instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) target).confirmCallBack(event);
        } else {
            for (AbstractFormPlugin plugIn : new ArrayList<>(plugIns)) {
                plugIn.confirmCallBack(event);
            }
        }
    }

    @Override
    public void showOperationResult(OperationResult result) {
        addAction("operationResult: " + (result == null ? null : (result.isSuccess() ? "success" : "failure")
                + (result.getMessage() == null ? "" : " " + result.getMessage())));
    }

    /** Shows a form: the parameter is kept (under its page id) as a child of this view. */
    @Override
    public void showForm(FormShowParameter parameter) {
        parameter.setParentPageId(getPageId());
        parameter.setParentFormId(getFormId());
        if (parameter.getAppId() == null) {
            parameter.setAppId(showParameter.getAppId());
        }
        shownForms.put(parameter.getPageId(), parameter);
        addAction("showForm " + parameter.describe());
    }

    /** The last form this view showed with the given form id (or billFormId of a list), or null. */
    public FormShowParameter getShownForm(String formId) {
        FormShowParameter found = null;
        for (FormShowParameter parameter : shownForms.values()) {
            if (formId.equals(parameter.getFormId()) || (parameter instanceof kd.bos.list.ListShowParameter
                    && formId.equals(((kd.bos.list.ListShowParameter) parameter).getBillFormId()))) {
                found = parameter;
            }
        }
        return found;
    }

    /**
     * A shown form closes with returned data: fires closedCallBack(ClosedCallBackEvent) on the
     * plug-in its CloseCallBack names (the object, else the plug-ins of that class).
     */
    public void fireClosedCallBack(FormShowParameter child, Object data) {
        shownForms.remove(child.getPageId());
        CloseCallBack callBack = child.getCloseCallBack();
        if (callBack == null) {
            return;
        }
        addAction("closedCallBack " + callBack.getActionId() + " returned " + describe(data));
        ClosedCallBackEvent event = new ClosedCallBackEvent(this, callBack.getActionId(), data);
        if (callBack.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) callBack.getPlugin()).closedCallBack(event);
            return;
        }
        for (AbstractFormPlugin plugIn : new ArrayList<>(plugIns)) {
            if (plugIn.getClass().getName().equals(callBack.getClassName())) {
                plugIn.closedCallBack(event);
            }
        }
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
        addAction("visible " + Arrays.toString(keys) + "=" + value);
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enable.put(key, value);
        }
        addAction("enable " + Arrays.toString(keys) + "=" + value);
    }

    @Override
    public void setEnable(Boolean value, int rowIndex, String... keys) {
        for (String key : keys) {
            enable.put(key + "#" + rowIndex, value);
        }
        addAction("enable " + Arrays.toString(keys) + " row " + rowIndex + "=" + value);
    }

    @Override
    public void updateView() {
        addAction("updateView");
    }

    @Override
    public void updateView(String key) {
        addAction("updateView " + key);
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        addAction("updateControlMetadata " + key + " " + metadata);
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
        addAction("returnDataToParent " + describe(data));
    }

    /** Returned data as a reader sees it: its own text, or the JSON of objects that have none. */
    private static String describe(Object data) {
        Object sample = data instanceof java.util.Collection && !((java.util.Collection<?>) data).isEmpty()
                ? ((java.util.Collection<?>) data).iterator().next() : data;
        try {
            return sample == null || sample.getClass().getMethod("toString").getDeclaringClass() != Object.class
                    ? String.valueOf(data) : com.alibaba.fastjson.JSON.toJSONStringWithDateFormat(data, "yyyy-MM-dd HH:mm:ss");
        } catch (NoSuchMethodException e) {
            return String.valueOf(data);
        }
    }

    @Override
    public Object getReturnData() {
        return returnData;
    }

    /** Closes the form; the parent hears it through the close callback, with the returned data. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        addAction("close");
        for (AbstractFormPlugin plugIn : new ArrayList<>(plugIns)) {
            plugIn.beforeClosed(new EventObject(this));
        }
        VIEWS.remove(getPageId());
        if (parentView instanceof FormView) {
            ((FormView) parentView).fireClosedCallBack(showParameter, returnData);
        }
    }

    /** preOpenForm was cancelled: the form never opens, and no close callback runs. */
    public void cancelOpen(String message) {
        closed = true;
        VIEWS.remove(getPageId());
        addAction("preOpenForm cancelled" + (message == null ? "" : ": " + message));
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    // ---- operations (contract 7) ----

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, null);
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        FormOperate operate = FormOperate.create(operateKey);
        operate.setView(this);
        operate.setOption(option);
        operate.setListSelectedData(getSelectedRowsForOperation());
        return runOperation(operate);
    }

    /** The list rows an operation works on: none on a plain form. */
    protected kd.bos.entity.datamodel.ListSelectedRowCollection getSelectedRowsForOperation() {
        return null;
    }

    /** Fires beforeDoOperation; unless cancelled, executes and fires afterDoOperation. */
    public OperationResult runOperation(FormOperate operate) {
        String key = operate.getOperateKey();
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, key, operate.getListSelectedData());
        for (AbstractFormPlugin plugIn : new ArrayList<>(plugIns)) {
            plugIn.beforeDoOperation(before);
            if (before.isCancel()) {
                break;
            }
        }
        if (before.isCancel()) {
            addAction("operation " + key + " cancelled"
                    + (before.getCancelMessage() == null ? "" : ": " + before.getCancelMessage()));
            OperationResult cancelled = new OperationResult();
            cancelled.setSuccess(false);
            return cancelled;
        }
        OperationResult result = operate.execute();
        addAction("operation " + key + " " + (result.isSuccess() ? "success" : "failure"));
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, key, result);
        for (AbstractFormPlugin plugIn : new ArrayList<>(plugIns)) {
            plugIn.afterDoOperation(after);
        }
        operate.afterExecute(result);
        return result;
    }

    @Override
    public void createNewData() {
        FormOpener.createData(this, null);
        FormOpener.bindData(this);
    }

    @Override
    public void sendFormAction(IFormView view) {
        addAction("sendFormAction " + (view == null ? null : view.getFormId()));
    }

    @Override
    public void download(String url) {
        addAction("download " + url);
    }

    @Override
    public void openUrl(String url) {
        addAction("openUrl " + url);
    }
}
