/*
 * find and rows read copies from Store. They keep an object, or in rows each combination of entry
 * rows (an empty entry counts as one null row), when matchesAny finds some choice of the entry
 * rows the filters name that makes every filter true. order sorts index lists by each "key
 * asc|desc" part in turn, with nulls first, and rows applies top only after sorting. Comparisons
 * go through norm, which turns true/false into "1"/"0" and a LocaleString into its text. Values
 * compare as numbers only when one side is a Number. For example, "10" > 9 is true but "10" > "9"
 * is false, because two strings compare as text. In like, % matches any run of characters and _
 * matches one character, ignoring case.
 */
package kd.bos.stub;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Host stand-in: query evaluation over the store. A path is a field, or walks basedata with dots
 * ({@code model.id}, {@code creator.name}); a path into an entry ({@code dimlist.dimnumber}) reads the
 * entry row bound for it, so filters on entry fields match per row. A basedata value reads as its id.
 */
public final class Queries {
    private Queries() {
    }

    /** The stored objects of an entity that match all filters, ordered by "f [asc|desc], ...". */
    public static List<DynamicObject> find(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> found = new ArrayList<>();
        List<Map<String, DynamicObject>> binds = new ArrayList<>();
        for (DynamicObject obj : Store.all(entity)) {
            if (matchesAny(obj, filters, Collections.emptyMap())) {
                found.add(obj);
                binds.add(Collections.emptyMap());
            }
        }
        List<Integer> order = order(found, binds, null, orderBy);
        List<DynamicObject> result = new ArrayList<>();
        for (int i : order) {
            result.add(found.get(i));
        }
        return result;
    }

    /** Flat rows keyed by the select expression or its alias; an entry field gives one row per entry row. */
    public static DynamicObjectCollection rows(String entity, String select, QFilter[] filters, String orderBy, int top) {
        List<String[]> fields = new ArrayList<>();
        for (String f : select == null ? new String[0] : select.split(",")) {
            String[] parts = f.trim().split("(?i)\\s+as\\s+");
            if (!parts[0].isEmpty()) {
                fields.add(new String[]{parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()});
            }
        }
        List<DynamicObject> sources = new ArrayList<>();
        List<Map<String, DynamicObject>> binds = new ArrayList<>();
        List<DynamicObject> rows = new ArrayList<>();
        DynamicObjectType rowType = new DynamicObjectType(entity);
        rowType.setSchemaless(true);
        for (DynamicObject obj : Store.all(entity)) {
            Set<String> entries = new LinkedHashSet<>();
            for (String[] f : fields) {
                entries.addAll(entriesOf(obj, f[0]));
            }
            for (Map<String, DynamicObject> bind : bindings(obj, new ArrayList<>(entries), true)) {
                if (!matchesAny(obj, filters, bind)) {
                    continue;
                }
                DynamicObject row = new DynamicObject(rowType);
                for (String[] f : fields) {
                    row.rawValues().put(f[1], value(obj, f[0], bind));
                }
                sources.add(obj);
                binds.add(bind);
                rows.add(row);
            }
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType);
        for (int i : order(sources, binds, rows, orderBy)) {
            if (top > 0 && result.size() >= top) {
                break;
            }
            result.add(rows.get(i));
        }
        return result;
    }

