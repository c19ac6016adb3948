/*
 * Hosts an H5 assistant page in an iframe and acts as its server-side bridge: the page sends
 * custom events whose content carries a msgType, customEvent dispatches on that type, and most
 * branches answer through postMessage using the same type. Branches fetch tokens, URLs, user data
 * and chat history, open business forms in an app's home tab through showForm, or run the kanban
 * and privacy-agreement flows. Privacy consent is checked in isAgreePrivacy, which either shows
 * the iframe or opens agreement forms in the content panel. Closing those forms comes back through
 * closedCallBack, which re-runs the check or posts the sign result to the page.
 */
package kd.epm.epic.formplugin.diagnosis.dialog;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.IFrameMessage;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.IFrame;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.util.OpenPageUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.url.UrlService;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;
import kd.epm.epic.business.assistant.IAgentAssistant;
import kd.epm.epic.business.diagnosis.helper.ChatHistoryWfHelper;
import kd.epm.epic.business.diagnosis.helper.WorkflowDialogueHelper;
import kd.epm.epic.business.diagnosis.privacy.PrivacyAgreementSignProvider;
import kd.epm.epic.business.helper.AgentAssistantsHelper;
import kd.epm.epic.business.kanban.KanbanApiResponse;
import kd.epm.epic.business.kanban.KanbanHelper;
import kd.epm.epic.business.kanban.KanbanItemDTO;
import kd.epm.epic.common.diagnosis.dto.token.AccessTokenDTO;
import kd.epm.epic.common.diagnosis.utils.PrivacyUtil;
import kd.epm.epic.common.enums.FormTypeEnum;
import kd.epm.epic.formplugin.util.EpicFormPluginUtil;

/**
 * 进入H5界面<br>
 * 给对话工作流提供代理助手
 */
public class EpicHubFormPlugin extends AbstractBaseFormPlugin {

    private static final Log log = LogFactory.getLog(EpicHubFormPlugin.class);
    private static final String IFRAMEAP = "iframeap";
    private static final String FLEXCONTENT = "content";
    private static final String LABELAP = "labelap";
    /**
     * Relative page that initialize loads into the iframe.
     */
    private static final String URL = "kingdee\\epbs\\epic-analysis-agent\\default.html";
    private static final String SSEURL = "sseurl";
    private static final String USERINFO = "userinfo";
    private static final String HISTORY = "history";
    private static final String CHAT_LIST = "chatlist";
    private static final String DELETE_HISTORY = "deletehistory";

    private static final String H5_ENTRANCE = "entrance";
    private static final String INFO = "info";
    private static final String ID = "id";
    private static final String SKILLS = "skills";
    private static final String ACCESSTOKEN = "getaccesstoken";
    private static final String EVENT_OPEN_FORM = "open_form";                // 对应前端 'open_form'
    private static final String EVENT_FORM_ID = "form_id";
    private static final String EVENT_FORM_TYPE = "form_type";
    private static final String EVENT_FORM_PARAMS = "form_params";
    /**
     * Tenant-specific domain context URL; it is sent as baseaddress and is also the prefix of the
     * SSE endpoint.
     */
    private static String getDomain(){
        String baseUrl = UrlService.getDomainContextUrlByTenantCode(RequestContext.get().getTenantCode());
        return baseUrl;
    }

    /**
     * Built once per plugin instance; the privacy_check and privacy_sign events use it.
     */
    private final PrivacyAgreementSignProvider agreementSignProvider = PrivacyAgreementSignProvider.builder().build();

    @Override
    public void initialize() {
        super.initialize();
        // Sets the iframe source on every initialize, so the H5 page whose custom events are
        // handled below gets loaded.
        IFrame iframe = this.getControl(IFRAMEAP);
        iframe.setSrc(URL);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers a click listener on the open control; click below does not check the event
        // source, so it acts the same for any click it receives.
        this.addClickListeners("open");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Fixed action: opens bcm_bizrulelist as a form of the cm app, then shows the hub in the
        // sidebar.
        Map<String,Object> map = new HashMap<>(2);
        map.put("appId","cm");
        showForm("bcm_bizrulelist", FormTypeEnum.FORM, map);
        showInSiderBar();
    }

