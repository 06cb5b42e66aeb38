/*
 * Root Jackson binding for a play response. Its Data and Semantic describe the main answer, and
 * each MoreResult repeats that shape with the underscore-suffixed types Data_ and Semantic_.
 */
package com.braririo.lib.voice.ifly.model.play;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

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

    // Output key order comes from the annotation list above, not from this field declaration
    // order.
    @JsonProperty("history")
    public Object history;
    @JsonProperty("data")
    public Data data;
    @JsonProperty("operation")
    public String operation;
    @JsonProperty("semantic")
    public Semantic semantic;
    // Primitive, so an absent rc reads as 0.
    @JsonProperty("rc")
    public int rc;
    @JsonProperty("text")
    public String text;
    @JsonProperty("service")
    public String service;
    @JsonProperty("moreResults")
    public List<MoreResult> moreResults = null;


}
