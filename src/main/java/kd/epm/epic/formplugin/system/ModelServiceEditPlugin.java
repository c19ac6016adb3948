/*
 * Drives the edit form of model service records: it fills the model-type dropdown, limits the
 * service template choice and keeps it in step with the form, tests the connection against the
 * agent's model-config endpoint, and guards saving. Around a save, beforeDoOperation assigns an id
 * to new records, rejects duplicate numbers, checks the template rule and encrypts the API key.
 * afterDoOperation then decodes the key back and asks the agent, in the background, to refresh its
 * config. beforeBindData also decodes the stored key when a record is shown, so the model holds
 * the plain key while editing and the encoded key only during the save.
 */
package kd.epm.epic.formplugin.system;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.business.dataset.CommonResponse;
import kd.epm.epbs.business.paramsetting.EpicParamEnumHelper;
import kd.epm.epbs.common.enums.EpicParamEnum;
import kd.epm.epbs.common.thread.EpbsThreadPools;
import kd.epm.epbs.common.util.HttpUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epic.common.enums.ModelType;
import kd.epm.epic.formplugin.system.help.CacheHelper;

public class ModelServiceEditPlugin extends AbstractBillPlugIn {

    /**
     * Entity key of the service records, used for loading, for the form-id check in beforeBindData
     * and for the cache cleared on save.
     */
    private static String SERVICE_ENTITY = "epic_service";
    private Log logger = LogFactory.getLog(ModelServiceEditPlugin.class);

    /**
     * Key of the dropdown whose items are rebuilt from ModelType in afterBindData.
     */
    private static String modelTypeControl = "modeltype";

    /**
     * Parses the JSON reply of the connection test into a CommonResponse.
     */
    private ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public void addItemClickListeners(String... keys) {
        super.addItemClickListeners(keys);
        this.addClickListeners();
    }

    /**
     * Loads one service record by exact number, with only the listed fields filled.
     */
    public static DynamicObject getModelServiceInfo(String number) {
        return BusinessDataServiceHelper.loadSingle(SERVICE_ENTITY,
                "number, name, creator, modeltype, modelurl, authtype",
                new QFilter[]{new QFilter("number","=",number)});
    }

    /**
     * The not-null filter on number selects every service record that has a number, with the same
     * fields as getModelServiceInfo.
     */
    public static DynamicObject[] getModelServiceInfoList() {
        return BusinessDataServiceHelper.load(SERVICE_ENTITY,
                "number, name, creator, modeltype, modelurl, authtype",
                new QFilter[]{new QFilter("number","!=",null)});
    }

