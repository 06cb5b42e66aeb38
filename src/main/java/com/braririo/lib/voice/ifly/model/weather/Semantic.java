/*
 * Jackson binding for the semantic part of a reply; its only content is slots, which leads on to
 * Location and Datetime through Slots.
 */
package com.braririo.lib.voice.ifly.model.weather;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonPropertyOrder({
        "slots"
})
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)

public class Semantic {
    @JsonProperty("slots")
    public Slots slots;
}
