/*
 * Runs MyAudioManager from a text session file under Robolectric and prints what JavaScript would
 * see. Each line that is not blank and does not start with # is either a call, written as "name
 * [arg]", or a device line starting with "@". A call invokes a bridge method by reflection and
 * passes a Promise that prints how it settled. A device line fakes a broadcast, a bonded device,
 * microphone bytes, elapsed playback time or BLE support. The module, adapter and bonded set
 * persist across lines, so earlier lines shape later ones, and the main looper is drained after
 * every line.
 */
package host.exp.exponent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Looper;

import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Does React Native's part for a session file and plays the phone's devices:
 * mvn test -Dtest=MyAudioExample -Dsession=example/session.txt
 */
@RunWith(RobolectricTestRunner.class)
public class MyAudioExample {
    private static final int PLAYED_MILLIS = 1000;
    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter =
            ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    private final Set<BluetoothDevice> bonded = new HashSet<>();
    private NativeModule module;

    @Test
    public void run() throws Exception {
        // Every JavaScript module request gets a printing emitter lambda, so only
        // RCTDeviceEventEmitter can be asked for; type.cast throws ClassCastException for any
        // other type.
        ReactApplicationContext context = new ReactApplicationContext(app) {
            @Override
            public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
                DeviceEventManagerModule.RCTDeviceEventEmitter emitter =
                        (name, data) -> System.out.println("event " + name + ": " + data);
                return type.cast(emitter);
            }
        };
        // A resumed activity gives the module a current activity for methods that start screens or
        // update flows.
        context.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
        List<NativeModule> modules = new MyAudioPackage().createNativeModules(context);
        for (NativeModule each : modules) {
            System.out.println(each.getName());
        }
        // The package returns exactly one module, so index zero is the MyAudioManager.
        module = modules.get(0);
        File translation = new File(app.getExternalCacheDir(), "translation.mp3");
        // The shadow player gets a 1000 ms duration with zero preparation delay for the path where
        // the module writes playback data.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(translation.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(PLAYED_MILLIS, 0));

        // The session path comes from the system property, and the whole file is read before the
        // first line runs.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("session")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // The line splits at the first space only, so "found AA:BB Car Kit" keeps "AA:BB Car
            // Kit" as a single argument.
            String[] words = line.split(" ", 2);
            // Only calls wait for a late settle; device lines take effect when the looper runs.
            boolean[] settled = {line.startsWith("@")};
            if (line.startsWith("@")) {
                // Dropping the "@" leaves the device kind: "@sco 1" becomes play("sco", "1").
                play(words[0].substring(1), words.length > 1 ? words[1] : "");
            } else {
                // A call with no argument passes null, and that null is used only by two-parameter
                // methods.
                call(words[0], words.length > 1 ? words[1] : null, settled);
            }
            shadowOf(Looper.getMainLooper()).idle();
            // For a call this waits at most ten 50 ms sleeps, about half a second, for its promise
            // to settle or the method to throw, draining the looper each time. If the call never
            // settles it moves on silently. Device lines start settled, so they skip the wait.
            for (int waited = 0; !settled[0] && waited < 500; waited += 50) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    /** Calls a @ReactMethod by name, as React Native's bridge does, with a promise that prints. */
    private void call(String name, String arg, boolean[] settled) throws Exception {
        // Only the module's own declared methods are searched, and the first one whose name
        // matches and that carries @ReactMethod is used.
        for (Method method : module.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(ReactMethod.class)) {
                // Each Promise method, whether resolve or any reject overload, marks the call
                // settled and prints the promise method's name followed by its arguments.
                Promise promise = (Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(),
                        new Class<?>[] {Promise.class}, (proxy, settle, args) -> {
                            settled[0] = true;
                            StringBuilder out = new StringBuilder(name + ": " + settle.getName());
                            for (Object each : args) {
                                // A Throwable argument prints only its message.
                                out.append(' ').append(each instanceof Throwable ? ((Throwable) each).getMessage() : each);
                            }
                            System.out.println(out);
                            return null;
                        });
                // Two parameters receive (arg, promise) and one receives (promise), dropping the
                // argument. Any other count receives no arguments. For example, "playRecording
                // abc" becomes invoke(module, "abc", promise).
                Object[] args = method.getParameterCount() == 2 ? new Object[] {arg, promise}
                        : method.getParameterCount() == 1 ? new Object[] {promise} : new Object[0];
                method.setAccessible(true);
                try {
                    method.invoke(module, args);
                } catch (InvocationTargetException e) {
                    // A thrown exception also counts as settled, so the wait loop does not spin
                    // after a crash.
                    settled[0] = true;
                    System.out.println(name + ": throws " + e.getCause().getMessage());
                }
                return;
            }
        }
        System.out.println(name + ": no such method");
    }

    /** Plays the phone's devices. */
    private void play(String what, String arg) throws Exception {
        // For found and bonded lines the argument is "address name", and both parts are required
        // or indexing words[1] throws.
        String[] words = arg.split(" ", 2);
        switch (what) {
            case "sco":
                // The argument is parsed as the integer SCO state, for example "@sco 1" or "@sco
                // 0".
                app.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                        .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, Integer.parseInt(arg)));
                break;
            case "discovery":
                // Any argument other than "started" sends the discovery-finished broadcast.
                app.sendBroadcast(new Intent(arg.equals("started")
                        ? BluetoothAdapter.ACTION_DISCOVERY_STARTED : BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
                break;
            case "found":
                app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                        .putExtra(BluetoothDevice.EXTRA_DEVICE, device(words[0], words[1])));
                break;
            case "bonded":
                bonded.add(device(words[0], words[1]));
                shadowOf(adapter).setBondedDevices(bonded);
                break;
            case "mic":
                // The module's private recorder field is read by reflection. The argument text is
                // then written to the recorder's output path so a later stopRecording reads those
                // bytes.
                Field field = MyAudioManager.class.getDeclaredField("recorder");
                field.setAccessible(true);
                MediaRecorder recorder = (MediaRecorder) field.get(module);
                if (recorder == null) {
                    System.out.println("@mic: no recording is running");
                } else {
                    Files.write(Paths.get(shadowOf(recorder).getOutputPath()), arg.getBytes(StandardCharsets.UTF_8));
                }
                break;
            case "played":
                // Advancing the main looper's clock by the registered duration lets the shadow
                // player complete playback.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PLAYED_MILLIS));
                break;
            case "ble":
                shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
                break;
            default:
                System.out.println("@" + what + ": unknown device line");
        }
    }

    /**
     * The adapter makes a device for the address, and the name is set on its shadow, so a null
     * name is possible.
     */
    private BluetoothDevice device(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ((ShadowBluetoothDevice) shadowOf(device)).setName(name);
        return device;
    }
}
