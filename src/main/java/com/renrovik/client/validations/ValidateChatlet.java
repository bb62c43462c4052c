/*
 * Rejects chatlets that use reserved names by throwing ReservedKeywordException. verifyChatlet
 * runs two static checks: reserved keywords among the top-level respjson keys of each action
 * button of a "primary" chatlet, then a reserved help alias among the chatlet's aliases. Errors
 * while reading the chatlet are logged and treated as no match, so only a recorded reserved name
 * makes either check throw.
 */
package com.renrovik.client.validations;

import com.renrovik.client.exceptions.ReservedKeywordException;
import com.renrovik.client.logging.TeamChatLogManager;
import com.renrovik.client.sdk.Chatlet;
import com.renrovik.server.apis.GlobalConstants;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ValidateChatlet {

    /**
     * Used as a set: only key presence matters, every value is an empty string, and lookups are
     * case-sensitive, so "Label" is not reserved.
     */
    private static Map<String, String> reservedKeywordsMap;
    
    static {
        // Repeated entries such as "label" and "fields" just overwrite the same key.
        String[] reservedKeyWords = { "actionreplace", "actions", "actitem", "button", "formjson", "label", "respjson", "resptype", "comments", "addcomment", "content", "html", "text", "detailsLinkVisibility", "detdesc", "fields", "display", "key", "label", "showcount", "displayname", "imgUrl", "summdesc", "fields", "type", "xslt", "meta-info" };
        
        reservedKeywordsMap = new HashMap<String, String>();
        for(String reservedKeyWord:reservedKeyWords){
            reservedKeywordsMap.put(reservedKeyWord, "");
        }
        
    }
    
    /**
     * Keywords are checked first, so a chatlet failing both checks reports the keyword.
     */
    public static void verifyChatlet(Chatlet chatletObj) {
        checkForReservedKeywords(chatletObj);
        checkForReservedAlias(chatletObj);
    }

    public static void checkForReservedAlias(Chatlet chatletObj) {
        String reservedKeyFound = "";
        boolean keyWordPresent = false;
        boolean allowReservedAlias = false;

        try {
            String [] aliases = chatletObj.getAlias();

            if (aliases != null) {
                for (String alias : aliases) {
                    // The reserved alias is matched ignoring case, the opt-out alias only exactly,
                    // and the opt-out may appear anywhere in the list; if several aliases match,
                    // the last one is named in the message.
                    if (GlobalConstants.reservedAliasforHelp.equalsIgnoreCase(alias)) {
                        keyWordPresent = true;
                        reservedKeyFound = alias;
                    } else if ("allowReserveAlias".equals(alias)) {
                        allowReservedAlias = true;
                    }
                }
            }
        } catch (Exception e) {
            // Flags keep whatever was set before the failure, so a match recorded earlier still
            // throws below.
            TeamChatLogManager.getLogger().error(e.getMessage(), e);
        }

        if (keyWordPresent && !allowReservedAlias) {
            throw new ReservedKeywordException("Alias \"" + reservedKeyFound + "\" is a reserved alias. Do not use it.");
        }

    }
    
    public static void checkForReservedKeywords(Chatlet chatletObj) {
        String reservedKeyFound = "";
        boolean keyWordPresent = false;
        
        try {
            String raw = chatletObj.raw();
            JSONObject json = null;
            try {
            	// Raw text that is not a JSON object ends the check silently, without an
            	// exception.
            	json = new JSONObject(raw);
			} catch (JSONException ee) {
				return;
			}
            // check only for primary type.
            if (!"primary".equals(json.getString("type"))) {
                return;
            }
            
            JSONObject actions = json.getJSONObject("actions");
           
            JSONArray actionArray = actions.getJSONArray("actitem");
            if (actionArray != null && actionArray.length() > 0) {
                for (int index = 0; index < actionArray.length(); index++) {
                    JSONObject actionObject = actionArray.getJSONObject(index);
                    // Only the top-level keys of each button's respjson are checked; a button
                    // without one has none.
                    JSONObject respjson = new JSONObject(actionObject.getJSONObject("button").optString("respjson", "{}"));
                    for (Object key : respjson.keySet()) {
                        if (key instanceof String) {
                            String keyName = (String)key;
                            // For example, respjson {"label":"x"} sets the flag with "label", and
                            // the message names that key.
                            if (reservedKeywordsMap.get(keyName) != null) {
                                keyWordPresent = true;
                                reservedKeyFound = keyName;
                                break;
                            }
                        }
                    }
                
                    // The scan stops at the first button that has a reserved key.
                    if (keyWordPresent) {
                        break;
                    }
                }
            }
            
        } catch (Exception e) {
            TeamChatLogManager.getLogger().error(e.getMessage(), e);
        }
        
        if (keyWordPresent) {
            throw new ReservedKeywordException("Keyword \"" + reservedKeyFound + "\" is a reserved keyword. Do not use as field names.");
        }
    }
        
}
