/*
 * Keeps the listed-company records in step with external stock data and links each company to an
 * organisation (business unit) with the same name. The "synchronous" operation fetches listing
 * status, short names and industry data and writes them to the company and org records in one
 * transaction. The "automatch" operation pairs unlinked enabled companies with uniquely named
 * enabled orgs and shows the proposals in a modal form. When that form closes, closedCallBack
 * saves the pairs the user kept. Any exception raised by either operation is passed to
 * PluginExceptionHelper.throwKDBizException.
 */
package kd.macc.iba.basesevice.industry;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.macc.iba.faf.industry.IndustryUtil;
import kd.macc.iba.formplugin.helper.PluginExceptionHelper;

import org.apache.commons.lang3.time.StopWatch;

/**
 * @Description: 行业系统-公司行业设置list
 */
public class IndustryCompanyListPlugin extends AbstractListPlugin {
    private static final Log logger = LogFactory.getLog(IndustryCompanyListPlugin.class);

    @Override
    public void setFilter(SetFilterEvent e) {
        // Rows are ordered by the bound org id from high to low, and rows with the same org id are
        // ordered by company number.
        e.setOrderBy("bosorg.id desc,number asc");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        // The operate key decides which operation runs; any other key falls through to the
        // platform's normal handling.
        String operateKey = operate.getOperateKey();

        try {
            if ("synchronous".equals(operateKey)) {
                synchronousData();
            } else if ("automatch".equals(operateKey)) {
                autoMatchBosOrg();
            }
        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e);
        }
    }

    /*
     * 查询接口数据，同步上市公司状态、证券简称及行业信息
     */
    private void synchronousData() {

        // The industry records act as the lookup table for industry names. With none defined,
        // nothing is synchronised, not even status or short name.
        DynamicObject[] industryList = BusinessDataServiceHelper.load("iba_sywg_industry", "id,name,number", new QFilter("id", "is not null", null).toArray());
        // 为空，直接返回
        if (industryList.length == 0) {
            return;
        }
        // 查询 行业代码-行业-公司 list
        DynamicObject[] companyList = BusinessDataServiceHelper.load("iba_listed_company", "id,name,number,industry_name,industry_number,modifytime,enable,shorter_name", new QFilter("id", "is not null", null).toArray());
        // 查询业务单元 list
        List<String> numbers = Arrays.stream(companyList).map(v -> v.getString("number")).collect(Collectors.toList());
        // Company numbers are used as org numbers, so only orgs whose number equals a listed
        // company's number can get their short name updated.
        DynamicObject[] orgs = BusinessDataServiceHelper.load("bos_org", "id,name,number,simplename", new QFilter("number", "in", numbers).toArray());
        // toMap has no merge function here, so two orgs with the same number, or two industries
        // with the same name below, throw IllegalStateException and abort the whole sync.
        Map<String, DynamicObject> orgMap = Arrays.stream(orgs).collect(Collectors.toMap(v -> v.getString("number"), v -> v));
        // 构建行业 map
        Map<String, DynamicObject> industryMap = Arrays.stream(industryList).collect(Collectors.toMap(v -> v.getString("name"), v -> v));

        // 查询上市公司状态
        JSONArray stockList = IndustryUtil.getStockList(ResManager.loadKDString("A股", "IndustryCompanyListPlugin_0", "macc-iba-formplugin", new Object[0]), 0, 50).getJSONArray("data");
        logger.info("获取上市公司状态，上市公司数量为{}", stockList.size());
        // Maps stock code to listing status. The code reads a status of 0 as inactive.
        Map<String, Integer> stockMap = stockList.stream().map(v -> (JSONObject) v).collect(Collectors.toMap(v -> v.getString("stock_code"), v -> v.getInteger("status")));

        // 查询上市公司证券简称
        JSONArray stockInfoList = IndustryUtil.getStockInfoList(0, 50).getJSONArray("data");
        // For a repeated thscode the later entry wins, so duplicates in the external feed never
        // abort the sync.
        Map<String, String> shortNameMap = stockInfoList.stream()
                .map(v -> (JSONObject) v)
                .collect(Collectors.toMap(
                        v -> v.getString("thscode"),
                        v -> v.getString("ths_stock_short_name_stock"),
                        (s, a) -> a
                ));

        logger.info("获取上市公司证券简称: {}，上市公司数量为{}", SerializationUtils.toJsonString(shortNameMap), stockInfoList.size());

        // 查询上市公司行业信息列表
        JSONArray companyDatas = IndustryUtil.companyQuery(null, null, null, null, null, null, 0, 10).getJSONArray("data");
        logger.info("获取上市公司行业信息，上市公司数量为{}", companyDatas.size());
        // Keyed by thscode, which the loop matches against the company number. A repeated code
        // throws, as with the maps above.
        Map<String, JSONObject> companyMap = companyDatas.stream().map(v -> (JSONObject) v).collect(Collectors.toMap(v -> v.getString("thscode"), v -> v));
        // 更新数据list
        List<DynamicObject> updatelist = new ArrayList<>(8);
        List<DynamicObject> updateOrglist = new ArrayList<>(8);
        // Every company is saved, even one with no match in any external map, because modifytime
        // and enable are always set.
        for (DynamicObject company : companyList) {
            String companyNumber = company.getString("number");
            // 上市公司状态
            if (stockMap.containsKey(companyNumber)) {
                // For example, a company whose code comes back with status 0 gets enable "0", and
                // any other status gets "1". A code absent from the feed also gets "1", so missing
                // data never disables a company.
                if (stockMap.get(companyNumber) == 0) {
                    company.set("enable", "0");
                } else {
                    company.set("enable", "1");
                }
            } else {
                company.set("enable", "1");
            }

            // 证券简称
            if (shortNameMap.containsKey(companyNumber)) {
                // The new short name is also copied to the org's simplename, but only when an org
                // with the same number exists.
                company.set("shorter_name", shortNameMap.get(companyNumber));
                //更新业务单元
                if (orgMap.containsKey(companyNumber)) {
                    DynamicObject org = orgMap.get(companyNumber);
                    org.set("simplename", shortNameMap.get(companyNumber));
                    updateOrglist.add(org);
                }
            }

            if (companyMap.containsKey(companyNumber)) {
                JSONObject data = companyMap.get(companyNumber);
                String industryStockName = data.getString("ths_the_sw_industry_stock");
                // If the industry name from the feed matches no industry record, only
                // industry_name is overwritten and industry_number keeps its old value. On a
                // match, both fields come from the stored industry.
                if (!industryMap.containsKey(industryStockName)) {
                    company.set("industry_name", industryStockName);
                } else {
                    DynamicObject industry = industryMap.get(industryStockName);
                    company.set("industry_name", industry.getString("name"));
                    company.set("industry_number", industry.getString("number"));
                }
            }
            company.set("modifytime", new Date());
            updatelist.add(company);
        }

        // 保存更新集合的数据库
        try (TXHandle txHandle = TX.required()) {
            // Both saves share one required transaction, so company and org updates commit or roll
            // back together.
            try {
                SaveServiceHelper.save(updatelist.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(updateOrglist.toArray(new DynamicObject[0]));
            } catch (Throwable e) {
                txHandle.markRollback();
                throw e;
            }
        }
    }

    //自动匹配业务单元
    private void autoMatchBosOrg() {
        StopWatch sw = new StopWatch("hstj");
        sw.start();
        // Only enabled companies are candidates. The full loaded array is reused later to find
        // orgs that are already bound.
        QFilter[] listedQFilters = {new QFilter("enable", "=", "1")};
        DynamicObject[] allListedCompany = BusinessDataServiceHelper.load("iba_listed_company", "name,bosorg,id", listedQFilters);
        // A bosorg.id of 0 marks a company that has no linked org yet.
        List<DynamicObject> fgptasListedCompany = Arrays.stream(allListedCompany).filter(item -> item.getLong("bosorg.id") == 0L).collect(Collectors.toList());
        List<DynamicObject> fgptasListedCompanies = fgptasListedCompany.stream().collect(Collectors.toList());
        logger.info("<cwzdfx>--autoMatchBosOrg, 查询上市公司：{}", sw);
        sw.reset();
        //数据为空给提示
        if (fgptasListedCompanies == null || fgptasListedCompanies.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("暂无可基于名称自动匹配的业务单元。", "IndustryCompanyListPlugin_1", "macc-iba-formplugin", new Object[0]));
            return;
        }
        //上市公司名称相同的聚类到一起
        Map<String, List<DynamicObject>> companiesByName = fgptasListedCompanies.stream().collect(Collectors.groupingBy(item -> item.getString("name")));
        // 过滤所有  上市公司 和 业务单元 被匹配过的记录，避免重复匹配
        List<DynamicObject> hasMatchListedCompanies = Arrays.stream(allListedCompany).filter(item -> item.getLong("bosorg.id") != 0L).collect(Collectors.toList());
        // These are org ids already held by some enabled company. Proposals pointing at them are
        // logged and dropped, so one org is not bound twice.
        List<Long> matchOrgIds = hasMatchListedCompanies.stream().map(item -> item.getLong("bosorg.id")).collect(Collectors.toList());
        // 查询所有名称唯一的启用业务单元，与上市公司名称进行匹配
        List<DynamicObject> list = new ArrayList<>(10);
        sw.start();
        // Selects enabled orgs whose pattern is enabled and of type '1', and excludes any name
        // that occurs more than once in that set. Each returned name therefore identifies one org.
        String sql = "select fid as id, fname as name, forgpatternid from t_org_org " +
                "where fenable = '1' and fname not in (" +
                "select fname from t_org_org where fenable = '1' and forgpatternid in " +
                "(select fid from t_org_pattern p where p.fpatterntype = '1' and p.fenable = '1') group by fname having COUNT(*) > 1 )" +
                " and forgpatternid in (select fid from t_org_pattern p where p.fpatterntype = '1' and p.fenable = '1')";
        try (DataSet dataSet = DB.queryDataSet(this.getClass().getName() + ".query", DBRoute.of("sys"), sql);) {
            logger.info("<cwzdfx>--autoMatchBosOrg, 查询org dataSet：{}", sw);
            sw.reset();
            sw.start();
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // Companies are grouped by name, and only the first company of a name group takes
                // the org. Other companies sharing that name stay unlinked.
                List<DynamicObject> noMatchCompany = companiesByName.get(row.getString("name"));
                if (noMatchCompany != null && noMatchCompany.size() > 0) {
                    DynamicObject company = noMatchCompany.get(0);
                    // 过滤已匹配过的相同上市公司
                    boolean contains = list.stream().anyMatch(v -> v.getPkValue().equals(company.getPkValue()));
                    if (contains) {
                        logger.info("存在相同上市企业公司：" + company.getString("name"));
                        continue;
                    }
                    // 设置 业务单元id
                    company.set("bosorg", row.getLong("id"));
                    list.add(company);
                }
            }
            logger.info("<cwzdfx>--autoMatchBosOrg, 循环匹配：{}", sw);
            sw.reset();
        }
        sw.start();

        List<DynamicObject> bosorg = list.stream().filter(item -> matchOrgIds.contains(item.getLong("bosorg"))).collect(Collectors.toList());
        logger.info("<cwzdfx>--存在被匹配过的业务单元:{}", bosorg);
        list = list.stream().filter(item -> !matchOrgIds.contains(item.getLong("bosorg"))).collect(Collectors.toList());
        //已经是匹配过的，则给提示
        if (CollectionUtils.isEmpty(list)) {
            // This message is shown both when no unlinked company exists and when every proposal
            // was filtered out.
            getView().showTipNotification(ResManager.loadKDString("暂无可基于名称自动匹配的业务单元。", "IndustryCompanyListPlugin_1", "macc-iba-formplugin", new Object[0]));
            return;
        }
        logger.info("<cwzdfx>--autoMatchBosOrg, 去重：{}", sw);
        sw.reset();
        // 打开弹窗页面
        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setFormId("iba_match_listed_org");
        fsp.setCaption(ResManager.loadKDString("自动匹配详情", "IndustryCompanyListPlugin_2", "macc-iba-formplugin", new Object[0]));
        // The proposed company objects, each carrying its tentative bosorg, go to the
        // "iba_match_listed_org" form as a custom parameter.
        fsp.setCustomParam("params", list);
        // The action id "listedOrgCallBack" is what closedCallBack checks to recognise this form's
        // return.
        fsp.setCloseCallBack(new CloseCallBack(this, "listedOrgCallBack"));
        getView().showForm(fsp);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // A form closed without return data, for example cancelled, changes nothing.
        if (event.getReturnData() == null) {
            return;
        }
        String callBackID = event.getActionId();
        if ("listedOrgCallBack".equalsIgnoreCase(callBackID)) {
            List<DynamicObject> returnData = (List<DynamicObject>) event.getReturnData();
            // Rows whose org was cleared in the form (bosorg.id 0) are discarded.
            returnData = returnData.stream().filter(e -> e.getLong("bosorg.id") != 0L).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(returnData)) {
                return;
            }
            List<Long> listedcompany = returnData.stream().map(e -> e.getLong("listedcompany.id")).collect(Collectors.toList());
            Map<Long, Long> returnMap = new HashMap<>(returnData.size());
            returnData.forEach(e -> {
                long listedId = e.getLong("listedcompany.id");
                long orgId = e.getLong("bosorg.id");
                if (returnMap.containsKey(listedId)) {
                    logger.info("存在相同上市企业公司：" + e.getString("listedcompany.name"));
                }
                // If a company appears twice, the later row's org replaces the earlier one. For
                // example, rows (5→10) and (5→11) leave company 5 bound to org 11.
                returnMap.put(listedId, orgId);
            });
            // Companies are reloaded by id so that only bosorg is changed on the stored records,
            // not on the objects returned by the form.
            Map<Object, DynamicObject> fgptasListedCompany = BusinessDataServiceHelper.loadFromCache(listedcompany.toArray(), "iba_listed_company");
            List<DynamicObject> listedCompanies = fgptasListedCompany.values().stream().collect(Collectors.toList());
            listedCompanies.forEach(e -> {
                Long bosorgId = returnMap.get(e.getPkValue());
                e.set("bosorg", bosorgId);
            });
            // The update and the success message run only for the matched-callback path with at
            // least one non-empty row.
            SaveServiceHelper.update(listedCompanies.toArray(new DynamicObject[0]));
            getView().showSuccessNotification(ResManager.loadKDString("自动匹配成功。", "IndustryCompanyListPlugin_3", "macc-iba-formplugin", new Object[0]));
        }
    }
}
