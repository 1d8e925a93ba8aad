/*
 * Loads every entity definition from the entity table on the classpath once, at class
 * initialisation, into an unmodifiable map in table order that the static lookups search. Each
 * Entity reads its settings from its definition, with defaults for the path, handler and
 * validator, and builds its fields in table order. The handler, validator and listeners are made
 * by reflection on first use, one set per entity, under the entity's lock. Path lookups find a
 * top-level entity by its path and then its sub-entities by plural name.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.validator.DefaultEntityValidator;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.listener.EntityListener;
import com.calvodex.servicedesk.v3api.entity.SDModule;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An entity of the REST API, as the entity table (/v3api/entities.json) names it: its name and
 * plural name, path, table, fields, handler, validator, listeners, parent and history table.
 */
public class Entity {

    /**
     * A constant that is declared before ENTITIES, so it is set when load runs during class
     * initialisation.
     */
    private static final String ENTITY_TABLE = "/v3api/entities.json"; //NO I18N

    /**
     * Built during class initialisation, so a failure there makes the first use of Entity fail.
     */
    private static final Map<String, Entity> ENTITIES = load();

    private final String name;
    private final String pluralName;
    private final String path;
    private final String tableName;
    private final String handlerClass;
    private final String validatorClass;
    private final String beanClass;
    /**
     * Holds class names only; getListeners makes the listener objects.
     */
    private final List<String> listenerClasses = new ArrayList<>();
    private final String parentName;
    private final String parentColumn;
    private final String historyTable;
    private final String historyFKCol;
    private final String baseName;
    private final JSONObject def;
    private final JSONObject roles;
    private final Map<String, Field> fields = new LinkedHashMap<>();

    /**
     * Null until the synchronized getters make them on first use.
     */
    private APIHandler handler;
    private DefaultEntityValidator validator;
    private List<EntityListener> listeners;

    protected Entity(JSONObject def) {
        // The name is required: getString throws a JSONException for a definition without one, and
        // that failure stops loading.
        name = def.getString("name"); //NO I18N
        pluralName = def.optString("plural_name", null); //NO I18N
        // Without a path, the path is "/" plus the plural name, so plural_name announcements gives
        // /announcements; with neither, the path is null.
        path = def.optString("path", pluralName == null ? null : "/" + pluralName); //NO I18N
        tableName = def.optString("table", null); //NO I18N
        // An entity that names no handler or validator gets DefaultEntityHandler or
        // DefaultEntityValidator; both are made with the entity as their constructor argument.
        handlerClass = def.optString("handler", "com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler"); //NO I18N
        validatorClass = def.optString("validator", DefaultEntityValidator.class.getName()); //NO I18N
        beanClass = def.optString("bean", null); //NO I18N
        JSONArray listenerArray = def.optJSONArray("listeners"); //NO I18N
        // The null check in the loop condition makes an entity without listeners skip the loop.
        for (int i = 0; listenerArray != null && i < listenerArray.length(); i++) {
            listenerClasses.add(listenerArray.getString(i));
        }
        parentName = def.optString("parent", null); //NO I18N
        parentColumn = def.optString("parent_column", null); //NO I18N
        historyTable = def.optString("history_table", null); //NO I18N
        historyFKCol = def.optString("history_fk_column", null); //NO I18N
        baseName = def.optString("base", null); //NO I18N
        this.def = def;
        // Without roles, getRoles gives an empty array for every operation, which means any
        // signed-in user may perform it.
        roles = def.optJSONObject("roles") == null ? new JSONObject() : def.getJSONObject("roles"); //NO I18N
        JSONArray fieldArray = def.optJSONArray("fields"); //NO I18N
        for (int i = 0; fieldArray != null && i < fieldArray.length(); i++) {
            JSONObject fieldDef = fieldArray.getJSONObject(i);
            // A definition with udf_type becomes a DynamicField, which keeps the definition's
            // criteria.
            Field field = fieldDef.has("udf_type") ? new DynamicField(fieldDef, this) : new Field(fieldDef, this); //NO I18N
            // A repeated field name replaces the earlier field but keeps that field's place in the
            // order.
            fields.put(field.getName(), field);
        }
    }

