/*
 * Jackson binding for the semantic object of PlayScene, wrapping a single Slots; unknown keys are
 * dropped, and a null slots is omitted when written.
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
public class Semantic {

    @JsonProperty("slots")
    public Slots slots;

}