    /** Whether some binding of the entry rows the filters name makes all filters true. */
    private static boolean matchesAny(DynamicObject obj, QFilter[] filters, Map<String, DynamicObject> fixed) {
        if (filters == null || filters.length == 0) {
            return true;
        }
        Set<String> entries = new LinkedHashSet<>();
        for (QFilter f : filters) {
            collectEntries(obj, f, entries);
        }
        entries.removeAll(fixed.keySet());
        for (Map<String, DynamicObject> bind : bindings(obj, new ArrayList<>(entries), false)) {
            bind.putAll(fixed);
            boolean all = true;
            for (QFilter f : filters) {
                all = all && (f == null || matches(f, obj, bind));
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    private static void collectEntries(DynamicObject obj, QFilter f, Set<String> entries) {
        if (f == null) {
            return;
        }
        entries.addAll(entriesOf(obj, f.getProperty()));
        for (QFilter.QFilterNest n : f.getNests()) {
            collectEntries(obj, n.getFilter(), entries);
        }
    }

    private static List<String> entriesOf(DynamicObject obj, String path) {
        int dot = path.indexOf('.');
        if (dot > 0 && obj.get(path.substring(0, dot)) instanceof DynamicObjectCollection) {
            return Collections.singletonList(path.substring(0, dot));
        }
        return Collections.emptyList();
    }

    /** Every combination of one row per named entry; an empty entry binds null when outer is set. */
    private static List<Map<String, DynamicObject>> bindings(DynamicObject obj, List<String> entries, boolean outer) {
        List<Map<String, DynamicObject>> result = new ArrayList<>();
        result.add(new HashMap<>());
        for (String entry : entries) {
            List<DynamicObject> rows = new ArrayList<>((DynamicObjectCollection) obj.get(entry));
            if (rows.isEmpty() && outer) {
                rows.add(null);
            }
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> b : result) {
                for (DynamicObject row : rows) {
                    Map<String, DynamicObject> m = new HashMap<>(b);
                    m.put(entry, row);
                    next.add(m);
                }
            }
            result = next;
        }
        return result;
    }

    /** The filter with its chained and/or filters, in order. */
    public static boolean matches(QFilter f, DynamicObject obj, Map<String, DynamicObject> bind) {
        boolean r = test(value(obj, f.getProperty(), bind), f.getCP(), f.getValue());
        for (QFilter.QFilterNest n : f.getNests()) {
            boolean other = matches(n.getFilter(), obj, bind);
            r = "or".equals(n.getOp()) ? r || other : r && other;
        }
        return r;
    }

    /** The value at a path: basedata as its id, entry fields from the bound row. */
    public static Object value(DynamicObject obj, String path, Map<String, DynamicObject> bind) {
        String[] segs = path.trim().split("\\.");
        Object cur = obj;
        for (int i = 0; i < segs.length; i++) {
            if (!(cur instanceof DynamicObject)) {
                return null;
            }
            DynamicObject o = (DynamicObject) cur;
            String s = segs[i];
            if ("id".equals(s)) {
                cur = o.getPkValue();
                continue;
            }
            DynamicProperty p = o.getDataEntityType().getProperty(s);
            Object raw = o.rawValues().get(s);
            if ((p != null && p.isBasedata()) || raw instanceof DynamicObject) {
                Object id = raw instanceof DynamicObject ? ((DynamicObject) raw).getPkValue() : raw;
                if (i == segs.length - 1 || (i == segs.length - 2 && "id".equals(segs[i + 1]))) {
                    return id == null ? Long.valueOf(0L) : id;
                }
                cur = raw instanceof DynamicObject ? raw : o.get(s);
            } else {
                Object v = o.get(s);
                cur = v instanceof DynamicObjectCollection && i == 0 && segs.length > 1 ? bind.get(s) : v;
            }
        }
        return cur instanceof DynamicObject ? ((DynamicObject) cur).getPkValue() : cur;
    }

    /** One comparison: "= != <> > >= < <= in, not in, like, not like, is null, is not null". */
    public static boolean test(Object actual, String cp, Object expected) {
        String op = cp.trim().toLowerCase().replaceAll("\\s+", " ");
        switch (op) {
            case "=":
                return equal(actual, expected);
            case "!=":
            case "<>":
                return expected == null ? actual != null : !equal(actual, expected);
            case "is null":
                return actual == null || "".equals(actual);
            case "is not null":
                return actual != null && !"".equals(actual);
            case "in":
            case "not in":
                boolean in = false;
                for (Object e : values(expected)) {
                    in = in || equal(actual, e);
                }
                return "in".equals(op) == in;
            case "like":
            case "not like":
                boolean like = actual != null && Pattern.compile(
                        ("\\Q" + expected + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"),
                        Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(norm(actual).toString()).matches();
                return "like".equals(op) == like;
            default:
                if (actual == null || expected == null) {
                    return false;
                }
                int c = compare(actual, expected);
                return op.equals(">") ? c > 0 : op.equals(">=") ? c >= 0 : op.equals("<") ? c < 0 : op.equals("<=") && c <= 0;
        }
    }

    private static Collection<?> values(Object expected) {
        if (expected instanceof Collection) {
            return (Collection<?>) expected;
        }
        if (expected != null && expected.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(expected); i++) {
                list.add(Array.get(expected, i));
            }
            return list;
        }
        return Collections.singletonList(expected);
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof LocaleString) {
            return String.valueOf(((LocaleString) v).getLocaleValue());
        }
        return v;
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        try {
            return v instanceof Number || v instanceof String ? new BigDecimal(v.toString().trim()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean equal(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return a == b;
        }
        return compare(a, b) == 0;
    }

    private static int compare(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null && (a instanceof Number || b instanceof Number)) {
            return x.compareTo(y);
        }
        return a.toString().compareTo(b.toString());
    }

    /** Indexes of the rows in order; a key is read from the flat row first, else from its source. */
    private static List<Integer> order(List<DynamicObject> sources, List<Map<String, DynamicObject>> binds,
                                       List<DynamicObject> rows, String orderBy) {
        List<Integer> idx = new ArrayList<>();
        for (int i = 0; i < sources.size(); i++) {
            idx.add(i);
        }
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return idx;
        }
        Comparator<Integer> cmp = null;
        for (String part : orderBy.split(",")) {
            List<String> words = Arrays.asList(part.trim().split("\\s+"));
            String key = words.get(0);
            boolean desc = words.size() > 1 && "desc".equalsIgnoreCase(words.get(1));
            Comparator<Integer> c = (i, j) -> {
                Object x = sortValue(sources, binds, rows, i, key);
                Object y = sortValue(sources, binds, rows, j, key);
                int r = x == null ? (y == null ? 0 : -1) : y == null ? 1 : compare(x, y);
                return desc ? -r : r;
            };
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        idx.sort(cmp);
        return idx;
    }

    private static Object sortValue(List<DynamicObject> sources, List<Map<String, DynamicObject>> binds,
                                    List<DynamicObject> rows, int i, String key) {
        if (rows != null && rows.get(i).rawValues().containsKey(key)) {
            return norm(rows.get(i).rawValues().get(key));
        }
        return norm(value(sources.get(i), key, binds.get(i)));
    }
}
