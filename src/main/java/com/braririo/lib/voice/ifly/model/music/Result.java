/*
 * One music result holding singer, source name, song name and download URL, each a plain string
 * left null when the reply omits it; extra keys are ignored.
 */
package com.braririo.lib.voice.ifly.model.music;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "singer",
        "sourceName",
        "name",
        "downloadUrl"
})
public class Result {
    @JsonProperty("singer")
    public String singer;
    @JsonProperty("sourceName")
    public String sourceName;
    @JsonProperty("name")
    public String name;
    @JsonProperty("downloadUrl")
    public String downloadUrl;
}
