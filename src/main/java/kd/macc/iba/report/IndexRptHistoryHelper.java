/*
 * The report history of the chat page: the latest report records (iba_reportrecord) that the
 * current user created, newest first.
 */
package kd.macc.iba.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.iba.entity.IndexRptHistoryDto;

public class IndexRptHistoryHelper {

    public static final String ENTITY_REPORTRECORD = "iba_reportrecord";
    /** 返回的历史报告条数 */
    public static final int HISTORY_SIZE = 10;

    private IndexRptHistoryHelper() {
    }

    /**
     * 当前用户最近生成的报告
     */
    public static List<IndexRptHistoryDto> queryRptHistory() {
        // Only records whose creator is the signed-in user are read, so each user sees just their
        // own reports.
        QFilter filter = new QFilter("creator", "=", RequestContext.get().getCurrUserId());
        List<IndexRptHistoryDto> history = new ArrayList<>(HISTORY_SIZE);
        // The query sorts by createtime descending and caps the rows at HISTORY_SIZE, so at most
        // 10 of the newest records come back, and no records gives an empty list.
        for (DynamicObject record : QueryServiceHelper.query(ENTITY_REPORTRECORD, "id, billno, name, fileext, createtime",
                new QFilter[]{filter}, "createtime desc", HISTORY_SIZE)) {
            // Rows are turned into DTOs in query order, which keeps the list newest first.
            history.add(new IndexRptHistoryDto(record.getLong("id"), record.getString("billno"), record.getString("name"),
                    record.getString("fileext"), record.getDate("createtime")));
        }
        return history;
    }
}
