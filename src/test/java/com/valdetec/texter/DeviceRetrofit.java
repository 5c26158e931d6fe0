package com.valdetec.texter;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * On a device Retrofit hands the results of enqueued calls to the main thread. It tells a device by
 * the VM's name, which it reads once, at its first use in the sandbox; this lets it read a device's
 * name before any test of the run builds a Retrofit client.
 */
public final class DeviceRetrofit implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, Thread.currentThread().getContextClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }
}
