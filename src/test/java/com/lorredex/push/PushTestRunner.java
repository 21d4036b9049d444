package com.lorredex.push;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import pushserver.PushServer;

/**
 * Runs tests under Robolectric with the push server stand-in started once, outside the sandbox, so
 * that tests and server share one copy of the server's state.
 */
public class PushTestRunner extends RobolectricTestRunner {
    public PushTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        try {
            // This runs in the runner's own class loader, outside the sandbox. A failure to start
            // fails the class as an initialization error.
            PushServer.start();
        } catch (Exception e) {
            throw new InitializationError(e);
        }
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Packages left out of instrumentation come from the runner's loader, so static server
        // state such as RestApi.installations is the same object for tests and server.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("pushserver")
                .doNotAcquirePackage("io.moquette")
                .doNotAcquirePackage("io.netty")
                .build();
    }
}
