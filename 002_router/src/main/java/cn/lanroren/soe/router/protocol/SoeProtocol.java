/*
 * Encodes a SoeObject into one exactly sized heap buffer and decodes it back. encode writes the
 * seven header fields and then the body, and decode reads them in the same order. Both methods
 * must stay in step with each other and with the client's class of the same name. Splitting the
 * stream into frames is left to another protocol.
 */
package cn.lanroren.soe.router.protocol;

import cn.lanroren.isocket.protocol.Protocol;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

/**
 * A SoeObject in one frame: toId (2 bytes), toSn (1), fromId (2), fromSn (1), funcId (2), msgId (4)
 * and type (1), big-endian, then the body to the end of the frame.
 */
public class SoeProtocol implements Protocol {

    /**
     * The sum of the header fields: 2+1+2+1+2+4+1.
     */
    private static final int HEADER_SIZE = 13;

    @Override
    public Object encode(Object msg) {
        SoeObject soeObject = (SoeObject) msg;
        byte[] body = soeObject.getBody();
        ByteBuffer buffer = ByteBuffer.allocate(HEADER_SIZE + body.length);
        buffer.putShort(soeObject.getToId()).put(soeObject.getToSn());
        buffer.putShort(soeObject.getFromId()).put(soeObject.getFromSn());
        buffer.putShort(soeObject.getFuncId()).putInt(soeObject.getMsgId()).put(soeObject.getType());
        // flip moves the position back to 0 with the limit at the written size, so a reader sees
        // the whole message; a 4-byte body gives 17 bytes.
        buffer.put(body).flip();
        return buffer;
    }

    @Override
    public List<Object> decode(Object data) {
        ByteBuffer buffer = (ByteBuffer) data;
        SoeObject soeObject = new SoeObject();
        soeObject.setToId(buffer.getShort());
        soeObject.setToSn(buffer.get());
        soeObject.setFromId(buffer.getShort());
        soeObject.setFromSn(buffer.get());
        soeObject.setFuncId(buffer.getShort());
        soeObject.setMsgId(buffer.getInt());
        soeObject.setType(buffer.get());
        // The body is whatever follows the header, so the buffer must hold one message only; under
        // 13 bytes, a header read throws BufferUnderflowException.
        byte[] body = new byte[buffer.remaining()];
        buffer.get(body);
        soeObject.setBody(body);
        return Collections.singletonList(soeObject);
    }
}
