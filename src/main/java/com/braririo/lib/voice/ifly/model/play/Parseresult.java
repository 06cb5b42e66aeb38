/*
 * Jackson binding for the parseresult object under Data: a name and a list of scored Result_
 * matches.
 */
package com.braririo.lib.voice.ifly.model.play;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "name",
        "result"
})
public class Parseresult {

    @JsonProperty("name")
    public String name;
    @JsonProperty("result")
    public List<Result_> result = null;

}
