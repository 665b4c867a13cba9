// Stands in for the platform's early-warning run: plays one schedule through its data-source and message plug-ins.
package kd.bos.entity.earlywarn.warn;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.earlywarn.warn.plugin.IEarlyWarnDataSource;
import kd.bos.entity.earlywarn.warn.plugin.IEarlyWarnMessageHandler;
import kd.bos.entity.earlywarn.warnschedule.WarnSchedule;
import kd.bos.orm.query.QFilter;

public class EarlyWarnExecutor {

    private EarlyWarnExecutor() {
    }

    /**
     * Creates the schedule's two plug-ins by class name; the data source builds the filters and
     * reads the rows; the handler builds one message per row and then a merged one. Returns the
     * messages that are not null, in that order.
     */
    public static List<EarlyWarnMessageInfo> run(WarnSchedule schedule) throws ReflectiveOperationException {
        EarlyWarnContext context = new EarlyWarnContext(schedule);
        IEarlyWarnDataSource dataSource = (IEarlyWarnDataSource) Class.forName(schedule.getDataSourcePlugin())
                .getDeclaredConstructor().newInstance();
        IEarlyWarnMessageHandler handler = (IEarlyWarnMessageHandler) Class.forName(schedule.getMessageHandlerPlugin())
                .getDeclaredConstructor().newInstance();
        List<QFilter> filters = dataSource.buildFilter(schedule.getDataSource(), null, context);
        DynamicObjectCollection rows = dataSource.getData(schedule.getDataSource(),
                filters == null ? new ArrayList<>() : filters, context);
        List<EarlyWarnMessageInfo> messages = new ArrayList<>();
        if (rows != null) {
            for (DynamicObject row : rows) {
                EarlyWarnMessageInfo message = handler.singleMessageBuilder(row, context);
                if (message != null) {
                    messages.add(message);
                }
            }
        }
        EarlyWarnMessageInfo merged = handler.mergeMessageBuilder(context);
        if (merged != null) {
            messages.add(merged);
        }
        return messages;
    }
}
