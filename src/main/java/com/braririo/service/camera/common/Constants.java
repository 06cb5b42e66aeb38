/*
 * Holds the shared string keys and values for commands sent to the camera service, the bit flags
 * that choose its processing modules, and the package and class name used to bind to it.
 */
package com.braririo.service.camera.common;

import android.os.Environment;

import java.io.File;

public class Constants {
    public static final String SDK_CMD = "cmd";

    public static final String USER = "user";
    public static final String USER_LIST = "userlist";
    public static final String USER_DELETE = "delete";

    public static final String DATA_FLAG_TRUE = "true";
    public static final String DATA_FLAG_FALSE = "false";


    public static final String DATA_RESET = "reset";
    public static final String DATA_BACKUP = "backup";
    public static final String DATA_RESTORE = "restore";
    public static final String DATA_MERGE = "merge";
    public static final String DATA_INSERT = "insert";

    public static final String DATA_BACKUP_UPLOAD = "backup_upload";
    public static final String DATA_RESTORE_DOWNLOAD = "restore_download";

    public static final String DATA_BACKUP_PATH = "backup_path";
    public static final String DATA_RESTORE_PATH = "restore_path";

    public static final String FILE_PATH1 = "path1";
    public static final String FILE_PATH2 = "path2";
    public static final String FILE_PATH3 = "path3";

    /**
     * The module values are distinct powers of two, so they combine with bitwise OR into the
     * requestModules mask given to CameraSDK. For example, FACE_DETECTION | FACE_TRACK = 1 | 4 =
     * 5.
     */
    public static final int NONE = 0;                           // go with camera only
    public static final int FACE_DETECTION = 1;                 // do face detection
    public static final int FACE_RECOGNITION = 2;               // do face recognition
    public static final int FACE_TRACK = 4;                     // do face track

    public static final int OBJ_RECOGNITION = 8; 
    public static final int GESTURE_RECOGNITION = 16;

    /**
     * Computed once, when the class is first loaded, from the external storage directory reported
     * at that moment.
     */
    public static final String FEATUREFILE_PATH = Environment.getExternalStorageDirectory().getPath() + "/NUWA/AI/" + File.separator + "face_feature2.txt";
    /**
     * CameraSDK puts these two names into an explicit Intent to bind to the camera service.
     */
    public static final String SERVICE_PACKAGENAME = "com.braririo.service.camera";
    public static final String SERVICE_CLASSNAME = "com.braririo.service.camera.service.CameraService";

    /**
     * Meant as a count of frames, not a time span.
     */
    public static final int SKIP_INITIAL_FRAME_COUNT = 3;       // skip several frames before doing operations

    public static final String FACE_DETECT = "faceDetect";
}