    private static Map<String, Entity> load() {
        try (InputStream in = Entity.class.getResourceAsStream(ENTITY_TABLE)) {
            // The whole resource is read as UTF-8, and its entities array is walked in order.
            JSONArray defs = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("entities"); //NO I18N
            Map<String, Entity> entities = new LinkedHashMap<>();
            for (int i = 0; i < defs.length(); i++) {
                JSONObject def = defs.getJSONObject(i);
                // A definition with module_id becomes an SDModule, which is stored as an Entity.
                Entity entity = def.has("module_id") ? new SDModule(def) : new Entity(def); //NO I18N
                // A repeated entity name keeps its first position in the map but holds the later
                // definition's entity.
                entities.put(entity.getName(), entity);
            }
            // getEntities hands out a read-only view, and the set of entities never changes after
            // loading.
            return Collections.unmodifiableMap(entities);
        } catch (IOException ex) {
            // An unreadable table stops class initialisation, so no entity is usable.
            throw new IllegalStateException(ex);
        }
    }

    /**
     * The entity of this name, or null.
     */
    public static Entity getByName(String name) {
        return ENTITIES.get(name);
    }

    /**
     * Every entity of the entity table, in its order.
     */
    public static Collection<Entity> getEntities() {
        return ENTITIES.values();
    }

    /**
     * The top-level entity (one without a parent) served at this path, such as "/items", or null.
     */
    public static Entity getByPath(String path) {
        // Scans in table order and returns the first match; sub-entities are skipped because they
        // are found through their parent with getChildByPluralName.
        for (Entity entity : ENTITIES.values()) {
            if (entity.parentName == null && path.equals(entity.path)) {
                return entity;
            }
        }
        return null;
    }

    /**
     * The sub-entity of this entity with the given plural name, or null.
     */
    public Entity getChildByPluralName(String plural) {
        // For /requests/5/worklogs, getByPath("/requests") gives the parent, and its
        // getChildByPluralName("worklogs") gives the entity whose parent field holds this entity's
        // name.
        for (Entity entity : ENTITIES.values()) {
            if (name.equals(entity.parentName) && plural.equals(entity.pluralName)) {
                return entity;
            }
        }
        return null;
    }

    /**
     * A new empty record of this entity.
     */
    public EntityBeanObject getNewBeanObject() {
        // Chooses the bean as EntityBeanObject.getNewBeanObject does: the named bean class first,
        // then WorkOrder for request, then a plain bean.
        return EntityBeanObject.getNewBeanObject(this);
    }

    public String getName() {
        return name;
    }

    /** The path the entity is served at, such as /announcements. */
    public String getPath() {
        return path;
    }

