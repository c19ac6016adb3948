/*
 * Prepares a member edit form from custom parameters. beforeBindData fills view, model, dimension
 * and parent, then clears the dirty flag so these defaults are not treated as user edits.
 * afterBindData locks the header and save button once a model is known and enables the datatype,
 * drcrdirect and defcurrency fields only in that case. It then shows or hides those three fields
 * by dimension type. getDimTypeBean resolves that type through the epic_dimension record and
 * DimTypeCacheHelper.
 */
package kd.epm.epic.formplugin.dimension;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.cache.DimTypeCacheHelper;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

public class MemberFormPlugin extends AbstractBaseFormPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        Object viewId = getFormCustomParam("viewId");
        if(viewId == null){
            // "group" is read only when "viewId" is absent.
            viewId = getFormCustomParam("group");
        }
        if(viewId != null){
            getModel().setValue("view", viewId);
            // Model and dimension are copied from the view record. If the view is not found, the
            // "dimensionId" parameter below fills both.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("epic_dimension_view",
                    "model,dimension",
                    new QFilter("id","=",viewId).toArray());
            if(dynamicObject != null){
                getModel().setValue("model",dynamicObject.getLong("model"));
                getModel().setValue("dimension",dynamicObject.getLong("dimension"));
            }
        }
        // Without a view, dimension and model come from the "dimensionId" parameter.
        Object dimensionId = getFormCustomParam("dimensionId");
        // This runs only while dimension is still null, that is, when there was no view parameter
        // or the view lookup found no record.
        if(getModel().getValue("dimension") == null && dimensionId != null){
            getModel().setValue("dimension", dimensionId);
            DynamicObject dimension = QueryServiceHelper.queryOne("epic_dimension", "model",
                    new QFilter("id","=",dimensionId).toArray());
            if(dimension != null){
                getModel().setValue("model",dimension.getLong("model"));
            }
        }
        Object parent = getFormCustomParam("parentId");
        if(parent != null){
            // "parentId" is applied as given; no lookup checks it.
            getModel().setValue("parent",parent);
        }
        // Without this reset, the values set above would mark the new form as modified.
        getModel().setDataChanged(false);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        boolean hasModel = getModel().getValue("model") != null;
        // Once a model is present, the header panel and save button are disabled while the three
        // detail fields become editable, and the reverse holds when there is no model.
        getView().setEnable(!hasModel, "flexpanelap1", "bar_save_member");
        getView().setEnable(hasModel,"drcrdirect","datatype","defcurrency");

        // 根据当前维度类型显示/隐藏成员字段
        DimTypeBean dimTypeBean = getDimTypeBean();
        // A null bean leaves the visibility of all three fields as laid out.
        if(dimTypeBean != null){
            DimTypeEnum dimTypeEnum = dimTypeBean.getDimTypeEnum();
            // datatype follows hasDataType on the enum, drcrdirect shows only for Account and
            // defcurrency only for Entity.
            getView().setVisible(dimTypeEnum.hasDataType(),"datatype");
            getView().setVisible(DimTypeEnum.Account == dimTypeEnum,"drcrdirect");
            getView().setVisible(DimTypeEnum.Entity == dimTypeEnum,"defcurrency");
        }
    }

    /**
     * 获取当前维度的类型Bean
     */
    private DimTypeBean getDimTypeBean(){
        try {
            Object dimObj = getModel().getValue("dimension");
            long dimensionId = 0;
            // The bound dimension value may arrive as a DynamicObject or as a bare Long, so both
            // shapes are read; any other shape leaves the id at 0.
            if(dimObj instanceof DynamicObject){
                dimensionId = ((DynamicObject) dimObj).getLong("id");
            }else if(dimObj instanceof Long){
                dimensionId = (Long) dimObj;
            }
            if(dimensionId == 0){
                // 从自定义参数获取
                Object param = getFormCustomParam("dimension");
                if(param == null){
                    param = getFormCustomParam("dimensionId");
                }
                if(param instanceof Long){
                    dimensionId = (Long) param;
                }else if(param instanceof String){
                    dimensionId = Long.parseLong((String) param);
                }
            }
            // No usable id means no type, so callers skip the visibility changes.
            if(dimensionId == 0){
                return null;
            }
            // 查询维度的dimtype
            DynamicObject dimDy = QueryServiceHelper.queryOne("epic_dimension",
                    "dimtype",
                    new QFilter[]{new QFilter("id","=",dimensionId)});
            if(dimDy == null){
                return null;
            }
            return DimTypeCacheHelper.get().getDimTypeById(dimDy.getLong("dimtype"));
        }catch (Exception ex){
            return null;
        }
    }

}
