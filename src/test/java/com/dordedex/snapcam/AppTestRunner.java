package com.dordedex.snapcam;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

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
}
