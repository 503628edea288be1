package com.garlerel.zjjk;

import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.garlerel.zjjk.network.RequestHttp;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import backend.Backend;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the backend stand-in for a test and waits for the app's requests to come back. */
public final class TestSupport {

    public interface Condition {
        boolean holds() throws Exception;
    }

    private TestSupport() {
    }

    /** A fresh backend from the seed, with the app pointed at it. */
    public static Backend startBackend() throws Exception {
        // FileProvider keeps its roots in a static cache, but each test has new storage folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        Backend backend = new Backend(new File("stubs/backend/seed.json"));
        System.setProperty("webPort", String.valueOf(backend.start(0)));
        RequestHttp.loadServerConfigFromAssets(RuntimeEnvironment.getApplication(), true);
        return backend;
    }

    /** Runs the main looper until the condition holds, or fails after ten seconds. */
    public static void await(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not reached in time");
    }
}
