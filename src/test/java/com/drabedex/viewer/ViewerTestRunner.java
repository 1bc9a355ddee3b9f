package com.drabedex.viewer;

import com.drabedex.viewer.stub.server.ViewerStubServer;

import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

/**
 * Robolectric runner of the tests and the start. Before any sandbox exists it starts the server
 * stand-in and points the app's two settings at it, so BuildConfig reads them; the server's
 * package stays out of the sandboxes, so one server and one state serve the whole JVM. Before each
 * test's application is made, the device key store stand-in is installed in that sandbox.
 */
public final class ViewerTestRunner extends RobolectricTestRunner {
    private static final String BASE = ViewerStubServer.start();

    static {
        System.setProperty("viewer.api.base", BASE);
        System.setProperty("viewer.update.manifest", BASE + "/download/latest.json");
    }

    public ViewerTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("com.drabedex.viewer.stub.server.").build();
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod)
            throws Throwable {
        sandbox.getRobolectricClassLoader()
                .loadClass("com.drabedex.viewer.stub.keystore.AndroidKeyStoreStandIn")
                .getMethod("install").invoke(null);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
