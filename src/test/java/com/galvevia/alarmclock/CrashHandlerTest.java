/*
 * Checks that CrashHandler, even when initialised twice, writes one crash file for an uncaught
 * worker exception and passes that exception once to the default handler it found.
 */
package com.galvevia.alarmclock;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
    /**
     * Taken when the test object is made, before the test swaps handlers, and put back afterwards
     * so other tests keep it.
     */
    private final Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(saved);
    }

    @Test
    public void afterASecondStartACrashIsSavedOnceAndHandedOn() throws Exception {
        final List<Throwable> handedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                handedOn.add(ex);
            }
        });
        Context context = RuntimeEnvironment.getApplication();
        CrashHandler.getInstance().init(context);
        // Initialising again must not wrap the handler around itself, or the exception would be
        // handed on or saved twice.
        CrashHandler.getInstance().init(context);

        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("worker");
            }
        });
        worker.start();
        // The uncaught-exception handler runs on the worker before the worker ends, so once join
        // returns the counts can be checked.
        worker.join();

        assertEquals(1, handedOn.size());
        assertEquals(1, new File(context.getFilesDir(), "crash").list().length);
    }
}
