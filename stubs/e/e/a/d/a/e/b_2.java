// A stand-in for Play Core's in-app update API, which our registries don't serve: a task's success
// listener.
package e.e.a.d.a.e;

public interface b_2<T> {
    void onSuccess(T result);
}
