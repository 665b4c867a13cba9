/*
 * Thrown when a model's physical table (entity) has not been created yet.
 */
package kd.macc.iba.faf.model.anamodel;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public class TableNotCreatedException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public TableNotCreatedException() {
        super(ResManager.loadKDString("模型数据表还未创建，请先创建数据表。", "TableNotCreatedException_0", "macc-iba-formplugin"));
    }
}
