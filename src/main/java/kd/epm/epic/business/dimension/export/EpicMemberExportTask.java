/*
 * Exports members of one dimension as a real-time job. It first checks the current user's
 * permission on the member entity of the "epic" app, then builds a query filter from the job's
 * custom parameters and passes it with the dimension id to an export helper, whose return value
 * becomes the job result. The filter is chosen in this order: explicit member ids, a "view@member"
 * focus, a bare focus id or viewId naming a whole view, and otherwise the whole dimension.
 */
package kd.epm.epic.business.dimension.export;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.job.JobResult;
import kd.epm.epbs.common.util.job.RealTimeJobTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * 维度成员导出任务：按选中成员、视图树焦点（“视图id@成员id”为该成员及其下级）、视图或整个维度导出，
 * 按 level,dseq 排序；返回导出文件的地址，无成员查询权限时返回空地址
 */
public class EpicMemberExportTask extends RealTimeJobTask {

    @Override
    public JobResult execute() {
        String appId = AppMetadataCache.getAppInfo("epic").getId();
        // A result of 0 means no permission; the job still succeeds, with an empty string instead
        // of an export.
        if (PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "DIM_NULL", 0L, appId,
                "epic_member", "47150e89000000ac") == 0) {
            return JobResult.success("");
        }
        long dimensionId = IDUtils.toLong(getCustomParam("dimensionId"));
        // The job context is used as the helper when it already is one, so a caller can supply its
        // own helper; otherwise a new one is made.
        EpicMemberExcelExportHelper helper = getJobContext() instanceof EpicMemberExcelExportHelper
                ? (EpicMemberExcelExportHelper) getJobContext() : new EpicMemberExcelExportHelper();
        return JobResult.success(helper.export(dimensionId, getFilter(dimensionId)));
    }

    private QFilter getFilter(long dimensionId) {
        Object ids = getCustomParam("memberIds");
        // memberIds may arrive as an array or a collection; anything else, null included, counts
        // as empty and falls through to the focus and view rules.
        Collection<?> memberIds = ids instanceof Object[] ? Arrays.asList((Object[]) ids)
                : ids instanceof Collection ? (Collection<?>) ids : new ArrayList<>();
        if (!memberIds.isEmpty()) {
            List<Long> idList = new ArrayList<>();
            memberIds.forEach(id -> idList.add(IDUtils.toLong(id)));
            return new QFilter("id", "in", idList);
        }
        String focusId = getCustomParam("viewTreeFocusId");
        long viewId = IDUtils.toLong(getCustomParam("viewId"));
        if (focusId != null && focusId.contains("@")) {
            // For a focus of "12@34" the part after "@", here 34, is the member id.
            long memberId = IDUtils.toLong(focusId.split("@")[1]);
            DynamicObject member = QueryServiceHelper.queryOne("epic_member", "view,longnumber,dimension",
                    new QFilter("id", "=", memberId).toArray());
            // The member was not found, so the filter is left on that id alone.
            if (member == null) {
                return new QFilter("id", "=", memberId);
            }
            // Descendants carry the member's long number plus "!" as a prefix, so "A!B" matches
            // "A!B!C" but not "A!BC"; the id clause adds the member itself.
            QFilter subTree = new QFilter("longnumber", "like", member.getString("longnumber") + "!%")
                    .or(new QFilter("id", "=", memberId));
            // The subtree is limited to the member's view, or to its dimension when its view is 0.
            return member.getLong("view") != 0L ? new QFilter("view", "=", member.getLong("view")).and(subTree)
                    : new QFilter("dimension", "=", member.getLong("dimension")).and(subTree);
        }
        // A focus without "@" is a view id and overrides the viewId parameter.
        if (focusId != null) {
            viewId = IDUtils.toLong(focusId);
        }
        // A view id of 0 means no view was chosen, so the whole dimension is exported.
        return viewId != 0L ? new QFilter("view", "=", viewId) : new QFilter("dimension", "=", dimensionId);
    }
}
