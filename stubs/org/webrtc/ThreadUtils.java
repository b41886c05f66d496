// Stand-in for WebRTC's thread helpers: runs work at the front of a handler's queue and waits for it.
package org.webrtc;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

public class ThreadUtils {
    public static <V> V invokeAtFrontUninterruptibly(Handler handler, Callable<V> callable) {
        Object[] result = new Object[1];
        Throwable[] failure = new Throwable[1];
        Runnable work = () -> {
            try {
                result[0] = callable.call();
            } catch (Throwable t) {
                failure[0] = t;
            }
        };
        if (handler.getLooper() == Looper.myLooper()) {
            work.run();
        } else {
            CountDownLatch done = new CountDownLatch(1);
            handler.postAtFrontOfQueue(() -> {
                work.run();
                done.countDown();
            });
            boolean interrupted = false;
            while (true) {
                try {
                    done.await();
                    break;
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
        // This stub rethrows a RuntimeException or Error unchanged, while WebRTC wraps a failure
        // in a new RuntimeException.
        if (failure[0] instanceof RuntimeException) {
            throw (RuntimeException) failure[0];
        }
        if (failure[0] instanceof Error) {
            throw (Error) failure[0];
        }
        if (failure[0] != null) {
            throw new RuntimeException(failure[0]);
        }
        @SuppressWarnings("unchecked")
        V value = (V) result[0];
        return value;
    }

    public static void invokeAtFrontUninterruptibly(Handler handler, Runnable runnable) {
        invokeAtFrontUninterruptibly(handler, () -> {
            runnable.run();
            return null;
        });
    }
}
