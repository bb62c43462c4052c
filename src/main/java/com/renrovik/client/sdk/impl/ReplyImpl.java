/*
 * Wraps a reply as a flat JSON object of field names to values, built either fresh for a form id
 * or copied from received JSON. Plain fields are set and read as strings. Location, file upload
 * and contact fields are nested objects parsed into helper types, and those parsers log failures
 * and return null or a partial list instead of throwing. getAllFields lists every field except a
 * fixed set of meta keys.
 */
package com.renrovik.client.sdk.impl;

import com.renrovik.client.logging.TeamChatLogManager;
import com.renrovik.client.sdk.Reply;
import com.renrovik.client.utils.ContactDetails;
import com.renrovik.client.utils.FileUploadDetails;
import com.renrovik.client.utils.LocationDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReplyImpl implements Reply {
    private JSONObject obj = new JSONObject();
    /**
     * Keys left out of getAllFields. type, action and maction are not among them, so a reply made
     * with the form-id constructor shows those three there.
     */
    private static List<String> metaFields = new ArrayList<>();
    static {
        metaFields.add("formid");
        metaFields.add("sender");
        metaFields.add("senderEmail");
        metaFields.add("senderName");
        metaFields.add("timestamp");
        metaFields.add("actionreplace");
    }

    /**
     * Starts the reply with the form id, a fixed type of meta, action Reply and an empty maction.
     */
    public ReplyImpl(String formid){
        obj.put("formid", formid);
        obj.put("type", "meta");
        obj.put("action", "Reply");
        obj.put("maction" , "");
    }

    public ReplyImpl(JSONObject obj) {
        // Copies through a string round trip, so later changes to either object stay separate.
        this.obj = new JSONObject(obj.toString());
    }

    @Override
    public Reply addField(String field, String value) {
        obj.put(field, value);
        return this;
    }

    @Override
    public String getField(String field) {
        return obj.getString(field);
    }

    @Override
    public String[] extractFields(String[] fields) {
        String[] values = new String[fields.length];
        for(int i = 0; i < fields.length; ++i){
            // Values come back in the order of the requested names; the first missing name throws
            // and nothing is returned.
            values[i] = obj.getString(fields[i]);
        }
        return values;
    }

    @Override
    public String raw() {
        return obj.toString(0);
    }

    @Override
    public void setFormId(String formid) {
        obj.put("formid", formid);
    }

    @Override
    public String getFormId() {
        return obj.getString("formid");
    }

    @Override
    public String sender() {
        return obj.getString("sender");
    }

    @Override
    public String senderEmail() {
        return obj.getString("senderEmail");
    }

    @Override
    public String senderName() {
        return obj.getString("senderName");
    }

    @Override
    public Map<String, String> getAllFields() {
        Map<String, String> fields = new HashMap<>();
        Iterator<String> i = obj.keys();
        while(i.hasNext()){
            String k = i.next();
            if(metaFields.contains(k)){
                continue;
            }
            try {
                // Appending an empty string turns any value into text, so a number 5 becomes "5"
                // and a nested object becomes its JSON text.
                fields.put(k, obj.get(k) + "");
            } catch (Exception e) {
            }
        }
        return fields;
    }

    @Override
    public LocationDetails getLocationInfo(String key) {
        try {
            // The field must be an object with string keys accuracy, lat, lng, locName and
            // location; if any is missing the error is logged and null returned.
            JSONObject locationJson = obj.getJSONObject(key);
            LocationDetails locationDetails = new LocationDetails(
                    locationJson.getString("accuracy"),
                    locationJson.getString("lat"),
                    locationJson.getString("lng"),
                    locationJson.getString("locName"),
                    locationJson.getString("location")
            );
            return locationDetails;
        } catch (Exception e) {
            TeamChatLogManager.getLogger().error("Exception in getLocationInfo()",e);
            return null;
        }
    }

    @Override
    public FileUploadDetails getFileUploadDetails(String key) {
        try {
            // Needs size, fileMime, fileName and fileUrl; any missing key logs the error and
            // returns null.
            JSONObject fileUploadJson = obj.getJSONObject(key);
            FileUploadDetails fileUploadDetails = new FileUploadDetails(
                    fileUploadJson.getString("size"),
                    fileUploadJson.getString("fileMime"),
                    fileUploadJson.getString("fileName"),
                    fileUploadJson.getString("fileUrl")
            );
            return fileUploadDetails;
        } catch (Exception e) {
            TeamChatLogManager.getLogger().error("Exception in getFileUploadDetails()",e);
            return null;
        }
    }

    @Override
    public List<ContactDetails> getContactDetails(String key) {
        List<ContactDetails> contactDetailsList = new ArrayList<>();
        try {
            JSONObject contactDetailsJsonObj = obj.getJSONObject(key);
            JSONArray contactsArr = contactDetailsJsonObj.getJSONArray("contacts");
            for(int i = 0; i < contactsArr.length();i++){
                JSONObject contactsObj = contactsArr.getJSONObject(i);
                ContactDetails contactDetails = new ContactDetails();
                contactDetails.setName(contactsObj.getString("name"));
                // Each contact's pl value is a string that itself holds JSON, so it is parsed
                // again; its email and phone arrays are each optional.
                String plStr = contactsObj.getString("pl");
                JSONObject plObj = new JSONObject(plStr);
                if(plObj.has("email")) {
                    JSONArray emailArray = plObj.getJSONArray("email");
                    for (int j = 0; j < emailArray.length(); j++) {
                        JSONObject emailObj = emailArray.getJSONObject(j);
                        ContactDetails.EmailDetails emailDetails = new ContactDetails.EmailDetails();
                        emailDetails.setEmail(emailObj.getString("email"));
                        emailDetails.setLabel(emailObj.getString("label"));
                        contactDetails.getEmailDetails().add(emailDetails);
                    }
                }
                if(plObj.has("phone")){
                    JSONArray phoneNumberArr = plObj.getJSONArray("phone");
                    for(int j = 0; j < phoneNumberArr.length();j++){
                        JSONObject phoneObj = phoneNumberArr.getJSONObject(j);
                        ContactDetails.PhoneDetails phoneDetails = new ContactDetails.PhoneDetails();
                        // Phone entries keep the number under phone and the tag under label.
                        phoneDetails.setNumber(phoneObj.getString("phone"));
                        phoneDetails.setLabel(phoneObj.getString("label"));
                        contactDetails.getPhonedetails().add(phoneDetails);
                    }
                }
                contactDetailsList.add(contactDetails);
            }
            return contactDetailsList;
        } catch (Exception e) {
            // On an error the contacts read so far are still returned: with three contacts and a
            // bad second one, the list holds just the first.
            TeamChatLogManager.getLogger().error("Error in getContactDetails",e);
            return contactDetailsList;
        }
    }
}
