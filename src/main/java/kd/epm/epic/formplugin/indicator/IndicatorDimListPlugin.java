/*
 * Lets a list row fill its "members" field from a multi-select member F7. Clicking the members
 * control reads the row's dimension number and indicator id and loads the indicator. It then works
 * out a dimension id and view set and opens the F7 with the callback key "members". When the F7
 * closes, the chosen member numbers are comma-joined and written back into that field. Subclasses
 * can override memberF7Close or call the protected memberF7Select with values of their own.
 */
package kd.epm.epic.formplugin.indicator;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epbs.formplugin.treelist.TreeListF7Context;
import kd.epm.epic.business.bizmodel.EpicBizModelServiceHelper;
import kd.epm.epic.business.bizmodel.bean.EpicBizModelFieldBean;
import kd.epm.epic.business.indicator.AnalysisDim;
import kd.epm.epic.business.indicator.Indicator;
import kd.epm.epic.business.indicator.IndicatorServiceHelper;
import kd.epm.epic.common.enums.IndicatorTypeEnum;
import kd.epm.epic.formplugin.dimension.EpicMemberF7Util;

public abstract class IndicatorDimListPlugin extends AbstractBaseListPlugin {


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Without this registration, clicks on the members control never reach click().
        this.addClickListeners("members");
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if("members".equals(key)){
            // The value of dimnumber is matched against the indicator's analysis dimension numbers
            // and the biz model field numbers.
            String fieldNumber = (String) this.getModel().getValue("dimnumber");
            this.memberF7Select(fieldNumber, key);
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // The action id is the callback key that click() passes through memberF7Select, so it is
        // "members" here as well.
        if("members".equals(actionId)){
            this.memberF7Close(actionId, closedCallBackEvent.getReturnData());
        }
    }

    protected void memberF7Close(String key, Object returnData){
        if (returnData instanceof ListSelectedRowCollection){
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
            // Numbers are gathered into a set, which drops duplicates and leaves the order
            // unfixed; rows A, B, A give "A,B" or "B,A".
            String members = String.join(",", selectedRows.stream().map(ListSelectedRow::getNumber).collect(Collectors.toSet()));
            // The length includes the commas, and the exception is thrown before setValue, so an
            // oversized selection leaves the field's old value in place.
            if(members.length() > 1000){
                throw new KDBizException(ResManager.loadKDString("总长度不允许超过1000", "IndicatorDimListPlugin_1", "epm-epic-formplugin", new Object[0]));
            }
            this.getModel().setValue(key,members);
        }
    }
    private void memberF7Select(String fieldNumber, String closeCallBack) {
        Long indicatorId = IDUtils.toLong(this.getModel().getValue("indicator_id"));
        Indicator indicator = IndicatorServiceHelper.get().findById(indicatorId);
        // With no indicator found, the method returns and no F7 opens.
        if (indicator == null){
            return;
        }
        // The first analysis dimension with a matching number wins; if none matches, dimId is 0.
        long dimId = indicator.getDimlist().stream().filter(o -> o.getNumber().equals(fieldNumber)).mapToLong(AnalysisDim::getDimensionId).findFirst().orElse(0L);
        memberF7Select(fieldNumber, dimId,indicator.getType(),indicator.getDatamodelId(),indicator.getIndicatorFormula(), closeCallBack);
    }

    /**
     * Resolves which dimension and views the F7 is limited to, then opens it with multi-select on
     * and the given callback key.
     */
    protected void memberF7Select(String fieldNumber, long dimensionId, String indicatorType, long bizModelId, String indicatorFormula,String closeCallBack) {
        if (StringUtils.isEmpty(fieldNumber)){
            this.getView().showTipNotification(ResManager.loadKDString("请选择字段。", "IndicatorDimListPlugin_2", "epm-epic-formplugin", new Object[0]));
            return;
        }
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId((this.getMetaDataEntity(getView(),"epic_member")));
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        listShowParameter.setFormId("bos_listf7");
        Set<Long> viewIds = null;
        // For a base indicator, a nonzero biz model field dimension replaces the passed
        // dimensionId and supplies the views. Otherwise viewIds stays null.
        if(IndicatorTypeEnum.BASE_INDICATOR.getValue().equals(indicatorType)){
            if (bizModelId != 0){
                EpicBizModelFieldBean bizModelField = EpicBizModelServiceHelper.get().getBizModelField(bizModelId, fieldNumber);
                if (bizModelField != null && bizModelField.getDimensionId() != 0){
                    dimensionId = bizModelField.getDimensionId();
                    viewIds = new HashSet<>(bizModelField.getViews());
                }
            }
        }else {
            // Non-base indicators keep the passed dimensionId and take their views from the
            // formula.
            viewIds = IndicatorServiceHelper.get().getCommonViews(indicatorFormula, fieldNumber, dimensionId);
        }
        // With neither a dimension nor any views, the method returns quietly without a tip.
        if(dimensionId == 0 && CollectionUtils.isEmpty(viewIds)){
            return;
        }
        // An empty view set is passed as null rather than as an empty set.
        TreeListF7Context treeListF7Context = EpicMemberF7Util.getTreeListF7Context(dimensionId, CollectionUtils.isEmpty(viewIds) ? null : viewIds);
        // Multi-select makes the F7 return a row collection, which is the type memberF7Close
        // expects.
        treeListF7Context.setMultiSelect(true);
        EpicMemberF7Util.openF7(getView(), treeListF7Context, new CloseCallBack(this, closeCallBack));
    }
}
