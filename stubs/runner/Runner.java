// The runner plays the platform's part: it loads business data, opens a form (or starts a task, a Qing
// data provider or an early-warning schedule) with its plug-ins, applies user steps and prints what the
// form shows. Usage: Runner <formId>[:<pk>] <data.json> [<steps.txt>]
package runner;

import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.earlywarn.warn.EarlyWarnExecutor;
import kd.bos.entity.earlywarn.warnschedule.WarnSchedule;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.qing.IQingDataProvider;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.imptapi.RowMapper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormOpener;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.schedule.executor.AbstractTask;

public class Runner {

    private final PrintStream out;
    private final List<FormView> views = new ArrayList<>();
    /**
     * Filled by param steps and the data file. open hands all of them to the next form and empties
     * the map; runTask and runWarn read them without clearing it.
     */
    private final Map<String, Object> nextParams = new LinkedHashMap<>();
    private FormView view;

    public Runner(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: Runner <formId>[:<pk>] <data.json> [<steps.txt>]");
            System.exit(2);
        }
        Runner runner = new Runner(System.out);
        runner.loadData(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8));
        List<String> steps = args.length > 2 ? Files.readAllLines(Paths.get(args[2]), StandardCharsets.UTF_8)
                : Collections.<String>emptyList();
        runner.start(args[0], steps);
    }

    /**
     * Fills the store, the SQL database and the caches from a data file, and sets the current user
     * (its name from bos_user) and org.
     */
    public void loadData(String json) {
        // Every store, database and cache is emptied first, so a later loadData starts from the
        // data file alone; nextParams is not cleared, so params from an earlier file stay.
        FormView.clearViews();
        kd.bos.entity.EntityMetadataCache.clearTypesWithoutFile();
        ORM.clearAll();
        DB.execute(null, "DROP ALL OBJECTS");
        CacheFactory.getCommonCacheFactory().clearAll();
        kd.bos.entity.cache.AppCache.clearAll();
        JSONObject data = JSON.parseObject(json, Feature.OrderedField);
        RequestContext context = RequestContext.get();
        // The user and the org are 1 when the file names none.
        context.setCurrUserId(data.containsKey("user") ? data.getLongValue("user") : 1L);
        context.setOrgId(data.containsKey("org") ? data.getLongValue("org") : 1L);
        if (data.containsKey("tables")) {
            DB.loadTables(data.getJSONObject("tables"));
        }
        if (data.containsKey("entities")) {
            ORM.loadData(data.getJSONObject("entities"));
            declareModelTables();
            // read again: a model table's rows now hold its dimensions' basedata
            ORM.clearAll();
            ORM.loadData(data.getJSONObject("entities"));
        }
        kd.bos.dataentity.entity.DynamicObject user = ORM.loadOne("bos_user", context.getCurrUserId());
        // Falls back to the iba.user.name setting, then "administrator", when the user row is
        // missing or has no name.
        context.setUserName(user == null || user.getString("name") == null
                ? System.getProperty("iba.user.name", "administrator") : user.getString("name"));
        JSONObject caches = data.containsKey("caches") ? data.getJSONObject("caches") : new JSONObject();
        for (String region : caches.keySet()) {
            // what other parts of the platform (the assistant's workflow, ...) left in a cache region
            for (Map.Entry<String, Object> entry : caches.getJSONObject(region).entrySet()) {
                CacheFactory.getCommonCacheFactory().getLocalMemoryCache(region).put(entry.getKey(), entry.getValue());
            }
        }
        if (data.containsKey("params")) {
            nextParams.putAll(data.getJSONObject("params"));
        }
    }

    /**
     * Declares the type of each created model table, as the models do when they are read, so that
     * its rows are loaded as the platform holds them. The types of entities with no metadata file
     * are built anew for that, from the model, then from the rows.
     */
    private static void declareModelTables() {
        kd.bos.entity.EntityMetadataCache.clearTypesWithoutFile();
        for (kd.bos.dataentity.entity.DynamicObject model
                : ORM.select(kd.macc.iba.faf.designer.model.IndexModelBusinessDynamic.ENTITY, null, null, -1)) {
            kd.macc.iba.faf.designer.model.IndexModelBusinessDynamic.create(model);
        }
        for (kd.bos.dataentity.entity.DynamicObject model
                : ORM.select(kd.macc.iba.faf.designer.model.ModelBusinessDynamic.ENTITY, null, null, -1)) {
            kd.macc.iba.faf.designer.model.ModelBusinessDynamic.create(model);
        }
    }

    /** Opens what the first argument names, then applies the steps. */
    public void start(String target, List<String> steps) throws Exception {
        // param lines just before an "open" step are for that form; the others for the form opened first
        java.util.Set<Integer> forOpen = new java.util.HashSet<>();
        List<Integer> run = new ArrayList<>();
        for (int i = 0; i < steps.size(); i++) {
            String trimmed = steps.get(i).trim();
            if (trimmed.startsWith("param ")) {
                run.add(i);
            } else if (!trimmed.isEmpty() && !trimmed.startsWith("#")) {
                if (trimmed.startsWith("open ")) {
                    forOpen.addAll(run);
                }
                run.clear();
            }
        }
        for (int i = 0; i < steps.size(); i++) {
            if (steps.get(i).trim().startsWith("param ") && !forOpen.contains(i)) {
                step(steps.get(i).trim());
            }
        }
        if (target.startsWith("task:")) {
            runTask(target.substring(5));
        } else if (target.startsWith("qing:")) {
            runQing(target.substring(5));
        } else if (target.startsWith("warn:")) {
            runWarn(target.substring(5));
        } else {
            int colon = target.indexOf(':');
            // "form:42" opens the form in edit status on pk 42, parsed as JSON into a number; with
            // no colon the form opens as new.
            open(colon < 0 ? target : target.substring(0, colon), colon < 0 ? null : parseValue(target.substring(colon + 1)));
        }
        for (int i = 0; i < steps.size(); i++) {
            String trimmed = steps.get(i).trim();
            if (!trimmed.isEmpty() && !trimmed.startsWith("#") && (!trimmed.startsWith("param ") || forOpen.contains(i))) {
                try {
                    step(trimmed);
                } catch (kd.bos.exception.KDBizException e) {
                    // the platform shows a business exception's message to the user
                    out.println("error: " + e.getMessage());
                    // Printed after the error, so the actions the step made before it threw still
                    // appear.
                    flush();
                }
            }
        }
    }

    /** Opens a form as the platform does; the new view becomes the current one. */
    public FormView open(String formId, Object pk) {
        FormShowParameter parameter = new FormShowParameter();
        if ("bos_list".equals(formId)) {
            // the plain list of a bill, named by the "billFormId" param, with the bill's list plug-ins
            parameter = new kd.bos.list.ListShowParameter();
            ((kd.bos.list.ListShowParameter) parameter).setBillFormId(String.valueOf(nextParams.remove("billFormId")));
        }
        parameter.setFormId(formId);
        if (nextParams.containsKey("appId")) {
            // the app the form is opened from (its menu), as the platform sets it
            parameter.setAppId(String.valueOf(nextParams.remove("appId")));
        }
        parameter.setPkId(pk);
        parameter.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        // A copy is taken before the clear, so the form keeps its params after nextParams is
        // emptied.
        parameter.setCustomParams(new HashMap<>(nextParams));
        nextParams.clear();
        out.println("> open " + formId + " (" + FormMetadataCache.getFormConfig(formId).getKind() + ")"
                + (pk == null ? "" : " pk=" + pk));
        return show((FormView) FormOpener.open(parameter, view));
    }

    private FormView show(FormView opened) {
        view = opened;
        // A view shown again (through child or back) keeps its single printer, so its values
        // aren't printed twice.
        if (!views.contains(opened)) {
            views.add(opened);
            if (opened.getModel() instanceof kd.bos.mvc.form.FormDataModel) {
                ((kd.bos.mvc.form.FormDataModel) opened.getModel()).addDataModelChangeListener(new ValuePrinter(opened));
            }
        }
        flush();
        if (opened.isClosed()) {
            out.println("form closed");
        }
        return opened;
    }

    /** The current form's view. */
    public FormView getView() {
        return view;
    }

    /** Applies one user step to the current form and prints what it shows. */
    public void step(String line) throws Exception {
        // Splits into at most three parts, so the rest of the line stays whole and a JSON value
        // with spaces stays one argument.
        String[] words = line.trim().split("\\s+", 3);
        String verb = words[0];
        String first = words.length > 1 ? words[1] : null;
        String rest = words.length > 2 ? words[2] : null;
        if (!"param".equals(verb)) {
            out.println("> " + line.trim());
        }
        switch (verb) {
            case "param":
                // Only records the value for the next open; it prints nothing and skips flush.
                nextParams.put(first, parseValue(rest));
                return;
            case "open":
                String[] target = first.split(":", 2);
                open(target[0], target.length > 1 ? parseValue(target[1]) : null);
                return;
            case "set":
                String[] field = first.split("#", 2);
                if (field.length > 1) {
                    // "field#row" first makes that row current, then sets the value on it.
                    focus(field[0], Integer.parseInt(field[1]));
                    view.getModel().setValue(field[0], parseValue(rest), Integer.parseInt(field[1]));
                } else {
                    view.getModel().setValue(field[0], parseValue(rest));
                }
                break;
            case "addrow":
                out.println("row " + view.getModel().createNewEntryRow(first));
                break;
            case "delrow":
                view.getModel().deleteEntryRow(first, Integer.parseInt(rest));
                break;
            case "selectrow":
                ((EntryGrid) view.getControl(first)).selectRows(Integer.parseInt(rest));
                break;
            case "click":
                view.getControl(first).click();
                break;
            case "item":
                view.getControl(first).itemClick(rest);
                break;
            case "op":
                view.invokeOperation(first);
                break;
            case "f7":
                focus(first, rest == null ? -1 : Integer.parseInt(rest));
                ((BasedataEdit) view.getControl(first)).fireBeforeF7Select(rest == null ? -1 : Integer.parseInt(rest));
                break;
            case "pick":
                String[] pickRow = first.split("#", 2);
                focus(pickRow[0], pickRow.length > 1 ? Integer.parseInt(pickRow[1]) : -1);
                ((BasedataEdit) view.getControl(pickRow[0])).fireAfterF7Select(
                        pickRow.length > 1 ? Integer.parseInt(pickRow[1]) : -1, parseList(rest));
                break;
            case "rows":
                ((ListView) view).select(parseList(first));
                break;
            case "link":
                if (view instanceof ListView) {
                    ((ListView) view).clickHyperLink(first, Integer.parseInt(rest));
                } else {
                    String[] cell = first.split("\\.", 2);
                    ((EntryGrid) view.getControl(cell[0])).hyperLinkClick(cell[1], Integer.parseInt(rest));
                }
                break;
            case "cell":
                String[] cell = first.split("\\.", 2);
                ((EntryGrid) view.getControl(cell[0])).cellClick(Integer.parseInt(rest), cell[1]);
                break;
            case "answer":
                List<String> pending = view.getPendingConfirms();
                if (rest == null && pending.isEmpty()) {
                    out.println("no message box is open");
                    return;
                }
                // With no key given, the most recently opened message box is answered.
                view.answerConfirm(rest != null ? rest : pending.get(pending.size() - 1), MessageBoxResult.valueOf(first));
                break;
            case "import":
                // Takes the whole text after the verb, because the three-part split would cut the
                // JSON.
                importRows(JSON.parseArray(line.trim().substring(verb.length()).trim(), Feature.OrderedField));
                break;
            case "return":
                FormShowParameter child = view.getShownForm(first);
                Object returned = parseValue(rest);
                if (child instanceof kd.bos.list.ListShowParameter && ((kd.bos.list.ListShowParameter) child).isLookUp()
                        && returned instanceof List) {
                    // a lookup list returns the rows picked in it, the pks given as a JSON array
                    kd.bos.entity.datamodel.ListSelectedRowCollection picked = new kd.bos.entity.datamodel.ListSelectedRowCollection();
                    for (Object pk : (List<?>) returned) {
                        kd.bos.entity.datamodel.ListSelectedRow row = new kd.bos.entity.datamodel.ListSelectedRow(
                                pk instanceof Integer ? Long.valueOf((Integer) pk) : pk);
                        // the picked row carries its number and name, as the lookup list shows them
                        kd.bos.dataentity.entity.DynamicObject stored = ((kd.bos.list.ListShowParameter) child).getBillFormId() == null ? null
                                : kd.bos.servicehelper.BusinessDataServiceHelper.loadSingleFromCache(row.getPrimaryKeyValue(),
                                ((kd.bos.list.ListShowParameter) child).getBillFormId());
                        if (stored != null && stored.containsProperty("number")) {
                            row.setNumber(stored.getString("number"));
                            row.setName(stored.containsProperty("name") ? stored.getString("name") : null);
                        }
                        picked.add(row);
                    }
                    returned = picked;
                } else {
                    returned = returnedAs(returned, FormMetadataCache.getFormConfig(child.getFormId()).getReturnType());
                }
                view.fireClosedCallBack(child, returned);
                break;
            case "child":
                show((FormView) view.getView(view.getShownForm(first).getPageId()));
                return;
            case "back":
                show((FormView) view.getParentView());
                return;
            case "custom":
                String[] ev = rest == null ? new String[]{"", ""} : rest.split("\\s+", 2);
                CustomEventArgs args = new CustomEventArgs(view.getControl(first), first, ev[0], ev.length > 1 ? ev[1] : "");
                for (AbstractFormPlugin plugIn : new ArrayList<>(view.getPlugIns())) {
                    plugIn.customEvent(args);
                }
                break;
            case "call":
                call(first.equals("view") ? view : view.getControl(first), rest);
                break;
            case "qing":
                askQing(view, first);
                return;
            case "show":
                out.println(view.getModel().getDataEntity(true));
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + line);
        }
        flush();
    }

    /** Calls a public method of the view or a control by name, its arguments parsed as JSON where they can be. */
    private void call(Object target, String methodAndArgs) throws Exception {
        String[] parts = methodAndArgs.split("\\s+", 2);
        Object[] args = parts.length > 1 ? parseArgs(parts[1]) : new Object[0];
        for (Method method : target.getClass().getMethods()) {
            // Takes the first public method with this name and argument count whose arguments all
            // convert. A null from convert for a non-null argument means no fit, and the next
            // overload is tried.
            if (method.getName().equals(parts[0]) && method.getParameterCount() == args.length) {
                Class<?>[] types = method.getParameterTypes();
                Object[] converted = new Object[args.length];
                boolean fits = true;
                for (int i = 0; i < args.length && fits; i++) {
                    converted[i] = convert(args[i], types[i]);
                    fits = converted[i] != null || args[i] == null;
                }
                if (fits) {
                    method.setAccessible(true);
                    Object result;
                    try {
                        result = method.invoke(target, converted);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        // what the action threw, as the user's action would throw it
                        throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : e;
                    }
                    if (method.getReturnType() != void.class) {
                        out.println("= " + result);
                    }
                    return;
                }
            }
        }
        throw new IllegalArgumentException("no method " + methodAndArgs + " on " + target.getClass().getSimpleName());
    }

    private static Object convert(Object value, Class<?> type) {
        // Example: JSON 3 (an Integer) for a long parameter becomes 3L, and "ADDNEW" for an enum
        // parameter matches the constant by name. Anything unmatched gives null, which call reads
        // as no fit.
        if (value == null || type.isInstance(value)) {
            return value;
        }
        if ((type == int.class || type == Integer.class) && value instanceof Number) {
            return ((Number) value).intValue();
        }
        if ((type == long.class || type == Long.class) && value instanceof Number) {
            return ((Number) value).longValue();
        }
        // Primitive types fail isInstance, which is why int, long and boolean have their own
        // branches.
        if (type == boolean.class && value instanceof Boolean) {
            return value;
        }
        if (type == String.class) {
            return String.valueOf(value);
        }
        if (type.isEnum()) {
            for (Object constant : type.getEnumConstants()) {
                if (((Enum<?>) constant).name().equals(String.valueOf(value))) {
                    return constant;
                }
            }
        }
        if (type == Object[].class && value instanceof List) {
            return ((List<?>) value).toArray();
        }
        if (value instanceof JSONObject && !type.isPrimitive() && !type.isInterface()) {
            // an object the control takes (a filter condition, ...), given as JSON
            return ((JSONObject) value).toJavaObject(type);
        }
        return null;
    }

    /** Runs a scheduled task class with its JSON parameters, as the schedule would. */
    private void runTask(String spec) throws Exception {
        String[] parts = spec.split(":", 2);
        out.println("> task " + parts[0]);
        AbstractTask task = (AbstractTask) Class.forName(parts[0]).getDeclaredConstructor().newInstance();
        task.execute(RequestContext.get(), new HashMap<>(nextParams));
        flush();
    }

    /** Asks a Qing data provider (a form plug-in) for its columns and rows. */
    private void runQing(String spec) throws Exception {
        String[] parts = spec.split(":", 2);
        // Opens the page iba_qing when the spec names no form after the provider class.
        askQing(open(parts.length > 1 ? parts[1] : "iba_qing", null), parts[0]);
    }

    /** A Qing analysis page asks its data providers (all, or the one of the class named) for columns and rows. */
    private void askQing(FormView host, String providerClass) throws Exception {
        for (AbstractFormPlugin plugIn : host.getPlugIns()) {
            if (plugIn instanceof IQingDataProvider && (providerClass == null || plugIn.getClass().getName().equals(providerClass))) {
                IQingDataProvider provider = (IQingDataProvider) plugIn;
                out.println("meta: " + JSON.toJSONString(provider.getMeta(host.getPageId())));
                out.println("data: " + JSON.toJSONString(provider.getData(host.getPageId(), 1, 1000)));
            }
        }
        flush();
    }

    /** Plays an early-warning schedule through its data-source and message plug-ins. */
    private void runWarn(String spec) throws Exception {
        String[] parts = spec.split(":", 2);
        WarnSchedule schedule = new WarnSchedule();
        schedule.setNumber("runner");
        // With no datasource param, the data source is the empty string.
        schedule.setDataSource(String.valueOf(nextParams.getOrDefault("datasource", "")));
        schedule.setDataSourcePlugin(parts[0]);
        schedule.setMessageHandlerPlugin(parts.length > 1 ? parts[1] : null);
        // param receivers {"user": ["1"], ...}: the receivers the schedule's messages go to
        Object receivers = nextParams.get("receivers");
        if (receivers instanceof Map) {
            for (Map.Entry<?, ?> receiver : ((Map<?, ?>) receivers).entrySet()) {
                List<String> values = new ArrayList<>();
                // Each receiver type's value must be a JSON array of ids.
                for (Object value : (List<?>) receiver.getValue()) {
                    values.add(String.valueOf(value));
                }
                schedule.getMessageConfig().getReceiverTypes().add(
                        new kd.bos.entity.earlywarn.warnschedule.messageconfig.WarnMessageReceiverType(String.valueOf(receiver.getKey()), values));
            }
        }
        out.println("> warn " + spec);
        out.println("messages: " + JSON.toJSONString(EarlyWarnExecutor.run(schedule)));
        flush();
    }

    /** A click on a field's cell of an entry row: that row becomes the entry's current row, as on the platform. */
    private void focus(String field, int row) {
        if (row >= 0 && view.getModel() instanceof kd.bos.mvc.form.FormDataModel) {
            ((kd.bos.mvc.form.FormDataModel) view.getModel()).focusRow(field, row);
        }
    }

    /**
     * The JSON a child form returns, as the type its metadata declares ("returns"): the rows of a
     * DynamicObjectCollection, a list of objects of that class for an array, else one object.
     */
    private static Object returnedAs(Object json, String type) throws ClassNotFoundException {
        if (type == null || json == null) {
            return json;
        }
        if (kd.bos.dataentity.entity.DynamicObjectCollection.class.getName().equals(type)) {
            kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType rowType =
                    new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType("returnedrow");
            kd.bos.dataentity.entity.DynamicObjectCollection rows = new kd.bos.dataentity.entity.DynamicObjectCollection(rowType, null);
            for (Object each : (List<?>) json) {
                kd.bos.dataentity.entity.DynamicObject row = new kd.bos.dataentity.entity.DynamicObject(rowType);
                row.getValues().putAll((JSONObject) each);
                rows.add(row);
            }
            return rows;
        }
        Class<?> target = Class.forName(type);
        return json instanceof com.alibaba.fastjson.JSONArray ? ((com.alibaba.fastjson.JSONArray) json).toJavaList(target)
                : json instanceof JSONObject ? ((JSONObject) json).toJavaObject(target) : json;
    }

    /**
     * Imports records into the current bill form as the platform's import does: for each, new data,
     * beforeImportData, then for the head and every entry row its basedata values (given as
     * {"number": ...}, {"name": ...} or a number) looked up and narrowed by queryImportBasedata; the
     * values set, afterImportData with the basedata found, and the save operation.
     */
    private void importRows(com.alibaba.fastjson.JSONArray records) {
        for (int i = 0; i < records.size(); i++) {
            JSONObject record = records.getJSONObject(i);
            try {
                // Each record starts on fresh data, so values from the previous record don't carry
                // over.
                FormOpener.createData(view, null);
                BeforeImportDataEventArgs before = new BeforeImportDataEventArgs(view, record);
                for (AbstractFormPlugin plugIn : new ArrayList<>(view.getPlugIns())) {
                    plugIn.beforeImportData(before);
                }
                RowMapper head = new RowMapper(record, null);
                ImportDataEventArgs after = new ImportDataEventArgs(head, record);
                view.getModel().beginInit();
                try {
                    importRow(head, null, -1, -1, after.getBasedataPks());
                } finally {
                    view.getModel().endInit();
                }
                for (AbstractFormPlugin plugIn : new ArrayList<>(view.getPlugIns())) {
                    plugIn.afterImportData(after);
                }
                FormOperate save = FormOperate.create("save");
                save.setView(view);
                // A KDBizException from a lookup or from the save ends only this record; the next
                // record is still imported.
                String saved = save.execute().isSuccess() ? "saved" : "not saved";
                flush();
                out.println("import " + i + ": " + saved);
            } catch (kd.bos.exception.KDBizException e) {
                flush();
                out.println("import " + i + ": error: " + e.getMessage());
            }
        }
    }

    /** Sets one imported row of the head (entry null) or of an entry, then imports its own entry rows. */
    private void importRow(RowMapper row, String entry, int rowIndex, int parentRow, Map<BasedataItem, Object> found) {
        kd.bos.entity.datamodel.IDataModel model = view.getModel();
        kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type = entry == null ? model.getDataEntityType()
                : model.getEntryEntity(entry).getDynamicObjectType();
        Map<BasedataItem, List<Object>> candidates = new LinkedHashMap<>();
        for (Map.Entry<String, Object> value : row.getSourceObj().entrySet()) {
            Object property = type.getProperties().get(value.getKey());
            String baseEntity = property instanceof BasedataProp ? ((BasedataProp) property).getBaseEntityId()
                    : property instanceof kd.bos.entity.property.MulBasedataProp ? ((kd.bos.entity.property.MulBasedataProp) property).getBaseEntityId() : null;
            if (baseEntity != null) {
                for (Object each : value.getValue() instanceof List ? (List<?>) value.getValue() : Collections.singletonList(value.getValue())) {
                    // An object with "number" is looked up by number, an object without it by
                    // name, and a bare value by number. Example: {"name": "Cash"} searches name =
                    // Cash.
                    boolean byName = each instanceof JSONObject && !((JSONObject) each).containsKey("number");
                    Object search = each instanceof JSONObject ? ((JSONObject) each).get(byName ? "name" : "number") : each;
                    candidates.put(new BasedataItem(baseEntity, value.getKey(), search), new ArrayList<>(kd.bos.servicehelper.BusinessDataServiceHelper
                            .loadFromCache(baseEntity, "id", new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter(byName ? "name" : "number", "=", search)}).keySet()));
                }
            }
        }
        QueryImportBasedataEventArgs query = new QueryImportBasedataEventArgs(row, candidates);
        for (AbstractFormPlugin plugIn : new ArrayList<>(view.getPlugIns())) {
            plugIn.queryImportBasedata(query);
        }
        Map<String, List<Object>> pks = new HashMap<>();
        for (Map.Entry<BasedataItem, List<Object>> candidate : candidates.entrySet()) {
            // After the plug-ins narrow the candidates, each lookup must leave exactly one pk.
            // Zero or several throw, and the record fails.
            if (candidate.getValue().size() != 1) {
                throw new kd.bos.exception.KDBizException(candidate.getKey().getFieldKey() + ": " + candidate.getValue().size()
                        + " " + candidate.getKey().getEntityNumber() + " found for " + row.getSourceObj().get(candidate.getKey().getFieldKey()));
            }
            found.put(candidate.getKey(), candidate.getValue().get(0));
            pks.computeIfAbsent(candidate.getKey().getFieldKey(), k -> new ArrayList<>()).add(candidate.getValue().get(0));
        }
        for (Map.Entry<String, Object> value : row.getSourceObj().entrySet()) {
            Object property = type.getProperties().get(value.getKey());
            if (property instanceof kd.bos.entity.property.EntryProp) {
                for (Object child : (List<?>) value.getValue()) {
                    int childRow = model.createNewEntryRow(value.getKey());
                    // The child rows get this row's index as their parent row, which places nested
                    // entry rows.
                    importRow(new RowMapper((JSONObject) child, row), value.getKey(), childRow, rowIndex, found);
                }
            } else if (property != null && !"id".equals(value.getKey())) {
                List<Object> ids = pks.get(value.getKey());
                // A list value gets every pk found as an array, and a single value gets the one
                // pk; fields with no lookup keep the raw value.
                Object set = ids == null ? value.getValue() : value.getValue() instanceof List ? ids.toArray() : ids.get(0);
                if (entry == null) {
                    model.setValue(value.getKey(), set);
                } else {
                    model.setValue(value.getKey(), set, rowIndex, parentRow);
                }
            }
        }
    }

    /** Prints what every open form showed since the last step, and the rows saved or deleted, once the work it started in the background has ended. */
    public void flush() {
        try {
            // Waits up to 60 s for background runs, so their output prints with the step that
            // started them.
            kd.bos.threads.ThreadPools.awaitAll(60000L);
        } catch (InterruptedException | java.util.concurrent.TimeoutException e) {
            out.println("background work still running: " + e);
        }
        for (FormView shown : views) {
            for (String action : shown.takeActions()) {
                out.println(action);
            }
        }
        for (String change : ORM.takeChanges()) {
            out.println(change);
        }
    }

    private static Object parseValue(String text) {
        // The word null gives null, and text that isn't JSON stays a string: "set name Cash" sets
        // the text Cash.
        if (text == null || "null".equals(text)) {
            return null;
        }
        try {
            return JSON.parse(text, Feature.OrderedField);
        } catch (RuntimeException e) {
            return text;
        }
    }

    private static Object[] parseList(String text) {
        Object value = parseValue(text);
        if (value instanceof List) {
            return ((List<?>) value).toArray();
        }
        // A value that isn't a JSON array but contains commas is split at them, each part parsed
        // alone; otherwise it becomes a single value.
        return text.contains(",") ? Arrays.stream(text.split(",")).map(Runner::parseValue).toArray() : new Object[]{value};
    }

    private static Object[] parseArgs(String text) {
        // Brackets are added so that 1, "a" parses as two arguments; if the text isn't valid JSON,
        // the whole text becomes one string argument.
        Object value = parseValue("[" + text + "]");
        return value instanceof List ? ((List<?>) value).toArray() : new Object[]{text};
    }

    /** Prints each value the plug-ins or the user changed on a form. */
    private static final class ValuePrinter implements IDataModelChangeListener {
        private final FormView owner;

        ValuePrinter(FormView owner) {
            this.owner = owner;
        }

        @Override
        public void propertyChanged(PropertyChangedArgs e) {
            for (ChangeData change : e.getChangeSet()) {
                // the value as the model holds it once the plug-ins (listening before this printer) handled the change
                String name = e.getProperty().getName();
                Object value;
                try {
                    // Reads the value back from the model rather than from the change, so it shows
                    // what the plug-ins left.
                    value = change.getRowIndex() < 0 ? owner.getModel().getValue(name) : owner.getModel().getValue(name, change.getRowIndex());
                } catch (IndexOutOfBoundsException removed) {
                    // the plug-ins removed the row
                    value = change.getNewValue();
                }
                // Basedata values are printed as their pk.
                if (value instanceof kd.bos.dataentity.entity.DynamicObject) {
                    value = ((kd.bos.dataentity.entity.DynamicObject) value).getPkValue();
                }
                ((kd.bos.mvc.form.ClientViewProxy) owner.getService(kd.bos.form.IClientViewProxy.class)).addAction(
                        "value " + e.getProperty().getName() + (change.getRowIndex() > 0 || isEntry(e) ? "#" + change.getRowIndex() : "")
                                + " = " + value);
            }
        }

        /**
         * A property whose parent is not the main entity type belongs to an entry, so its row
         * index is printed even for row 0.
         */
        private static boolean isEntry(PropertyChangedArgs e) {
            return e.getProperty().getParent() != null && !(e.getProperty().getParent() instanceof kd.bos.entity.MainEntityType);
        }
    }
}
