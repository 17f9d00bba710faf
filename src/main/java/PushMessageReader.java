/*
 * Reads a pending push message: for each push connection with input waiting, opens it and, if it
 * is a MessageConnection, receives one message, taking text as is and decoding binary bytes with
 * the platform default charset. Returns the last payload read, or null.
 */
import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class PushMessageReader {

    public static String readPushMessage() {
        String messageData = null;

        String[] pushEntries = PushRegistry.listConnections(true);
        for (int i = 0; pushEntries != null && i < pushEntries.length; ++i) {

            MessageConnection connection;
            Connection nextConn = null;
            try {
                // Open a message connection.
                nextConn = Connector.open(pushEntries[i]);
                if (nextConn instanceof MessageConnection) {
                    connection = (MessageConnection) nextConn;

                    // receive blocks until a message arrives; an IOException skips to the next
                    // entry.
                    Message msg = connection.receive();

                    if (msg instanceof TextMessage) {
                        TextMessage incoming = (TextMessage) msg;
                        messageData = incoming.getPayloadText();
                    } else if (msg instanceof BinaryMessage) {
                        BinaryMessage incoming = (BinaryMessage) msg;
                        messageData = new String(incoming.getPayloadData());
                    }
                }
            } catch (IOException io) {
            } finally {
                // Runs for every entry, including when open threw and nextConn is still null.
                StreamUtils.closeQuietly(nextConn);
            }
        }

        return messageData;
    }

}
