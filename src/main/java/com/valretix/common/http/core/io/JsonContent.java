package com.valretix.common.http.core.io;

/**
 * A JSON request body. It is sent as UTF-8 with the Content-Type application/json.
 */
public class JsonContent {

    private static final String CONTENT_TYPE = "application/json; charset=utf-8";

    private final String mJson;

    public JsonContent(String json) {
        mJson = json;
    }

    /**
     * The JSON text, as given to the constructor.
     */
    public String intoString() {
        return mJson;
    }

    public String getContentType() {
        return CONTENT_TYPE;
    }
}
