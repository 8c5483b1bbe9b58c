package com.lanvevo.meijia;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Method;

import backend.Backend;

/**
 * Robolectric, with one backend replacement for the whole run: it is started before the first Application is created, so
 * that the app's start already finds it through meijia.base.url, and it is loaded outside the sandboxes, so that every
 * test class (whatever its sandbox) sees the same one.
 */
public class AppTestRunner extends RobolectricTestRunner {

    private static Backend backend;

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    public static synchronized Backend backend() {
        if (backend == null) {
            backend = Backend.start(0);
            System.setProperty("meijia.base.url", backend.configUrl());
        }
        return backend;
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("backend")
                .doNotAcquireClass(AppTestRunner.class.getName())
                .build();
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        backend();
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
