/*
 * Jackson deserializer that reads one JSON object from the token stream into an org.json
 * JSONObject, field by field. Nested arrays go to JSONArrayDeserializer and nested objects come
 * back into this method. Values are stored with put, and any JSONException that put throws is
 * turned into Jackson's JsonMappingException.
 */
package com.fasterxml.jackson.datatype.jsonorg;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONObjectDeserializer extends StdDeserializer<JSONObject>
{
    private static final long serialVersionUID = 1L;

    public final static JSONObjectDeserializer instance = new JSONObjectDeserializer();

    public JSONObjectDeserializer() {
        super(JSONObject.class);
    }

    /**
     * Works whether the parser sits on START_OBJECT or already on the first FIELD_NAME. The loop
     * runs while the current token is a field name, so an empty object returns an empty JSONObject
     * and leaves the parser on END_OBJECT.
     */
    @Override
    public JSONObject deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException
    {
        JSONObject ob = new JSONObject();
        JsonToken t = jp.getCurrentToken();

        if (t == JsonToken.START_OBJECT) {
            t = jp.nextToken();
        }

        while (t == JsonToken.FIELD_NAME) {
            String fieldName = jp.getCurrentName();
            t = jp.nextToken();
            try {
                switch (t) {
                case START_ARRAY:
                    ob.put(fieldName, JSONArrayDeserializer.instance.deserialize(jp, ctxt));
                    break;
                case START_OBJECT:
                    // The recursive call sees START_OBJECT as its current token and steps past it
                    // before reading fields.
                    ob.put(fieldName, deserialize(jp, ctxt));
                    break;
                case VALUE_STRING:
                    ob.put(fieldName, jp.getText());
                    break;
                case VALUE_NULL:
                    ob.put(fieldName, JSONObject.NULL);
                    break;
                case VALUE_TRUE:
                    ob.put(fieldName, Boolean.TRUE);
                    break;
                case VALUE_FALSE:
                    ob.put(fieldName, Boolean.FALSE);
                    break;
                case VALUE_NUMBER_INT:
                    ob.put(fieldName, jp.getNumberValue());
                    break;
                case VALUE_NUMBER_FLOAT:
                    ob.put(fieldName, jp.getNumberValue());
                    break;
                // Embedded objects are stored exactly as the parser returns them.
                case VALUE_EMBEDDED_OBJECT:
                    ob.put(fieldName, jp.getEmbeddedObject());
                    break;
                default:
                    throw new JsonMappingException(jp, "Urecognized or unsupported JsonToken type: " + t);
                }
            } catch (JSONException e) {
                throw new JsonMappingException(jp, "Failed to construct JSONObject: " + e.getMessage());
            }
            // Nested deserializers return with the parser on their closing token, so this step
            // moves to the next FIELD_NAME or to this object's END_OBJECT.
            t = jp.nextToken();
        }
        return ob;
    }

}
