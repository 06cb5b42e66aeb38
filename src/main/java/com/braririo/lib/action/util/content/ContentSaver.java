/*
 * Cache contract keyed by content name: expiry check, save, load, delete all.
 */
package com.braririo.lib.action.util.content;

public interface ContentSaver {
    boolean isExpired(String name);
    boolean save(String name, String json);
    String load(String name);
    int deleteAll();
}
