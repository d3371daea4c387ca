package com.ellefen.cloud.message.lib;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * ThreadFactory whose threads are named by a prefix and a running number, e.g. "pool-OPAS-thread-1".
 */
public class c implements ThreadFactory
{
	private final String prefix;
	private final AtomicInteger number = new AtomicInteger(1);

	public c(String prefix)
	{
		this.prefix = prefix;
	}

	@Override
	public Thread newThread(Runnable r)
	{
		Thread t = new Thread(r, prefix + "thread-" + number.getAndIncrement());
		if (t.isDaemon())
			t.setDaemon(false);
		if (Thread.NORM_PRIORITY != t.getPriority())
			t.setPriority(Thread.NORM_PRIORITY);
		return t;
	}
}