    private void showInSiderBar() {
        // Opens epic_hub_sider as a 558px slide bill on the main view; sendFormAction then pushes
        // the main view's pending action to the client, since the change targets the main view
        // rather than this one.
        EpicFormPluginUtil.showSlideBill(this.getView().getMainView(),"epic_hub_sider", "558px");
        this.getView().sendFormAction(this.getView().getMainView());
    }

    private void showForm(String formId, FormTypeEnum formType, Map<String,Object> maps) {
        log.info("EpicHubFormPlugin showForm", formId, formType,maps);
        // ListShowParameter is created up front for LIST so that the cast in the LIST branch
        // holds.
        FormShowParameter formShowParameter = formType == FormTypeEnum.LIST ? new ListShowParameter() : new FormShowParameter();
        // BCM hands the whole parameter to a remote bcm service, EMR goes through openEmrForm,
        // LIST sets the bill form id, and every other type sets the form id. Only LIST and the
        // default branch copy maps into the custom params here. A null parameter, which only the
        // BCM service can produce, ends in a tip notification.
        if (FormTypeEnum.BCM == formType) {
            // The caller's map is changed here: formId is added before it goes to the service.
            maps.put("formId",formId);
            formShowParameter = (FormShowParameter) DispatchServiceHelper.invokeBizService("fi", "bcm", "OpenFormService", "getFormShowParameter", new Object[]{ maps });
        } else {
            if (FormTypeEnum.EMR == formType) {
                formShowParameter.setFormId(formId);
                formShowParameter = this.openEmrForm(formShowParameter,formId,maps);
            } else if (FormTypeEnum.LIST == formType) {
                ((ListShowParameter) formShowParameter).setBillFormId(formId);
                formShowParameter.setCustomParams(maps);
            } else {
                formShowParameter.setFormId(formId);
                formShowParameter.setCustomParams(maps);
            }
        }
        if (formShowParameter != null) {
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            IFormView mainView = this.getView().getMainView();
            // The target app defaults to epic. An explicit appId in maps wins; otherwise the app
            // is taken from the main view's current tab, but only when a homepagetabap control
            // exists.
            String appId="epic";
            if(maps.containsKey("appId")){
                appId=maps.get("appId").toString();
            }else{
                Control control= this.getView().getMainView().getControl("homepagetabap");
                if(control!=null){
                    String currentTab = ((Tab)this.getView().getMainView().getControl("tabap")).getCurrentTab();
                    // Tab keys are the appId followed by root; for example, current tab emrroot001
                    // gives indexOf 3 and appId emr. If root is absent, appId stays epic.
                    int ind=currentTab.indexOf("root");
                    if(ind>-1){
                        appId =currentTab.substring(0,ind);
                    }
                }
            }
            // An app's home page view id is the appId plus this form's root page id; if no view
            // has that id, the app has not been opened yet.
            IFormView homeView = this.getView().getView(appId + this.getView().getFormShowParameter().getRootPageId());
            IFormView mainPageView = this.getView().getMainView();
            if (homeView == null) { //如果未打开appId对应的首页，先打开首页，再打开业务单据
                AppInfo app = AppMetadataCache.getAppInfo(appId);
                Map<String, Object> formShowCustomMap = new HashMap<>();
                formShowCustomMap.put("view", mainView);
                formShowCustomMap.put("appname", app.getName());
                formShowCustomMap.put("appmainnumber", app.getHomeNum());
                formShowCustomMap.put("noSwitchFocus", "true");
                formShowCustomMap.put("openUserFixedApp", "true");
                this.getView().getFormShowParameter().setCustomParam("showMessage", "false");
                OpenPageUtils.openApp(app.getNumber(), null, formShowCustomMap, mainView, app.getName().getLocaleValue());
                // After openApp, the home view is looked up again by the app id plus the main page
                // id, without plugins.
                String appPageId = app.getAppId() + mainPageView.getPageId();
                homeView = mainPageView.getViewNoPlugin(appPageId);
            }
            String appPageId = homeView.getPageId();
            // The home view is fetched from the main page view by its page id; if that lookup
            // returns null, nothing is shown and no notification is given.
            IFormView appPageView = mainPageView.getViewNoPlugin(appPageId);
            if (null != appPageView) {
                // Shows the form inside the app's home page and activates that tab. sendFormAction
                // delivers the action to the client, because the target view is not this view.
                appPageView.showForm(formShowParameter);
                appPageView.activate();
                this.getView().sendFormAction(appPageView);
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("找不到可以打开的界面。", "EpicHubFormPlugin_1", "epm-epic-formplugin"));
        }
    }

