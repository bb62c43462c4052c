/*
 * Keeps one account's persistent state in the two JSON objects of a PersistenceLayer, and
 * implements both the bot and the user data interfaces over them. The config object holds single
 * string values such as the token, user id, last message id and timestamp. It also holds per-form
 * and per-room alias arrays and three id-to-flowlet maps. The data object holds named fields, each
 * a JSON object whose keys may be counters, strings or a row table. Reverse alias lookups scan
 * every stored alias array, and removeField hands off to remove when a field ends up empty.
 */
package com.renrovik.client.sdk.pers;

import com.renrovik.client.sdk.BotData;
import com.renrovik.client.sdk.UserData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wraps a PersistenceLayer with two JSON stores: config() holds credentials, cursors, aliases and
 * flowlet maps, and data() holds free-form fields and tables. Every getter re-reads the store, and
 * every mutator writes the whole object back through updateConfig or updateData. The mutators are
 * synchronized, so a change made on the event thread and one made by perform do not undo each
 * other.
 */
public class TeamchatRecord implements BotData, UserData {

    /**
     * The layer is the only state this object keeps; no values are cached in fields.
     */
    public TeamchatRecord(PersistenceLayer obj) {
        this.data = obj;
    }

    /**
     * Key names in the config object. KEY_ALIASES and ROOM_ALIASES each map an id to a JSON array
     * of alias strings, and the three flowlet keys each map an id to one string.
     */
    public static final String KEY_EMAIL = "email";
    public static final String KEY_AUTH = "authKey";
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_TOKEN = "token";
    public static final String KEY_LAST_MSG_TIMESTAMP = "lastMsgTimestamp";
    public static final String KEY_USERID = "userId";
    public static final String KEY_LAST_FORM_ID = "lastformid";
    public static final String KEY_LAST_MSG_ID = "lastmsgid";
    public static final String KEY_ALIASES = "aliases";
    public static final String ROOM_ALIASES = "room_aliases";
    public static final String KEY_FLOWLETS = "flowlets";
    public static final String KEY_FLOWLET_FORM_MAP = "flowletFormMap";
    public static final String KEY_FLOWLET_ROOM_MAP = "flowletRoomMap";

    private PersistenceLayer data;

    /**
     * The has check turns a missing key into null, where getString alone would throw a
     * JSONException.
     */
    private String getConfigParam(String key_name) {
        if (!data.config().has(key_name)) {
            return null;
        }
        return data.config().getString(key_name);
    }

    /**
     * Null form id, missing KEY_ALIASES object or missing entry all give null, which getAlias
     * turns into an empty array.
     */
    private JSONArray getConfigAlias(String formId) {

        if (!data.config().has(KEY_ALIASES)) {
            return null;
        }
        JSONObject alias_json = data.config().getJSONObject(KEY_ALIASES);
        if (alias_json == null || formId == null) {
            return null;
        }
        if (!alias_json.has(formId)) {
            return null;
        }
        return alias_json.getJSONArray(formId);
    }

    @Override
    public String getToken() {
        return getConfigParam(KEY_TOKEN);
    }

    /**
     * Never returns null: an unknown form gives a zero-length array. For config aliases f1: [a,
     * b], getAlias(f1) copies each entry in order and yields [a, b].
     */
    @Override
    public String[] getAlias(String formId) {
        JSONArray aliases = getConfigAlias(formId);
        if (aliases == null) {
            return new String[0];
        }

        String[] aliasArray = new String[aliases.length()];
        for (int i=0 ; i < aliasArray.length; i++) {
            aliasArray[i] = aliases.getString(i);
        }
        return aliasArray;
    }

    @Override
    public String getLastMsgId() {
        return getConfigParam(KEY_LAST_MSG_ID);
    }

    @Override
    public String getLastMsgTimestamp() {
        return getConfigParam(KEY_LAST_MSG_TIMESTAMP);
    }

    @Override
    public String getUserId() {
        return getConfigParam(KEY_USERID);
    }

    /**
     * org.json's put removes the key when the value is null, so passing null clears the stored
     * auth key and getAuthKey then returns null. updateUserId and updateToken behave the same way.
     */
    @Override
    public synchronized void updateAuthKey(String value) {
        JSONObject config_obj = data.config();
        config_obj.put(KEY_AUTH, value);
        data.updateConfig(config_obj);
    }