    @Override
    public void afterBindData(EventObject e) {
        ComboEdit modelTypeCombo = this.getView().getControl(modelTypeControl);
        // The items are replaced only when the event comes from a view and the form has the
        // model-type control, so forms without it are left alone.
        if (e.getSource() instanceof BaseView && modelTypeCombo != null) {
            modelTypeCombo.setComboItems(createModelTypeComboItem());
        }
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit basedataEdit = this.getControl("template");
        if (basedataEdit != null) {
            // Limits the template lookup to templates with status "1" and the model type held when
            // listeners are registered; a later model-type change clears the chosen template in
            // propertyChanged.
            basedataEdit.setQFilter(new QFilter("modeltype", "=", this.getModel().getValue("modeltype")).and("status", "=",	"1"));
		}
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("btn_test".equals(key)) {
            try {
                // The test posts the current, unsaved field values, so a connection can be checked
                // before saving; the target is the configured agent URL followed by
                // "/api/model-config/test".
                String BASE_URL = this.getConfigUrl();
                Map<String, Object> requestBody = new HashMap<String, Object>(4);
                requestBody.put("baseUrl", this.getModel().getValue("modelurl"));
                requestBody.put("model", this.getModel().getValue("configmodel"));
                requestBody.put("apiKey", this.getModel().getValue("apikey").toString());
                requestBody.put("type", this.getModel().getValue("modeltype"));
                requestBody.put("authType", this.getModel().getValue("authtype"));
                // 添加customHeader和customParam参数
                requestBody.put("customHeader", this.getModel().getValue("customheader"));
                requestBody.put("customParam", this.getModel().getValue("customparam"));
                String result = HttpUtils.execute("POST", BASE_URL + "/test", JSONUtils.toJson(requestBody));
                // 将结果转换为CommonResponse
                CommonResponse<Map<String, Object>> response = objectMapper.readValue(result, 
                    new TypeReference<CommonResponse<Map<String, Object>>>() {});
                // Only a status of 200 in the reply body counts as success; any other status puts
                // the server's message into the error text.
                if (response.getStatus() == 200) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("服务连接成功。","ModelServiceEditPlugin_1",
                            "epm-epic-formplugin",new Object[0]));
                } else {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("服务连接失败：%s。","ModelServiceEditPlugin_2",
                            "epm-epic-formplugin",new Object[0]), response.getMessage()));
                }

            } catch (Exception e) {
                // Any failure, in the HTTP call or in parsing the reply, is rethrown as a business
                // exception carrying the original message.
                throw new KDBizException(String.format("connect error：%s", e.getMessage()));
            }
        }
    }

    private String getConfigUrl() {
        // Reads the agent URL from the EPIC parameter group; both the test and the refresh call
        // build on the returned base.
        String URL = EpicParamEnumHelper.getValue(EpicParamEnum.EPIC_PARAMS.getNumber(), EpicParamEnum.AGENT_URL.getNumber());
        return URL + "/api/model-config";
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        if ("istemplate".equals(fieldKey)) {
            // Only the first entry of the change set is read.
            Object newValue = e.getChangeSet()[0].getNewValue();
            boolean checked = Boolean.TRUE.equals(newValue);
            // Unchecking clears any chosen template and hides the template field; checking shows
            // the field again.
            if (!checked) {
                this.getModel().setValue("template", null);
            }
            this.getView().setVisible(checked, "template");
        } else if ("modeltype".equals(fieldKey)) {
            // The lookup filter ties templates to one model type, so a new type drops the current
            // choice.
            this.getModel().setValue("template", null);
        } else if ("template".equals(fieldKey)) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            // A chosen template fills url, model name and auth type; the template is reloaded by
            // primary key with just those three fields.
            if (newValue instanceof DynamicObject) {
                DynamicObject templateObj = (DynamicObject)newValue;
                Object templateId = templateObj.getPkValue();
                if (templateId != null) {
                    DynamicObject fullTemplate = BusinessDataServiceHelper.loadSingle("epic_service_template",
                            "url,modelname, authtype",
                            new QFilter[]{new QFilter("id", "=", templateId)});
                    if (fullTemplate != null) {
                        this.getModel().setValue("modelurl", fullTemplate.getString("url"));
                        this.getModel().setValue("configmodel", fullTemplate.getString("modelname"));
                        this.getModel().setValue("authtype", fullTemplate.getString("authtype"));
                    }
                }
            } else {
                // A cleared template, or any value that is not a DynamicObject, empties the three
                // fields a template fills.
                this.getModel().setValue("modelurl", null);
                this.getModel().setValue("configmodel", null);
                this.getModel().setValue("authtype", null);
            }
        }
    }

    /**
     * Builds one item per ModelType constant in declaration order, with caption from its name,
     * stored value from its value and id from its position, e.g. the third constant gets id "2".
     */
    public static List<ComboItem> createModelTypeComboItem() {
        ModelType[] modelTypes = ModelType.values();
        List<ComboItem> list = new ArrayList<>(modelTypes.length);
        int i = 0;
        for (ModelType modelType : modelTypes) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(modelType.getName()));
            comboItem.setValue(modelType.getValue());
            comboItem.setId(i + "");
            list.add(comboItem);
            i++;
        }
        return list;
    }

    public void beforeBindData(EventObject e) {
        // Clears the dirty flag for service forms whose model type already has a value, so opening
        // an existing record is not taken as an edit.
        String formId =  this.getView().getFormShowParameter().getFormId();
        if (formId.equals(SERVICE_ENTITY)) {
            Object typeObject = this.getModel().getValue("modeltype");
            if (typeObject != null && StringUtils.isNotEmpty(typeObject.toString())) {
                this.getModel().setDataChanged(false);
            }
        }

        // 根据是否选择了服务模板设置istemplate字段
        if (this.getControl("template") != null && this.getModel().getValue("template") != null) {
            this.getModel().setValue("istemplate", true);
        } else if (this.getView().getFormShowParameter().getStatus() == OperationStatus.EDIT) {
            this.getModel().setValue("istemplate", false);
            this.getModel().setDataChanged(false);
        }

        // 解密API密钥
        if (this.getControl("apikey") != null && this.getModel().getValue("apikey") != null 
                && StringUtils.isNotEmpty(this.getModel().getValue("apikey").toString())) {
            this.getModel().setValue("apikey", Encrypters.decode(this.getModel().getValue("apikey").toString()));
            this.getModel().setDataChanged(false);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof Save) {
            // An id of 0 marks a record not yet saved; the id is generated here so it is known
            // before the save and can form the cache key below.
            long serviceId = (Long)this.getModel().getValue("id");
            logger.info("save serviceId:{}", serviceId);
            if (serviceId == 0) {
                serviceId = DB.genLongId("epic_service");
                this.getModel().setValue("id", serviceId);
                String number = (String)this.getModel().getValue("number");
                logger.info("save number:{}", number);
                // The localized random-code placeholder skips the uniqueness check; any other
                // number must not already exist among service records, or the save stops.
                if (!number.equals(ResManager.loadKDString("Algo_随机码","ModelServiceEditPlugin_3",
                        "epm-epic-formplugin",new Object[0]))) {
                    QFilter qFilter = new QFilter("number", "=", number);
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(SERVICE_ENTITY,
                            new QFilter[]{qFilter});
                    if (dynamicObject != null) {
                        String msg = String.format(ResManager.loadKDString("“服务编码” 值 “%s” 已存在，请输入其他值",
                                "ModelServiceEditPlugin_4",
                                "epm-epic-formplugin",new Object[0]), number);
                        throw new KDBizException(msg);
                    }

                    // Records the new service's number under a key built from its id, e.g. id 42
                    // gives "epic_service_save_42".
                    IAppCache appCache = CacheHelper.getAppCache();
                    appCache.put("epic_service_save_" + serviceId, number);
                }
            }

            Object template = this.getModel().getValue("template");
            // When istemplate is checked a template must be chosen; an unchecked box with no
            // template passes.
            Boolean isTemplate = (Boolean)this.getModel().getValue("istemplate");
            if (isTemplate && Objects.isNull(template)) {
                throw new KDBizException(ResManager.loadKDString("服务模板不能为空。","ModelServiceEditPlugin_5",
                        "epm-epic-formplugin",new Object[0]));
            }

            // 加密API密钥
            this.getModel().setValue("apikey", Encrypters.encode(this.getModel().getValue("apikey").toString()));
            // Drops the cached data of the service entity so later loads, such as
            // getModelServiceInfo, read the saved values.
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(SERVICE_ENTITY);
            DataEntityCacheManager cacheManager = new DataEntityCacheManager(entityType);
            cacheManager.removeByDt();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // The key was encoded in beforeDoOperation and stays encoded in the model after the save;
        // once it is decoded, the agent is told to reload its config.
        if (afterDoOperationEventArgs.getSource() instanceof Save) {
            // 保存后重新解密API密钥（beforeDoOperation中已加密）
            this.getModel().setValue("apikey", Encrypters.decode(this.getModel().getValue("apikey").toString()));
            // Resetting the dirty flag keeps the decoded key from marking the just-saved form as
            // changed.
            this.getModel().setDataChanged(false);
            // Runs on every save, whether or not the record was new.
            this.updateModelConfig();
        }
    }

    private void updateModelConfig() {
        // The refresh runs on a shared thread pool so the form does not wait for the agent; it
        // posts an empty body and only logs failures, so a failed refresh never blocks or undoes
        // the save.
        EpbsThreadPools.commonExecute(() -> {
            String BASE_URL = this.getConfigUrl();
            try {
                HttpUtils.execute("POST", BASE_URL + "/refresh", "");
            } catch (Exception e) {
                logger.error(e.getMessage());
            }
        });
    }

}
