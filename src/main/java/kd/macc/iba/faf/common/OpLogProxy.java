/*
 * Builds and writes one operation log entry of a form: the entity it belongs to, the operation
 * (key and shown name) and its description, formatted with its arguments.
 */
package kd.macc.iba.faf.common;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class OpLogProxy {

    private static final Log logger = LogFactory.getLog(OpLogProxy.class);

    private final String entityNumber;
    private String opKey;
    private String opName;
    private String opDesc;

    private OpLogProxy(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public static OpLogProxy create(String entityNumber) {
        return new OpLogProxy(entityNumber);
    }

    public OpLogProxy setOpName(String opKey, String opName) {
        this.opKey = opKey;
        this.opName = opName;
        return this;
    }

    public OpLogProxy setOpName(String opKey, MultiLangEnumBridge opName) {
        return setOpName(opKey, opName == null ? null : opName.loadKDString());
    }

    /**
     * The description, its %s / %1$s places filled with the arguments.
     */
    public OpLogProxy setOpDesc(MultiLangEnumBridge desc, String[] args) {
        String text = desc == null ? "" : desc.loadKDString();
        this.opDesc = args == null || args.length == 0 ? text : String.format(text, (Object[]) args);
        return this;
    }

    /**
     * Writes the entry (user, time, entity, operation, description) to the operation log.
     */
    public void saveLog() {
        RequestContext context = RequestContext.get();
        String line = String.format("%tF %<tT|user=%s|org=%s|entity=%s|op=%s(%s)|%s", new Date(),
                context == null ? null : context.getCurrUserId(), context == null ? null : context.getOrgId(),
                entityNumber, opName, opKey, opDesc);
        logger.info("[oplog] " + line);
    }
}
