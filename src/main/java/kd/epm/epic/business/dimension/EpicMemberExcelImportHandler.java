/*
 * Imports dimension members from spreadsheet rows into one view. Rows are validated against each
 * other and against the view's existing members, then saved one at a time in sheet order. The
 * constructor preloads the view's members keyed by number, and save adds each saved member to the
 * same map, so a later row can name an earlier row as its parent. The export helper uses the same
 * getFields list, so an exported sheet can be imported again.
 */
package kd.epm.epic.business.dimension;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.model.impor.ExcelImportHandler;
import kd.epm.epbs.business.model.view.context.MemberOperEnum;
import kd.epm.epbs.business.model.view.valid.ValidResult;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epic.business.dimension.imports.EpicMemberImportContext;
import kd.epm.epic.business.dimension.op.MemberSaveOp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 维度成员 Excel 导入：首行为字段（编码 number、名称 name、上级编码 parent 及其余成员字段，按维度类型含
 * datatype、drcrdirect、defcurrency），校验后按表格顺序保存到当前视图
 */
public class EpicMemberExcelImportHandler extends ExcelImportHandler {

    private final EpicMemberImportContext context;
    /**
     * Numbers of the saved rows in save order, filled by save.
     */
    private final List<String> saveMemberNumbers = new ArrayList<>();
    /**
     * Members of the view keyed by number. The map starts with the stored members and grows as
     * rows are saved.
     */
    private final Map<String, DynamicObject> members = new HashMap<>(16);

    public EpicMemberExcelImportHandler(EpicMemberImportContext context) {
        this.context = context;
        // Existing members are loaded so validate can check parents and save can update the
        // records in place.
        for (DynamicObject member : BusinessDataServiceHelper.load("epic_member", null,
                new QFilter("view", "=", context.getViewId()).toArray())) {
            members.put(member.getString("number"), member);
        }
    }

    /**
     * 导入（和导出）的字段，“parent”为上级成员编码，“defcurrency”为币种编码
     */
    public static List<String> getFields(DimTypeEnum dimTypeEnum) {
        // Seven base fields apply to every type. For example, an Account type whose hasDataType is
        // true adds datatype and drcrdirect, giving nine fields.
        List<String> fields = new ArrayList<>(Arrays.asList("number", "name", "parent", "simplename", "shownumber", "description", "enable"));
        if (dimTypeEnum != null && dimTypeEnum.hasDataType()) {
            fields.add("datatype");
        }
        if (dimTypeEnum == DimTypeEnum.Account) {
            fields.add("drcrdirect");
        } else if (dimTypeEnum == DimTypeEnum.Entity) {
            fields.add("defcurrency");
        }
        return fields;
    }

    /**
     * 保存的成员编码，按表格顺序
     */
    public List<String> getSaveMemberNumbers() {
        return saveMemberNumbers;
    }

    @Override
    protected List<ExcelRow> validate(List<ExcelRow> rows, ValidResult<String> result) {
        List<ExcelRow> valid = new ArrayList<>();
        Set<String> numbers = new HashSet<>();
        for (ExcelRow row : rows) {
            String number = row.get("number");
            String parent = row.get("parent");
            String error = null;
            // Checks run in this order and only the first failure is reported for a row.
            if (number.isEmpty()) {
                error = ResManager.loadKDString("编码不能为空。", "EpicMemberExcelImportHandler_1", "epm-epic-business");
            } else if (row.get("name").isEmpty()) {
                error = ResManager.loadKDString("名称不能为空。", "EpicMemberExcelImportHandler_2", "epm-epic-business");
            } else if (!numbers.add(number)) {
                error = String.format(ResManager.loadKDString("编码“%s”重复。", "EpicMemberExcelImportHandler_3", "epm-epic-business"), number);
            } else if (context.getOperationType() == MemberOperEnum.ADD && members.containsKey(number)) {
                error = String.format(ResManager.loadKDString("成员“%s”已存在。", "EpicMemberExcelImportHandler_4", "epm-epic-business"), number);
            } else if (!parent.isEmpty() && (parent.equals(number) || !members.containsKey(parent) && !isValidBefore(valid, parent))) {
                error = String.format(ResManager.loadKDString("上级成员“%s”不存在。", "EpicMemberExcelImportHandler_5", "epm-epic-business"), parent);
            }
            if (error == null) {
                valid.add(row);
            } else {
                // A rejected row is reported and left out of the list that save receives.
                addRowError(result, row, error);
            }
        }
        return valid;
    }

    private static boolean isValidBefore(List<ExcelRow> valid, String number) {
        return valid.stream().anyMatch(row -> number.equals(row.get("number")));
    }

    @Override
    protected void save(List<ExcelRow> rows) {
        for (ExcelRow row : rows) {
            String number = row.get("number");
            DynamicObject member = members.get(number);
            // An unknown number creates a new member; a known number overwrites the existing
            // record.
            if (member == null) {
                member = BusinessDataServiceHelper.newDynamicObject("epic_member");
            }
            for (String field : getFields(context.getDimTypeEnum())) {
                // An empty cell leaves the current value unchanged; parent and defcurrency are
                // resolved separately below.
                if (!"parent".equals(field) && !"defcurrency".equals(field) && !row.get(field).isEmpty()) {
                    member.set(field, row.get(field));
                }
            }
            // The currency code is turned into an id, and an unknown code sets the currency to
            // null.
            if (!row.get("defcurrency").isEmpty()) {
                DynamicObject currency = QueryServiceHelper.queryOne("bd_currency", "id",
                        new QFilter("number", "=", row.get("defcurrency")).toArray());
                member.set("defcurrency", currency == null ? null : currency.getLong("id"));
            }
            // Model, dimension and view always come from the import context, whatever the row
            // contains.
            member.set("model", context.getModelId());
            member.set("dimension", context.getDimensionId());
            member.set("view", context.getViewId());
            member.set("modifier", RequestContext.get().getCurrUserId());
            member.set("modifytime", TimeServiceHelper.now());
            // The parent is looked up in the map, which already holds parents saved earlier in
            // this loop; an empty parent finds no entry.
            MemberSaveOp.setTreeData(member, members.get(row.get("parent")));
            // Saving each row on its own stores it before any later child row refers to it as a
            // parent.
            SaveServiceHelper.save(new DynamicObject[]{member});
            members.put(number, member);
            saveMemberNumbers.add(number);
        }
    }
}
