/*
 * Holds one recognition result: id, title and confidence score.
 */
package com.braririo.lib.visual.model;

public class Recognition {
    public String id;
    public String title;
    public double confidence;
}
