package com.huawei.cdc.notification;

import java.io.IOException;
import java.util.Locale;

/**
 * Makes the notification client named by a sink's notification.type setting.
 */
public final class NotificationFactory {

    /**
     * The type that sends each message to the Kafka topic named by the channel.
     */
    public static final String KAFKA_TYPE = "kafka";

    private NotificationFactory() {
    }

    /**
     * Creates a notification client.
     *
     * @param type the notification type
     * @return the client
     * @throws IOException if the type is not supported
     */
    public static INotification createNotificationClient(String type) throws IOException {
        if (type != null && KAFKA_TYPE.equals(type.trim().toLowerCase(Locale.ROOT))) {
            return new KafkaNotification();
        }
        throw new IOException("Unsupported notification type: " + type);
    }
}
