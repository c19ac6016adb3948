/*
 * Mutable holder for one service record's seven fields, with no constructor logic or validation.
 * Every field starts null and keeps whatever the setters pass. Getters exist only for number,
 * name, modelUrl, authType and modelTags.
 */
package kd.epm.epic.formplugin.system.model;

/**
 * An epic_service record as ModelServiceHelper reads it.
 */
public class Service {

    /**
     * Boxed Long, so an id that was never set stays null rather than 0.
     */
    private Long id;
    private String number;
    private String name;
    private String modelType;
    private String modelUrl;
    private String authType;
    private String modelTags;

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    public String getModelUrl() {
        return modelUrl;
    }

    public void setModelUrl(String modelUrl) {
        this.modelUrl = modelUrl;
    }

    public String getAuthType() {
        return authType;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public String getModelTags() {
        return modelTags;
    }

    public void setModelTags(String modelTags) {
        this.modelTags = modelTags;
    }

}
