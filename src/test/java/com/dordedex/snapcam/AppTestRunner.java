package com.dordedex.snapcam;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubserver.StubServer;

/**
 * Robolectric's runner, with the stub server of stubs/ started first (outside the sandbox), so that the
 * Application reads its loopback base URL from the "snapcam.server" property when it is created.
 */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        try {
            StubServer.start();
        } catch (java.io.IOException e) {
            throw new InitializationError(e);
        }
    }

    /** What the stub server this runner started (outside Robolectric's class loader) received on path. */
    @SuppressWarnings("unchecked")
    public static List<String> received(String path) throws ReflectiveOperationException {
        return (List<String>) ClassLoader.getSystemClassLoader().loadClass(StubServer.class.getName())
                .getMethod("receivedOn", String.class).invoke(null, path);
    }
}
