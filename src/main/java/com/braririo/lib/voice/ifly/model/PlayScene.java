/*
 * Maps a play reply into a PlayScene with Jackson: history, semantic, operation, data, extra
 * results, result code, text and service. load reads the payload, then converts the parsed object
 * back into a tree and prints it pretty-printed to standard output. Unknown keys are skipped, and
 * null fields are not written out.
 */
package com.braririo.lib.voice.ifly.model;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.braririo.lib.voice.ifly.model.play.Data;
import com.braririo.lib.voice.ifly.model.play.MoreResult;
import com.braririo.lib.voice.ifly.model.play.Semantic;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "history",
        "semantic",
        "operation",
        "data",
        "moreResults",
        "rc",
        "text",
        "service"
})
public class PlayScene {

    static final String TAG = "xxx_PlayScene";

    // Typed Object, so Jackson fills it with whatever JSON value arrives, such as a map, list,
    // string or number.
    @JsonProperty("history")
    public Object history;
    @JsonProperty("semantic")
    public Semantic semantic;
    @JsonProperty("operation")
    public String operation;
    @JsonProperty("data")
    public Data data;
    // Stays null, not empty, when the reply has no moreResults key.
    @JsonProperty("moreResults")
    public List<MoreResult> moreResults = null;
    @JsonProperty("rc")
    public int rc;
    @JsonProperty("text")
    public String text;
    @JsonProperty("service")
    public String service;

    // Runs under the class lock. Returns null when reading throws; a failure while printing still
    // returns the parsed object.
    public static synchronized PlayScene load(String payload) {
        PlayScene playScene = null;
        ObjectMapper mapper = new ObjectMapper();
        try {
            playScene = mapper.readValue(payload, PlayScene.class);

            JsonNode rootNode = mapper.valueToTree(playScene);
            String payload_pretty = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(rootNode);
            System.out.println(payload_pretty);
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "error!!! " + ex.getMessage());
        }
        return playScene;
    }
}
