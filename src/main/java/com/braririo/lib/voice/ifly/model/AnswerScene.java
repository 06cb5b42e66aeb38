/*
 * Maps a voice service reply carrying result code, operation, service, answer and text into an
 * AnswerScene through Jackson. load parses the JSON payload, then converts the result back into a
 * tree and prints it pretty-printed to standard output. Unknown JSON keys are skipped on reading,
 * and null fields are left out when writing.
 */
package com.braririo.lib.voice.ifly.model;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.braririo.lib.voice.ifly.model.answer.Answer;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "rc",
        "operation",
        "service",
        "answer",
        "text"
})
public class AnswerScene {

    static final String TAG = "xxx_AnswerScene";

    // Stays 0 when the reply has no rc key.
    @JsonProperty("rc")
    public int rc;
    @JsonProperty("operation")
    public String operation;
    @JsonProperty("service")
    public String service;
    @JsonProperty("answer")
    public Answer answer;
    @JsonProperty("text")
    public String text;

    // Synchronized on the class, so loads run one at a time. Returns null if parsing throws; if
    // parsing works but printing fails, the parsed object is still returned.
    public static synchronized AnswerScene load(String payload) {
        AnswerScene ansScene = null;
        ObjectMapper mapper = new ObjectMapper();
        try {
            ansScene = mapper.readValue(payload, AnswerScene.class);

            JsonNode rootNode = mapper.valueToTree(ansScene);
            String payload_pretty = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(rootNode);
            System.out.println(payload_pretty);
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "error!!! " + ex.getMessage());
        }
        return ansScene;
    }
}
