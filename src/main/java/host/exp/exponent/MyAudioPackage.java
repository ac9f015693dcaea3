/*
 * Hands React Native one native module, a MyAudioManager built on the given context, and no view
 * managers. Both test classes take that module as element zero of the returned list.
 */
package host.exp.exponent;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The package React Native calls: it gives the app the MyAudioManager module.
 */
public class MyAudioPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        // A new list and module are made on every call, so MyAudioManagerTest.fakeStore can
        // rebuild the module after swapping the update-manager factory.
        modules.add(new MyAudioManager(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
