/*
 * One entry in the map that CameraSDK parses from the service's JSON output with Gson.
 */
package com.braririo.service.camera.sdk;

public class OutputData {
    public int id;
    public long processTime;
    public String data;
}
