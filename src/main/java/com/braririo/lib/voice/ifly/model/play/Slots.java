/*
 * Jackson binding for the slots object under Semantic, holding name and category strings; either
 * stays null when its key is absent and is then omitted on output.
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
        "category"
})
public class Slots {

    @JsonProperty("name")
    public String name;
    @JsonProperty("category")
    public String category;

}
