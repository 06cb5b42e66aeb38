/*
 * Jackson binding for one scored match in Parseresult_.result, pairing an OutputInfo_ with a
 * MatchInfo_.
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
public class Result___ {

    @JsonProperty("output_info")
    public OutputInfo_ outputInfo;
    // A float, so fractional scores are kept, unlike the int score in Result_; a missing key
    // leaves 0.0.
    @JsonProperty("score")
    public float score;
    @JsonProperty("match_info")
    public MatchInfo_ matchInfo;

}
