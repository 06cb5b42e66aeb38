/*
 * Wraps the list of music results under the result key; the list stays null, not empty, when the
 * key is absent.
 */
package com.braririo.lib.voice.ifly.model.music;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "result"
})
public class Data {

    @JsonProperty("result")
    public List<Result> result = null;
}
