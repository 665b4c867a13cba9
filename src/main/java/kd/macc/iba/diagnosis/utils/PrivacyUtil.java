/*
 * Keeps the signing state of the AI service agreement (iba_privacy_sign) for the chat page: an
 * administrator signs for the enterprise, and each user signs their own agreement, automatically
 * once the enterprise has signed.
 */
package kd.macc.iba.diagnosis.utils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * GPT 服务协议签署状态：企业（tenant）协议由管理员签署，用户（user）协议由每个用户签署，
 * 签署记录存于 iba_privacy_sign（type、userid、signtime）
 */
public class PrivacyUtil {

    private static final Log log = LogFactory.getLog(PrivacyUtil.class);

    /**
     * Each record holds a type (TYPE_TENANT or TYPE_USER), the signing user's id and the sign
     * time. A record merely existing is what counts as signed.
     */
    private static final String ENTITY = "iba_privacy_sign";
    public static final String TYPE_TENANT = "tenant";
    public static final String TYPE_USER = "user";

    private PrivacyUtil() {
    }

    /**
     * 签署状态：error（查询出错）、isAdmin（当前用户是否管理员）、adminAgree（企业是否已签署）、userAgree（当前用户是否已签署）
     */
    public static Map<String, Boolean> isAgreePrivacy() {
        // Every path, success or failure, ends with the same four keys, so callers can read each
        // one without a null check.
        Map<String, Boolean> result = new HashMap<>(4);
        try {
            long userId = RequestContext.get().getCurrUserId();
            result.put("isAdmin", PermissionServiceHelper.isSuperUser(userId));
            // Any tenant record counts, whoever signed it, so one administrator's signature covers
            // every user.
            result.put("adminAgree", QueryServiceHelper.exists(ENTITY, new QFilter[]{new QFilter("type", "=", TYPE_TENANT)}));
            result.put("userAgree", QueryServiceHelper.exists(ENTITY, new QFilter[]{new QFilter("type", "=", TYPE_USER),
                    new QFilter("userid", "=", userId)}));
            result.put("error", Boolean.FALSE);
        } catch (Exception e) {
            log.error("query privacy agreement failed", e);
            // The catch overwrites whatever the try had already put, e.g. an isAdmin of true set
            // before a failing query becomes false, so an error never reports partial agreement.
            result.put("error", Boolean.TRUE);
            result.put("isAdmin", Boolean.FALSE);
            result.put("adminAgree", Boolean.FALSE);
            result.put("userAgree", Boolean.FALSE);
        }
        return result;
    }

    /**
     * 企业已签署时为当前用户自动签署用户协议
     */
    public static boolean autoAgreePrivacy() {
        try {
            // Without an enterprise record nothing is written, and false tells the caller the user
            // is still unsigned.
            if (!QueryServiceHelper.exists(ENTITY, new QFilter[]{new QFilter("type", "=", TYPE_TENANT)})) {
                return false;
            }
            // Signing the user type skips the administrator check in agree.
            return agree(TYPE_USER);
        } catch (Exception e) {
            log.error("auto agree privacy failed", e);
            return false;
        }
    }

    /**
     * 当前用户签署协议；企业协议只有管理员能签署
     */
    private static boolean agree(String type) {
        long userId = RequestContext.get().getCurrUserId();
        // Only super users may sign the tenant type; the user type is signed for whoever is
        // current.
        if (TYPE_TENANT.equals(type) && !PermissionServiceHelper.isSuperUser(userId)) {
            return false;
        }
        // The tenant filter ignores userid, so any enterprise record matches, while user records
        // are matched per user.
        QFilter[] filters = TYPE_TENANT.equals(type) ? new QFilter[]{new QFilter("type", "=", TYPE_TENANT)}
                : new QFilter[]{new QFilter("type", "=", TYPE_USER), new QFilter("userid", "=", userId)};
        // An existing record returns true without saving, so repeated calls add no further record.
        if (QueryServiceHelper.exists(ENTITY, filters)) {
            return true;
        }
        DynamicObject sign = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        sign.set("type", type);
        sign.set("userid", userId);
        sign.set("signtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{sign});
        return true;
    }
}
