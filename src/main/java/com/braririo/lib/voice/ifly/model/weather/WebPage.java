/*
 * Jackson binding for a web page reference with header and url strings, ignoring unknown keys and
 * omitting null fields on writing.
 */
package com.braririo.lib.voice.ifly.model.weather;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonPropertyOrder({
        "header",
        "url"
})
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)

public class WebPage {
    @JsonProperty("header")
    public String header;
    @JsonProperty("url")
    public String url;
}
