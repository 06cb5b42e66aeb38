/*
 * Jackson binding for a date slot with two string fields, date and type; unknown keys are ignored
 * and null fields are omitted when written.
 */
package com.braririo.lib.voice.ifly.model.weather;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonPropertyOrder({
        "date",
        "type"
})
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)

public class Datetime {
    @JsonProperty("date")
    public String date;
    @JsonProperty("type")
    public String type;
}
