package kd.epm.epbs.common.util;

import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;

/** Stand-in for the base library's list column helper. */
public class BillListUtil {
    public static IListColumn createComboListColumn(String key, String field, String caption) {
        return new ListColumn(key, field);
    }
}
