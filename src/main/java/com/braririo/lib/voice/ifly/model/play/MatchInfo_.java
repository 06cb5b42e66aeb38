/*
 * Same two-string shape as MatchInfo, value and type, but bound under Result___; unknown keys are
 * ignored and nulls are omitted on serialization.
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
public class MatchInfo_ {

    @JsonProperty("value")
    public String value;
    @JsonProperty("type")
    public String type;

}
