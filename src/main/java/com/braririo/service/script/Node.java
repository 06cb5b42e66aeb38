/*
 * Jackson mapping for one script node. Unknown JSON properties are ignored when reading, null
 * fields are left out when writing, and fields are written in the listed order. The numeric fields
 * are Integer, so any of them may be null when the JSON omits it.
 */
package com.braririo.service.script;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "script_id",
        "next",
        "playback_state",
        "script_obj",
        "script_type",
        "ifnot_goto",
        "extra",
        "list"
})
/****
 * Mapping one nodes definition in json ,
 * some node may have different field when script_type is different
 */
public class Node {

    @JsonProperty("script_id")
    public Integer scriptId;

    @JsonProperty("next")
    public Integer next;

    @JsonProperty("playback_state")
    public Integer playbackState;

    @JsonProperty("script_obj")
    public String scriptObj;

    @JsonProperty("script_type")
    public String scriptType;

    @JsonProperty("ifnot_goto")
    public Integer ifnotGoto;

    @JsonProperty("extra")
    public String extra;

    // Payload of the node: ScriptRender joins all entries as speech text for "tts" and uses only
    // the first entry as the motion name for "motion".
    @JsonProperty("list")
    public List<String> list = null;
}