    @Override
    public synchronized void updateUserId(String user_id) {
        JSONObject config_obj = data.config();
        config_obj.put(KEY_USERID, user_id);
        data.updateConfig(config_obj);
    }

    @Override
    public synchronized void updateToken(String token) {
        JSONObject config_obj = data.config();
        config_obj.put(KEY_TOKEN, token);
        data.updateConfig(config_obj);
    }

    @Override
    public synchronized void updateAlias(String formId, String alias) {
        JSONObject config_obj = data.config();

        // A new aliases object is put into config before it is filled. Because the config holds a
        // reference to it, entries added below land in config_obj without a second put.
        JSONObject aliases = new JSONObject();
        if (config_obj.has(KEY_ALIASES)) {
            aliases = config_obj.getJSONObject(KEY_ALIASES);
        } else {
            config_obj.put(KEY_ALIASES, aliases);
        }

        // Creating an empty array for a new form id lets the duplicate scan and the append below
        // treat new and existing ids alike.
        if (!aliases.has(formId)) {
            aliases.put(formId, new JSONArray());
        }
        JSONArray respective_aliases = aliases.getJSONArray(formId);

        // search if alias already present
        for(int i=0 ; i < respective_aliases.length() ; i++) {
            if (respective_aliases.getString(i).equals(alias)) {
                // Returning here skips updateConfig, so re-adding an alias that is already present
                // causes no write. For f1: [a], adding a changes nothing and adding b gives [a,
                // b].
                return;
            }
        }

        respective_aliases.put(alias);
        data.updateConfig(config_obj);
    }

    /**
     * Same de-duplicating logic as updateAlias, but kept under ROOM_ALIASES so room and form
     * aliases never collide.
     */
    @Override
    public synchronized void updateRoomAlias(String roomId, String alias) {
        JSONObject config_obj = data.config();

        JSONObject aliases = new JSONObject();
        if (config_obj.has(ROOM_ALIASES)) {
            aliases = config_obj.getJSONObject(ROOM_ALIASES);
        } else {
            config_obj.put(ROOM_ALIASES, aliases);
        }

        if (!aliases.has(roomId)) {
            aliases.put(roomId, new JSONArray());
        }
        JSONArray respective_aliases = aliases.getJSONArray(roomId);

        // search if alias already present
        for(int i=0 ; i < respective_aliases.length() ; i++) {
            if (respective_aliases.getString(i).equals(alias)) {
                return;
            }
        }

        respective_aliases.put(alias);
        data.updateConfig(config_obj);
    }

    @Override
    public synchronized void updateLastMsgId(String value) {
        JSONObject config_obj = data.config();
        config_obj.put(KEY_LAST_MSG_ID, value);
        data.updateConfig(config_obj);
    }

    @Override
    public synchronized void updateLastMsgTimestamp(String msg_timestamp) {
        JSONObject config_obj = data.config();

        long existing_timestamp;

        // The outer catch handles any failure to read the stored value, whether the key is absent
        // or not a number, and stores the new value without comparing it. When the stored value
        // does parse, the comparison is strict: for stored 1000, the values 999 and 1000 are
        // ignored and 1500 is written.
        try {
            existing_timestamp = Long.parseLong(config_obj.getString(KEY_LAST_MSG_TIMESTAMP));

            // only store the new timestamp if it is newer
            try {
                // A new value that is not a number throws here, and the empty inner catch drops
                // it, leaving the stored value and the config untouched.
                if (Long.parseLong(msg_timestamp) > existing_timestamp) {
                    config_obj.put(KEY_LAST_MSG_TIMESTAMP, msg_timestamp);
                    data.updateConfig(config_obj);
                }
            }
            catch (Exception e) {
            }
        }
        catch (Exception e) {
            // This is the first-write path. The value is stored as given even if it is not
            // numeric, and a later numeric value then replaces it through this same path, because
            // the stored text fails to parse.
            config_obj.put(KEY_LAST_MSG_TIMESTAMP, msg_timestamp);
            data.updateConfig(config_obj);
        }
    }

    @Override
    public JSONObject data() {
        return data.data();
    }

