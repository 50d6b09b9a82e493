// Stand-in for the platform's message push sender (websocket messages to a page): the host has no websocket clients,
// so every message sent goes to the log.
package kd.bos.msgjet;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class MsgSender {

    private static final Log logger = LogFactory.getLog(MsgSender.class);

    public void send(String id, String message) {
        logger.info("message to {}: {}", id, message);
    }
}
