// Stand-in for the platform's message push sender (websocket messages to a page): every message sent is kept, in order.
package kd.bos.msgjet;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class MsgSender {

    private static final Log logger = LogFactory.getLog(MsgSender.class);

    private final List<String[]> sent = new ArrayList<>();

    public synchronized void send(String id, String message) {
        logger.info("message to {}: {}", id, message);
        sent.add(new String[] { id, message });
    }

    /** The messages sent so far, each {id, message}. */
    public synchronized List<String[]> getSent() {
        return new ArrayList<>(sent);
    }
}
