/*
 * Jackson binding for one scored match in Parseresult.result, pairing an OutputInfo with a
 * MatchInfo.
 */
package com.braririo.lib.voice.ifly.model.play;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "output_info",
        "score",
        "match_info"
})
public class Result_ {

    @JsonProperty("output_info")
    public OutputInfo outputInfo;
    // An int here, unlike the float score in Result___; a missing key gives 0.
    @JsonProperty("score")
    public int score;
    @JsonProperty("match_info")
    public MatchInfo matchInfo;

}
