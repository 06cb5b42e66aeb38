/*
 * Static helpers that read JSON strings from a speech service. The parse methods pull recognized
 * words out of a "ws" array, where each entry holds candidates in "cw" and only the first
 * candidate's "w" is used. The is and get methods classify a semantic result by its "rc",
 * "operation", "service" and "text" fields. Parse failures are caught and printed, and each method
 * falls back to partial text, "", null or false.
 */
package com.braririo.service.agent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class IFlyJsonParser {

    /**
     * Example: {"ws":[{"cw":[{"w":"turn"}]},{"cw":[{"w":"on"}]}]} returns "turnon", with no
     * separator. If a later entry is malformed, the words already appended are still returned, so
     * the result can be partial rather than empty.
     */
    public static String parseIatResult(String json) {
        StringBuffer ret = new StringBuffer();
        try {
            JSONTokener tokener = new JSONTokener(json);
            JSONObject joResult = new JSONObject(tokener);

            JSONArray words = joResult.getJSONArray("ws");
            for (int i = 0; i < words.length(); i++) {
                // 转写结果词，默认使用第一个结果
                JSONArray items = words.getJSONObject(i).getJSONArray("cw");
                JSONObject obj = items.getJSONObject(0);
                //obj是说话文字
                ret.append(obj.getString("w"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret.toString();
    }

    /**
     * Works like parseIatResult, but each word is prefixed by its entry's "slot" and entries are
     * comma-separated, for example "Act:open,Obj:light". The comma is appended before the slot is
     * read, so a failure at the second entry yields "Act:open,".
     */
    public static String parseIatResult2(String json) {
        StringBuffer ret = new StringBuffer();
        try {
            JSONTokener tokener = new JSONTokener(json);
            JSONObject joResult = new JSONObject(tokener);

            JSONArray words = joResult.getJSONArray("ws");
            for (int i = 0; i < words.length(); i++) {
                if (i != 0) {
                    ret.append(",");
                }
                String slot = words.getJSONObject(i).getString("slot");
                // 转写结果词，默认使用第一个结果
                JSONArray items = words.getJSONObject(i).getJSONArray("cw");
                JSONObject obj = items.getJSONObject(0);
                //obj是說話文字
                ret.append(slot + ":" + obj.getString("w"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret.toString();
    }

    /**
     * Returns true only when "rc" exists and reads as the integer 4. A non-numeric "rc" throws, is
     * caught, and gives false.
     */
    public static boolean isPlainResult(String jsonString) {

        if ((jsonString == null) || (jsonString.length() <= 0)) {
            return false;
        }
        try {
            JSONObject mainObject = new JSONObject(jsonString);
            if (mainObject.has("rc")) {
                int ret = mainObject.getInt("rc");
                if (4 == ret) {
                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns "" for empty input, a missing "text" field or unparseable JSON.
     */
    public static String getPlainResult(String jsonString) {

        if ((jsonString == null) || (jsonString.length() <= 0)) {
            return "";
        }

        try {
            JSONObject mainObject = new JSONObject(jsonString);
            if (mainObject.has("text")) {
                return mainObject.getString("text");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Both checks must pass: "operation" equals PLAY and "service" equals funPlay, each ignoring
     * case. A missing field gives false.
     */
    public static boolean isMusicResult(String json) {

        if ((json == null) || (json.length() <= 0)) {
            return false;
        }

        try {
            JSONObject mainObject = new JSONObject(json);
            if (mainObject.has("operation")) {
                String op = mainObject.getString("operation");
                if (op.equalsIgnoreCase("PLAY")) {
                    // music play
                } else {
                    return false;
                }
            } else {
                return false;
            }

            if (mainObject.has("service")) {
                String service = mainObject.getString("service");
                if (service.equalsIgnoreCase("funPlay")) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Identical to isMusicResult except that the service must be "music".
     */
    public static boolean isMusicResult2(String json) {

        if ((json == null) || (json.length() <= 0)) {
            return false;
        }

        try {
            JSONObject mainObject = new JSONObject(json);
            if (mainObject.has("operation")) {
                String op = mainObject.getString("operation");
                if (op.equalsIgnoreCase("PLAY")) {
                    // music play
                } else {
                    return false;
                }
            } else {
                return false;
            }

            if (mainObject.has("service")) {
                String service = mainObject.getString("service");
                if (service.equalsIgnoreCase("music")) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Only the operation is checked, so any service, or none, passes once operation is ANSWER.
     */
    public static boolean isAnswerResult(String json) {

        if ((json == null) || (json.length() <= 0)) {
            return false;
        }

        try {
            JSONObject mainObject = new JSONObject(json);
            if (mainObject.has("operation")) {
                String op = mainObject.getString("operation");
                if (op.equalsIgnoreCase("ANSWER")) {
                    // OK
                } else {
                    return false;
                }
            } else {
                return false;
            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Requires operation QUERY and service weather, both ignoring case.
     */
    public static boolean isWeatherResult(String json) {

        if ((json == null) || (json.length() <= 0)) {
            return false;
        }

        try {
            JSONObject mainObject = new JSONObject(json);
            if (mainObject.has("operation")) {
                String op = mainObject.getString("operation");
                if (op.equalsIgnoreCase("QUERY")) {
                    // ok
                } else {
                    return false;
                }
            } else {
                return false;
            }

            if (mainObject.has("service")) {
                String service = mainObject.getString("service");
                if (service.equalsIgnoreCase("weather")) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Reads only the first candidate of the first entry and returns its word when its "sc" score
     * is above zero. A score of zero or less, an empty "ws" array or any parse failure returns
     * null, not "".
     */
    public static String parseSingleIatResult(String json) {
        String ret = null;
        try {
            JSONTokener tokener = new JSONTokener(json);
            JSONObject joResult = new JSONObject(tokener);

            JSONArray words = joResult.getJSONArray("ws");
            JSONArray items = words.getJSONObject(0).getJSONArray("cw");
            JSONObject obj = items.getJSONObject(0);
            int conf = obj.getInt("sc");
            if (conf > 0) {
                ret = obj.getString("w");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
}
