package com.braririo.service.script;

import android.content.Context;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "ver",
        "nodes"
})
/****
 * Mapping one script definition in json  ,
 *
 ****/
public class Nodes {

    // Log tag shared by all methods of this class.
    static final String TAG = "xxx_Nodes";

    @JsonProperty("ver")
    public String ver;

    @JsonProperty("nodes")
    public List<Node> nodes = null;


    /****
     *  @param cx , the Android context
     *  @param jsonfile , the script file name in the application asset folder
     *
     ****/
    static public synchronized Nodes loadFromJsonAsset(Context cx, String jsonfile) {
        // Stays null if opening or parsing fails; callers treat null as failure.
        Nodes result = null;
        ObjectMapper mapper = new ObjectMapper();
        try {
            result = mapper.readValue(cx.getAssets().open(jsonfile), Nodes.class);

            // check the result string
            mapper.valueToTree(result);
            // Re-serializes the parsed tree and prints it to stdout, which shows the values as
            // they were parsed; a failure here also lands in the catch, and result is still
            // returned.
            String prettyStr = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(mapper.valueToTree(result));
            System.out.println(prettyStr);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "error! " + e.getMessage());
        }
        return result;
    }

    /****
     *  @param cx , the Android context
     *  @param jsonfile , the script file name in the application file folder
     ****/
    static public synchronized Nodes load(Context cx, String jsonfile) {
        // Null is returned on any failure, as with the asset loader.
        Nodes result = null;
        ObjectMapper mapper = new ObjectMapper();
        try {
            // The name is resolved under the app's private files directory, not under assets.
            File f = new File(cx.getFilesDir(), jsonfile);
            Log.e(TAG, "load file " + f.getAbsolutePath());
            result = mapper.readValue(f, Nodes.class);
            // check the result string
            mapper.valueToTree(result);
            String prettyStr = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(mapper.valueToTree(result));
           System.out.println(prettyStr);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "error! " + e.getMessage());
        }
        return result;
    }


    /****
     *  @param cx , the Android context
     *  @param jsonfile , the script file name in the application file folder
     *
     *  You can modify the Nodes instance or create a new one, then save it to file.
     *
     ****/
    public synchronized boolean save(Context cx, String jsonfile) {
        boolean res = true;
        ObjectMapper mapper = new ObjectMapper();
        try {
            File f = new File(cx.getFilesDir(), jsonfile);
            Log.e(TAG, "check file " + f.getAbsolutePath());
            // A failed createNewFile is only logged; writeValue below then raises the real error,
            // which sets res to false.
            if (!f.exists()){
                Log.e(TAG, "create file " + f.getAbsolutePath());
                if (!f.createNewFile()){
                    Log.e(TAG, "fail to create file " + f.getAbsolutePath());
                }
            }
            // Writes this object with NULL fields left out, in the order ver, nodes.
            mapper.writeValue(f, this);
        } catch (Exception e) {
            res = false;
            e.printStackTrace();
            Log.e(TAG, "error!!! " + e.getMessage());
        }

        return res;
    }

    // Logs the pretty JSON of this object at debug level; failures are only printed.
    public void debug(){
        ObjectMapper mapper = new ObjectMapper();
        try {
            String prettyStr = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(mapper.valueToTree(this));
            Log.d(TAG, prettyStr);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
}
