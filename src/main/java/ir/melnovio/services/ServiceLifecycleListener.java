/*
 * Network loss and recovery callbacks, plus a shared no-op instance for callers that ignore both
 * events.
 */
package ir.melnovio.services;

public interface ServiceLifecycleListener {
    ServiceLifecycleListener EMPTY = new ServiceLifecycleListener() {
        @Override public void onNetworkLost() {}
        @Override public void onNetworkAvailable() {}
    };
    void onNetworkLost();
    void onNetworkAvailable();
}
