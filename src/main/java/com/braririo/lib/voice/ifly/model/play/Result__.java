/*
 * Jackson binding for one entry of Data_.result, with eight String fields such as name, singer,
 * lyric, tags and hot; every field is text, so no type conversion is applied.
 */
package com.braririo.lib.voice.ifly.model.play;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "imgUrl",
        "lyric",
        "name",
        "tags",
        "timeLength",
        "url",
        "singer",
        "hot"
})
public class Result__ {

    @JsonProperty("imgUrl")
    public String imgUrl;
    @JsonProperty("lyric")
    public String lyric;
    @JsonProperty("name")
    public String name;
    @JsonProperty("tags")
    public String tags;
    @JsonProperty("timeLength")
    public String timeLength;
    @JsonProperty("url")
    public String url;
    @JsonProperty("singer")
    public String singer;
    @JsonProperty("hot")
    public String hot;

}
