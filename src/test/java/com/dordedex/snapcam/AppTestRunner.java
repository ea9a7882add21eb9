package com.dordedex.snapcam;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.TestLifecycle;

import java.lang.reflect.Method;
import java.util.List;

import stubserver.StubServer;

/**
 * Robolectric's runner, with the stub server of stubs/ started first (outside the sandbox), so that the
 * Application reads its loopback base URL from the "snapcam.server" property when it is created. Each test
 * ends with {@link AppTestLifecycle#endTest()}, so that none of its app threads reaches the next test.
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

    @Override
    protected Class<? extends TestLifecycle> getTestLifecycleClass() {
        return AppTestLifecycle.class;
    }

    @Override
    protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
        try {
            bootstrappedMethod.getDeclaringClass().getClassLoader().loadClass(AppTestLifecycle.class.getName())
                    .getMethod("endTest").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("the test's end failed", e);
        } finally {
            super.afterTest(method, bootstrappedMethod);
        }
    }

    /** What the stub server this runner started (outside Robolectric's class loader) received on path. */
    @SuppressWarnings("unchecked")
    public static List<String> received(String path) throws ReflectiveOperationException {
        return (List<String>) ClassLoader.getSystemClassLoader().loadClass(StubServer.class.getName())
                .getMethod("receivedOn", String.class).invoke(null, path);
    }
}
