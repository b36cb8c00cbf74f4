/*
 * Builds a WxPayEntity from a JSON response, copying package, appid, partnerid, noncestr,
 * prepayid, sign, timestamp and ordersn, each only when its key is present.
 */
package com.dravatec.mechanic.model.parser;

import com.dravatec.mechanic.model.entity.WxPayEntity;

import org.json.JSONObject;

public class WxEntityParser {
    public static WxPayEntity parse(String jsonString){
        WxPayEntity result = null;
        try {
            // The entity is created before parsing, so malformed JSON returns an empty WxPayEntity
            // rather than null. A failure partway through keeps the fields already copied.
            result = new WxPayEntity();
            JSONObject object = new JSONObject(jsonString);
            if (object.has("package")){
                result.setPackage(object.getString("package"));
            }
            if (object.has("appid")){
                result.setAppid(object.getString("appid"));
            }
            if (object.has("partnerid")){
                result.setPartnerid(object.getString("partnerid"));
            }
            if (object.has("noncestr")){
                result.setNoncestr(object.getString("noncestr"));
            }
            if (object.has("prepayid")){
                result.setPrepayid(object.getString("prepayid"));
            }
            if (object.has("sign")){
                result.setSign(object.getString("sign"));
            }
            if (object.has("timestamp")){
                // timestamp is read as a double, unlike the other fields, which are Strings.
                result.setTimestamp(object.getDouble("timestamp"));
            }
            if (object.has("ordersn")){
                result.setOrdersn(object.getString("ordersn"));
            }
        }catch (Exception ex){

        }
        return result;
    }
}
