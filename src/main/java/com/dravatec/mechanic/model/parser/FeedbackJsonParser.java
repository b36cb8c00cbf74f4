/*
 * Reads three counts from the count object of a JSON response into a String array, each defaulting
 * to "0".
 */
package com.dravatec.mechanic.model.parser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 车主评价
 *
 */
public class FeedbackJsonParser {

    public static String[] getFeedback(String jsonString){
        // Slots 0, 1 and 2 take count.1.value, count.2.value and count.3.value. Each lookup fails
        // on its own, so {"count":{"1":{"value":"5"}}} yields ["5","0","0"].
        String[] result = {"0","0","0"};
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(jsonString).getJSONObject("count");
        }catch (JSONException jsonEx){
        }
        // A missing or malformed count object leaves all three defaults.
        if (jsonObject == null){
            return result;
        }
        try {
            JSONObject jsonObject1 = jsonObject.getJSONObject("1");
            result[0] = jsonObject1.getString("value");
        }catch (JSONException jsonEx){
        }
        try {
            JSONObject jsonObject2 = jsonObject.getJSONObject("2");
            result[1] = jsonObject2.getString("value");
        }catch (JSONException jsonEx){
        }
        try {
            JSONObject jsonObject3 = jsonObject.getJSONObject("3");
            result[2] = jsonObject3.getString("value");
        }catch (JSONException jsonEx){
        }

        return result;
    }

}
