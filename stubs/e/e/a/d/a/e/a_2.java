// A stand-in for Play Core's in-app update API, which our registries don't serve: a task's failure
// listener.
package e.e.a.d.a.e;

public interface a_2 {
    void onFailure(Exception e);
}
