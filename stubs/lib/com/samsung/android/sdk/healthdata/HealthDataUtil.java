// Stand-in for the Samsung Health SDK (com.samsung.android.sdk.healthdata), which no registry serves: only the
// members com.belsavex.SHealth.SHealthController calls, written from its calls. getJsonBlob writes an object as
// JSON (UTF-8 bytes): a collection as an array, any other object as its instance fields.
package com.samsung.android.sdk.healthdata;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

public class HealthDataUtil
{
    public static byte[] getJsonBlob(Object obj)
    {
        try
        {
            return String.valueOf(toJson(obj)).getBytes(StandardCharsets.UTF_8);
        }
        catch (JSONException | IllegalAccessException e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    private static Object toJson(Object obj) throws JSONException, IllegalAccessException
    {
        if (obj == null || obj instanceof Number || obj instanceof String || obj instanceof Boolean)
        {
            return obj;
        }
        if (obj instanceof Collection)
        {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) obj)
            {
                array.put(toJson(item));
            }
            return array;
        }
        JSONObject json = new JSONObject();
        for (Field field : obj.getClass().getDeclaredFields())
        {
            if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic())
            {
                field.setAccessible(true);
                json.put(field.getName(), toJson(field.get(obj)));
            }
        }
        return json;
    }
}
