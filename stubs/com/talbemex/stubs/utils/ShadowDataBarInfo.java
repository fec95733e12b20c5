/*
 * Stand-in for the native library "Utils" (the maker's, not available): the native method of
 * DataBarInfo, as a Robolectric shadow. It parses the GS1 element string itself.
 */
package com.talbemex.stubs.utils;

import com.talbemex.dms.payload.DataBarInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;

@Implements(value = DataBarInfo.class, isInAndroidSdk = false)
public class ShadowDataBarInfo {

    /** {"AI_List":[{"AI","Description","Value"}...]} for a GS1 element string, or null. */
    @Implementation
    protected static String databarHelper(String baseValue) {
        List<Gs1ElementString.Field> fields = Gs1ElementString.parse(baseValue);
        if (fields == null) {
            return null;
        }
        try {
            JSONArray list = new JSONArray();
            for (Gs1ElementString.Field field : fields) {
                list.put(new JSONObject().put("AI", field.ai).put("Description", field.description)
                        .put("Value", field.value));
            }
            return new JSONObject().put("AI_List", list).toString();
        } catch (JSONException e) {
            return null;
        }
    }
}
