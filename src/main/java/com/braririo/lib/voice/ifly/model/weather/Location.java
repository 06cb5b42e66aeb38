/*
 * Jackson binding for a location slot carrying cityAddr, city and type as strings; unknown keys
 * are ignored, and fields absent from the input stay null and are left out when serialised.
 */
package com.braririo.lib.voice.ifly.model.weather;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonPropertyOrder({
        "cityAddr",
        "city",
        "type"
})
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Location {
    @JsonProperty("cityAddr")
    public String cityAddr;
    @JsonProperty("city")
    public String city;
    @JsonProperty("type")
    public String type;
}
