/*
 * Maps a weather reply into a WeatherScene with Jackson, holding web page, semantic, result code,
 * operation, service, data and text. load parses the JSON payload, rebuilds a tree from the parsed
 * object and prints it pretty-printed to standard output. Unknown keys are ignored on reading, and
 * null fields are omitted on writing.
 */
package com.braririo.lib.voice.ifly.model;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.braririo.lib.voice.ifly.model.weather.Data;
import com.braririo.lib.voice.ifly.model.weather.Semantic;
import com.braririo.lib.voice.ifly.model.weather.WebPage;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "webPage",
        "semantic",
        "rc",
        "operation",
        "service",
        "data",
        "text"
})
public class WeatherScene {
    static final String TAG = "xxx_WeatherScene";
    @JsonProperty("webPage")
    public WebPage webPage;
    @JsonProperty("semantic")
    public Semantic semantic;
    // Left at 0 if the reply lacks rc.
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

    // Synchronized on the class. Every exception is printed and logged. The result is null if
    // parsing failed, and the parsed object if only the pretty-print step failed.
    public static synchronized WeatherScene load(String payload) {
        WeatherScene weatherScene = null;
        ObjectMapper mapper = new ObjectMapper();
        try {
            weatherScene = mapper.readValue(payload, WeatherScene.class);

            JsonNode rootNode = mapper.valueToTree(weatherScene);
            String payload_pretty = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(rootNode);
            System.out.println(payload_pretty);
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "error!!! " + ex.getMessage());
        }
        return weatherScene;
    }

}
