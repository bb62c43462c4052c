/*
 * Collects fields and turns their definitions into three JSON shapes: the form layout, a detail
 * view listing each field's label, key and type, and a reply template with a blank value for each
 * named field.
 */
package com.renrovik.client.sdk.impl;

import com.renrovik.client.sdk.Field;
import com.renrovik.client.sdk.Form;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FormImpl implements Form {
    private List<Field> fields = new ArrayList<>();

    @Override
    public JSONObject getFormDefn() {
        JSONObject absForm = new JSONObject();
        JSONArray fields = new JSONArray();
        absForm.put("fields", fields);
        for(Field f : this.fields){
            JSONObject fieldDefn = f.getFormDefn();
            // A field that is not a label or hidden and has a label gets a separate label field
            // placed before it, named after it with lbl appended, and loses its own label key.
            // Example: name email with label Email gives a label field emaillbl with value Email,
            // then email without a label.
            if(!"label".equals(fieldDefn.getString("type")) && !"hidden".equals(fieldDefn.getString("type")) && fieldDefn.has("label")){
                fields.put(new FactoryImpl().label().name(fieldDefn.getString("name") + "lbl").value(fieldDefn.getString("label")).getFormDefn());
                fieldDefn.remove("label");
            }
            fields.put(fieldDefn);
        }
        return absForm;
    }

    @Override
    public Form addField(Field f) {
        fields.add(f);
        return this;
    }

    @Override
    public JSONObject getDetailDefn() {
        JSONObject resp = new JSONObject();
        JSONArray flds = new JSONArray();
        resp.put("fields", flds);
        for(Field f : this.fields) {
            JSONObject fdefn = f.getFormDefn();
            JSONObject fld = new JSONObject();
            // Every field must have label, name and type here, or getString throws.
            fld.put("display", fdefn.getString("label"));
            fld.put("key", fdefn.getString("name"));
            fld.put("type", fdefn.getString("type"));
            if(fdefn.has("displayInfo")){
                fld.put("displayInfo", fdefn.getJSONObject("displayInfo"));
            }
            flds.put(fld);
        }
        return resp;
    }

    @Override
    public JSONObject getRespDefn() {
        JSONObject resp = new JSONObject();
        // With no fields the reply template is an empty object.
        if(fields.size() > 0){
            resp.put("action", "Reply");
            resp.put("maction", "");
            resp.put("formid", "");
            for (Field f : this.fields) {
                JSONObject fDefn = f.getFormDefn();
                if(!"label".equals(fDefn.getString("type"))){
                    resp.put(fDefn.getString("name"), "");
                }
            }
        }
        return resp;
    }
}
