/*
 * Jackson binding that groups the location and datetime slots; either stays null when missing from
 * the input and is then skipped on output.
 */
package com.braririo.lib.voice.ifly.model.weather;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonPropertyOrder({
        "location",
        "datetime"
})
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)

public class Slots {
    @JsonProperty("location")
    public Location location;
    @JsonProperty("datetime")
    public Datetime datetime;
}
