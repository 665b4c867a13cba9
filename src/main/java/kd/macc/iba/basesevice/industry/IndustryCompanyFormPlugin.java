/*
 * Maps business units to listed companies and keeps any unit from being mapped by more than one
 * enabled listed-company record. beforeBindData saves the loaded unit's id in the page cache under
 * "bosorg_copy". beforeF7Select uses it to hide units already taken by other enabled records while
 * keeping this record's own unit selectable. On save, if the data has changed, checkData looks for
 * any other enabled iba_listed_company record with the chosen unit. If one exists, it shows an error
 * and cancels the save.
 */
package kd.macc.iba.basesevice.industry;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class IndustryCompanyFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final String BOSORG = "bosorg";


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        if (operate instanceof Save) {
            // The duplicate check runs only when the model has changed, so saving an unchanged
            // record skips it.
            if (getModel().getDataChanged()) {
                checkData(args);
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Object obj = getModel().getValue(BOSORG);
        if (obj != null) {
            // The unit id is held in the page cache as a string so it is still there when a later
            // request opens the F7. Nothing is stored when the record has no unit.
            getPageCache().put(BOSORG + "_copy", ((DynamicObject) obj).getString("id"));
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit bosorg = this.getControl(BOSORG);
        bosorg.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent args) {
        String name = args.getProperty().getName();
        if (BOSORG.equals(name)) {
            String originalValue=  getPageCache().get(BOSORG+"_copy");

            List<QFilter> listedQFilters = new ArrayList<>(3);
            listedQFilters.add(new QFilter(BOSORG, "!=", 0));
            listedQFilters.add(new QFilter(BOSORG, "is not null", null));
            listedQFilters.add(new QFilter("enable", "=", "1"));
            // Excludes the record's own original unit from the query, so it is not filtered out of
            // the picker. For example, if this record has unit 100 and another enabled record has
            // 200, the query returns only 200.
            if (!StringUtils.isEmpty(originalValue)) {
                listedQFilters.add(new QFilter(BOSORG, "!=", Long.parseLong(originalValue)));
            }
            // Returns the matching records keyed by primary key. Only their bosorg values are used
            // below.
            Map<Object, DynamicObject> hasMatchListedCompanies = BusinessDataServiceHelper.loadFromCache("iba_listed_company", BOSORG, listedQFilters.toArray(new QFilter[listedQFilters.size()]));
            if (hasMatchListedCompanies == null) {
                return;
            }

            List<Long> matchOrgIds = hasMatchListedCompanies.values().stream().map(e -> e.getLong(BOSORG + ".id")).collect(Collectors.toList());
            // No taken units means no extra filter, and the picker lists every unit.
            if (matchOrgIds.size() == 0) {
                return;
            }

            // Adds to the F7's custom filters rather than replacing them, so filters set elsewhere
            // still apply.
            args.getCustomQFilters().add(new QFilter("id", "not in", matchOrgIds));
        }
    }


    private void checkData(BeforeDoOperationEventArgs args) {
        Object bosorg = getModel().getValue(BOSORG);
        if (Objects.isNull(bosorg)) {
            return;
        }
        DynamicObject org = (DynamicObject) bosorg;
        // The name is kept only for the error text. The existence check uses the id alone.
        Long bosorgId = org.getLong("id");
        String bosorgName = org.getString("name");
        //是否存在生效状态的 对应的上市公司
        QFilter[] listedQFilters = {
                new QFilter(BOSORG, "=", bosorgId),
                new QFilter("enable", "=", "1"),
                new QFilter("id", "!=", getModel().getDataEntity().getPkValue()),
        };
        boolean isExists = QueryServiceHelper.exists("iba_listed_company", listedQFilters);
        if (isExists) {
            // The unit's name is filled into the translated message's "%s" placeholder.
            getView().showErrorNotification(String.format(ResManager.loadKDString("业务单元“%s”已存在映射关系，请重新选择。", "IndustryCompanyFormPlugin_0", "macc-iba-formplugin", new Object[0]), bosorgName));
            // Cancelling here stops the save before it runs.
            args.setCancel(Boolean.TRUE);
        }
    }
}
