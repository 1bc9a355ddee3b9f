package com.drabedex.viewer;

import com.drabedex.viewer.stub.server.ViewerStubServer;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

/**
 * Robolectric runner of the tests and the start. Before any sandbox exists it starts the server
 * stand-in and points the app's two settings at it, so BuildConfig reads them; the server's
 * package (and Gson) stays out of the sandboxes, so one server and one state serve the whole JVM.
 * Each test gets a fresh device (ViewerDevice: key store stand-in, ANDROID_ID), and files report
 * their status as on a device (ViewerHostFiles).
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
                .doNotAcquirePackage("com.drabedex.viewer.stub.server.")
                // Gson too, so that tests and the server share its types (JsonObject...).
                .doNotAcquirePackage("com.google.gson.").build();
    }

    /** The host's file status (see ViewerHostFiles) beside any shadows a test's @Config names. */
    @Override
    protected Class<?>[] getExtraShadows(FrameworkMethod method) {
        Class<?>[] configured = super.getExtraShadows(method);
        Class<?>[] shadows = Arrays.copyOf(configured, configured.length + 1);
        shadows[configured.length] = ViewerHostFiles.class;
        return shadows;
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod)
            throws Throwable {
        super.beforeTest(sandbox, method, bootstrappedMethod);
        Method prepare = sandbox.bootstrappedClass(ViewerDevice.class)
                .getDeclaredMethod("prepare");
        prepare.setAccessible(true);
        prepare.invoke(null);
    }

    /**
     * The test's activities and windows close as it ends, before the sandbox is reset: work that
     * ends later then lays out none of their views while the next test sets up.
     */
    @Override
    protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
        try {
            Method close = Class.forName(ViewerDevice.class.getName(), true,
                    bootstrappedMethod.getDeclaringClass().getClassLoader())
                    .getDeclaredMethod("closeApp");
            close.setAccessible(true);
            close.invoke(null);
        } catch (ReflectiveOperationException missing) {
            throw new IllegalStateException(missing);
        }
        super.afterTest(method, bootstrappedMethod);
    }
}
