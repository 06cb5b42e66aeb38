// Stand-in for the robot's camera service com.braririo.service.camera/.service.CameraService (a
// device with a camera: see README). It keeps each client's callback and the recognition modules it
// asked for, and lets a run deliver face (module 2) and object (module 8) outputs through
// ICamServiceCB.onOutput in the service's format: {"<module>":{"id":<module>,"processTime":ms,"data":"<json>"}}.
package stubs;

import android.os.RemoteException;

import com.braririo.service.camera.common.ICamService;
import com.braririo.service.camera.common.ICamServiceCB;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CameraServiceStub extends ICamService.Stub {
    public static final String PKG = "com.braririo.service.camera";
    public static final String CLS = "com.braririo.service.camera.service.CameraService";
    public static final int FACE_RECOGNITION = 2;
    public static final int OBJ_RECOGNITION = 8;

    private final Map<String, ICamServiceCB> callbacks = new ConcurrentHashMap<>();
    private final Map<String, Integer> modules = new ConcurrentHashMap<>();
    public final List<String> commands = new CopyOnWriteArrayList<>();

    @Override
    public void registerCallback(String id, int requestModules, ICamServiceCB callback) {
        callbacks.put(id, callback);
        modules.put(id, requestModules);
    }

    @Override
    public void unregisterCallback(String id) {
        callbacks.remove(id);
        modules.remove(id);
    }

    @Override
    public void setRequestModules(String id, int requestModules) {
        if (callbacks.containsKey(id)) modules.put(id, requestModules);
    }

    @Override
    public void reloadModels(int modelId) {
        commands.add("reloadModels " + modelId);
    }

    @Override
    public String cmd(String json, byte[] data) {
        commands.add(json);
        return "{\"result\":\"ok\"}";
    }

    @Override
    public void takePicture() {
        commands.add("takePicture");
    }

    public int clients() {
        return callbacks.size();
    }

    /** A recognised face, as FaceData JSON (name, emotion, rect, activeCount). */
    public void face(String faceDataJson) {
        output(FACE_RECOGNITION, faceDataJson);
    }

    /** Recognised objects, as a JSON list of {id, title, confidence}. */
    public void objects(String recognitionsJson) {
        output(OBJ_RECOGNITION, recognitionsJson);
    }

    private void output(int module, String data) {
        JsonObject out = new JsonObject();
        out.addProperty("id", module);
        out.addProperty("processTime", 10);
        out.addProperty("data", data);
        JsonObject all = new JsonObject();
        all.add(String.valueOf(module), out);
        for (Map.Entry<String, ICamServiceCB> e : callbacks.entrySet()) {
            if ((modules.getOrDefault(e.getKey(), 0) & module) == 0) continue;
            try {
                e.getValue().onOutput(all.toString());
            } catch (RemoteException ex) {
                callbacks.remove(e.getKey());
            }
        }
    }
}
