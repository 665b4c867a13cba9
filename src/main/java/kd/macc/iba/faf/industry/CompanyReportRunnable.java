/*
 * Synchronises the listed-company financial report items (iba_company_report) from the industry
 * data service, report by report: an item whose number exists gets its name and report type
 * updated, a new one is added. The "sync" operation of CompanyReportListPlugin runs it.
 */
package kd.macc.iba.faf.industry;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 同步上市公司财务报表项目（iba_company_report）：按报表路径从行业数据服务取报表项目，
 * 编码已存在的更新名称和报表类型，不存在的新增
 */
public class CompanyReportRunnable implements Runnable {

    private static final Log log = LogFactory.getLog(CompanyReportRunnable.class);

    private static final String ENTITY = "iba_company_report";

    /**
     * Each path is sent as the "report" parameter, and it is also stored as the report_type of the
     * items it returns.
     */
    private final List<String> reportPaths;

    public CompanyReportRunnable(List<String> reportPaths) {
        this.reportPaths = reportPaths;
    }

    @Override
    public void run() {
        // The filter "id is not null" loads every existing item, with the fields this sync sets.
        DynamicObject[] existing = BusinessDataServiceHelper.load(ENTITY, "id,number,name,report_type,enable,status",
                new QFilter[]{new QFilter("id", "is not null", null)});
        // Keyed by number; if two loaded items share a number, the later one wins.
        Map<String, DynamicObject> itemMap = new HashMap<>(existing.length);
        for (DynamicObject item : existing) {
            itemMap.put(item.getString("number"), item);
        }
        List<DynamicObject> toSave = new ArrayList<>(16);
        for (String path : reportPaths) {
            Map<String, Object> params = new HashMap<>(1);
            params.put("report", path);
            JSONArray items = IndustryUtil.queryAll(IndustryUtil.PATH_REPORT_ITEM, params, 0, 200).getJSONArray("data");
            for (int i = 0; i < items.size(); i++) {
                JSONObject data = items.getJSONObject(i);
                String number = data.getString("item_code");
                DynamicObject item = itemMap.get(number);
                // A new item is created saved and enabled, and it is added to itemMap so that a
                // later path returning the same code updates this object instead of creating a
                // second one.
                if (item == null) {
                    item = BusinessDataServiceHelper.newDynamicObject(ENTITY);
                    item.set("number", number);
                    item.set("status", "C");
                    item.set("enable", "1");
                    itemMap.put(number, item);
                }
                item.set("name", data.getString("item_name"));
                // An item returned under two paths ends with the later path as its report type.
                item.set("report_type", path);
                // The contains check keeps each object in the save list once, even when several
                // paths return it.
                if (!toSave.contains(item)) {
                    toSave.add(item);
                }
            }
        }
        // All changes go in one save; existing items that no path returned are left untouched.
        if (!toSave.isEmpty()) {
            SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
        }
        log.info("company report items synchronized: {}", toSave.size());
    }
}
