/*
 * Base of the business wrappers around one stored record (a dimension, a measure, an index, a
 * model ...). It keeps the record and answers its id, number and name; two wrappers of the same
 * kind over the same id are equal.
 */
package kd.macc.iba.faf.bservice;

import java.io.Serializable;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public abstract class BusinessDynamic implements Serializable {

    protected final DynamicObject dynamic;

    protected BusinessDynamic(DynamicObject dynamic) {
        if (dynamic == null) {
            throw new KDBizException(ResManager.loadKDString("数据不存在，可能已被删除。", "BusinessDynamic_0",
                    "macc-iba-formplugin"));
        }
        this.dynamic = dynamic;
    }

    /**
     * The record itself when given one, else the record of that id loaded from entityNumber.
     */
    protected static DynamicObject load(Object pkOrDynamic, String entityNumber) {
        if (pkOrDynamic instanceof DynamicObject) {
            return (DynamicObject) pkOrDynamic;
        }
        if (pkOrDynamic == null) {
            return null;
        }
        Object pk = pkOrDynamic;
        if (pkOrDynamic instanceof String && ((String) pkOrDynamic).matches("-?\\d+")) {
            pk = Long.valueOf((String) pkOrDynamic);
        }
        return BusinessDataServiceHelper.loadSingleFromCache(pk, entityNumber);
    }

    public DynamicObject getDynamic() {
        return dynamic;
    }

    public Object getPkValue() {
        return dynamic.getPkValue();
    }

    public Long getID() {
        Object pk = dynamic.getPkValue();
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        return pk == null ? null : Long.valueOf(String.valueOf(pk));
    }

    public String getNumber() {
        return dynamic.getString("number");
    }

    public String getName() {
        return dynamic.getString("name");
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != this.getClass()) {
            return false;
        }
        return Objects.equals(String.valueOf(getPkValue()), String.valueOf(((BusinessDynamic) obj).getPkValue()));
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), String.valueOf(getPkValue()));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getNumber() + "]";
    }
}
