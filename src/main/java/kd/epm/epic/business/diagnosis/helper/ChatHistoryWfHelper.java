/*
 * Lists, reads and deletes the current user's chat sessions and their message entries. Every query
 * and load goes through userFilter, which limits records to those whose creator is the current
 * user, so a session number belonging to someone else finds nothing. Sessions are returned page by
 * page, messages in time order, and each row becomes an insertion-ordered map keyed by field name.
 */
package kd.epm.epic.business.diagnosis.helper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 当前用户的历史对话：会话（epic_chat_history）及其消息分录（messages）
 */
public class ChatHistoryWfHelper {
    private static final String ENTITY = "epic_chat_history";

    /**
     * 分页查询历史对话，pageIndex 从 1 开始，按修改时间倒序，name 模糊匹配标题
     */
    public static List<Map<String, Object>> queryHistory(int pageIndex, int pageSize, String name) {
        QFilter filter = userFilter();
        if (StringUtils.isNotBlank(name)) {
            // The name is wrapped in % so it matches anywhere in the title.
            filter = filter.and(new QFilter("name", "like", "%" + name + "%"));
        }
        List<Map<String, Object>> list = new ArrayList<>();
        // Paging is done in memory over all matching rows. For example, page 3 with size 10 skips
        // 20 rows and keeps rows 21 to 30, and a page index of 0 or below is treated as page 1.
        int from = Math.max(pageIndex - 1, 0) * pageSize;
        int i = 0;
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "number, name, createtime, modifytime",
                filter.toArray(), "modifytime desc")) {
            // The counter keeps increasing after the page is full, so the loop still walks every
            // remaining row without adding it.
            if (i++ >= from && list.size() < pageSize) {
                list.add(toMap(row, "number", "name", "createtime", "modifytime"));
            }
        }
        return list;
    }

    /**
     * 查询会话的消息，按时间顺序
     */
    public static List<Map<String, Object>> queryChatHistory(String number) {
        List<Map<String, Object>> list = new ArrayList<>();
        DynamicObject chat = load(number);
        if (chat != null) {
            for (DynamicObject msg : chat.getDynamicObjectCollection("messages")) {
                list.add(toMap(msg, "role", "content", "createtime"));
            }
            // Messages are sorted by createtime with null times first; the cast requires the field
            // to hold a Date.
            list.sort(Comparator.comparing(m -> (java.util.Date) m.get("createtime"),
                    Comparator.nullsFirst(Comparator.naturalOrder())));
        }
        return list;
    }

    /**
     * 删除会话，编码为空或不存在时返回 false
     */
    public static boolean deleteHistory(String number) {
        DynamicObject chat = load(number);
        if (chat == null) {
            return false;
        }
        // Failure of the delete operation is reported as false through the result's success flag,
        // not as an exception.
        return OperationServiceHelper.executeOperate("delete", ENTITY, new Object[]{chat.getPkValue()},
                OperateOption.create()).isSuccess();
    }

    private static DynamicObject load(String number) {
        // A blank number is rejected before any query, so callers get null here and then false or
        // an empty list.
        if (StringUtils.isEmpty(number)) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(ENTITY, userFilter().and(new QFilter("number", "=", number)).toArray());
    }

    private static QFilter userFilter() {
        return new QFilter("creator", "=", RequestContext.get().getCurrUserId());
    }

    /**
     * The LinkedHashMap keeps the fields in the order they were passed.
     */
    private static Map<String, Object> toMap(DynamicObject row, String... fields) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (String field : fields) {
            map.put(field, row.get(field));
        }
        return map;
    }
}
