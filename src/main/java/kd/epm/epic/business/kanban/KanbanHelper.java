/*
 * Static operations on the current user's kanbans stored in epic_kanban. Every load goes through
 * mine(), which filters on creator equal to the request's current user, so only the caller's own
 * records are read or changed. Records become KanbanItemDTO through toDTO. Writes go through
 * fillAndSave, which applies only non-null name and content and stamps modifytime.
 */
package kd.epm.epic.business.kanban;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 当前用户的看板，存于 epic_kanban
 */
public class KanbanHelper {
    private static final String ENTITY = "epic_kanban";
    private static final String FIELDS = "id,name,content,isdefault,creator,modifytime";

    private KanbanHelper() {
    }

    private static QFilter mine() {
        return new QFilter("creator", "=", RequestContext.get().getCurrUserId());
    }

    private static DynamicObject load(long id) {
        // A missing id and an id owned by another user both return null, which the public methods
        // treat as not found.
        DynamicObject[] found = BusinessDataServiceHelper.load(ENTITY, FIELDS, mine().and("id", "=", id).toArray());
        return found.length == 0 ? null : found[0];
    }

    private static KanbanItemDTO toDTO(DynamicObject o) {
        KanbanItemDTO dto = new KanbanItemDTO();
        dto.setId(String.valueOf(o.getLong("id")));
        dto.setName(o.getString("name"));
        dto.setContent(o.getString("content"));
        dto.setIsDefault(o.getBoolean("isdefault"));
        Date modifyTime = o.getDate("modifytime");
        // The yyyy-MM-dd HH:mm:ss text sorts in time order as a string, which listKanbans relies
        // on.
        dto.setModifyTime(modifyTime == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(modifyTime));
        return dto;
    }

    private static void fillAndSave(DynamicObject o, KanbanItemDTO dto) {
        if (dto.getName() != null) {
            o.set("name", dto.getName());
        }
        if (dto.getContent() != null) {
            o.set("content", dto.getContent());
        }
        // modifytime is stamped on every save, even when neither name nor content changed.
        o.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{o});
    }

    /**
     * 看板列表：默认看板在前，其余按修改时间倒序
     */
    public static List<KanbanItemDTO> listKanbans() {
        List<KanbanItemDTO> list = new ArrayList<>();
        for (DynamicObject o : BusinessDataServiceHelper.load(ENTITY, FIELDS, mine().toArray())) {
            list.add(toDTO(o));
        }
        // reversed() puts true before false for isDefault. The modify times are then compared as
        // strings in descending order, with null times last.
        list.sort(Comparator.comparing(KanbanItemDTO::getIsDefault).reversed()
                .thenComparing(KanbanItemDTO::getModifyTime, Comparator.nullsLast(Comparator.reverseOrder())));
        return list;
    }

    public static KanbanItemDTO getKanbanDetail(long id) {
        DynamicObject o = load(id);
        return o == null ? null : toDTO(o);
    }

    /**
     * 输入带有当前用户已有看板的 id 时修改该看板，否则新建
     */
    public static KanbanItemDTO createKanban(KanbanItemDTO dto) {
        // An empty id creates a new kanban. An id this user does not own also falls through to
        // creation, and the given id is ignored. A non-numeric id makes parseLong throw
        // NumberFormatException.
        KanbanItemDTO updated = StringUtils.isEmpty(dto.getId()) ? null : updateKanban(Long.parseLong(dto.getId()), dto);
        if (updated != null) {
            return updated;
        }
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(ENTITY));
        o.set("creator", RequestContext.get().getCurrUserId());
        fillAndSave(o, dto);
        return toDTO(o);
    }

    public static KanbanItemDTO updateKanban(long id, KanbanItemDTO dto) {
        DynamicObject o = load(id);
        if (o == null) {
            return null;
        }
        fillAndSave(o, dto);
        return toDTO(o);
    }

    public static boolean deleteKanban(long id) {
        DynamicObject o = load(id);
        // Returns false both when the kanban is not found and when the delete operation reports
        // failure.
        return o != null && OperationServiceHelper.executeOperate("delete", ENTITY, new DynamicObject[]{o}, OperateOption.create()).isSuccess();
    }

    /**
     * 设为默认，同一用户的其他看板取消默认
     */
    public static boolean setDefaultKanban(long id) {
        // The ownership check comes first, so an unknown id leaves the current default untouched.
        if (load(id) == null) {
            return false;
        }
        DynamicObject[] all = BusinessDataServiceHelper.load(ENTITY, FIELDS, mine().toArray());
        for (DynamicObject o : all) {
            // Every kanban of the user is rewritten, so only the one with this id ends up default.
            o.set("isdefault", o.getLong("id") == id);
        }
        SaveServiceHelper.save(all);
        return true;
    }
}
