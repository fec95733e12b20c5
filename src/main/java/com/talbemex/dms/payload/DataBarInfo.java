package com.talbemex.dms.payload;

import android.support.annotation.NonNull;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper for DataBar information. DataBar codes map to AI serials, which can often have prefixes
 * to alter their interpretation. This can be one data item among many from a single code. They can
 * be identified by their AI designation.
 */
public class DataBarInfo {
    static {
        // The native databarHelper lives in the Utils library, which must be loaded before any
        // call to it.
        System.loadLibrary("Utils");
    }

    static final String TAG = DataBarInfo.class.getName();

    private String AI;
    private String Value;
    private String Description;


    /**
     *
     * @param cpmPath -- the fast path string
     * @return -- if string is not a databar, returns null, else a list containing the parsed AI entries
     */
    public static List<DataBarInfo> getDataBarInfo(@NonNull final String cpmPath) {
        // Returns null when the protocol lacks "DATABAR", when the native helper returns null, or
        // when parseJson finds no entries or invalid JSON, so callers must check for null.
        RawPayload payload = new RawPayload(cpmPath);
        if (payload != null && payload.getProtocol().contains("DATABAR")) {
            // The helper's JSON is read as an object whose "AI_List" array holds objects with
            // "AI", "Description" and "Value" strings.
            String json = databarHelper(payload.getBaseValue());
            if (json != null) {
                return parseJson(json);
            }
        }

        return null;
    }

    /**
     * Returns the AI portion of the data bar as a string. This essentially is a string
     * containing the numeric AI number, otherwise just numeric digits
     *
     * @return the AI string
     */
    @SuppressWarnings("WeakerAccess")
    public String getAI() {
        return AI;
    }

    /**
     * Returns the data value associated with the AI. This is whatever type of data value is
     * expected. Values are always returned in a string format.
     * @return A string containing the value
     */
    @SuppressWarnings("WeakerAccess")
    public String getValue() {
        return Value;
    }

    /**
     * Returns the description of the AI.
     * @return The string description
     */
    @SuppressWarnings("WeakerAccess")
    public String getAIDescription() {
        return Description;
    }

    /**
     * Generates a String describing all of the AIs in the list by Application Identifier.
     *
     * @param databarList The List of DataBarInfos generated from getDataBarInfo()
     * @return A string formatted as follows:<br>
     * "DataBarInfo ( (AI: %s Value: %s Description: %s) (AI: %s Value: %s Description: %s) ...  )".
     * "%s" represents string data members.
     * returns an empty string if data is not present.
     */
    @SuppressWarnings("WeakerAccess")
    public static String getDescriptions(List<DataBarInfo> databarList) {
        return describe(databarList);
    }

    /**
     * Generates a String describing all of the AIs in the list by Application Identifier.
     *
     * @param databarList The List of DataBarInfos generated from getDataBarInfo()
     * @return A string formatted as follows:<br>
     * "(%s)%s(%s)%s ..." %s represents the string data members
     * returns an empty string if data is not present.
     */
    @SuppressWarnings("WeakerAccess")
    public static String getFormatted(List<DataBarInfo> databarList) {
        StringBuilder sb = new StringBuilder();

        // An empty list gives an empty string, and a null list throws NullPointerException.
        if (databarList.size() > 0) {
            for (DataBarInfo info : databarList) {
                // For example, AI "01" with value "123" followed by AI "30" with value "5" gives
                // "(01)123(30)5".
                sb.append(String.format("(%s)%s", info.AI, info.Value));
            }
        }

        return sb.toString();
    }

    /**
     * Generates a String describing all of the AIs in the list by Application Identifier.
     *
     * @param info The List of DataBarInfos generated from getDataBarInfo()
     */
    private static String describe(List<DataBarInfo> info) {
        StringBuilder sb = new StringBuilder();

        if (info.size() > 0) {
            // Each entry is followed by a space, so the output ends with ")  )".
            sb.append("DataBarInfo ( ");
            for (DataBarInfo data : info) {
                sb.append(String.format("(AI: %s Value: %s Description: %s) ", data.AI, data
                                .Value,
                        data.Description));
            }
            sb.append(" )");
        }

        return sb.toString();
    }

    /**
     * The parameter order is ai, description, value, which differs from the field order, and
     * parseJson passes them in that order.
     */
    private DataBarInfo(String _ai, String _description, String _value) {
        AI = _ai;
        Description = _description;

        Value = _value;
    }

    private static List<DataBarInfo> parseJson(String json) {

        try {
            JSONObject jObject = new JSONObject(json);

            JSONArray datalist = jObject.getJSONArray("AI_List");

            // An empty AI_List yields null rather than an empty list, the same result as having no
            // data.
            if(datalist.length() > 0) {
                List<DataBarInfo> infolist = new ArrayList<>();

                for (int ii = 0; ii < datalist.length(); ii++) {
                    JSONObject obj = datalist.getJSONObject(ii);

                    String _ai = obj.getString("AI");
                    String _description = obj.getString("Description");
                    String _value = obj.getString("Value");

                    DataBarInfo info = new DataBarInfo(_ai, _description, _value);
                    infolist.add(info);
                }

                return infolist;
            }
        } catch (JSONException jsone) {
            // A missing key in any single entry also lands here, so the whole list is discarded
            // and null is returned.
            Log.d(TAG, "Invalid json format: " + json);

        }

        return null;
    }

    private static native String databarHelper(final String baseValue);
}
