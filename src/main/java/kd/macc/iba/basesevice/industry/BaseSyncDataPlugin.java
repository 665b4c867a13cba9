/*
 * Provides the base for the dialog that starts a data sync for chosen industries, listed companies
 * and analysis periods. registerListener hooks the OK button and the three F7 fields.
 * beforeF7Select narrows each picker, and the company picker can only open once an industry is
 * chosen. On OK, click validates the inputs and turns the selected periods and companies into
 * lists. It then calls the subclass's processSyncData and, only after that returns, shuts down all
 * ThreadPoolManager pools that no other sync still uses. Success or failure is reported on the
 * parent view before this dialog is closed.
 */
package kd.macc.iba.basesevice.industry;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.macc.iba.faf.industry.ThreadPoolManager;
import kd.macc.iba.formplugin.helper.PluginExceptionHelper;

/**
 * @description 数据同步插件抽象类
 */
public abstract class BaseSyncDataPlugin<T> extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final Log log = LogFactory.getLog(ReportSyncDataPlugin.class);

    /**
     * Control and field keys shared by registerListener, click and beforeF7Select; they must match
     * the keys in the form design.
     */
    protected static final String BTN_OK = "btnok";
    protected static final String LISTED_COMPANY = "listed_company";
    protected static final String PERIOD = "period";
    protected static final String SW_INDUSTRY = "sw_industry";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(BTN_OK);

        // getControl is not null-checked here, so the form must contain all three F7 fields or
        // registration fails.
        BasedataEdit industryF7 = this.getControl(SW_INDUSTRY);
        industryF7.addBeforeF7SelectListener(this);

        BasedataEdit companyF7 = this.getControl(LISTED_COMPANY);
        companyF7.addBeforeF7SelectListener(this);

        BasedataEdit periodF7 = this.getControl(PERIOD);
        periodF7.addBeforeF7SelectListener(this);
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (BTN_OK.equals(key)) {
            try {
                // The industry is a single base-data value, while company and period are
                // multi-select collections whose rows wrap the picked record under "fbasedataid".
                DynamicObject industry = (DynamicObject) this.getModel().getValue(SW_INDUSTRY);
                DynamicObjectCollection company = (DynamicObjectCollection) this.getModel().getValue(LISTED_COMPANY);
                DynamicObjectCollection period = (DynamicObjectCollection) this.getModel().getValue(PERIOD);
                // 检查分析期间是否有值
                if (period.isEmpty()) {
                    getView().showTipNotification(ResManager.loadKDString("请选择分析期间。", "BaseSyncDataPlugin_0", "macc-iba-formplugin", new Object[0]));
                    return;
                }
                // 检查期间是否符合要求（3、6、9、12月）
                for (DynamicObject periodItem : period) {
                    // Only quarter-end months pass. For example, a period with month 6 continues,
                    // while month 5 shows the tip and stops the whole sync before any data is
                    // touched.
                    int month = periodItem.getDynamicObject("fbasedataid").getInt("month");
                    if (month != 3 && month != 6 && month != 9 && month != 12) {
                        getView().showTipNotification(ResManager.loadKDString("请选择3月、6月、9月和12月的分析期间。其他分析期间无对外披露数据。", "BaseSyncDataPlugin_1", "macc-iba-formplugin", new Object[0]));
                        return;
                    }
                }
                // 检查行业
                if (ObjectUtils.isEmpty(industry)) {
                    getView().showTipNotification(ResManager.loadKDString("请选择行业。", "BaseSyncDataPlugin_2", "macc-iba-formplugin",new Object[0]));
                    return;
                }
                // 检查上市公司
                if (company.isEmpty()) {
                    // Companies are checked last because the company picker already requires an
                    // industry. By this point period, month, industry and company are all known to
                    // be valid.
                    getView().showTipNotification(ResManager.loadKDString("请选择上市公司。", "BaseSyncDataPlugin_3", "macc-iba-formplugin",new Object[0]));
                    return;
                }
                // 收集期间数据
                List<Date> dates = period.stream()
                        .map(v -> v.getDynamicObject("fbasedataid").getDate("startdate"))
                        .collect(Collectors.toList());
                // 收集上市公司Id
                List<Long> companyIds = company.stream()
                        .map(v -> v.getDynamicObject("fbasedataid").getLong("id"))
                        .collect(Collectors.toList());
                // 收集期间ID
                List<Long> periodIds = period.stream()
                    .map(v -> v.getDynamicObject("fbasedataid").getLong("id"))
                    .collect(Collectors.toList());
                // 处理同步数据
                processSyncData(dates, companyIds, periodIds, industry);
                // 关闭线程池
                ThreadPoolManager.shutdownAll();
                // 关闭表单
                IFormView view = this.getView().getParentView();
                // Reached only after processSyncData has returned and the thread pools no other
                // sync uses have been shut down. The notice goes on the parent view because this
                // dialog is about to close.
                view.showSuccessNotification(
                        ResManager.loadKDString("数据同步完成。", "BaseSyncDataPlugin_4", "macc-iba-formplugin", new Object[0]));
                this.getView().close();
                // Sends the parent view's queued actions so the success notice queued there
                // reaches the client along with the close.
                this.getView().sendFormAction(view);
            } catch (Exception e) {
                // Only the exception message is logged here. The full exception reaches the caller
                // through the rethrow below.
                log.error("多线程调用报错:" + e.getMessage());
                IFormView view = this.getView().getParentView();
                view.showErrorNotification(
                        ResManager.loadKDString("数据同步失败。", "BaseSyncDataPlugin_5", "macc-iba-formplugin", new Object[0]));
                // The failure notice is pushed to the parent first, and then the exception is
                // rethrown as a business exception; unlike the success path, the dialog is not
                // closed.
                this.getView().sendFormAction(view);
                PluginExceptionHelper.throwKDBizException(e);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        BasedataEdit basedataEdit = (BasedataEdit) e.getSource();
        String key = basedataEdit.getKey();

        // One list parameter serves all three pickers. Each branch either adds to its filters or
        // replaces them with setFilter.
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        if (SW_INDUSTRY.equals(key)) {
            // 行业只查申万一级或二级行业
            e.getFormShowParameter().setFormId("bos_listf7");
            // Allows industries at level 1 or 2 and excludes the single industry whose number is
            // "001030".
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("level", "<=", 2).and(new QFilter("number", "!=", "001030")));
        }  else if (LISTED_COMPANY.equals(key)) {
            // 上市公司必选行业
            DynamicObject industry = (DynamicObject) this.getModel().getValue(SW_INDUSTRY);
            if (industry == null) {
                // Throwing here stops the company picker from opening when no industry is set.
                throw new KDBizException(
                        ResManager.loadKDString("请选择行业。", "BaseSyncDataPlugin_2", "macc-iba-formplugin", new Object[0]));
            }
            String number = industry.getString("number");
            // An "in" filter with one number, so only companies whose industry_number equals the
            // chosen industry's number are listed.
            showParameter.getListFilterParameter().setFilter(new QFilter("industry_number", "in", number));
        } else if (PERIOD.equals(key)) {
            // 期间只允许选择非调整期
            showParameter.getListFilterParameter().setFilter(new QFilter("ymonth", "!=", 0).and(new QFilter("isadjust", "!=", "1")));
        }
    }

    /**
     * 处理同步数据
     */
    protected abstract void processSyncData(List<Date> dates, List<Long> companyIds, List<Long> periodIds, DynamicObject industry) throws Exception;
}