    /**
     * Special-cases two form ids. emr_reportprocess asks the remote emr ReportQueryMsService for a
     * full parameter and falls back to the given one when the service returns null.
     * emr_share_rule_edit opens in edit mode with its params re-typed. Any other EMR form id comes
     * back unchanged with no custom params set.
     */
    private FormShowParameter openEmrForm(final FormShowParameter formShowParameter,String formId, Map<String,Object> maps){
        if("emr_reportprocess".equals(formId)){
            // maps is changed here too: appId and formId are overwritten before the map goes to
            // the service.
            maps.put("appId","emr");
            maps.put("formId",formId);
            FormShowParameter msParam = (FormShowParameter) DispatchServiceHelper.invokeBizService("epm", "emr", "ReportQueryMsService", "getOpenReportParameter", new Object[]{maps});
            if (msParam != null) {
                return msParam;
            }
        }else if ("emr_share_rule_edit".equals(formId)){
            formShowParameter.setStatus(OperationStatus.EDIT);
            Map<String,Object> params = new HashMap<>(maps.size());
            for (Map.Entry<String,Object> entry : maps.entrySet()) {
                // Keys matched case-insensitively are passed through LongUtil.toLong; all other
                // entries are copied unchanged.
                if (entry.getKey().equalsIgnoreCase("model") ||
                        entry.getKey().equalsIgnoreCase("domain") ||
                        entry.getKey().equalsIgnoreCase("categoryId")||
                        entry.getKey().equalsIgnoreCase("ruleid")) {
                    params.put(entry.getKey(), LongUtil.toLong(entry.getValue()));
                } else {
                    params.put(entry.getKey(), entry.getValue());
                }
            }
            formShowParameter.setCustomParams(params);
            // The caption is the entity display name, a hyphen, then the name param; for example,
            // display name Rule and name A give Rule-A. A missing name appends the text null.
            formShowParameter.setCaption(EntityMetadataCache.getDataEntityType(formShowParameter.getFormId()).getDisplayName().getLocaleValue() + '-' + maps.get("name"));
        }
        return formShowParameter;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Hides the label control once data is bound.
        this.getView().setVisible(Boolean.FALSE, new String[]{LABELAP});
    }

