/*
 * Holds the text and type of a reply's answer; both stay null when missing, unknown keys are
 * ignored, and nulls are skipped on output.
 */
package com.braririo.lib.voice.ifly.model.answer;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "text",
        "type"
})
public class Answer {

    @JsonProperty("text")
    public String text;
    @JsonProperty("type")
    public String type;
}
