/*
 * Jackson binding for the output_info object of a Result_, holding two strings; bizFunPlay is read
 * from the key biz:funPlay, whose colon cannot appear in a Java field name.
 */
package com.braririo.lib.voice.ifly.model.play;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "biz:funPlay",
        "text"
})
public class OutputInfo {

    @JsonProperty("biz:funPlay")
    public String bizFunPlay;
    @JsonProperty("text")
    public String text;

}
