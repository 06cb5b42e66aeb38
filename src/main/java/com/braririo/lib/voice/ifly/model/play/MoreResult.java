/*
 * Jackson binding for one entry of PlayScene.moreResults. It carries the same top-level keys as
 * PlayScene, but typed with Data_ and Semantic_, and it has no nested moreResults list.
 */
package com.braririo.lib.voice.ifly.model.play;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "operation",
        "data",
        "history",
        "semantic",
        "rc",
        "text",
        "service"
})
public class MoreResult {

    @JsonProperty("operation")
    public String operation;
    @JsonProperty("data")
    public Data_ data;
    @JsonProperty("history")
    public Object history;
    @JsonProperty("semantic")
    public Semantic_ semantic;
    @JsonProperty("rc")
    public int rc;
    @JsonProperty("text")
    public String text;
    @JsonProperty("service")
    public String service;

}
