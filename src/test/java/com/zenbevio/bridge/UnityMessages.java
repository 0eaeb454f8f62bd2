package com.zenbevio.bridge;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLog;

/** What reached Unity: the stand-in UnityPlayer logs each message under "Unity" as "object.method: payload". */
final class UnityMessages {

    private UnityMessages() {
    }

    static List<String> all() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    static List<String> payloads(String object, String method) {
        String prefix = object + "." + method + ": ";
        List<String> found = new ArrayList<>();
        for (String message : all()) {
            if (message.startsWith(prefix)) {
                found.add(message.substring(prefix.length()));
            }
        }
        return found;
    }

    /** Runs the main looper until background work has sent the method count times, or ten seconds pass. */
    static List<String> await(String object, String method, int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (payloads(object, method).size() < count && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return payloads(object, method);
    }
}
