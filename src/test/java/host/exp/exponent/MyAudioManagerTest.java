package host.exp.exponent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import android.content.Context;
import android.media.AudioManager;

import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyAudioManagerTest {
    private final List<String> events = new ArrayList<>();
    private ReactApplicationContext context;
    private NativeModule module;

    @Before
    public void setUp() {
        // The JavaScript side: its event emitter records each event.
        context = new ReactApplicationContext(RuntimeEnvironment.getApplication()) {
            @Override
            public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
                DeviceEventManagerModule.RCTDeviceEventEmitter emitter = (name, data) -> events.add(name + " " + data);
                return type.cast(emitter);
            }
        };
        module = new MyAudioPackage().createNativeModules(context).get(0);
    }

    /** Calls a @ReactMethod by name, as React Native's bridge does, and gives its promise. */
    private Promise call(String name, Object... args) throws Exception {
        Promise promise = mock(Promise.class);
        for (Method method : module.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length + 1) {
                Object[] all = new Object[args.length + 1];
                System.arraycopy(args, 0, all, 0, args.length);
                all[args.length] = promise;
                method.setAccessible(true);
                method.invoke(module, all);
                return promise;
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void startGivesModuleThatInitsNormalModeWithSpeaker() throws Exception {
        assertEquals("MyAudioManager", module.getName());
        verify(call("init")).resolve("");
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }
}
