package com.dallator.cnArcher;

/**
 * The app's Application under Robolectric, which takes a "Test"-prefixed application class by name. On a phone
 * Retrofit hands each call's result to the main thread, as the screens' callbacks expect (they show dialogs and
 * toasts); Retrofit chooses that by java.vm.name, so its platform is made here, once per sandbox, as on a phone.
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
}
