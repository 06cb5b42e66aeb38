/*
 * Semantic counterpart used by MoreResult, wrapping a Slots_ that carries only a song string;
 * other keys in the JSON are ignored.
 */
package com.braririo.lib.voice.ifly.model.play;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "slots"
})
public class Semantic_ {

    @JsonProperty("slots")
    public Slots_ slots;

}
