package kd.bos.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Host stand-in: reads the form layouts, one JSON file a form at {@code forms/<formId>.json} on the
 * class path:
 * <pre>
 * { "type": "bill" | "base" | "dynamic",       the kind of form
 *   "entity": "epic_dimension",                 the entity it edits (default: the form id when it has fields)
 *   "caption": "维度",
 *   "plugins": ["..."],                         form plug-ins (class names)
 *   "list": {"plugins": ["..."], "controls": {...}},  the entity's list: its plug-ins and extra controls
 *                                               (a list always has "billlistap" over the entity and "toolbarap")
 *   "opPlugins": {"delete": ["..."]},           operation plug-ins of the entity, per operation key
 *   "operations": {"newentry_x": {"type": "newentry" | "deleteentry" | "save" | "new" | "donothing",
 *                                 "entryId": "entryentity"}},  a form operation's type (default: its key)
 *   "fields": { "name": "text" | "boolean" | "integer" | "long" | "decimal" | "date" | "combo"
 *                       | "modifydate" (a date the save operation stamps) | "basedata:epbs_model"
 *                       | {"type": "combo", "default": "1"}
 *                       | {"type": "entry", "fields": { ... }} },
 *   "controls": { "key": "TreeView" | "TreeEntryGrid" | "EntryGrid" | "IFrame" | "CustomControl"
 *                       | "Label" | "Html" | "Button" | "Search" | "SplitContainer" | "Tab" | "Container"
 *                       | {"type": "BillList", "entity": "epic_member"}
 *                       | {"type": "Toolbar", "items": {"bar_save": "save", "btn_x": null}}  item -> operation key
 *                       | {"type": "Button", "operation": "sync_data"} } }
 * </pre>
 * Fields are controls too (an edit of its type; an entry field is an EntryGrid unless "controls" says
 * TreeEntryGrid). An entity with no layout is schemaless.
 */
public final class Layouts {
    private static final Map<String, JSONObject> FORMS = new ConcurrentHashMap<>();
    private static final JSONObject NONE = new JSONObject();

    private Layouts() {
    }

    /** The layout of a form, or null when it has none. */
    public static JSONObject form(String formId) {
        if (formId == null) {
            return null;
        }
        JSONObject layout = FORMS.computeIfAbsent(formId, Layouts::read);
        return layout == NONE ? null : layout;
    }

    private static JSONObject read(String formId) {
        try (InputStream in = Layouts.class.getClassLoader().getResourceAsStream("forms/" + formId + ".json")) {
            if (in == null) {
                return NONE;
            }
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return JSON.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8), com.alibaba.fastjson.parser.Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException("layout " + formId, e);
        }
    }

    /** The entity a form edits: its "entity", else the form id itself when the layout has fields. */
    public static String entityOf(String formId) {
        JSONObject layout = form(formId);
        if (layout == null) {
            return null;
        }
        if (layout.containsKey("entity")) {
            return layout.getString("entity");
        }
        return layout.containsKey("fields") ? formId : null;
    }

    /** The entity type of an entity: the fields of its layout, or schemaless. */
    public static MainEntityType entityType(String entity) {
        MainEntityType type = new MainEntityType(entity);
        JSONObject layout = form(entity);
        if (layout == null || !layout.containsKey("fields")) {
            type.setSchemaless(true);
            return type;
        }
        if (layout.containsKey("caption")) {
            type.setDisplayName(new LocaleString(layout.getString("caption")));
        }
        addFields(type, layout.getJSONObject("fields"));
        return type;
    }

    /** The type of a form's model: its entity's fields and the form's own. */
    public static MainEntityType modelType(String formId) {
        String entity = entityOf(formId);
        MainEntityType type = entityType(entity == null ? formId : entity);
        JSONObject layout = form(formId);
        if (entity != null && !entity.equals(formId) && layout != null && layout.containsKey("fields")) {
            type.setSchemaless(false);
            addFields(type, layout.getJSONObject("fields"));
        }
        return type;
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> f : fields.entrySet()) {
            type.registerProperty(property(f.getKey(), f.getValue()));
        }
    }

    private static DynamicProperty property(String name, Object spec) {
        JSONObject obj = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
        String kind = spec instanceof String ? (String) spec : obj.getString("type");
        if (kind == null) {
            kind = "text";
        }
        DynamicProperty p;
        if ("entry".equals(kind)) {
            EntryType rowType = new EntryType(name);
            addFields(rowType, obj.getJSONObject("fields"));
            p = new EntryProp(name, rowType);
        } else if (kind.startsWith("basedata:")) {
            p = new DynamicProperty(name, "basedata");
            p.setRefEntity(kind.substring("basedata:".length()));
        } else {
            p = new DynamicProperty(name, kind);
        }
        if ("boolean".equals(kind)) {
            p.setDefaultValue(Boolean.FALSE);
        }
        if (obj.containsKey("default")) {
            p.setDefaultValue(obj.get("default"));
        }
        if (obj.containsKey("caption")) {
            p.setDisplayName(new LocaleString(obj.getString("caption")));
        }
        return p;
    }
}
