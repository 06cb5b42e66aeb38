// Stand-in for the robot's voice service com.braririo.service.voice/.service.VoiceService (a
// device service: see README). It keeps each client's callback and engines, answers the SDK's
// function calls through IVoiceCallback.onCallback with the keys VoiceClientReceiver routes
// (onStateChanged, onResult, onError, onCompleted), and lets a run deliver listen results.
package stubs;

import android.os.RemoteException;

import com.braririo.service.voice.common.IVoiceCallback;
import com.braririo.service.voice.common.IVoiceInterface;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VoiceServiceStub extends IVoiceInterface.Stub {
    public static final String PKG = "com.braririo.service.voice";
    public static final String CLS = "com.braririo.service.voice.service.VoiceService";
    // VoiceConstant's types and VoiceEnum's state ordinals
    private static final int LISTEN = 1, TEXT = 2, SPEAK = 3;
    private static final String IDLE = "0", LISTENING = "2", SPEAKING = "2";

    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "voice-service-stub");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, IVoiceCallback> clients = new ConcurrentHashMap<>();
    /** Engines added per client, by their class name's last part (the engine name). */
    private final Map<String, List<String>> engines = new ConcurrentHashMap<>();
    /** Every function call, as "method param param ...". */
    public final List<String> calls = new CopyOnWriteArrayList<>();
    public final List<String> spoken = new CopyOnWriteArrayList<>();

    @Override
    public boolean register(String id, IVoiceCallback callback) {
        if (id == null || callback == null || clients.containsKey(id)) return false;
        clients.put(id, callback);
        engines.put(id, new CopyOnWriteArrayList<>());
        return true;
    }

    @Override
    public void unregister(String id) {
        clients.remove(id);
        engines.remove(id);
    }

    @Override
    public boolean function(String id, int type, int priority, String methodName, String[] params) {
        IVoiceCallback cb = clients.get(id);
        if (cb == null) return false;
        calls.add(methodName + " " + String.join(" ", params));
        switch (methodName) {
            case "addListenEngine":
            case "addTextEngine":
            case "addSpeakEngine":
                String cls = params[0];
                engines.get(id).add(cls.substring(cls.lastIndexOf('.') + 1));
                return true;
            case "startSpeak":
                worker.execute(() -> {
                    if (!hasEngine(id, params[0])) {
                        send(cb, SPEAK, "onError", params[0], "speak engine not added: " + params[0]);
                        return;
                    }
                    spoken.add(params[1]);
                    send(cb, SPEAK, "onStateChanged", params[0], SPEAKING);
                    send(cb, SPEAK, "onCompleted", params[0]);
                    send(cb, SPEAK, "onStateChanged", params[0], IDLE);
                });
                return true;
            case "startListen":
            case "startText":
                int t = methodName.equals("startListen") ? LISTEN : TEXT;
                worker.execute(() -> {
                    if (!hasEngine(id, params[0])) {
                        send(cb, t, "onError", params[0], "engine not added: " + params[0]);
                    } else if (t == LISTEN) {
                        send(cb, t, "onStateChanged", params[0], LISTENING);
                    }
                });
                return true;
            case "stopSpeak":
            case "stopListen":
            case "stopText":
                int st = methodName.equals("stopSpeak") ? SPEAK : methodName.equals("stopListen") ? LISTEN : TEXT;
                worker.execute(() -> send(cb, st, "onStateChanged", params[0], IDLE));
                return true;
            default:
                return true;
        }
    }

    private boolean hasEngine(String id, String engine) {
        List<String> list = engines.get(id);
        return list != null && list.contains(engine);
    }

    /** A run delivers a listen result (type: VoiceEnum.ListenType ordinal) to every client. */
    public void listenResult(String engine, int type, String json) {
        worker.execute(() -> {
            for (IVoiceCallback cb : clients.values()) {
                send(cb, LISTEN, "onResult", engine, String.valueOf(type), json);
                send(cb, LISTEN, "onCompleted", engine);
            }
        });
    }

    private void send(IVoiceCallback cb, int type, String key, String... value) {
        try {
            cb.onCallback(type, key, value);
        } catch (RemoteException e) {
            clients.values().remove(cb);
        }
    }

    public List<String> enginesOf(String id) {
        return engines.containsKey(id) ? engines.get(id) : Arrays.asList();
    }
}
