package com.huawei.cdc.notification;

/**
 * A client that tells a channel about the files a sink has finished writing.
 */
public interface INotification {

    /**
     * Sends one message to the channel.
     *
     * @param channel where the message goes
     * @param message the message text
     */
    void sendData(String channel, String message);

    /**
     * Releases the client.
     */
    void close();
}
