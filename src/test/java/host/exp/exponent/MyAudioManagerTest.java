/*
 * Tests MyAudioManager under Robolectric by invoking its bridge methods through reflection with
 * mock promises. Each test checks what the promises resolved or rejected with, which events
 * reached the recording emitter, and the state of the shadowed audio, Bluetooth, media, package
 * and activity services. setUp builds a fresh context and module for each test. Broadcasts and
 * posted work run only when a helper drains the main looper, so helpers idle after each call or
 * broadcast. Update tests swap in the Play Core fake manager through a static mock, and
 * closeStoreFactory releases it after each test.
 */
package host.exp.exponent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.startsWith;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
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
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyAudioManagerTest {
    /**
     * The address used for the found headset and for connectBT.
     */
    private static final String HEADSET = "00:11:22:33:44:55";
    /**
     * Each emitted event is stored as "name data", in emission order.
     */
    private final List<String> events = new ArrayList<>();
    private ReactApplicationContext context;
    private NativeModule module;
    private BluetoothAdapter adapter;
    /**
     * This stays null unless fakeStore ran, and it must be closed so the static mock does not
     * outlast the test.
     */
    private MockedStatic<AppUpdateManagerFactory> storeFactory;
    private final List<String> updateFlows = new ArrayList<>();

    @Before
    public void setUp() {
        // The JavaScript side: its event emitter records each event.
        context = new ReactApplicationContext(RuntimeEnvironment.getApplication()) {
            @Override
            public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
                // Only RCTDeviceEventEmitter requests can succeed; type.cast throws
                // ClassCastException for any other module type.
                DeviceEventManagerModule.RCTDeviceEventEmitter emitter = (name, data) -> events.add(name + " " + data);
                return type.cast(emitter);
            }
        };
        module = new MyAudioPackage().createNativeModules(context).get(0);
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        File translation = new File(context.getExternalCacheDir(), "translation.mp3");
        // The translation path gets a 1000 ms duration and no preparation delay, so the playback
        // tests idle one second to reach completion.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(translation.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void closeStoreFactory() {
        if (storeFactory != null) {
            storeFactory.close();
        }
    }

    /**
     * This phone has no Play Store, so the library's update manager fails. From here on the
     * library's own fake store answers instead, and the module is made again to take it. Each
     * update flow started on it is noted as "type activity requestCode"; like the real manager,
     * it needs an activity to start one on.
     */
    private FakeAppUpdateManager fakeStore() {
        // Each flow is recorded first and then passed to the fake, so the fake's own flow state
        // still changes.
        FakeAppUpdateManager store = new FakeAppUpdateManager(context) {
            @Override
            public boolean startUpdateFlowForResult(AppUpdateInfo info, int type, Activity activity, int requestCode) {
                updateFlows.add(type + " " + activity.toString() + " " + requestCode);
                return super.startUpdateFlowForResult(info, type, activity, requestCode);
            }
        };
        // The static mock applies only on the current thread until it is closed.
        storeFactory = mockStatic(AppUpdateManagerFactory.class);
        storeFactory.when(() -> AppUpdateManagerFactory.create(any())).thenReturn(store);
        module = new MyAudioPackage().createNativeModules(context).get(0);
        return store;
    }

    /** Calls a @ReactMethod by name, as React Native's bridge does, and gives its promise. */
    private Promise call(String name, Object... args) throws Exception {
        // A fresh mock per call lets each verification see only that call's settle.
        Promise promise = mock(Promise.class);
        for (Method method : module.getClass().getDeclaredMethods()) {
            // Methods are matched by name alone, and the first declared match is used.
            if (method.getName().equals(name)) {
                List<Object> all = new ArrayList<>(Arrays.asList(args));
                // The promise is appended only when the method takes more parameters than were
                // given. For example, connectBT(HEADSET) on a two-parameter method becomes
                // (HEADSET, promise).
                if (method.getParameterCount() > args.length) {
                    all.add(promise);
                }
                method.setAccessible(true);
                // An exception from the method escapes wrapped in InvocationTargetException, which
                // forceCrashThrows relies on.
                method.invoke(module, all.toArray());
                // Draining the looper here lets posted work run before the caller verifies.
                idle();
                return promise;
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Object resolved(Promise promise) {
        ArgumentCaptor<Object> value = ArgumentCaptor.forClass(Object.class);
        // verify expects exactly one resolve, so this fails if the promise was never resolved or
        // was resolved twice.
        verify(promise).resolve(value.capture());
        return value.getValue();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void sco(Integer state) {
        Intent intent = new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        // A null state sends the broadcast without the state extra, to check that a missing extra
        // is ignored.
        context.sendBroadcast(state == null ? intent : intent.putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, state));
        idle();
    }

    private BluetoothDevice device(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ((ShadowBluetoothDevice) shadowOf(device)).setName(name);
        return device;
    }

    private void radio(String action, BluetoothDevice device) {
        // The device may be null for the discovery start and finish actions.
        context.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle();
    }

    private AudioManager audio() {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * The mode is set to in-call first so the test can see init move it back to normal.
     */
    @Test
    public void startGivesModuleThatInitsNormalModeWithSpeaker() throws Exception {
        assertEquals("MyAudioManager", module.getName());
        audio().setMode(AudioManager.MODE_IN_CALL);
        verify(call("init")).resolve("");
        assertTrue(audio().isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_NORMAL, audio().getMode());
    }

    /**
     * State 1 and state 0 are SCO_AUDIO_STATE_CONNECTED and SCO_AUDIO_STATE_DISCONNECTED. A
     * broadcast without the extra keeps STARTED, and a change to the music-volume setting moves
     * the state to STOPPING.
     */
    @Test
    public void initLetsScoBroadcastsAndSettingsChangesDriveScoState() throws Exception {
        call("init");
        sco(1);
        assertEquals("STARTED", resolved(call("scoState")));
        sco(null);
        assertEquals("STARTED", resolved(call("scoState")));
        context.getContentResolver().notifyChange(Uri.withAppendedPath(Settings.System.CONTENT_URI, "volume_music"), null);
        idle();
        assertEquals("STOPPING", resolved(call("scoState")));
        sco(0);
        assertEquals("STOPPED", resolved(call("scoState")));
    }

    /**
     * startRecording stays pending in STARTING until SCO comes up. Afterwards, 100 bytes of 'a'
     * written to the recorder's output file come back from stopRecording as Base64.
     */
    @Test
    public void recordsOverHeadsetOnceScoIsUpAndGivesBase64() throws Exception {
        call("init");
        Promise started = call("startRecording");
        verify(started, never()).resolve(any());
        assertEquals("STARTING", resolved(call("scoState")));
        sco(1);
        verify(started).resolve("");
        byte[] speech = new byte[100];
        Arrays.fill(speech, (byte) 'a');
        Field recorder = MyAudioManager.class.getDeclaredField("recorder");
        recorder.setAccessible(true);
        Files.write(Paths.get(shadowOf((MediaRecorder) recorder.get(module)).getOutputPath()), speech);
        assertEquals(java.util.Base64.getEncoder().encodeToString(speech), resolved(call("stopRecording")));
    }

    /**
     * stopRecording with nothing running resolves an empty string. A second startRecording while
     * one runs never resolves, and forceStopRecording frees the way for the next start.
     */
    @Test
    public void recordingStartsAtOnceWhileScoIsUpAndOnlyOneRuns() throws Exception {
        call("init");
        assertEquals("", resolved(call("stopRecording")));
        sco(1);
        verify(call("startRecording")).resolve("");
        verify(call("startRecording"), never()).resolve(any());
        verify(call("forceStopRecording")).resolve("");
        verify(call("startRecording")).resolve("");

        // A recording that fails to start leaves no recorder behind, so the next one starts.
        verify(call("forceStopRecording")).resolve("");
        File path = new File(context.getExternalCacheDir(), "audiorecordtest.amr");
        // The earlier recordings left a file at this path, and replacing it with a directory makes
        // the recorder fail to start.
        assertTrue(path.delete() && path.mkdir());
        verify(call("startRecording")).reject("AudioRecordTest", "RuntimeException or IOException in record()");
        assertTrue(path.delete());
        // The retried start resolves only after a fresh SCO-up broadcast.
        Promise retried = call("startRecording");
        sco(1);
        verify(retried).resolve("");
    }

    @Test
    public void playsTranslationOnceScoIsDownAndResolvesWhenItEnds() throws Exception {
        // As on a phone, a released player throws when it is stopped.
        ShadowMediaPlayer.setCreateListener((player, shadow) ->
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        call("init");
        sco(1);
        // Playing while SCO is up first moves SCO to STOPPING. The promise then waits for SCO to
        // go down and for one second of playback.
        Promise played = call("playRecording", "dHJhbnNsYXRpb24=");
        assertEquals("STOPPING", resolved(call("scoState")));
        sco(0);
        verify(played, never()).resolve(any());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        verify(played).resolve("");
        // The data that was played is left in translation.mp3 in the external cache.
        assertEquals("translation", new String(Files.readAllBytes(
                new File(context.getExternalCacheDir(), "translation.mp3").toPath())));

        // With SCO already down, playback starts at once.
        Promise again = call("playRecording", "dHJhbnNsYXRpb24=");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        verify(again).resolve("");
        // A failed playback leaves no released player for the next one to stop.
        verify(call("playRecording", "not base64")).reject("AudioRecordTest", "prepare() failed");
        Promise afterBadData = call("playRecording", "dHJhbnNsYXRpb24=");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        verify(afterBadData).resolve("");
        verify(call("stopPlaying")).resolve("");
    }

    /**
     * Right after init the state reads BBZ. Repeating activateSCO or deactivateSCO still resolves
     * each time, and the forced calls resolve while leaving STOPPED.
     */
    @Test
    public void scoControlIsIdempotentAndForcedCallsLeaveState() throws Exception {
        call("init");
        assertEquals("BBZ", resolved(call("scoState")));
        verify(call("activateSCO")).resolve("");
        sco(1);
        verify(call("activateSCO")).resolve("");
        assertEquals("STARTED", resolved(call("scoState")));
        verify(call("deactivateSCO")).resolve("");
        assertEquals("STOPPING", resolved(call("scoState")));
        sco(0);
        verify(call("deactivateSCO")).resolve("");
        verify(call("forceStartSco")).resolve("");
        verify(call("forceStopSco")).resolve("");
        assertEquals("STOPPED", resolved(call("scoState")));
    }

    @Test
    public void speakerSwitches() throws Exception {
        call("init");
        verify(call("stopSpeaker")).resolve("");
        assertFalse(audio().isSpeakerphoneOn());
        verify(call("startSpeaker")).resolve("");
        assertTrue(audio().isSpeakerphoneOn());
    }

    /**
     * The adapter starts disabled to show that populateDeviceList enables it and starts discovery.
     * Bonded devices are emitted first, and among found devices only the one named exactly Poliglu
     * is emitted and listed. "Poliglu 2" and the unnamed device are left out, and the promise
     * waits for discovery to finish.
     */
    @Test
    public void findsNamedHeadsetAndBondedDevicesAndListsAtDiscoveryEnd() throws Exception {
        BluetoothDevice headset = device(HEADSET, "Poliglu");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(device("AA:BB:CC:DD:EE:FF", "Car"))));
        shadowOf(adapter).setEnabled(false);
        Promise list = call("populateDeviceList");
        assertTrue(adapter.isEnabled());
        assertTrue(adapter.isDiscovering());
        radio(BluetoothAdapter.ACTION_DISCOVERY_STARTED, null);
        radio(BluetoothDevice.ACTION_FOUND, headset);
        radio(BluetoothDevice.ACTION_FOUND, device("00:11:22:33:44:66", "Poliglu 2"));
        radio(BluetoothDevice.ACTION_FOUND, device("00:11:22:33:44:77", null));
        verify(list, never()).resolve(any());
        radio(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
        assertEquals(Arrays.asList("onDeviceFound [AA:BB:CC:DD:EE:FF, Car]", "onDeviceFound [" + HEADSET + ", Poliglu]"), events);
        assertEquals(Collections.singletonList(headset).toString(), resolved(list));
    }

    /**
     * isDiscovering follows the adapter even when discovery was started outside the module.
     */
    @Test
    public void stopDiscoveryCancelsScan() throws Exception {
        call("populateDeviceList");
        verify(call("stopDiscovery"), atLeastOnce()).resolve(true);
        assertFalse(adapter.isDiscovering());
        verify(call("isDiscovering")).resolve(false);
        adapter.startDiscovery();
        verify(call("isDiscovering")).resolve(true);
    }

    /**
     * The timeout lets the verification wait up to two seconds for connectBT and reconnect, whose
     * resolve may arrive after the call returns.
     */
    @Test
    public void connectsToFoundHeadset() throws Exception {
        call("populateDeviceList");
        radio(BluetoothDevice.ACTION_FOUND, device(HEADSET, "Poliglu"));
        verify(call("connectBT", HEADSET), timeout(2000)).resolve("");
        assertEquals(HEADSET, resolved(call("connectedDevice")));
        verify(call("getPairedDevices")).resolve("");
        verify(call("reconnect"), timeout(2000)).resolve("");
        verify(call("disconnectBT")).resolve("");
    }

    /**
     * Before any scan the Bluetooth calls reject and connectedDevice is empty. After a scan that
     * never found the address, connectBT still rejects.
     */
    @Test
    public void connectionFailsWithoutKnownDeviceOrScan() throws Exception {
        verify(call("disconnectBT")).reject("AudioRecordTest", "disconnect bluetooth null");
        verify(call("reconnect")).reject("AudioRecordTest", "reconnect bluetooth null");
        verify(call("getPairedDevices")).reject("AudioRecordTest", "getPairedDevices bluetooth null");
        verify(call("connectBT", HEADSET)).reject("AudioRecordTest", "No devices to connect to");
        assertEquals("", resolved(call("connectedDevice")));
        call("populateDeviceList");
        verify(call("connectBT", "12:34:56:78:9A:BC")).reject("AudioRecordTest", "No devices to connect to");
    }

    @Test
    public void checkBleTellsWhetherPhoneHasBluetoothLe() throws Exception {
        verify(call("checkBle")).resolve(false);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        verify(call("checkBle")).resolve(true);
    }

    /**
     * Without a current activity the call rejects with a NullPointerException. After onHostResume
     * it starts Bluetooth settings for a result on that activity.
     */
    @Test
    public void openBtSettingsNeedsCurrentActivity() throws Exception {
        verify(call("openBtSettings")).reject(eq("AudioRecordTest"), any(NullPointerException.class));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        context.onHostResume(activity);
        verify(call("openBtSettings")).resolve("");
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    /**
     * The first call starts the market URI. Then only the web URL gets a resolving activity, and
     * checkActivities(true) makes starting an unresolvable intent throw, so the module falls back
     * to the web page.
     */
    @Test
    public void openGpOpensStorePageOrFallsBackToWeb() throws Exception {
        verify(call("openGP")).resolve("");
        assertEquals("market://details?id=host.exp.exponent",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=host.exp.exponent"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Browser";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(web, browser);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        verify(call("openGP")).resolve("");
        assertEquals(web.getDataString(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    /**
     * The fake store reports no update by default.
     */
    @Test
    public void gpUpdateAnswersNoUpdate() throws Exception {
        fakeStore();
        verify(call("gpUpdate")).resolve("1 else");
    }

    /**
     * Before the fake store is installed, the library's manager fails and the failure text is
     * resolved. Once an update is available and an activity is current, exactly one flow starts,
     * of type 1 with request code 1, and the fake shows its immediate flow.
     */
    @Test
    public void gpUpdateStartsFlowWhenAvailableAndReportsFailure() throws Exception {
        verify(call("gpUpdate")).resolve(startsWith(" onfailure com.google.android.play.core.install.InstallException: -9"));
        FakeAppUpdateManager store = fakeStore();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        context.onHostResume(activity);
        store.setUpdateAvailable(100);
        verify(call("gpUpdate")).resolve("2 success");
        assertEquals(Arrays.asList("1 " + activity + " 1"), updateFlows);
        assertTrue(store.isImmediateFlowVisible());
    }

    /**
     * When an update is available but none is in progress, updateCheck starts no flow. Once
     * gpUpdate runs and a download is under way, updateCheck needs a current activity: after
     * onHostDestroy it rejects, and after resuming it restarts exactly one flow on that activity.
     * The list is cleared so that only the resumed flow is counted.
     */
    @Test
    public void updateCheckResumesUpdateInProgressOnCurrentActivity() throws Exception {
        verify(call("updateCheck")).reject(eq("NUNX"), startsWith("update: com.google.android.play.core.install.InstallException: -9"));
        FakeAppUpdateManager store = fakeStore();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        context.onHostResume(activity);
        store.setUpdateAvailable(100);
        verify(call("updateCheck")).resolve("");
        assertTrue(updateFlows.isEmpty());
        verify(call("gpUpdate")).resolve("2 success");
        store.userAcceptsUpdate();
        store.downloadStarts();
        updateFlows.clear();
        context.onHostDestroy();
        verify(call("updateCheck")).reject(eq("NUNX"), startsWith("update: java.lang.NullPointerException"));
        context.onHostResume(activity);
        verify(call("updateCheck")).resolve("");
        assertEquals(Arrays.asList("1 " + activity + " 1"), updateFlows);
    }

    @Test
    public void forceCrashThrows() {
        // The method's exception reaches the test wrapped by reflection, and its cause carries the
        // message.
        InvocationTargetException crash = assertThrows(InvocationTargetException.class, () -> call("forceCrash"));
        assertEquals("This is a crash", crash.getCause().getMessage());
    }
}
