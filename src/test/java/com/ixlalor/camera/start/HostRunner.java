package com.ixlalor.camera.start;

import java.lang.reflect.Method;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Sandbox;

/**
 * Robolectric's runner with the host's part that comes before the app is installed and its
 * application created: what the phone is ({@link VendorPhone#beforeApplication()}).
 */
public class HostRunner extends RobolectricTestRunner {

    /**
     * Create the runner of a test class.
     * @param testClass Test class.
     * @throws InitializationError If Robolectric cannot run the class.
     */
    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        // the sandbox loads its own copy of the host's classes
        Method before = sandbox.bootstrappedClass(VendorPhone.class).getDeclaredMethod("beforeApplication");
        before.setAccessible(true);
        before.invoke(null);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
