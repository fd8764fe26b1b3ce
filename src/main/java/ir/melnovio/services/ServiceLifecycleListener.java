package ir.melnovio.services;

public interface ServiceLifecycleListener {
    ServiceLifecycleListener EMPTY = new ServiceLifecycleListener() {
        @Override public void onUiShown() {}
        @Override public void onLocationUiReady() {}
    };
    void onUiShown();
    void onLocationUiReady();
}
