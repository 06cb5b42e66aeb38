/*
 * Holds one content request and its progress: source, name, url and key, the callback, raw page
 * bodies collected so far, a force flag that skips the cache, and the current paging offset.
 */
package com.braririo.lib.action.util.content;

import java.util.ArrayList;

public class ContentParam {
    public ContentSource source;
    public String name;
    public String url;
    public String apiKey;
    public ContentSyncCallback contentSyncCallback;
    public ArrayList<String> jsonList;
    public boolean isForceSync = false;
    public String offset = null;

    public ContentParam(ContentSource source, String name, String url, String apiKey){
        this.source = source;
        this.name = name;
        this.url = url;
        this.apiKey = apiKey;
        this.jsonList = new ArrayList<>();
        this.offset = null;
    }

    public enum ContentSource{
        AIRTABLE,
    }
}
