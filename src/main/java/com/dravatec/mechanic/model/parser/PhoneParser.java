/*
 * Reports whether a JSON response's errcode parses to exactly 0. Malformed JSON, a missing key or
 * non-numeric text all give false.
 */
package com.dravatec.mechanic.model.parser;

import org.json.JSONObject;

public class PhoneParser {
    public static boolean isSuccess(String jsonString){
        int result = -1;
        try {
            JSONObject object = new JSONObject(jsonString);
            result = Integer.parseInt(object.getString("errcode"));
        }catch (Exception ex){}
        return result == 0;
    }
}