    public void preOpenForm(final PreOpenFormEventArgs e) {
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        // Event args must be JSON with a content object that holds msgType. Empty args, missing
        // content or an empty msgType are logged and dropped with no reply. Every other path
        // replies through postMessage with msgType as the type, except a failed permission check,
        // privacy_sign and privacy, which respond only through the UI.
        super.customEvent(e);
        // 获取 H5 同步的数据
        if (StringUtils.isEmpty(e.getEventArgs())) {
            log.warn("customEvent() end. error: getEventArgs() is empty");
            return;
        }
        // LinkedHashMap keeps the JSON key order in the logged map.
        Map<String, Object> argMap = SerializationUtils.fromJsonString(e.getEventArgs(), LinkedHashMap.class);
        log.info("customEvent argMap : " + argMap.toString());
        Object content = argMap.get("content");
        if (content == null) {
            log.error("customEvent() end. error: content is null");
            return;
        }

        // content must be a JSON object; any other value fails this cast with ClassCastException.
        Map<String, Object> contentMap = (Map<String, Object>)content;
        String msgType = (String) contentMap.get("msgType");
        if (StringUtils.isEmpty(msgType)) {
            log.error("customEvent() end. error: mgsType is empty");
            return;
        }
        switch (msgType) {
            case ACCESSTOKEN:
                // Checks the current user's permission on the epic_hub_sider form; a result of 0
                // means no access, and no token is sent.
                boolean hasAuth = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),"DIM_NULL", 0L, AppTypeEnum.EPIC.getId(),"epic_hub_sider", "47150e89000000ac") != 0;
                if(!hasAuth){
                    this.getView().showErrorNotification(ResManager.loadKDString("无企业绩效智能中枢权限，请联系管理员。", "EpicHubFormPlugin_2", "epm-epic-formplugin"));
                    return;
                }

                // 获取token
                AccessTokenDTO sseAccessToken = WorkflowDialogueHelper.getSSEAccessToken();
                // access-token 发给前端
                postMessage(sseAccessToken, msgType);
                break;

            case SSEURL:
                // The reply carries the SSE endpoint as address and the tenant domain as
                // baseaddress.
                String sseUrl = getSseUrl();
                Map<String, String> sseInfo = new HashMap<String, String>(1);
                sseInfo.put("address", sseUrl);
                sseInfo.put("baseaddress", getDomain());
                // sseurl 发给前端
                postMessage(sseInfo, msgType);
                break;

            case USERINFO:
                // userinfo 发给前端
                long currentUserId = UserServiceHelper.getCurrentUserId();
                List<Long> userIds = new ArrayList<>(1);
                userIds.add(currentUserId);
                // The avatar map is keyed by user id and read with the request context's user id;
                // if it has no entry, avatar is null.
                Map<Long, String> userAvatarPath = UserServiceHelper.getUserAvatarPath(userIds, true);
                String avatar = userAvatarPath.get(RequestContext.get().getCurrUserId());
                String userName = RequestContext.get().getUserName();
                Map<String, Object> userMap = new HashMap<>(3);
                userMap.put("userid", String.valueOf(currentUserId));
                userMap.put("avatar", avatar);
                userMap.put("name", userName);
                userMap.put("org", getCurrentUserOrgName());
                postMessage(userMap, msgType);
                break;

            case HISTORY: // 历史记录
                // 参数1，pageIndex：当前页
                int pageIndex = (int) Optional.ofNullable(contentMap.get("pageIndex")).orElseGet(() -> 1);
                // 参数2，pageSize：每页条数
                int pageSize = (int) Optional.ofNullable(contentMap.get("pageSize")).orElseGet(() -> 20);
                // 参数3，name：会话标题，模糊搜索
                String name = (String) Optional.ofNullable(contentMap.get("name")).orElseGet(() -> "");
                // 历史对话列表
                List<Map<String, Object>> historyList = ChatHistoryWfHelper.queryHistory(pageIndex, pageSize, name);
                postMessage(historyList, msgType);
                break;

            // 根据 number 查询当前对话的详情
            case CHAT_LIST:
                // A missing number becomes an empty string instead of null.
                String number = (String) Optional.ofNullable(contentMap.get("number")).orElseGet(() -> "");
                List<Map<String, Object>> list = ChatHistoryWfHelper.queryChatHistory(number);
                postMessage(list, msgType);
                break;

