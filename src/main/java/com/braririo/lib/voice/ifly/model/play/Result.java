/*
 * Jackson binding for one entry of Data.result, holding seven strings such as album, name, and
 * image and media URLs; timeLength is a String, so no numeric parsing happens here.
 */
package com.braririo.lib.voice.ifly.model.play;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "album",
        "words",
        "name",
        "imgUrl",
        "url",
        "timeLength",
        "shareUrl"
})
public class Result {

    @JsonProperty("album")
    public String album;
    @JsonProperty("words")
    public String words;
    @JsonProperty("name")
    public String name;
    @JsonProperty("imgUrl")
    public String imgUrl;
    @JsonProperty("url")
    public String url;
    @JsonProperty("timeLength")
    public String timeLength;
    @JsonProperty("shareUrl")
    public String shareUrl;

}
