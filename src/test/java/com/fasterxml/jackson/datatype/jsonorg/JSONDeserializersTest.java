/*
 * Registers the JSONObject and JSONArray deserializers on a plain ObjectMapper. It checks that
 * reading JSON text through Jackson gives the same org.json values as org.json's own parser,
 * including nested and empty containers, numbers, booleans and nulls.
 */
package com.fasterxml.jackson.datatype.jsonorg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class JSONDeserializersTest {
    private final ObjectMapper mapper = new ObjectMapper().registerModule(new SimpleModule()
            .addDeserializer(JSONObject.class, JSONObjectDeserializer.instance)
            .addDeserializer(JSONArray.class, JSONArrayDeserializer.instance));

    @Test
    void jsonTextBecomesOrgJsonValues() throws Exception {
        String objectText = "{\"name\":\"pipe\",\"count\":3,\"big\":12345678901,\"ratio\":0.5,\"on\":true,\"off\":false,"
                + "\"none\":null,\"list\":[1,\"two\",null,true,{\"deep\":[false,[]]}],\"child\":{\"id\":7,\"empty\":{}}}";
        JSONObject object = mapper.readValue(objectText, JSONObject.class);
        assertTrue(new JSONObject(objectText).similar(object), object.toString());
        // A JSON null must become the JSONObject.NULL sentinel, not a Java null.
        assertSame(JSONObject.NULL, object.get("none"));
        // 12345678901 is beyond int range, so it must come back as a long without loss.
        assertEquals(12345678901L, object.getLong("big"));

        String arrayText = "[[1,2],{\"a\":null},3.5,\"x\",false,null]";
        JSONArray array = mapper.readValue(arrayText, JSONArray.class);
        assertTrue(new JSONArray(arrayText).similar(array), array.toString());
        // Exact text equality also pins element order and the printed form of 3.5 and null.
        assertEquals(arrayText, array.toString());
    }
}
