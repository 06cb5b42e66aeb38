/*
 * Jackson binding for the parseresult object under Data_. It is structured like Parseresult but
 * lists Result___ entries, whose score is a float.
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
public class Parseresult_ {

    @JsonProperty("name")
    public String name;
    @JsonProperty("result")
    public List<Result___> result = null;

}
