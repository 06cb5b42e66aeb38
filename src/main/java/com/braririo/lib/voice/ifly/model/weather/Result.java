/*
 * Jackson binding for one weather entry, mostly plain strings copied from the JSON, with unknown
 * keys ignored and null fields omitted on writing.
 */
package com.braririo.lib.voice.ifly.model.weather;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonPropertyOrder({
        "airQuality",
        "sourceName",
        "date",
        "lastUpdateTime",
        "dateLong",
        "pm25",
        "city",
        "humidity",
        "windLevel",
        "weather",
        "tempRange",
        "wind"
})
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Result {
    @JsonProperty("airQuality")
    public String airQuality;
    @JsonProperty("sourceName")
    public String sourceName;
    @JsonProperty("date")
    public String date;
    @JsonProperty("lastUpdateTime")
    public String lastUpdateTime;
    // A primitive int, so a missing dateLong reads as 0, and NON_NULL never omits it on output,
    // unlike the String fields.
    @JsonProperty("dateLong")
    public int dateLong;
    @JsonProperty("pm25")
    public String pm25;
    @JsonProperty("city")
    public String city;
    @JsonProperty("humidity")
    public String humidity;
    // Also a primitive int, so an absent windLevel becomes 0 and is always written.
    @JsonProperty("windLevel")
    public int windLevel;
    @JsonProperty("weather")
    public String weather;
    @JsonProperty("tempRange")
    public String tempRange;
    @JsonProperty("wind")
    public String wind;
}