            // 根据 number 删除当前对话
            case DELETE_HISTORY:
                String delnumber = (String) Optional.ofNullable(contentMap.get("number")).orElseGet(() -> "");
                // The boolean result is posted back as the content.
                boolean delsuccess = ChatHistoryWfHelper.deleteHistory(delnumber);
                postMessage(delsuccess, msgType);
                break;
            case "agentassistants":
                List<IAgentAssistant> agentAssistants = AgentAssistantsHelper.getAgentAssistants();
                postMessage(agentAssistants, msgType);
                break;
            case EVENT_OPEN_FORM:
                String formId = (String) contentMap.get(EVENT_FORM_ID);
                FormTypeEnum formType = FormTypeEnum.fromFormType((String) contentMap.get(EVENT_FORM_TYPE));
                // An unknown or missing form_type falls back to FORM.
                FormTypeEnum actualFormType = formType == null ? FormTypeEnum.FORM : formType;
                // 判断是否为多实例单据
                if (formId != null && formId.startsWith("multi_")) {
                    String realFormId = formId.substring("multi_".length());
                    Map<String, Object> multiParams = (Map<String, Object>) contentMap.get(EVENT_FORM_PARAMS);
                    if (multiParams != null) {
                        List<Map<String, Object>> paramsList = getParamsList(multiParams);
                        if (paramsList != null) {
                            for (Map<String, Object> params : paramsList) {
                                showForm(realFormId, actualFormType, params);
                            }
                        }
                    }
                } else {
                    // Other forms get an empty map when form_params is missing, because showForm
                    // both reads from and writes into maps.
                    Map<String, Object> formParams = (Map<String, Object>) Optional.ofNullable(contentMap.get(EVENT_FORM_PARAMS)).orElseGet(HashMap::new);
                    showForm(formId, actualFormType, formParams);
                }
                // Success is posted whether or not showForm found a view to open.
                postMessage(Boolean.TRUE, msgType);
                break;
            case "kanban.create":
            case "kanban.update":
                // Both kanban types turn contentMap into a KanbanItemDTO through a JSON round trip
                // and pass it to createKanban. Any exception is logged and sent back as a failed
                // response that includes its message.
                try {
                    KanbanItemDTO createInput = JSONUtils.parse(JSONUtils.toJson(contentMap), KanbanItemDTO.class);
                    KanbanItemDTO created = KanbanHelper.createKanban(createInput);
                    postMessage(KanbanApiResponse.succeed(created), msgType);
                } catch (Exception ex) {
                    log.error("kanban.create failed", ex);
                    postMessage(KanbanApiResponse.failed(String.format(ResManager.loadKDString("创建看板失败%s","EpicHubFormPlugin_10", "epm-epic-formplugin"), ex.getMessage())), msgType);
                }
                break;
            case "privacy_check":
                // postSignStatus wraps the status as a JSON object with a signed field.
                boolean status = agreementSignProvider.isSigned();
                postSignStatus(status, "privacy_check");

                break;

