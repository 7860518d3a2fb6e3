package com.valretix.adutil.parser;

import org.json.JSONObject;

/**
 * Base of the JSON-backed config and ad models: decode fills the model from a JSON object, encode
 * writes it back with the same keys, so that a saved copy decodes to the same values.
 */
public abstract class BaseModel {

    /**
     * Fills this model from the given object. Implementations ignore a null object.
     */
    public abstract void decode(JSONObject jObj);

    /**
     * Writes this model as JSON using the keys decode reads.
     *
     * @param object optional extra input; the models here ignore it and callers pass null
     */
    public abstract JSONObject encode(Object object);
}