    @Override
    public synchronized void addToField(String field_name, String key, int add_value) {
        // The field name must name an object or be absent. A new field object is attached to
        // data_obj before use, so later puts change data_obj directly.
        JSONObject data_obj = this.data();

        JSONObject field;
        if (!data_obj.has(field_name)) {
            field = new JSONObject();
            data_obj.put(field_name, field);
        }
        else {
            field = data_obj.getJSONObject(field_name);
        }

        // A missing key, or a value that is not an Integer (such as the string 2 or a Long), is
        // reset to 0 before adding. For votes {yes: 2}, addToField(votes, yes, 3) stores 5; if yes
        // held the string 2, it stores 3. The int sum wraps on overflow.
        if (!field.has(key)) {
            field.put(key, 0);
        }
        if (!(field.get(key) instanceof Integer)) {
            field.put(key, 0);
        }
        field.put(key, field.getInt(key) + add_value);
        data.updateData(data_obj);
    }

    @Override
    public synchronized void addRow(String field_name, String fields[]) {
        // Rows go into a JSON array under the key table inside the field object, one array of
        // strings per call. Rows are appended in call order and never de-duplicated, and a
        // zero-length fields array appends an empty row.
        JSONObject data_obj = this.data();

        JSONObject field;
        if (!data_obj.has(field_name)) {
            field = new JSONObject();
            data_obj.put(field_name, field);
        }
        else {
            field = data_obj.getJSONObject(field_name);
        }

        if (!field.has("table")) {
            field.put("table", new JSONArray());
        }

        JSONArray new_row = new JSONArray();
        for (String new_field : fields) {
            new_row.put(new_field);
        }
        field.getJSONArray("table").put(new_row);
        data.updateData(data_obj);
    }

    @Override
    public synchronized void remove(String field_name) {
        JSONObject data_obj = this.data();
        if (data_obj.has(field_name)) {
            data_obj.remove(field_name);
        }
        // The write happens even when the field was absent.
        data.updateData(data_obj);
    }

    @Override
    public String[] formidsByAlias(String alias) {
        JSONObject config_obj = data.config();
        if (!config_obj.has(KEY_ALIASES)) {
            return new String[0];
        }
        JSONObject aliases = config_obj.getJSONObject(KEY_ALIASES);

        List<String> form_ids = new ArrayList<String>();
        for( Object key: aliases.keySet()) {
            JSONArray respective_aliases = aliases.getJSONArray(key.toString());
            for (int i=0 ; i < respective_aliases.length() ; i++) {
                if (respective_aliases.getString(i).equals(alias)) {
                    form_ids.add(key.toString());
                    break;
                }
            }
        }

        return form_ids.toArray(new String[0]);
    }

    @Override
    public String[] roomidsByAlias(String alias) {
        JSONObject config_obj = data.config();
        if (!config_obj.has(ROOM_ALIASES)) {
            return new String[0];
        }
        JSONObject aliases = config_obj.getJSONObject(ROOM_ALIASES);

        List<String> room_ids = new ArrayList<String>();
        for( Object key: aliases.keySet()) {
            JSONArray respective_aliases = aliases.getJSONArray(key.toString());
            for (int i=0 ; i < respective_aliases.length() ; i++) {
                if (respective_aliases.getString(i).equals(alias)) {
                    room_ids.add(key.toString());
                    break;
                }
            }
        }

        return room_ids.toArray(new String[0]);
    }

    @Override
    public synchronized void addField(String field_name, String key, String value) {
        // A null key is ignored, while the value is stored as given, so a null value removes the
        // key through org.json's put. The table key used by addRow lives in the same field object,
        // so addField with key table replaces a table.
        if (key == null) {
            return;
        }
        JSONObject data_obj = this.data();

        if (!data_obj.has(field_name)) {
            data_obj.put(field_name, new JSONObject());
        }

        data_obj.getJSONObject(field_name).put(key, value);
        data.updateData(data_obj);
    }

    @Override
    public String getField(String field_name, String key) {
        if (key == null || field_name == null) {
            return null;
        }
        JSONObject data_obj = this.data();
        if (!data_obj.has(field_name) || !data_obj.getJSONObject(field_name).has(key))
            return null;

        // toString turns any stored value into text. A counter of 5 gives 5, and a table gives its
        // JSON array text, which getRows parses back.
        return data_obj.getJSONObject(field_name).get(key).toString();
    }

