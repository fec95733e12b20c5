/*
 * Turns a JSON knowledge-base text into a CameraSettings object: initWithJson parses the text,
 * then reads the top-level header strings and the "rules" array. Each rule yields its actions with
 * optional parameters, up to four string-list filters chosen by key name, and version bounds. The
 * lookup helpers swallow JSONException and return null, so a missing key leaves its field null
 * instead of failing. A malformed document or a non-object rule entry still throws out of
 * initWithJson.
 */
package com.talbemex.dms.imported.camerasettings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KBParser{
    final String                TAG = KBParser.class.getName();
    /**
     * Created once in the constructor and filled in place, so each call to initWithJson overwrites
     * fields on the same returned object.
     */
    private CameraSettings      mCameraSettings;
    private JSONObject          mJsonObjKb;


    public KBParser(){
        mCameraSettings = new CameraSettings();
    }

    /**
     * A null or empty string skips parsing and returns the settings as they already are.
     */
    public CameraSettings initWithJson(String jsonKb) throws JSONException{
        if(jsonKb != null && !jsonKb.isEmpty()){
            mJsonObjKb = new JSONObject(jsonKb);
            // The parsed object is stored first because both steps read it from the field; headers
            // come before rules, but neither depends on the other.
            parseKBHeaders();
            parseRules();
        }

        return mCameraSettings;
    }

    /**
     * Returns null when the key is absent or the value can't be read as an object, so callers test
     * for null instead of catching.
     */
    private JSONObject getJsonItem(final String key, final JSONObject json) {
        JSONObject result = null;

        try {
            result = json.getJSONObject(key);
        } catch (JSONException e) {}

        return result;
    }

    private String getJsonString(final String key, final JSONObject json) {
        String result = null;
        try {
            result = json.getString(key);
        } catch (JSONException e) {}

        return result;
    }

    private JSONArray getJsonArray(final String key, final JSONObject jObj) {
        JSONArray result = null;

        try {
            result = jObj.getJSONArray(key);
        } catch (JSONException e) {}

        return result;
    }

    private void parseKBHeaders() {
        mCameraSettings.setDocType(getJsonString("docType", mJsonObjKb));
        mCameraSettings.setKbVersion(getJsonString("kbVersion", mJsonObjKb));
        mCameraSettings.setPlatform(getJsonString("platform", mJsonObjKb));
    }

    /**
     * Returns null when the rule or action has no "parameters" object. The JSON key "settings"
     * feeds setCameraCorrections.
     */
    private Parameters getParameters(final JSONObject jObj){
        Parameters  parameters = null;
        final JSONObject    parametersObj = getJsonItem("parameters", jObj);
        
        if(parametersObj != null){
            parameters = new Parameters();
            parameters.setWidth(getJsonString("width",parametersObj));
            parameters.setHeight(getJsonString("height",parametersObj));
            parameters.setlimited(getJsonString("limited",parametersObj));
            parameters.setPostProcessing(getJsonString("postProcessing",parametersObj));
            parameters.setCameraCorrections(getJsonString("settings",parametersObj));
        }
        return parameters;
    }

    /**
     * Returns null, not an empty list, when "actions" is missing or empty.
     */
    private List<Actions> parseActions(final JSONObject jObj){
        JSONArray           actionsArray =  getJsonArray("actions",jObj);
        List<Actions>       actionList = null;

        if(actionsArray != null && actionsArray.length() > 0){
            actionList = new ArrayList<>();

            for(int i = 0; i < actionsArray.length(); i++){
                Actions act = new Actions();
                try{
                	act.setAction(getJsonString("action",actionsArray.getJSONObject(i)));
                    act.setParameters(getParameters(actionsArray.getJSONObject(i)));
                    actionList.add(act);
                }catch(JSONException e){
                    e.printStackTrace();
                    break;
                }
            }
        }
        return actionList;
    }

    /**
     * Returns null for a null or empty array; an element that can't be read as a string ends the
     * list early, keeping the earlier elements.
     */
    private List<String> toStringList(final JSONArray jarray){
        List<String> sList = null;
        
        if(jarray != null && jarray.length() > 0){
            sList = new ArrayList<>();
            for(int i = 0; i < jarray.length(); i++){
                try{
                    sList.add(jarray.getString(i));
                }catch(JSONException e){
                    e.printStackTrace();
                    break;
                }
            }
        }
        return sList;
    }

    /**
     * Picks the filter subclass from the key name. String.matches takes the name as a regex, and
     * since these names have no special characters it acts as full equality. An unknown name or a
     * missing object yields null.
     */
    private MatchBase parseFilter(final String filterName, final JSONObject jObj){
        MatchBase filter = null;
        final JSONObject    filterObj = getJsonItem(filterName, jObj);
        
        if(filterObj != null) {
            if(filterName.matches("modelName")){
                filter = new ModelName();
            }else if(filterName.matches("brand")){
                filter = new Brand();
            }else if(filterName.matches("manufacturer")){
                filter = new Manufacturer();
            }else if(filterName.matches("hardware")){
                filter = new Hardware();
            }
            // Each of the three lists is null when its key is absent or empty.
            if(filter != null) {
                filter.setContains(toStringList(getJsonArray("contains",filterObj)));
                filter.setMatches(toStringList(getJsonArray("matches",filterObj)));
                filter.setStartsWith(toStringList(getJsonArray("startsWith",filterObj)));
            }
        }
        
        return filter;
    }
    /**
     * Unlike the action and string loops, a rule entry that isn't an object throws here and aborts
     * the whole parse.
     */
    private void parseRules() throws JSONException{
        List<Rules>         ruleList        = null;
        final JSONArray     rulesArray       = getJsonArray("rules", mJsonObjKb);
        Rules               r;
        JSONObject          rulesObj;

        if(rulesArray != null && rulesArray.length() > 0){
            ruleList = new ArrayList<>();
        
            for(int i = 0; i < rulesArray.length(); i++){
                r = new Rules();
                rulesObj = rulesArray.getJSONObject(i);

                r.setActions(parseActions(rulesObj));
                // These casts hold because parseFilter builds the class that matches the key it is
                // given, or returns null.
                r.setModelName((ModelName)parseFilter("modelName",rulesObj));
                r.setBrand((Brand)parseFilter("brand",rulesObj));
                r.setHardware((Hardware)parseFilter("hardware",rulesObj));
                r.setManufacturer((Manufacturer)parseFilter("manufacturer",rulesObj));
                
                r.setMaxDMSDKVersion(getJsonString("maxDMSDKVersion",rulesObj));
                r.setMinDMSDKVersion(getJsonString("minDMSDKVersion",rulesObj));
                r.setMaxOSVersion(getJsonString("maxOSVersion",rulesObj));
                r.setMinOSVersion(getJsonString("minOSVersion",rulesObj));
                
                r.setRuleName(getJsonString("ruleName",rulesObj));
                ruleList.add(r);
            }
        }
        // Rules are set to null when the array is missing or empty.
        mCameraSettings.setRules(ruleList);
    }
        
}
