package com.belsavex.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Core;

/** Logger lines reach the core's log; ExceptionHandler logs an uncaught exception and passes it on. */
@RunWith(RobolectricTestRunner.class)
public class LoggerTest
{
    @Before
    public void setUp()
    {
        Core.reset();
    }

    @Test
    public void linesAndUncaughtExceptionsReachTheCoreLog() throws Exception
    {
        Logger.str("plain");
        Logger.warn("careful");
        Logger.err("failed", new Exception("why"));
        Logger.str("");
        assertEquals(List.of("log(0, plain)", "log(2, careful)", "log(3, failed why)"), Core.calls("log"));
        assertEquals("01 AB ", Logger.bytesToHex(new byte[] {1, (byte) 0xAB}));
        assertEquals("01AB", Logger.bytesToHexNoSpaces(new byte[] {1, (byte) 0xAB}));
        Logger.LogMemoryUsage();
        assertTrue(Core.last("log").contains(" free "));

        AtomicReference<Throwable> passedOn = new AtomicReference<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.set(e));
        ExceptionHandler.installHandler();
        Core.reset();
        IllegalStateException boom = new IllegalStateException("boom", new RuntimeException("root"));
        Thread thread = new Thread(() -> { throw boom; });
        thread.start();
        thread.join();
        Thread.setDefaultUncaughtExceptionHandler(previous);
        List<String> lines = Core.calls("log");
        assertEquals("log(0, App unhandled exception trace --**-- start)", lines.get(0));
        assertEquals("log(0, boom)", lines.get(1));
        assertTrue(lines.contains("log(0, Caused by: )"));
        assertEquals("log(0, App unhandled exception trace --**-- end)", lines.get(lines.size() - 1));
        assertSame(boom, passedOn.get());
    }
}
