/*
 * Records microphone audio as AMR into a cache file and returns it Base64-encoded, writes Base64
 * MP3 data to a second cache file and plays it, and steers the Bluetooth SCO headset audio link
 * around both, for a React Native app. It also finds and connects Bluetooth devices through a
 * helper library and asks Google Play about app updates. init must run first: it is the only place
 * audioManager is set, and it registers the receiver that reports SCO link changes. startRecording
 * and playRecording store their promise and either act at once or request an SCO change and set a
 * flag, and the receiver then runs record or play when the matching broadcast arrives. The shared
 * state is scoState, the two deferred flags and the promise fields that later callbacks settle.
 * populateDeviceList creates the Bluetooth helper that connectBT, disconnectBT, reconnect and
 * getPairedDevices depend on.
 */
package host.exp.exponent;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import me.aflak.bluetooth.Bluetooth;
import me.aflak.bluetooth.interfaces.BluetoothCallback;
import me.aflak.bluetooth.interfaces.DeviceCallback;
import me.aflak.bluetooth.interfaces.DiscoveryCallback;

/**
 * Each kind of async work has one stored promise field. A new call overwrites it, so a later
 * callback settles only the promise of the most recent call of that kind.
 */
class MyAudioManager extends ReactContextBaseJavaModule implements ActivityEventListener {
    private static final String LOG_TAG = "AudioRecordTest";
    /**
     * Request code passed to startUpdateFlowForResult by both updateCheck and gpUpdate.
     */
    private static final int MY_REQUEST_CODE = 1;
    /**
     * Set by playRecording when the link is not STOPPED. The SCO receiver plays and clears it on
     * DISCONNECTED.
     */
    private boolean scoPlayWhenDisconnected = false;
    /**
     * Set by startRecording when the link is not STARTED. The SCO receiver records and clears it
     * on CONNECTED.
     */
    private boolean scoRecordWhenConnected;
    /**
     * Starts as BBZ, which the start and stop guards treat as neither started nor stopped. So the
     * first startSCO or stopSCO always reaches AudioManager, and a playRecording before any
     * broadcast waits for DISCONNECTED.
     */
    private ScoState scoState = ScoState.BBZ;
    /**
     * STARTING and STOPPING are set locally just before a request to AudioManager. STARTED and
     * STOPPED are set only by mBluetoothScoReceiver from the broadcast.
     */
    enum ScoState {
        STARTED,
        STARTING,
        STOPPING,
        STOPPED,
        BBZ
    }

    /**
     * Static, so every new module instance overwrites the path. The constructor sets it to
     * "<external cache dir>/audiorecordtest.amr".
     */
    private static String fileName = null;
    /**
     * Target of the MP3 bytes that play() decodes from playData, overwritten on each playback.
     */
    private static String translationFileName = null;
    /**
     * Non-null while a recording is open. record() returns early when it is set, and stopRecording
     * and forceStopRecording release it and null it.
     */
    private MediaRecorder recorder = null;
    /**
     * Holds the current playback. play() and stopPlaying release it before it is replaced or
     * cleared.
     */
    private MediaPlayer player = null;
    private AudioManager audioManager = null;
    private ReactContext rContext;
    private Context context;
    /**
     * Fetched lazily by stopDiscovery. Until then isDiscovering reports false.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Set only after connectToDevice returns in connectBT. connectedDevice reports it and
     * reconnect unpairs it.
     */
    private BluetoothDevice btDevice;
    /**
     * Settled later by deviceCallback or discoveryCallback, or at once by connectBT when no device
     * matches or connecting throws.
     */
    private Promise btConnectionPromise;
    /**
     * Resolved by onDiscoveryFinished with the collected device list.
     */
    private Promise populateDeviceListPromise;
    private Promise recordingPromise;
    private Promise playPromise;
    private Promise updatePromise;
    private Activity activity;
    /**
     * Marks that populateDeviceList had to switch the adapter on, so onBluetoothOn starts the scan
     * once more.
     */
    private Boolean forceEnable = false;
    /**
     * Devices kept by onDeviceFound. Entries stay across scans, and connectBT searches them by
     * address before the bonded devices.
     */
    private List<BluetoothDevice> btDevices = new ArrayList<BluetoothDevice>();
    /**
     * Base64 MP3 text from playRecording, kept so a deferred play() can still read it after the
     * SCO link drops.
     */
    private String playData;
    /**
     * Null until the first populateDeviceList, which creates it once and wires the three
     * callbacks.
     */
    private Bluetooth bluetooth;
    private DiscoveryCallback discoveryCallback;
    private DeviceCallback deviceCallback;
    private BluetoothCallback bluetoothCallback;
    private AppUpdateManager appUpdateManager;
    
