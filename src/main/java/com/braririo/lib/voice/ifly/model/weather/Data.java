/*
 * Jackson binding for an object holding a list of weather Result entries, skipping unknown keys on
 * reading.
 */
package com.braririo.lib.voice.ifly.model.weather;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;

@JsonPropertyOrder("result")
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)

public class Data {
    /**
     * Stays null if the input has no result key, and NON_NULL then drops it on output.
     */
    @JsonProperty("result")
    public List<Result> result = null;
}
