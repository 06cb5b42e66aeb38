/*
 * Jackson binding for the output_info object of a Result___: a name, plus bizMusic mapped from the
 * key biz:music, since a colon is not legal in a Java identifier.
 */
package com.braririo.lib.voice.ifly.model.play;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "name",
        "biz:music"
})
public class OutputInfo_ {

    @JsonProperty("name")
    public String name;
    @JsonProperty("biz:music")
    public String bizMusic;

}
