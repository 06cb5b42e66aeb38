/*
 * Jackson binding for the data block of a PlayScene: three strings, a list of Result entries and
 * one Parseresult, each read from the JSON key of the same name.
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
        "title",
        "searchlevel",
        "header",
        "result",
        "parseresult"
})
public class Data {

    @JsonProperty("title")
    public String title;
    @JsonProperty("searchlevel")
    public String searchlevel;
    @JsonProperty("header")
    public String header;
    @JsonProperty("result")
    public List<Result> result = null;
    @JsonProperty("parseresult")
    public Parseresult parseresult;

}
