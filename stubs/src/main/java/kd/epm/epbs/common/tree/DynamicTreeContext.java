package kd.epm.epbs.common.tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.enums.ShowTypeEnum;

/** Stand-in for the base library's tree context: the entity, fields, filters and order a builder queries, and how it shows. */
public class DynamicTreeContext {
    private final String entity;
    private String selectFields = "id,number,name";
    private String orderby;
    private final List<QFilter> filters = new ArrayList<>();
    private String focusTreeId;
    private boolean clickFirstChild;
    private boolean multiRoot;
    private final Map<TreePropEnum, Boolean> treeProps = new EnumMap<>(TreePropEnum.class);
    private ShowTypeEnum showTypeEnum = ShowTypeEnum.NAME;
    private Map<String, Object> customParams = new HashMap<>();
    private List<String> fillNodeFields = Collections.emptyList();

    public DynamicTreeContext(String entity) {
        this.entity = entity;
    }

    public String getEntity() {
        return entity;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }

    public String getOrderby() {
        return orderby;
    }

    public void setOrderby(String orderby) {
        this.orderby = orderby;
    }

    public QFilter[] getqFilters() {
        return filters.toArray(new QFilter[0]);
    }

    public void setqFilters(QFilter[] qFilters) {
        filters.clear();
        Collections.addAll(filters, qFilters);
    }

    public void addFilter(QFilter filter) {
        filters.add(filter);
    }

    public String getFocusTreeId() {
        return focusTreeId;
    }

    public void setFocusTreeId(String focusTreeId) {
        this.focusTreeId = focusTreeId;
    }

    public boolean isClickFirstChild() {
        return clickFirstChild;
    }

    public void setClickFirstChild(boolean clickFirstChild) {
        this.clickFirstChild = clickFirstChild;
    }

    public void setMultiRoot(boolean multiRoot) {
        this.multiRoot = multiRoot;
    }

    public void addTreeBooleanProp(boolean value, TreePropEnum... props) {
        for (TreePropEnum p : props) {
            treeProps.put(p, value);
        }
    }

    /** The value set for the property, else the default. */
    public boolean getTreeBooleanProp(TreePropEnum prop, boolean defaultValue) {
        return treeProps.getOrDefault(prop, defaultValue);
    }

    public ShowTypeEnum getShowTypeEnum() {
        return showTypeEnum;
    }

    public void setShowTypeEnum(ShowTypeEnum showTypeEnum) {
        this.showTypeEnum = showTypeEnum;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams;
    }

    public List<String> getFillNodeFields() {
        return fillNodeFields;
    }

    public void setFillNodeFields(List<String> fillNodeFields) {
        this.fillNodeFields = fillNodeFields;
    }
}
