// Stand-in for the robot's system service com.braririo.service/.KiwiService (the robot is a device:
// see README). It answers the SDK's binder calls as the robot would: the handshake, motions
// (play_start, motion_complete, play_stop), speech (tts_complete), the sync queries, and records
// what the robot was told (motions, speech, moves, turns, motors, LEDs, sensors, windows) so a run
// can show it. A run sends the robot's own events with touch(), pir(), speechResult() and the like.
// Answers go out on the stand-in's own thread, as a service's would.
package stubs;

import android.content.Intent;
import android.os.RemoteException;

import com.braririo.service.IClientId;
import com.braririo.service.IKiwiService;
import com.braririo.service.agent.IKiwiAgentCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class RobotServiceStub extends IKiwiService.Stub {
    public static final String PKG = "com.braririo.service";
    public static final String CLS = "com.braririo.service.KiwiService";
    public static final String MOTIONS = "666_RE_Cheer,666_BA_TurnHead,666_PE_OperaFaceB,666_BA_Shakehead,666_BA_Nodhead,666_RE_HiR";

    /** How long a motion and an utterance take, in ms. */
    public long motionMillis = 300;
    public long ttsMillis = 100;

    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "robot-service-stub");
        t.setDaemon(true);
        return t;
    });
    private final List<IKiwiAgentCallback> callbacks = new CopyOnWriteArrayList<>();
    private IKiwiAgentCallback speaking;
    private String playing;
    private long playingSince;
    private IKiwiAgentCallback playingFor;
    private volatile boolean windowShown = true;
    private final java.util.Map<String, String> motorDegrees = new java.util.concurrent.ConcurrentHashMap<>();
    private int sensors;

    /** Every command received, as "word word ...". */
    public final List<String> commands = new CopyOnWriteArrayList<>();
    public final List<String> spoken = new CopyOnWriteArrayList<>();
    public final List<String> motions = new CopyOnWriteArrayList<>();
    public final List<String> moves = new CopyOnWriteArrayList<>();
    public final List<String> turns = new CopyOnWriteArrayList<>();
    /** "id:position:speed" for each motor command. */
    public final List<String> motors = new CopyOnWriteArrayList<>();
    /** The LED commands, "enableLed id onOff" or "setLedColor id brightness r g b". */
    public final List<String> leds = new CopyOnWriteArrayList<>();
    public final List<String> windows = new CopyOnWriteArrayList<>();
    public final List<String> listens = new CopyOnWriteArrayList<>();
    /** The local-command grammars built (BNF text). */
    public final List<String> grammars = new CopyOnWriteArrayList<>();

    public int registeredClients() {
        return callbacks.size();
    }

    /** The sensors a client has asked for (TOUCH 1, PIR 2, DROP 4, ...). */
    public int requestedSensors() {
        return sensors;
    }

    @Override
    public boolean registerCallback(IKiwiAgentCallback cb, IClientId id) {
        return cb != null && !contains(cb) && callbacks.add(cb);
    }

    @Override
    public boolean unregisterCallback(IKiwiAgentCallback cb, IClientId id) {
        for (IKiwiAgentCallback c : callbacks) {
            if (c.asBinder() == cb.asBinder()) return callbacks.remove(c);
        }
        return false;
    }

    @Override
    public void startActivity(IClientId client, Intent intent) {
        commands.add("startActivity " + intent);
    }

    @Override
    public void cmd(String[] tv, byte[] data, IClientId client, int priority, IKiwiAgentCallback cb) {
        commands.add(String.join(" ", tv));
        worker.execute(() -> handle(tv, cb));
    }

    private void handle(String[] tv, IKiwiAgentCallback cb) {
        String arg = tv.length > 2 ? tv[2] : "";
        switch (tv[0]) {
            case "service":
                if (tv[1].equals("active") || tv[1].equals("sdk_auth")) send(cb, "service", "active", "id", tv[3]);
                break;
            case "motion":
                motion(tv, cb);
                break;
            case "tts":
                if (tv[1].equals("tts_speak_start") || tv[1].equals("tts_speak_recognize_start")) {
                    finishSpeech();
                    spoken.add(arg);
                    speaking = cb;
                    send(cb, "tts", "tts_rs_speak_status", "tts_rs_type_normal", "tts_rs_state_speaking");
                    worker.schedule(this::finishSpeech, ttsMillis, TimeUnit.MILLISECONDS);
                } else if (tv[1].equals("tts_speak_stop")) {
                    finishSpeech();
                }
                break;
            case "audio":
                listens.add(tv[1]);
                break;
            case "control_kiwi":
                if (tv[1].equals("robot_move_control")) moves.add(arg);
                else if (tv[1].equals("robot_turn_control")) turns.add(arg);
                else if (tv[1].equals("kiwi_motor")) {
                    motors.add(tv[2] + ":" + tv[4] + ":" + tv[5]);
                    motorDegrees.put(tv[2], tv[4]);
                }
                break;
            case "robot":
                if (tv[1].startsWith("led_")) {
                    leds.add(String.join(" ", Arrays.copyOfRange(tv, 1, tv.length)).substring(4));
                } else if (tv[1].equals("robot_sensor_type_request")) {
                    // a request adds sensors; a request of none (0) ends them all
                    int op = Integer.parseInt(arg);
                    sensors = op == 0 ? 0 : sensors | op;
                } else if (tv[1].equals("robot_sensor_type_stop")) {
                    sensors &= ~Integer.parseInt(arg);
                }
                break;
            case "window":
                windows.add(tv[1]);
                if (tv[1].equals("on") || tv[1].equals("fade_in")) windowShown = true;
                if (tv[1].equals("off") || tv[1].equals("fade_out")) windowShown = false;
                break;
            case "grammar":
                // a local-command grammar is built, then the robot can listen for its phrases
                if (tv[1].equals("grammar_add")) {
                    grammars.add(tv[3]);
                    send(cb, "grammar", "grammar_add_finish");
                }
                break;
            case "kiwi_sync_cmd":
                send(cb, "kiwi_sync_cmd", tv[1], tv[1].equals("sync_type_surface_state") ? (windowShown ? "1" : "0") : arg);
                break;
            default:
                break;
        }
    }

    private void motion(String[] tv, IKiwiAgentCallback cb) {
        switch (tv[1]) {
            case "motion_start":
            case "motion_start_fadein":
            case "motion_start_in_path":
            case "motion_start_fadein_in_path":
                stopMotion();
                String name = tv[3];
                motions.add(name);
                playing = name;
                playingSince = System.currentTimeMillis();
                playingFor = cb;
                send(cb, "motion", "play_start", name);
                worker.schedule(() -> {
                    if (name.equals(playing)) {
                        send(cb, "motion", "motion_complete", name);
                        stopMotion();
                    }
                }, motionMillis, TimeUnit.MILLISECONDS);
                break;
            case "motion_stop":
            case "motion_stop_fadeout":
            case "motion_reset":
                stopMotion();
                break;
            case "motion_pause":
                if (playing != null) send(playingFor, "motion", "play_pause", playing);
                break;
            case "request_motion_list":
                send(cb, "motion", "motion_list", MOTIONS);
                break;
            default:
                break;
        }
    }

    private void stopMotion() {
        if (playing == null) return;
        playingSince = 0;
        send(playingFor, "motion", "play_stop", playing);
        playing = null;
    }

    private void finishSpeech() {
        if (speaking == null) return;
        send(speaking, "tts", "tts_complete", "tts_complete_ok");
        speaking = null;
    }

    @Override
    public String cmd2(String[] tv, byte[] data, IClientId client, int priority, IKiwiAgentCallback cb) {
        commands.add(String.join(" ", tv));
        switch (tv[1]) {
            case "aidl_sync_cmd_get_surface_state":
                return windowShown ? "1" : "0";
            case "motion_get_current_position":
                return playing == null ? "0.0" : String.valueOf((System.currentTimeMillis() - playingSince) / 1000f);
            case "motion_get_duration":
                return playing == null ? "0.0" : String.valueOf(motionMillis / 1000f);
            case "robot_motor_get_degree":
            case "robot_motor_get_present_degree":
                return String.valueOf(Float.parseFloat(motorDegrees.getOrDefault(tv[2], "0")));
            case "robot_get_present_location":
                return "[0,0,0]";
            case "get_doa_direction":
                return "0.0";
            default:
                return "0";
        }
    }

    // ---- the robot's own events, sent by a run or test ----

    /** part: 1 head, 2 chest, 3 right hand, 4 left hand; a press followed by its release. */
    public void touch(int part) {
        touchEvent(part, 1);
        touchEvent(part, 0);
    }

    public void touchEvent(int part, int pressed) {
        broadcast("robot", "onTouchEvent", String.valueOf(part), String.valueOf(pressed));
    }

    public void pir(int value) {
        broadcast("robot", "onPirEvent", String.valueOf(value));
    }

    public void eyeTouch(boolean left, int value) {
        broadcast("window", left ? "window_eye_left_touch" : "window_eye_right_touch", String.valueOf(value));
    }

    public void speechResult(String text) {
        broadcast("audio", "audio_speech_result", "audio_speech_result_ok", text);
    }

    public void recognizeResult(String json) {
        broadcast("audio", "audio_recognize_result", "audio_recognize_result_ok", json);
    }

    public void mixUnderstandResult(String json) {
        broadcast("audio", "audio_mix_understand_result", "audio_mix_understand_cloud_result_ok", json);
    }

    public void localCommandResult(String json) {
        broadcast("audio", "audio_local_command_result", "audio_local_command_result_ok", json);
    }

    /** listenType: wakeup, understand, recognize, localcommand or mix; state: start, begin_of_speech, end_of_speech or none. */
    public void speechState(String listenType, String state) {
        broadcast("audio", "audio_speech_asr_status", "asr_listen_type_" + listenType, "asr_state_" + state);
    }

    public void wakeUp(String text) {
        broadcast("audio", "audio_wakeup_result", "audio_wakeup_result_ok", text, "0");
    }

    public void broadcast(String... tv) {
        worker.execute(() -> {
            for (IKiwiAgentCallback cb : new ArrayList<>(callbacks)) send(cb, tv);
        });
    }

    private void send(IKiwiAgentCallback cb, String... tv) {
        if (cb == null) return;
        try {
            cb.receiveEvent(tv, null);
        } catch (RemoteException | RuntimeException e) {
            callbacks.remove(cb);
        }
    }

    private boolean contains(IKiwiAgentCallback cb) {
        for (IKiwiAgentCallback c : callbacks) {
            if (c.asBinder() == cb.asBinder()) return true;
        }
        return false;
    }

    /** Runs after everything the stand-in has queued so far (its answers included). */
    public void awaitIdle() {
        try {
            worker.submit(() -> { }).get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