    /**
     * Registered by init for ACTION_SCO_AUDIO_STATE_UPDATED. This is where STARTED and STOPPED are
     * set and where deferred recording and playback start.
     */
    private BroadcastReceiver mBluetoothScoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int status = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE,
                    AudioManager.SCO_AUDIO_STATE_ERROR);
            // CONNECTED means the Bluetooth SCO link is up; a recording deferred by
            // startRecording starts here, and the flag is cleared afterwards so later reconnects
            // don't start another one.
            if (AudioManager.SCO_AUDIO_STATE_CONNECTED == status) {
                scoState = ScoState.STARTED;
                
                if (scoRecordWhenConnected) {
                    record();
                    scoRecordWhenConnected = false;
                }
            }
            // DISCONNECTED means the link is down; a playback deferred by playRecording runs
            // here so the sound is not sent over the headset channel. A missing extra reads as
            // ERROR, matches neither branch and leaves scoState unchanged.
            if (status == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                scoState = ScoState.STOPPED;
                
                if (scoPlayWhenDisconnected) {
                    play();
                    scoPlayWhenDisconnected = false;
                }
            }
        }
    };

    // Reads bond state changes of Bluetooth devices
    private final BroadcastReceiver mPairReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                int prevState = intent
                        .getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE,
                                BluetoothDevice.ERROR);
                
                
            }
        }
    };
    

    /**
     * Only computes file paths, creates the update manager and builds the three callback objects;
     * no Bluetooth work happens here. getExternalCacheDir returns null when shared storage is
     * unavailable, and the path lines then throw a NullPointerException.
     */
    public MyAudioManager(ReactApplicationContext reactContext) {
        super(reactContext);
        this.context = reactContext;
        this.appUpdateManager = AppUpdateManagerFactory.create(context);
        this.rContext = reactContext;
        fileName = context.getExternalCacheDir().getAbsolutePath();
        fileName += "/audiorecordtest.amr";
        translationFileName = context.getExternalCacheDir().getAbsolutePath();
        translationFileName += "/translation.mp3";
        // Taken while the module is being built, so this may be null; updateCheck, gpUpdate and
        // openBtSettings ask for the current activity at call time.
        this.activity = getCurrentActivity();

        // Connection outcomes for connectBT. Success resolves btConnectionPromise and a connect
        // error rejects it.
        this.deviceCallback = new DeviceCallback() {

            @Override
            public void onMessage(byte[] message) {

            }

            @Override
            public void onDeviceConnected(BluetoothDevice device) {
                // resolve and reject are wrapped in RuntimeException handlers here and in the
                // other callbacks, because the same btConnectionPromise can be settled more than
                // once: by connect, pair or error callbacks, or by connectBT itself.
                try {
                    btConnectionPromise.resolve("");
                } catch (java.lang.RuntimeException ex) {
                    Log.v("NUNX", "multiple invocations ex onDeviceConnected" + ex);
                }
            }

            @Override
            public void onConnectError(BluetoothDevice device, String message) {
                try {
                    // The rejection text is fixed; the helper's own message only goes to the log
                    // below.
                    btConnectionPromise.reject("AudioRecordTest", "createRfcommSocketToServiceRecord error");

                } catch (java.lang.RuntimeException ex) {
                    Log.v("NUNX", "multiple invocations ex onConnectError" + ex);
                }
                Log.v("NUNX", "connect errror" + message);
            }

            // Only logs, so btConnectionPromise stays pending when a connection ends this way.
            @Override
            public void onError(int messageCode) {
                Log.v("NUNX", "device error:" + messageCode);
            }

            @Override
            public void onDeviceDisconnected(BluetoothDevice device, String message) {
            }

        };

        // Adapter state changes are logged; only onBluetoothOn acts.
        this.bluetoothCallback = new BluetoothCallback() {
			
			@Override
			public void onBluetoothTurningOn() {
                Log.v("NUNX", "bt turning on");
				
			}

            @Override
            public void onBluetoothOff() {
                Log.v("NUNX", "bt now off");
            }

            @Override
            public void onBluetoothOn() {
                Log.v("NUNX", "bt now on");

                // populateDeviceList calls startScanning right after enable(). This second start
                // runs once the adapter reports on, and clearing the flag first keeps later
                // on-events from scanning again.
                if (forceEnable){
                    forceEnable = false;
                    bluetooth.startScanning();
                }
            }

            @Override
            public void onBluetoothTurningOff() {
                Log.v("NUNX", "bt turning off");
            }

            @Override
            public void onUserDeniedActivation() {
            }
			
		};


        // Scan results for populateDeviceList. Starting a scan emits the bonded devices, each
        // match found is emitted and stored, and the end of the scan resolves the list promise.
        this.discoveryCallback = new DiscoveryCallback() {
            

            @Override
            public void onDiscoveryFinished() {
                // Resolves with List.toString, a bracketed comma-separated string of the devices;
                // a scan that finds no match gives "[]".
                populateDeviceListPromise.resolve(btDevices.toString());
            }

            @Override
            public void onDevicePaired(BluetoothDevice device) {
                // Finishing a pairing counts as a successful connection for the pending connectBT
                // promise.
                try {
                    btConnectionPromise.resolve("");
                } catch (java.lang.RuntimeException ex) {
                    Log.v("NUNX", "multiple invocations ex onDevicePaired" + ex);
                }
                }

            @Override
            public void onDeviceUnpaired(BluetoothDevice device) {
            }

            @Override
            public void onError(int errorCode) {
                Log.v("NUNX", "error: " + errorCode);
            }

            @Override
            public void onDeviceFound(BluetoothDevice device) {
                // Keeps only devices whose name equals one fixed string. Unnamed devices fail the
                // null check and are skipped.
                if (device != null && device.getName() != null && device.getName().equals("Poliglu")) {
                    btDevices.add(device);

                    // The event payload is the ArrayList's toString, a single string such as
                    // "[address, name]", not a JS array.
                    ArrayList<String> params = new ArrayList<String>();
                    params.add(device.getAddress()); 
                    params.add(device.getName()); 
                    rContext
                            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit("onDeviceFound", params.toString());
                }
            }

            @Override
            public void onDiscoveryStarted() {
                // Emits every bonded device in the same "[address, name]" format, with no name
                // filter. These are not added to btDevices; connectBT reads them again from the
                // helper.
                for (BluetoothDevice device : bluetooth.getPairedDevices()) {
                    ArrayList<String> params = new ArrayList<String>();
                    params.add(device.getAddress());
                    params.add(device.getName());
                    rContext
                            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit("onDeviceFound", params.toString());
                }
            }
        };
    }

    @ReactMethod
    public void forceCrash() {
        throw new RuntimeException("This is a crash");
    }

    @ReactMethod
    private void checkBle(Promise promise) {
        // Resolves true when the device declares the Bluetooth Low Energy feature, otherwise
        // false.
        boolean support = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        promise.resolve(support);
    }

    /**
     * The promise is stored before connecting because the device callbacks settle it later. On
     * success this method returns without resolving. Bonded devices are looked at only once
     * bluetooth exists (populateDeviceList); before that no device matches.
     */
    @ReactMethod
    private void connectBT(String address, Promise promise) {
        btConnectionPromise = promise;
        
        // Works on a copy so adding bonded devices does not change btDevices. Discovered devices
        // come first, so one with the same address is tried before the bonded entry.
        List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>(btDevices);
        if (bluetooth != null) {
            devices.addAll(bluetooth.getPairedDevices());
        }

        for (BluetoothDevice device : devices) {
            // The first device whose address equals the argument wins. Only a failure thrown
            // synchronously rejects here; the asynchronous outcome reaches the promise through
            // deviceCallback.
            if (device.getAddress() != null && device.getAddress().equals(address)) {
                try {
                    bluetooth.connectToDevice(device);
                    btDevice = device;
                    return;
                } catch (Exception e) {
                    Log.v("NUNX", "connecting in java failed: " + address);
                    try {
                        btConnectionPromise.reject("AudioRecordTest", "createRfcommSocketToServiceRecord error");
                        return;
                    } catch (java.lang.RuntimeException ex) {
                        Log.v("NUNX", "multiple invocations ex connectBT1" + ex);
                        return;
                    }
                }
            }
        }
        // Reached when no device matches, which includes an empty list and the case where
        // bluetooth is still null.
        promise.reject("AudioRecordTest", "No devices to connect to");
    }

    @ReactMethod
    private void disconnectBT(Promise promise) {
        // Resolves once disconnect() returns. A NullPointerException from the helper gives the
        // same rejection as a missing helper.
        if (bluetooth != null) {
            try {
                bluetooth.disconnect();
                promise.resolve("");
            } catch (NullPointerException e){
               promise.reject("AudioRecordTest", "disconnect bluetooth null");
            }
        } else {
           promise.reject("AudioRecordTest", "disconnect bluetooth null"); 
        }
    }

    @ReactMethod
    private void reconnect(Promise promise) {
        // Unpairs btDevice, the device from the last successful connectBT, and resolves. Any
        // exception becomes an "unpair error" rejection.
        if (bluetooth != null) {
            try {
                bluetooth.unpair(btDevice);
                promise.resolve("");
            } catch (Exception e) {
                try {
                    promise.reject("AudioRecordTest", "unpair error");
                } catch (java.lang.RuntimeException ex) {
                    Log.v("NUNX", "multiple invocations ex reconnect" + ex);
                }
            }
        } else {
            promise.reject("AudioRecordTest", "reconnect bluetooth null");
        }
    }

    @ReactMethod
    private void getPairedDevices(Promise promise) {
        if (bluetooth != null) {
            try {
                for (BluetoothDevice device : bluetooth.getPairedDevices()) {
                }
                promise.resolve("");
            } catch (Exception e) {
                try {
                    promise.reject("AudioRecordTest", "unpair error");
                } catch (java.lang.RuntimeException ex) {
                    Log.v("NUNX", "multiple invocations ex assign" + ex);
                }
            }
        } else {
            promise.reject("AudioRecordTest", "getPairedDevices bluetooth null");
        }
    }

    /**
     * Called by startRecording when the link is up, or by the SCO receiver on CONNECTED. It
     * settles recordingPromise, except when a recorder already exists, where it returns without
     * settling it.
     */
    private void record() {
        if (recorder != null){
            return;
        }
        try {

            recorder = new MediaRecorder();
            // Opening a PrintWriter on the path creates the file or truncates it to zero bytes, so
            // no earlier recording is left in it.
            PrintWriter writer = new PrintWriter(fileName);
            writer.close();
            // MediaRecorder needs the source set before the output format and the encoder after
            // it, then the file, prepare() and start(). Here it takes 8000 Hz mono AMR-NB at 12.2
            // kbit/s.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setAudioSamplingRate(8000);
            recorder.setAudioChannels(1);
            recorder.setAudioEncodingBitRate(12200);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(fileName);
            recorder.prepare();
            recorder.start();
            // Resolves as soon as recording begins. The recorded data comes later from
            // stopRecording.
            recordingPromise.resolve("");
        } catch (java.lang.RuntimeException | IOException e) {
            e.printStackTrace();
            // A failed start releases the recorder and drops the SCO link that was brought up for
            // the recording, so the next startRecording starts over.
            if (recorder != null) {
                recorder.release();
                recorder = null;
            }
            this.stopSCO();
            recordingPromise.reject("AudioRecordTest", "RuntimeException or IOException in record()");
        }
    }

    @ReactMethod
    private void forceStopSco(Promise promise) {
        // Calls AudioManager directly without touching scoState. scoState changes only when the
        // receiver gets the broadcast.
        this.audioManager.stopBluetoothSco();
        promise.resolve("");
    }

    @ReactMethod
    private void forceStartSco(Promise promise) {
        // Like forceStopSco, it bypasses the scoState guards, so the request is sent even while
        // STARTING or STARTED.
        this.audioManager.startBluetoothSco();
        promise.resolve("");
    }

    @ReactMethod
    private void forceStopRecording(Promise promise) {
        // Releases without stop() and resolves "", so no Base64 data is returned for this
        // recording.
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        promise.resolve("");
    }

    @Override
    public String getName() {
        return "MyAudioManager";
    }

    /**
     * The previous player is released and cleared before the new one is made, so a later call
     * never stops a released player, even when decoding or writing fails.
     */
    private void play() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
        try {
            // A null playData or invalid Base64 throws an unchecked exception, which the catch
            // below turns into a rejection of playPromise.
            byte[] mp3SoundByteArray = Base64.decode(playData, Base64.DEFAULT);
            File f = new File(translationFileName);
            // Opening with append false truncates the file, so each playback replaces the previous
            // MP3.
            FileOutputStream fos = new FileOutputStream(f, false);
            fos.write(mp3SoundByteArray);
            fos.close();

            player = new MediaPlayer();
            player.setDataSource(translationFileName);
            // Synchronous prepare on the local file. It must finish before start() may be called.
            player.prepare();
            Log.v("NUNX", "Starting");
            player.start();
            // playPromise resolves only when playback reaches the end. Until then it stays
            // pending.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    playPromise.resolve("");
                }
            });
        } catch (java.lang.RuntimeException | IOException e) {
            Log.v("NUNX", "runtime, io");
            e.printStackTrace();
            playPromise.reject("AudioRecordTest", "prepare() failed");
        }
    }

    @ReactMethod
    private void playRecording(String data, Promise promise) {
        // The data and promise are stored before branching because a deferred play() reads them
        // later from the receiver.
        playData = data;
        playPromise = promise;
        Log.v("NUNX", "" + scoState);
        // Plays at once only when the link is STOPPED. From STOPPING, stopSCO does nothing and
        // playback waits for the broadcast. From STARTED or BBZ, stopBluetoothSco is called first.
        if (scoState == ScoState.STOPPED) {
            play();
        } else{
            stopSCO();
            scoPlayWhenDisconnected = true;
        }
    }

    @ReactMethod
    private void populateDeviceList(Promise promise) {
        // The promise is resolved by onDiscoveryFinished, or rejected here when scanning throws a
        // NullPointerException.
        this.populateDeviceListPromise = promise;
        if (bluetooth == null) {
            bluetooth = new Bluetooth(context);
            bluetooth.setDiscoveryCallback(discoveryCallback);
            bluetooth.setDeviceCallback(deviceCallback);
            bluetooth.setBluetoothCallback(bluetoothCallback);
            bluetooth.onStart();
            if (bluetooth == null){
                promise.reject("AudioRecordTest", "bluetooth null");
            }
        }

        try{
            // When the adapter is off, forceEnable tells onBluetoothOn to start the scan again
            // once the adapter is on.
            if (bluetooth.isEnabled()) {
                bluetooth.startScanning();
            } else {
                forceEnable = true;
                bluetooth.enable();
                bluetooth.startScanning();
            }
        } catch (NullPointerException e){
            Log.v("AudioRecordTest", e.toString());
            promise.reject("AudioRecordTest", "bluetooth null 2");
        }
    }

    @ReactMethod
    private void openBtSettings(Promise promise) {
        // Resolves once the settings screen is launched, not when the user returns. With no
        // current activity the call throws a NullPointerException and the promise is rejected.
        try {
            Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
            getCurrentActivity().startActivityForResult(intent, 0);
            promise.resolve("");
        } catch (NullPointerException e) {
            promise.reject("AudioRecordTest", e);
        }
    }

    @ReactMethod
    private void connectedDevice(Promise promise) {
        // Reports the address saved by connectBT. disconnectBT does not clear btDevice, so the
        // address is still reported afterwards.
        if (btDevice != null) {
            promise.resolve(btDevice.getAddress());
        } else {
            promise.resolve("");
        }
    }

    @ReactMethod
    private void openGP(Promise promise) {
        // Tries the store app's market: URI first and falls back to the web page when no app
        // handles it. FLAG_ACTIVITY_NEW_TASK is needed because the intent starts from a
        // non-activity context.
        String appPackageName = context.getPackageName();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        promise.resolve("");
    }

    @ReactMethod
    private void startRecording(Promise promise) {
        recordingPromise = promise;
        // Recording starts right away only while the SCO link is up. Otherwise SCO is requested
        // and the receiver calls record() once CONNECTED arrives.
        if (scoState == ScoState.STARTED) {
            record();
        } else{
            startSCO();
            scoRecordWhenConnected = true;
        }
    }

    @ReactMethod
    private void activateSCO(Promise promise) {
        // Resolving means only that the request was sent; STARTED comes later from the receiver. A
        // missing audioManager (init not run) throws a NullPointerException, which is caught and
        // still resolves.
        if (scoState == ScoState.STARTING || scoState == ScoState.STARTED ) {
            promise.resolve("");
        } else {
            scoState = ScoState.STARTING;
            try {
                this.audioManager.startBluetoothSco();
                promise.resolve("");
            } catch (NullPointerException e) {
                e.printStackTrace();
                promise.resolve("");
            }
        }
    }

    @ReactMethod
    private void scoState(Promise promise) {
        // Resolves the enum name, for example "BBZ" before any SCO broadcast arrives.
        promise.resolve(scoState.toString());
    }

    private void startSCO() {
        // Does nothing while STARTING or STARTED, so repeated startRecording calls send no second
        // request.
        if (scoState == ScoState.STARTING || scoState == ScoState.STARTED ) {
        } else {
            scoState = ScoState.STARTING;
            this.audioManager.startBluetoothSco();
        }
    }

    @ReactMethod
    private void deactivateSCO(Promise promise) {
        // Mirror of activateSCO. It resolves in all cases, including when audioManager is still
        // null.
        if (scoState == ScoState.STOPPING || scoState == ScoState.STOPPED ) {
            promise.resolve("");
        } else {
            scoState = ScoState.STOPPING;
            try {
                this.audioManager.stopBluetoothSco();
                promise.resolve("");
            } catch (NullPointerException e) {
                e.printStackTrace();
                promise.resolve("");
            }
        }
    }

    /**
     * Used by playRecording, by the failure path of record() and by the settings observer from
     * init. It skips the request while STOPPING or STOPPED.
     */
    private void stopSCO() {
        if (scoState == ScoState.STOPPING || scoState == ScoState.STOPPED) {
        } else {
            scoState = ScoState.STOPPING;
            this.audioManager.stopBluetoothSco();
        }
    }

    @ReactMethod
    private void stopDiscovery(Promise promise) {
        // getSystemService can return null; calling getAdapter on it then throws the
        // NullPointerException caught here, and the method returns early.
        if (this.bluetoothAdapter == null){
            final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            try {
                this.bluetoothAdapter = bluetoothManager.getAdapter();
            } catch (NullPointerException e) {
                promise.reject("AudioRecordTest", "bluetoothManager null");
                return;
            }
        }

        // Cancels only a scan the system adapter reports as running; otherwise it just resolves
        // true.
        if (this.bluetoothAdapter.isDiscovering()){
            try {
                this.bluetoothAdapter.cancelDiscovery();
                promise.resolve(true);
            } catch (NullPointerException e) {
                promise.reject("AudioRecordTest", "bluetoothAdapter null");
            }
        }
        promise.resolve(true);
    }

    @ReactMethod
    private void isDiscovering(Promise promise) {
        // Reads the system adapter, so a scan started through the helper is also reported, but
        // only after stopDiscovery has fetched the adapter.
        if (this.bluetoothAdapter != null && this.bluetoothAdapter.isDiscovering()){
            promise.resolve(true);
        } else {
            promise.resolve(false);
        }
    }

    @ReactMethod
    private void init(Promise promise){
        // Bound to the main looper, so the observer's onChange runs on the main thread.
        final Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {

            }
        };
        // Any change under system settings, including child URIs since descendants is true, drops
        // the SCO link through stopSCO. Each init call registers another observer.
        context.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true,
                    new ContentObserver(handler) {

                        @Override
                        public boolean deliverSelfNotifications() {
                            return super.deliverSelfNotifications();
                        }

                        @Override
                        public void onChange(boolean selfChange) {
                            stopSCO();
                        }
                    });

        // The only assignment of audioManager. The SCO, speaker and recording paths all depend on
        // init having run.
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        context.registerReceiver(mBluetoothScoReceiver, filter);
        context.registerReceiver(mPairReceiver, filter);

        // Normal mode with the speakerphone on, so playback goes to the loudspeaker by default.
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(true);
        promise.resolve("");
    }

    @ReactMethod
    private void stopPlaying(Promise promise) {
        // Releases without stop() and does not settle playPromise.
        if (player != null) {
            player.release();
            player = null;
        }
        promise.resolve("");
    }

    @ReactMethod
    private void stopRecording(Promise promise) {
        // Resolves "" when nothing is recording, when stop() fails, or when reading the file
        // fails. Only a successful read yields data.
        if (recorder == null) {
            promise.resolve("");
            return;
        }

        try {
            // stop() throws RuntimeException when nothing valid was recorded, for example when
            // called right after start. The recorder is then released too, so a later record()
            // starts a new one.
            recorder.stop();
            recorder.release();
            recorder = null;
        } catch (java.lang.RuntimeException e) {
            e.printStackTrace();
            recorder.release();
            recorder = null;
            promise.resolve("");
            return;
        }

        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Reads back the AMR file that record() wrote to fileName.
            BufferedInputStream input = new BufferedInputStream(new FileInputStream(fileName));
            byte[] buffer = new byte[1024];
            int read;
            // read() returns -1 at end of file. The loop also stops on 0, which a non-empty buffer
            // never returns.
            while ((read = input.read(buffer)) > 0) {
                byteArrayOutputStream.write(buffer, 0, read);
            }
            input.close();
            // Base64.DEFAULT breaks lines every 76 characters. Removing the breaks gives one line,
            // so a 1000-byte recording becomes 4 × ceil(1000/3) = 1336 characters.
            String encoded = new String(Base64.encode(byteArrayOutputStream.toByteArray(), Base64.DEFAULT));
            encoded = encoded.replace("\n", "");
            encoded = encoded.replace("\r", "");

            byteArrayOutputStream.flush();
            promise.resolve(encoded);
        } catch (java.lang.RuntimeException | IOException e) {
            e.printStackTrace();
            promise.resolve("");
        }
    }

    @ReactMethod
    private void startSpeaker(Promise promise) {
        // Needs init to have set audioManager. Otherwise this throws before the promise is
        // settled.
        this.audioManager.setSpeakerphoneOn(true);
        promise.resolve("");
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onNewIntent(Intent intent) {

    }


    @ReactMethod
    private void stopSpeaker(Promise promise) {
        // Routes audio back off the loudspeaker; like startSpeaker, it needs init first.
        this.audioManager.setSpeakerphoneOn(false);
        promise.resolve("");
    }

    @ReactMethod
    public void updateCheck(Promise promise) {
        // Uses the manager built in the constructor. The promise is settled in exactly one of the
        // two listeners.
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo appUpdateInfo) {
                // An update the app started itself is still in progress: the update flow resumes on
                // the current activity. The given promise resolves once the check is done.
                if (appUpdateInfo.updateAvailability()
                        == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                    try {
                        appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE,
                                getCurrentActivity(), MY_REQUEST_CODE);
                    } catch (IntentSender.SendIntentException | NullPointerException e) {
                        promise.reject("NUNX", "update: " + e);
                        return;
                    }
                }
                promise.resolve("");
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // A failed info request rejects the promise with the exception text.
                promise.reject("NUNX", "update: " + e);
            }
        });
    }

    @ReactMethod
    public void gpUpdate(Promise promise) {
        // Stored in a field, so if calls overlap the listeners settle only the latest promise.
        // Every path resolves and none rejects.
        updatePromise = promise;
        // Builds a new manager on each call instead of reusing appUpdateManager.
        final AppUpdateManager updateManager = AppUpdateManagerFactory.create(context);
        Task<AppUpdateInfo> infoTask = updateManager.getAppUpdateInfo();
        infoTask.addOnFailureListener(
                new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e){
                        updatePromise.resolve(" onfailure " + e.toString());
                    }
                });
        infoTask.addOnSuccessListener(
                new OnSuccessListener<AppUpdateInfo>() {
                    @Override
                    public void onSuccess(AppUpdateInfo appUpdateInfo) {
                        if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                            // Prefers an immediate update when the update info allows it, and
                            // falls back to a flexible one otherwise.
                            int updateType = appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
                                    ? AppUpdateType.IMMEDIATE : AppUpdateType.FLEXIBLE;
                            try {
                                updateManager.startUpdateFlowForResult(appUpdateInfo, updateType, getCurrentActivity(), MY_REQUEST_CODE);
                                // Resolves as soon as the flow starts, with the availability
                                // constant's int value, for example "2 success" for
                                // UPDATE_AVAILABLE.
                                updatePromise.resolve(appUpdateInfo.updateAvailability() + " success");
                            } catch(IntentSender.SendIntentException | NullPointerException e) {
                                updatePromise.resolve(appUpdateInfo.updateAvailability() + " catch " + e.toString());
                            } 
                        } else {
                            // Any other availability, for example none or unknown, resolves with
                            // its value followed by " else".
                            updatePromise.resolve(appUpdateInfo.updateAvailability() + " else");
                        }
                    }
                });
    }
}
