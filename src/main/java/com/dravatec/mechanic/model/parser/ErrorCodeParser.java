/*
 * Pulls errcode and err_info out of a JSON response, falling back to defaults whenever parsing
 * fails.
 */
package com.dravatec.mechanic.model.parser;

import org.json.JSONObject;

/**
 * 根据JSON解析错误码和错误信息
 *
 */
public class ErrorCodeParser {
    public static int GetErrorCode(String jsonString){
        // Returns -1 for malformed JSON, a missing errcode or a non-numeric one. For example,
        // {"errcode":"0"} gives 0.
        int code = -1;
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            String success = jsonObject.getString("errcode");
            code = Integer.parseInt(success);
        }catch (Exception ex){}
        return code;
    }
    public static String GetErrorInfo(String jsonString){
        String info = "连接失败";
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            info = jsonObject.getString("err_info");
        }catch (Exception ex){}
        return info;
    }
}