            case "privacy_sign":
                // Opens the sign page; nothing is posted here.
                agreementSignProvider.showSignPage(this.getView(), this.getPluginName());
                break;
            case "privacy":
                // 显示隐私协议
                showPrivacy();
                break;
            default:
                // Unknown types get an empty list, so the page still receives a reply of its own
                // type.
                postMessage(Collections.emptyList(), msgType);
                break;
        }
    }
    /**
     * 显示隐私协议浮动界面
     */
    private void showPrivacy() {

        String formId = "epic_privacy_agreement";

        // Opens epic_privacy_agreement as a modal over this view; nothing is posted to the H5
        // page.
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(formId);
        fsp.getOpenStyle().setShowType(ShowType.Modal);

        IFormView baseView = this.getView();
        baseView.showForm(fsp);
        this.getView().sendFormAction(baseView);

    }
    private static List<Map<String,Object>> getParamsList(Map<String,Object> multiParams){
        // 通过BCM 服务，获取解析后的打开单据实例信息
        List<Map<String,Object>> paramsList =  (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("fi", "bcm", "MultiFormService", "splitMultiFormParams", new Object[]{ multiParams });
        // Returns the service result as it is; a null result means the caller opens no forms.
        return paramsList;
    }
    // 更新 H5 界面
    // 需要根据指定的入口参数 entrance 判断是否显示 iframe，做 H5 首页集成
    private void contentViewUpdate(String h5Entrance) {
        // 是否同意隐私协议
        Boolean agreePrivacy = isAgreePrivacy(h5Entrance);
        // The iframe is shown and the content panel hidden only when consent is complete.
        // Otherwise the content panel stays visible for the agreement forms that isAgreePrivacy
        // placed there.
        this.getView().setVisible(!agreePrivacy, FLEXCONTENT);
        this.getView().setVisible(agreePrivacy, IFRAMEAP);
    }

    public void postMessage(Object content,String msgType) {
        IFrame iframe = this.getControl(IFRAMEAP);
        // Wraps any content in an IFrameMessage typed by msgType and posts it to the hosted page
        // with origin *.
        IFrameMessage message = new IFrameMessage();
        message.setType(msgType);
        message.setOrigin("*");
        message.setContent(content);
        iframe.postMessage(message);
    }

    private Boolean isAgreePrivacy(String entrance){
        // Checks run in this order: request error, admin not signed (the tenant agreement for
        // admins, a tip for others), then user not agreed. Only when none of them match does this
        // return true. Each flag is unboxed, so the map must contain every key that is read.
        Map<String, Boolean> agreePrivacy = PrivacyUtil.isAgreePrivacy();
        //请求错误，提示
        if(agreePrivacy.get("error")){
            String msg =  ResManager.loadKDString("请求GPT开发平台协议出错", "EpicHubFormPlugin_6", "epm-epic-formplugin");
            this.getView().showErrorNotification(msg);
            return Boolean.FALSE;
        }
        //用户是管理员，未签署协议，打开租户协议界面
        else if(agreePrivacy.get("isAdmin") && !agreePrivacy.get("adminAgree")){
            // Closing the tenant agreement returns through tenantclosefsp in closedCallBack, which
            // re-runs the check.
            this.openDialog("gai_privacy_agreement","tenantAgreement","tenantclosefsp");
            return Boolean.FALSE;
        }
        //用户不是管理员，未签署协议, 提示管理员签署协议
        else if(!agreePrivacy.get("isAdmin") && !agreePrivacy.get("adminAgree")){
            String msg =  ResManager.loadKDString("您的企业还未签署苍穹GPT服务协议，请联系管理员进行签署。", "EpicHubFormPlugin_7", "epm-epic-formplugin");
            FormShowParameter fsp =  new FormShowParameter();
            fsp.setFormId("rsa_privacy_tip");
            // The tip is placed in the content panel with no button and no close callback, so
            // closedCallBack is not entered from it.
            fsp.getOpenStyle().setShowType(ShowType.InContainer);
            fsp.getOpenStyle().setTargetKey(FLEXCONTENT);
            fsp.setCustomParam("htmlTip", msg);
            fsp.setCustomParam("nobtn","true");
            this.getView().showForm(fsp);
            return Boolean.FALSE;
        }
        //管理员签署协议，用户未同意
        else if(agreePrivacy.get("adminAgree") && !agreePrivacy.get("userAgree")){
            //如果是来自 cosmicApp 入口，尝试跳过隐私政策直接到AI助手界面
            boolean isFromCosmicApp = StringUtils.equalsIgnoreCase("cosmicApp",entrance);
            if (isFromCosmicApp){
                //自动同意隐私政策
                Boolean autoAgreeResult = autoAgreePrivacy();
                if (autoAgreeResult) {
                    return Boolean.TRUE;
                }else{
                    openDialog("rsa_privacy_tip", "", "pricacytipfsp");
                    return Boolean.FALSE;
                }
            }else {
                //正常流程，显示隐私政策浮动界面
                openDialog("rsa_privacy_tip", "", "pricacytipfsp");
                return Boolean.FALSE;
            }

        }
        // Reached when no branch matches, for example no error, admin signed and user agreed.
        return Boolean.TRUE;
    }

    private Boolean autoAgreePrivacy() {
        // On failure this method shows the privacy tip itself before returning false.
        boolean autoAgreeSuccess = PrivacyUtil.autoAgreePrivacy();
        if (autoAgreeSuccess) {
            return Boolean.TRUE;
        }else{
        //自动同意隐私政策失败，还是正常流程，显示隐私政策浮动界面
            openDialog("rsa_privacy_tip", "", "pricacytipfsp");
            return Boolean.FALSE;
        }
    }

    public void openDialog(String formId, String agreeType, String actionId) {
        // Embeds formId at full size in the content panel with no close button. agreeType reaches
        // the form as agreementType, and actionId names the close callback that closedCallBack
        // routes on.
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(formId);
        fsp.getOpenStyle().setShowType(ShowType.InContainer);
        fsp.getOpenStyle().setTargetKey(FLEXCONTENT);
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("100%");
        styleCss.setWidth("100%");
        fsp.getOpenStyle().setInlineStyleCss(styleCss);
        fsp.setCustomParam("agreementType", agreeType);
        fsp.setCustomParam("htmlTip", ResManager.loadKDString("为了给你提供更好的服务，请先阅读并同意隐私政策。", "EpicHubFormPlugin_8", "epm-epic-formplugin"));
        fsp.setCloseCallBack(new CloseCallBack(this, actionId));
        fsp.setShowClose(false);
        this.getView().showForm(fsp);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Consent chain: pricacytipfsp opens the user agreement, and closing it (closefsp) re-runs
        // contentViewUpdate. tenantclosefsp shows a tip when the admin form returned nothing, then
        // re-runs the update as well. privacySign forwards the success string as the sign status.
        final String actionId = evt.getActionId();

        final Object returnData = evt.getReturnData();
        if ("closefsp".equals(actionId)){
            // 用户同意隐私协议
            String h5Entrance =  this.getView().getPageCache().get(H5_ENTRANCE);
            contentViewUpdate(h5Entrance);
        }  else if ("tenantclosefsp".equals(actionId)){
            String data = (String) Optional.ofNullable(evt.getReturnData()).orElseGet(() -> "");
            // 管理员未同意隐私协议
            if (StringUtils.isEmpty(data)) {
                this.getView().showTipNotification(ResManager.loadKDString("为了给你提供更好的服务，请先阅读并同意服务政策。", "EpicHubFormPlugin_9", "epm-epic-formplugin"));
            }
            String h5Entrance = this.getView().getPageCache().get(H5_ENTRANCE);
            contentViewUpdate(h5Entrance);
        } else if("pricacytipfsp".equals(actionId)){
            openDialog("gai_privacy_agreement","userAgreement","closefsp");
        } else if ("privacySign".equals(actionId)) {
            if (returnData instanceof Map) {
                Map<String, String> map = (Map<String, String>) returnData;
                String success = map.get("success");
                // Boolean.parseBoolean treats anything other than true (case-insensitive),
                // including null, as false.
                postSignStatus(Boolean.parseBoolean(success), "privacy_sign");
            }
        }

    }

    private void postSignStatus(boolean success, final String msgType) {
        JSONObject data = new JSONObject();
        data.put("signed", success);
        this.postMessage(data, msgType);
    }

    public static String getCurrentUserOrgName() {
        // Reads the name of the request context's org from bos_org; if no row matches, an empty
        // string is returned.
        DynamicObject bosOrg = QueryServiceHelper.queryOne("bos_org", "name", new QFilter("id", "=", RequestContext.get().getOrgId()).toArray());
        if (Objects.nonNull(bosOrg)) {
            return bosOrg.getString("name");
        }
        return "";
    }
    public static String getSseUrl() {
        // For a domain D this gives D/kapi/v2/sse/servlet_chat.
        return getDomain() + "/kapi/v2/sse/servlet_chat";
    }
}
