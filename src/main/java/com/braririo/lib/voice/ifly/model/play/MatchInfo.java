/*
 * Jackson binding for the match_info object of a Result_, holding two strings, value and type;
 * unknown keys are skipped and null fields are left out when written.
 */
package com.braririo.lib.voice.ifly.model.play;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "value",
        "type"
})
public class MatchInfo {

    @JsonProperty("value")
    public String value;
    @JsonProperty("type")
    public String type;

}
