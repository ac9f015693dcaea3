// A stand-in for Play Core's in-app update API, which our registries don't serve: the update info.
package e.e.a.d.a.a;

public class a_2 {
    private final int availability;

    a_2(int availability) {
        this.availability = availability;
    }

    /** The update availability: 1 none, 2 available, 3 an update already in progress. */
    public int a() {
        return availability;
    }

    /** Whether the given update type is allowed: any type, once an update is available. */
    public boolean b(int updateType) {
        return availability == 2;
    }
}
