// A stand-in for Play Core's in-app update API, which our registries don't serve: the update
// manager. It answers "no update available" (1) unless a test's own call to answer() sets another
// availability or a failure.
package e.e.a.d.a.a;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

import e.e.a.d.a.e.d_2;

public class b_2 {
    public static final String ACTION_UPDATE = "e.e.a.d.a.a.UPDATE";
    private static int availability = 1;
    private static Exception failure;

    /** For tests only: what every manager answers from now on. */
    public static void answer(int updateAvailability, Exception infoFailure) {
        availability = updateAvailability;
        failure = infoFailure;
    }

    /** The task that carries the update info, already complete. */
    public d_2<a_2> a() {
        return new d_2<>(failure == null ? new a_2(availability) : null, failure);
    }

    /** Starts the update flow: an activity started for result on the given activity. */
    public boolean a(a_2 info, int updateType, Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        activity.startActivityForResult(new Intent(ACTION_UPDATE), requestCode);
        return true;
    }
}