    @Override
    public String getFlowletData(String flowId) {
        JSONObject config_obj = data.config();

        // Both the map and the entry must exist, or null is returned. getFlowletForFormid and
        // getFlowletForRoom follow the same pattern on their own maps.
        if (config_obj.has(KEY_FLOWLETS) && config_obj.getJSONObject(KEY_FLOWLETS).has(flowId))
            return config_obj.getJSONObject(KEY_FLOWLETS).getString(flowId);
        return null;
    }

    @Override
    public synchronized void updateFlowletData(String flowId, String value) {
        JSONObject config_obj = data.config();

        // The flowlets map is created on first use, and a later call for the same flowId replaces
        // its value. The form and room mapping updates work the same way on their own keys.
        if (!config_obj.has(KEY_FLOWLETS)) {
            config_obj.put(KEY_FLOWLETS, new JSONObject());
        }
        config_obj.getJSONObject(KEY_FLOWLETS).put(flowId, value);
        data.updateConfig(config_obj);
    }

    @Override
    public String getFlowletForFormid(String formId) {
        JSONObject config_obj = data.config();

        if (config_obj.has(KEY_FLOWLET_FORM_MAP) && config_obj.getJSONObject(KEY_FLOWLET_FORM_MAP).has(formId))
            return config_obj.getJSONObject(KEY_FLOWLET_FORM_MAP).getString(formId);
        return null;
    }

    @Override
    public synchronized void updateFlowletFormidMapping(String formId, String flowId) {
        JSONObject config_obj = data.config();

        if (!config_obj.has(KEY_FLOWLET_FORM_MAP)) {
            config_obj.put(KEY_FLOWLET_FORM_MAP, new JSONObject());
        }
        config_obj.getJSONObject(KEY_FLOWLET_FORM_MAP).put(formId, flowId);
        data.updateConfig(config_obj);
    }

    @Override
    public String getFlowletForRoom(String roomId) {
        JSONObject config_obj = data.config();

        if (config_obj.has(KEY_FLOWLET_ROOM_MAP) && config_obj.getJSONObject(KEY_FLOWLET_ROOM_MAP).has(roomId))
            return config_obj.getJSONObject(KEY_FLOWLET_ROOM_MAP).getString(roomId);
        return null;
    }

    @Override
    public synchronized void updateFlowletRoomidMapping(String roomId, String flowId) {
        JSONObject config_obj = data.config();

        if (!config_obj.has(KEY_FLOWLET_ROOM_MAP)) {
            config_obj.put(KEY_FLOWLET_ROOM_MAP, new JSONObject());
        }
        config_obj.getJSONObject(KEY_FLOWLET_ROOM_MAP).put(roomId, flowId);
        data.updateConfig(config_obj);
    }

    @Override
    public synchronized void removeField(String field_name, String key) {
        // Null or blank names are ignored, as are absent fields or keys, and none of these cases
        // writes to the store.
        if (key == null || field_name == null || "".equals(field_name.trim()) || "".equals(key.trim()))
            return;
        JSONObject data_obj = this.data();

        if (!data_obj.has(field_name) || !data_obj.getJSONObject(field_name).has(key))
            return;
        data_obj.getJSONObject(field_name).remove(key);
        // When the last key is gone, remove drops the whole field and does its own write, so
        // exactly one branch writes. remove is synchronized on this same object, and Java monitors
        // are re-entrant, so the nested call does not block.
        if(data_obj.getJSONObject(field_name).length() == 0) {
            this.remove(field_name);
        }
        else {
            data.updateData(data_obj);
        }
    }

    @Override
    public List<String[]> getRows(String field_name) {
        // Returns null, not an empty list, for a null or empty name or for a field without a
        // table.
        if (field_name == null || "".equals(field_name) || this.getField(field_name, "table") == null) {
            return null;
        }

        List<String[]> rows = new ArrayList<String[]>();
        // The table comes back from getField as JSON text and is parsed again here. For table [[a,
        // b], [c]], the result holds two arrays, of lengths 2 and 1.
        JSONArray table_array = new JSONArray(this.getField(field_name, "table"));
        for(int row_id=0; row_id < table_array.length() ; row_id++) {
            JSONArray row_array = table_array.getJSONArray(row_id);
            String[] row = new String[row_array.length()];
            for(int col_id=0 ; col_id < row_array.length() ; col_id++) {
                row[col_id] = row_array.getString(col_id);
            }
            rows.add(row);
        }

        return rows;
    }

    @Override
    public String getAuthKey() {
        return getConfigParam(KEY_AUTH);
    }
}
