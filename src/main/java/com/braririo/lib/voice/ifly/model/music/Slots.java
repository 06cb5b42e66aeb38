/*
 * Carries the requested song name from the slots of a music reply; null when there is no song key,
 * and other keys are ignored.
 */
package com.braririo.lib.voice.ifly.model.music;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "song"
})
public class Slots {
    @JsonProperty("song")
    public String song;
}
