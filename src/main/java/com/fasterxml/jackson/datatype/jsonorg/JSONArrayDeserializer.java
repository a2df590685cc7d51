/*
 * Jackson deserializer that builds an org.json JSONArray from the token stream. Nested objects go
 * to JSONObjectDeserializer, which hands nested arrays back here, and each class reaches the other
 * through its public singleton instance.
 */
package com.fasterxml.jackson.datatype.jsonorg;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONArrayDeserializer extends StdDeserializer<JSONArray>
{
    private static final long serialVersionUID = 1L;

    public final static JSONArrayDeserializer instance = new JSONArrayDeserializer();

    public JSONArrayDeserializer() {
        super(JSONArray.class);
    }

    /**
     * Expects the parser on START_ARRAY and reads until the matching END_ARRAY, leaving the parser
     * there. Nested calls stop on their own end token, so the next nextToken moves past them.
     * Example: [1,[2],{"a":null}] gives 1, a JSONArray holding 2, and a JSONObject mapping a to
     * JSONObject.NULL.
     */
    @Override
    public JSONArray deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException
    {
        final JSONArray array = new JSONArray();
        JsonToken t;

        while ((t = jp.nextToken()) != JsonToken.END_ARRAY) {
            switch (t) {
            case START_ARRAY:
                array.put(deserialize(jp, ctxt));
                break;
            case START_OBJECT:
                array.put(JSONObjectDeserializer.instance.deserialize(jp, ctxt));
                break;
            case VALUE_STRING:
                array.put(jp.getText());
                break;
            // JSON null is stored as JSONObject.NULL, the org.json null marker.
            case VALUE_NULL:
                array.put(JSONObject.NULL);
                break;
            case VALUE_TRUE:
                array.put(Boolean.TRUE);
                break;
            case VALUE_FALSE:
                array.put(Boolean.FALSE);
                break;
            // Numbers keep the Number type the parser chose, such as Integer, Long or BigInteger.
            case VALUE_NUMBER_INT:
                array.put(jp.getNumberValue());
                break;
            case VALUE_NUMBER_FLOAT:
                array.put(jp.getNumberValue());
                break;
			case VALUE_EMBEDDED_OBJECT:
				array.put(jp.getEmbeddedObject());
				break;
            // A FIELD_NAME or END_OBJECT token here means the input is malformed, and it is
            // rejected.
            default:
                throw new JsonMappingException(jp, "Unrecognized or unsupported JsonToken type: " + t);
            }
        }
        return array;
    }
}
