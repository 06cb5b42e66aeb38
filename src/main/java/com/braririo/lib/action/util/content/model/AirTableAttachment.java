/*
 * Plain holder for an attachment's file name, id, size, type and URL; each field is exposed to
 * Gson.
 */
package com.braririo.lib.action.util.content.model;

import com.google.gson.annotations.Expose;

public class AirTableAttachment {

    @Expose
    public String filename;
    @Expose
    public String id;
    @Expose
    public long size;
    @Expose
    public String type;
    @Expose
    public String url;

}
