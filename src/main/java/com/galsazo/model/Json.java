package com.galsazo.model;

import java.util.ArrayList;
import java.util.Map;

/**
 * Reply envelope of every server request: code 0 ok, 1 refused (message is shown), 102 no live
 * session. Lists come back as Location records, everything else in returnMap.
 */
public class Json {
    /**
     * The screens here treat any code other than 0 and 102 as refused and show the message.
     */
    private int code;
    private String message;
    private ArrayList<Location> returnData;
    private Map<String, Object> returnMap;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Null when the reply carries no list, so adapters must allow for it.
     */
    public ArrayList<Location> getReturnData() {
        return returnData;
    }

    public Map<String, Object> getReturnMap() {
        return returnMap;
    }

    @Override
    public String toString() {
        return "Json{code=" + code + ", message=" + message + ", returnData=" + returnData
                + ", returnMap=" + returnMap + "}";
    }
}
