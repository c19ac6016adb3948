package kd.bos.form;

import kd.bos.bill.OperationStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Host stand-in: what to show and how; the host passes its custom params through JSON. */
public class FormShowParameter {
    private String formId;
    private String pageId;
    private String parentPageId;
    private String parentFormId;
    private String rootPageId;
    private String appId;
    private String caption;
    private boolean showTitle = true;
    private boolean showClose = true;
    private OperationStatus status = OperationStatus.ADDNEW;
    private Map<String, Object> customParams = new HashMap<>();
    private final OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;
    private final List<String> custPlugins = new ArrayList<>();

    public String getFormId() { return formId; }
    public void setFormId(String formId) { this.formId = formId; }
    public String getPageId() { return pageId; }
    public void setPageId(String pageId) { this.pageId = pageId; }
    public String getParentPageId() { return parentPageId; }
    public void setParentPageId(String parentPageId) { this.parentPageId = parentPageId; }
    public String getParentFormId() { return parentFormId; }
    public void setParentFormId(String parentFormId) { this.parentFormId = parentFormId; }
    public String getRootPageId() { return rootPageId; }
    public void setRootPageId(String rootPageId) { this.rootPageId = rootPageId; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public String getCaption() { return caption; }
    public void setCaption(String caption) { this.caption = caption; }
    public boolean isShowTitle() { return showTitle; }
    public void setShowTitle(boolean showTitle) { this.showTitle = showTitle; }
    public void setShowClose(boolean showClose) { this.showClose = showClose; }
    public OperationStatus getStatus() { return status; }
    public void setStatus(OperationStatus status) { this.status = status; }
    public OpenStyle getOpenStyle() { return openStyle; }
    public CloseCallBack getCloseCallBack() { return closeCallBack; }
    public void setCloseCallBack(CloseCallBack closeCallBack) { this.closeCallBack = closeCallBack; }
    /**
     * The form config is dropped in this stub, whereas the host's FormShowParameter keeps it for
     * the form it shows.
     */
    public void setFormConfig(FormConfig formConfig) { }
    public List<String> getCustPlugins() { return custPlugins; }

    /** Adds a plug-in class to the shown form, after those of its layout. */
    public void addCustPlugin(String className) {
        custPlugins.add(className);
    }

    public Map<String, Object> getCustomParams() { return customParams; }
    public void setCustomParams(Map<String, Object> customParams) { this.customParams = customParams; }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }
}
