package com.dallator.cnArcher;

import com.dallator.cnArcher.base.pref.PrefManager;

/**
 * The app's Application under Robolectric, which takes a "Test"-prefixed application class by name. On a phone
 * Retrofit hands each call's result to the main thread, as the screens' callbacks expect (they show dialogs and
 * toasts); Retrofit chooses that by java.vm.name, so its platform is made here, once per sandbox, as on a phone.
 * Robolectric makes a new application for each test while static fields stay: the settings singleton is dropped
 * so that each test's settings are its own application's.
 */
public class TestCambiumApplication extends CambiumApplication {
    static {
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    @Override
    public void onCreate() {
        try {
            java.lang.reflect.Field instance = PrefManager.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
