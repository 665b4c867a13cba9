// Stands in for the platform's IEarlyWarnMessageHandler: the plug-in that builds the messages of an early warning.
package kd.bos.entity.earlywarn.warn.plugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.earlywarn.warn.EarlyWarnMessageInfo;

public interface IEarlyWarnMessageHandler {

    /** The message for one row; null sends none. */
    EarlyWarnMessageInfo singleMessageBuilder(DynamicObject row, EarlyWarnContext context);

    /** One message for all rows; null sends none. */
    EarlyWarnMessageInfo mergeMessageBuilder(EarlyWarnContext context);
}