    public String getPluralName() {
        return pluralName;
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * The field of this name, or null.
     */
    public Field getFieldByName(String fieldName) {
        return fields.get(fieldName);
    }

    /**
     * The fields in the order of the entity table.
     */
    public List<Field> getFields() {
        // Returns a copy, so changing the list does not change the entity's fields.
        return new ArrayList<>(fields.values());
    }

    /**
     * The name of the parent entity, or null for a top-level entity.
     */
    public String getParentName() {
        return parentName;
    }

    /**
     * The class of the entity's records (a subclass of EntityBeanObject), or null. On update, a
     * bean of this class also holds the stored record's values under the keys not given.
     */
    public String getBeanClass() {
        return beanClass;
    }

    /**
     * The column of a sub-entity's table that holds the parent's id, or null.
     */
    public String getParentColumn() {
        return parentColumn;
    }

    /**
     * The table that records the history of the entity, or null when none is kept.
     */
    public String getHistoryTable() {
        return historyTable;
    }

    public boolean isHistoryNeeded() {
        // History is kept exactly when the definition names a history_table.
        return historyTable != null;
    }

    /**
     * The column of the history table that holds the record's id (the history table then has a
     * diff table, history_diff_table), or null for the generic history (EntityHistory).
     */
    public String getHistoryFKCol() {
        return historyFKCol;
    }

    /**
     * The table of the changed fields of each history row (HISTORYID, COLUMNNAME, PREV_VALUE,
     * CURRENT_VALUE), or null.
     */
    public String getHistoryDiffTable() {
        // Read from the definition on each call rather than kept in a field; a definition without
        // it gives null.
        return def.optString("history_diff_table", null); //NO I18N
    }

    /**
     * Whether the adds and deletes of the entity's sub-entities are recorded in its history.
     */
    public boolean isSubEntityHistoryNeeded() {
        return def.optBoolean("sub_entity_history"); //NO I18N
    }

    /**
     * Whether the sub-entities' changes recorded in its history name fields by their API names
     * (field_name_in_history_diff) rather than by columns.
     */
    public boolean isFieldNameInHistoryDiff() {
        return def.optBoolean("field_name_in_history_diff"); //NO I18N
    }

    /**
     * Whether the entity may have fields that the help desk's users define.
     */
    public boolean isDynamicEntity() {
        return def.optBoolean("dynamic"); //NO I18N
    }

    /**
     * The name a single record is answered under (record_name, else the entity's name).
     */
    public String getRecordName() {
        return def.optString("record_name", name); //NO I18N
    }

    /**
     * The name the entity is shown with (display_name, else its name).
     */
    public String getDisplayValue() {
        return def.optString("display_name", name); //NO I18N
    }

    /**
     * Whether this entity is the given one or is based on it (through its chain of "base"
     * entities).
     */
    public boolean isDescendantOf(Entity other) {
        // Walks this entity, then its base, then the base's base, and so on: if A's base is B and
        // B's base is C, A.isDescendantOf(C) is true. A null other, or a base name with no entity,
        // ends the walk with false.
        for (Entity e = this; e != null && other != null; e = e.baseName == null ? null : getByName(e.baseName)) {
            if (e == other) {
                return true;
            }
        }
        return false;
    }

    /**
     * The roles of which a caller needs one for the operation; empty when any signed-in user may.
     */
    public JSONArray getRoles(EntityOperation operation) {
        // The operation's lower-cased name is the key, so ADD reads the add list in roles.
        JSONArray opRoles = roles.optJSONArray(operation.name().toLowerCase());
        // When the operation has no list, each call returns a new empty array.
        return opRoles == null ? new JSONArray() : opRoles;
    }

    /**
     * The handler of the entity (one instance per entity).
     */
    public synchronized APIHandler getHandlerInstance() {
        if (handler == null) {
            // A failed creation throws and leaves handler null, so a later call tries again.
            handler = (APIHandler) newInstance(handlerClass, true);
        }
        return handler;
    }

    /**
     * The validator of the entity (one instance per entity).
     */
    public synchronized DefaultEntityValidator getValidator() {
        if (validator == null) {
            validator = (DefaultEntityValidator) newInstance(validatorClass, true);
        }
        return validator;
    }

    /**
     * The listeners of the entity, in the order of the entity table.
     */
    public synchronized List<EntityListener> getListeners() {
        if (listeners == null) {
            // Listeners are collected in a local list, and the list is cached only once all of
            // them are made, so a failure part way caches nothing and a later call starts over.
            List<EntityListener> created = new ArrayList<>();
            for (String listenerClass : listenerClasses) {
                // Listeners are made with no constructor argument, unlike the handler and
                // validator.
                created.add((EntityListener) newInstance(listenerClass, false));
            }
            listeners = created;
        }
        // The cached list itself is returned, so every caller shares the same list and the same
        // listener objects.
        return listeners;
    }

    private Object newInstance(String className, boolean withEntity) {
        try {
            Class<?> cls = Class.forName(className);
            // The class needs a public constructor taking an Entity, or a public no-argument
            // constructor when withEntity is false; any reflective failure becomes an
            // IllegalStateException naming the class and the entity.
            return withEntity ? cls.getConstructor(Entity.class).newInstance(this) : cls.getConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Cannot create " + className + " for entity " + name, ex); //NO I18N
        }
    }

    @Override
    public String toString() {
        // Gives the name, so an entity joined into a message shows its name.
        return name;
    }

    /**
     * The field holding the entity's id.
     */
    public Field getIdentifierField() {
        return EntityFields.getIdentifierField(this);
    }

    /**
     * The module a record's attachments are kept under (the entity table's attachment_module,
     * HdAttachmentUtil's module name such as Task), or null when its records take none.
     */
    public String getAttachmentModule() {
        return def.optString("attachment_module", null); //NO I18N
    }

    /**
     * The class (a ListScope) that narrows the lists of the entity to the records the caller may
     * see (the entity table's "scope"), or null.
     */
    public String getScopeClass() {
        return def.optString("scope", null); //NO I18N
    }
}
