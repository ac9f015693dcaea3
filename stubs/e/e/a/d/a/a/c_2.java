// A stand-in for Play Core's in-app update API, which our registries don't serve: the factory of
// the update manager.
package e.e.a.d.a.a;

import android.content.Context;

public class c_2 {
    public static b_2 a(Context context) {
        return new b_2();
    }
}
