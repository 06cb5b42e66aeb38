/*
 * Jackson binding for the data block inside each MoreResult. It is shaped like Data but adds an
 * integer template and holds Result__ items and a Parseresult_.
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
        "template",
        "searchlevel",
        "header",
        "result",
        "parseresult"
})
public class Data_ {

    @JsonProperty("title")
    public String title;
    // A primitive, so a missing key reads as 0, and NON_NULL never drops it on output.
    @JsonProperty("template")
    public int template;
    @JsonProperty("searchlevel")
    public String searchlevel;
    @JsonProperty("header")
    public String header;
    @JsonProperty("result")
    public List<Result__> result = null;
    @JsonProperty("parseresult")
    public Parseresult_ parseresult;

}
