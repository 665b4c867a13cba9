// Stands in for the platform's FormShowParameter: what a form is opened with (form id, page id, status, pk, custom params, open style, close callback).
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.bill.OperationStatus;

public class FormShowParameter {
    private static final AtomicLong PAGE_IDS = new AtomicLong();

    private String formId;
    private String pageId = "page" + PAGE_IDS.incrementAndGet();
    private String parentPageId;
    private String parentFormId;
    private String appId;
    private String caption;
    private OperationStatus status = OperationStatus.ADDNEW;
    private Object pkId;
    private boolean showTitle = true;
    private boolean showClose = true;
    private Map<String, Object> customParams = new LinkedHashMap<>();
    private OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getParentFormId() {
        return parentFormId;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public void setShowClose(boolean showClose) {
        this.showClose = showClose;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams == null ? new LinkedHashMap<>() : customParams;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public void setOpenStyle(OpenStyle openStyle) {
        this.openStyle = openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    /** One printable line of what is shown: form, show type, status, pk, caption and custom params. */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        sb.append("form=").append(formId).append(" showType=").append(openStyle.getShowType());
        if (openStyle.getTargetKey() != null) {
            sb.append(" target=").append(openStyle.getTargetKey());
        }
        sb.append(" status=").append(status);
        if (pkId != null) {
            sb.append(" pk=").append(pkId);
        }
        if (caption != null) {
            sb.append(" caption=").append(caption);
        }
        if (!customParams.isEmpty()) {
            sb.append(" params=").append(customParams);
        }
        if (closeCallBack != null) {
            sb.append(" callback=").append(closeCallBack.getActionId());
        }
        return sb.toString();
    }
}
