/*
 * Maps a music reply into a MusicScene with Jackson, including the semantic slots and the data
 * result list. load reads the JSON payload, turns the parsed object back into a tree and prints it
 * pretty-printed to standard output. Unknown keys are ignored on reading, and null fields are
 * dropped when writing.
 */
package com.braririo.lib.voice.ifly.model;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.braririo.lib.voice.ifly.model.music.Data;
import com.braririo.lib.voice.ifly.model.music.Semantic;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "semantic",
        "rc",
        "operation",
        "service",
        "data",
        "text"
})
public class MusicScene {
    static final String TAG = "xxx_MusicScene";
    @JsonProperty("semantic")
    public Semantic semantic;
    // Defaults to 0 when the key is missing.
    @JsonProperty("rc")
    public int rc;
    @JsonProperty("operation")
    public String operation;
    @JsonProperty("service")
    public String service;
    @JsonProperty("data")
    public Data data;
    @JsonProperty("text")
    public String text;

    // Class-level lock serializes calls. Any exception is printed and logged; the method returns
    // null if reading failed, or the parsed object if only printing failed.
    public static synchronized MusicScene load(String payload) {
        MusicScene musicScene = null;
        ObjectMapper mapper = new ObjectMapper();
        try {
            musicScene = mapper.readValue(payload, MusicScene.class);

            JsonNode rootNode = mapper.valueToTree(musicScene);
            String payload_pretty = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(rootNode);
            System.out.println(payload_pretty);
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "error!!! " + ex.getMessage());
        }
        return musicScene;
    }
}
