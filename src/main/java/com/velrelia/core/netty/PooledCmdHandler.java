/*
 * Dispatches each request path to a @Cmd method on one shared instance per handler class and runs
 * the call on a bounded thread pool. Subclasses register paths with addRequestHandler. They
 * receive unknown paths, handler exceptions and pool overflow through the abstract callbacks.
 */
package com.velrelia.core.netty;

import cn.hutool.core.util.ReflectUtil;

import com.alibaba.fastjson.JSONObject;

import io.netty.channel.ChannelHandlerAdapter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class PooledCmdHandler {
    private final ThreadPoolExecutor pool;
    private final Map<Class<?>, Object> instances = new ConcurrentHashMap<>();
    private final Map<String, Method> methods = new ConcurrentHashMap<>();

    public PooledCmdHandler(int corePoolSize, int maxPoolSize, int maxTaskSize) {
        // Threads above corePoolSize stop after 60 idle seconds. The queue holds maxTaskSize
        // tasks, and threads beyond the core start only once it is full.
        pool = new ThreadPoolExecutor(corePoolSize, maxPoolSize, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>(maxTaskSize));
    }

    public void addRequestHandler(String cmd, Class<?> c) {
        // One instance serves every path of its class, concurrently from pool threads.
        instances.computeIfAbsent(c, k -> ReflectUtil.newInstance(k));
        for (Method m : c.getMethods()) {
            Cmd ann = m.getAnnotation(Cmd.class);
            // Only a method whose annotation equals cmd is stored; a later match for the same path
            // replaces an earlier one.
            if (ann != null && ann.value().equals(cmd)) {
                methods.put(cmd, m);
            }
        }
    }

    public void handleRequest(User user, String cmd, JSONObject params) {
        Method m = methods.get(cmd);
        if (m == null) {
            caughtLogicException(user, cmd, params, new IllegalArgumentException("no handler for " + cmd));
            return;
        }
        try {
            pool.execute(() -> {
                try {
                    m.invoke(instances.get(m.getDeclaringClass()), user, params);
                } catch (Exception e) {
                    // Unwraps InvocationTargetException so the subclass sees the handler's own
                    // exception.
                    caughtLogicException(user, cmd, params, e instanceof InvocationTargetException ? e.getCause() : e);
                }
            });
        } catch (RejectedExecutionException e) {
            // Raised when all maxPoolSize threads are busy and the queue is full.
            handleOutOfMaxTaskSize(user, cmd, params);
        }
    }

    public abstract void init();

    public abstract void sessionCreated(User user, ChannelHandlerAdapter adapter);

    public abstract void sessionRemoved(User user, ChannelHandlerAdapter adapter);

    public abstract void handleOutOfMaxTaskSize(User user, String cmd, JSONObject params);

    public abstract void caughtLogicException(User user, String cmd, JSONObject params, Throwable e);
}
