/*
 * Calls the external industry data service: it queries a path (listed-company status, short names,
 * industry data, financial indicators, report items or report data) page by page until all rows are
 * read, and raises a business error when the service fails. The industry sync classes and the
 * listed-company list use it.
 */
package kd.macc.iba.faf.industry;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import daas.DaasClient;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 行业数据服务（DaaS）调用工具：按路径查询外部行业数据，自 pageNo 页起按 pageSize 分批取完全部数据，
 * 返回 {"total": n, "data": [...]}。
 */
public class IndustryUtil {

    private static final Log log = LogFactory.getLog(IndustryUtil.class);

    /** 上市公司状态 */
    public static final String PATH_STOCK_LIST = "stock_list";
    /** 上市公司证券简称 */
    public static final String PATH_STOCK_INFO = "stock_info";
    /** 上市公司行业信息 */
    public static final String PATH_COMPANY = "company_query";
    /** 申万行业财务指标数据 */
    public static final String PATH_IND_INDEX = "ind_index";
    /** 上市公司财务报表项目 */
    public static final String PATH_REPORT_ITEM = "report_item";
    /** 上市公司财务报表数据 */
    public static final String PATH_REPORT_DATA = "report_data";

    private IndustryUtil() {
    }

    /**
     * 查询上市公司状态
     *
     * @param market 市场，如 A股
     */
    public static JSONObject getStockList(String market, int pageNo, int pageSize) {
        Map<String, Object> params = new HashMap<>(2);
        params.put("market", market);
        return queryAll(PATH_STOCK_LIST, params, pageNo, pageSize);
    }

    /**
     * 查询上市公司证券简称
     */
    public static JSONObject getStockInfoList(int pageNo, int pageSize) {
        return queryAll(PATH_STOCK_INFO, new HashMap<>(0), pageNo, pageSize);
    }

    /**
     * 查询上市公司行业信息，条件为空时不过滤
     */
    public static JSONObject companyQuery(String thscode, String shortName, String swIndustry, String swIndustryCode,
                                          String market, String listingDate, int pageNo, int pageSize) {
        Map<String, Object> params = new HashMap<>(8);
        params.put("thscode", thscode);
        params.put("ths_stock_short_name_stock", shortName);
        params.put("ths_the_sw_industry_stock", swIndustry);
        params.put("ths_the_sw_industry_code_stock", swIndustryCode);
        params.put("market", market);
        params.put("ths_ipo_date_stock", listingDate);
        return queryAll(PATH_COMPANY, params, pageNo, pageSize);
    }

    /**
     * 按路径查询外部数据，自 pageNo 页起逐页取数，直到某页不足 pageSize 条
     */
    public static JSONObject queryAll(String path, Map<String, Object> params, int pageNo, int pageSize) {
        JSONArray data = new JSONArray();
        int page = pageNo;
        while (true) {
            JSONObject result = DaasClient.query(path, params, page, pageSize);
            if (!"0".equals(result.getString("code"))) {
                log.error("DaaS query failed, path: {}, result: {}", path, result.toJSONString());
                throw new KDBizException(String.format(ResManager.loadKDString("行业数据服务调用失败：%s", "IndustryUtil_0",
                        "macc-iba-business"), result.getString("msg")));
            }
            JSONArray pageData = result.getJSONArray("data");
            data.addAll(pageData);
            if (pageSize <= 0 || pageData.size() < pageSize) {
                break;
            }
            page++;
        }
        JSONObject all = new JSONObject();
        all.put("total", data.size());
        all.put("data", data);
        return all;
    }
}
