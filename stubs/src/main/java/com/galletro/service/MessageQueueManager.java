// Stands in for the hybrid data service's message-queue manager (not in the tree), through which
// the service notifies on-premise connectors: a message posted for a device id is delivered to the
// connector subscribed under that id, on its own thread.
package com.galletro.service;

import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

public class MessageQueueManager
{
	private final Map<String, BiConsumer<String, String>> subscribers = new ConcurrentHashMap<String, BiConsumer<String, String>>();

	/** Delivers (topic, message) posted for deviceId to the consumer. */
	public void subscribe(String deviceId, BiConsumer<String, String> consumer)
	{
		subscribers.put(deviceId.toUpperCase(), consumer);
	}

	public void postMessage(String topic, String message, String deviceId) throws SQLException
	{
		BiConsumer<String, String> consumer = subscribers.get(deviceId.toUpperCase());
		if (null == consumer)
			throw new SQLException("No connector subscribed for device " + deviceId + " on topic " + topic);
		Thread t = new Thread(() -> consumer.accept(topic, message), "mq-" + deviceId);
		t.setDaemon(true);
		t.start();
	}
}
