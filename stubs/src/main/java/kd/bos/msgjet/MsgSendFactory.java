// Stand-in for the platform's message push factory.
package kd.bos.msgjet;

public class MsgSendFactory {

    private static final MsgSender SENDER = new MsgSender();

    public static MsgSender getSender() {
        return SENDER;
    }
}
