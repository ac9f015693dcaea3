// A stand-in for Play Core's in-app update API, which our registries don't serve: a task that is
// already complete, so each listener is called as it is added.
package e.e.a.d.a.e;

public class d_2<T> {
    private final T result;
    private final Exception failure;

    public d_2(T result, Exception failure) {
        this.result = result;
        this.failure = failure;
    }

    public d_2<T> a(a_2 listener) {
        if (failure != null) {
            listener.onFailure(failure);
        }
        return this;
    }

    public d_2<T> a(b_2<? super T> listener) {
        if (failure == null) {
            listener.onSuccess(result);
        }
        return this;
    }
}
