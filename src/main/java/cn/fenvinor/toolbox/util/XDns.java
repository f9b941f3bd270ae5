/*
 * OkHttp Dns that runs the system lookup on a new thread and waits for it at most the given number
 * of seconds.
 */
package cn.fenvinor.toolbox.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;

/**
 * The system lookup, given up after a timeout in seconds.
 */
public class XDns implements Dns {
    private final long mTimeout;

    public XDns(long timeoutSeconds) {
        mTimeout = timeoutSeconds;
    }

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        FutureTask<List<InetAddress>> task = new FutureTask<>(() -> Dns.SYSTEM.lookup(hostname));
        // Each lookup gets its own thread so the caller can stop waiting while the resolver call
        // still blocks.
        new Thread(task, "XDns").start();
        try {
            // A timeout, an interrupt or a lookup error all end up in the catch. A lookup failure
            // arrives wrapped in an ExecutionException and becomes the cause of the new
            // UnknownHostException.
            return task.get(mTimeout, TimeUnit.SECONDS);
        } catch (Exception e) {
            task.cancel(true);
            UnknownHostException ex = new UnknownHostException("lookup of " + hostname + " failed");
            ex.initCause(e);
            throw ex;
        }
    }
}
