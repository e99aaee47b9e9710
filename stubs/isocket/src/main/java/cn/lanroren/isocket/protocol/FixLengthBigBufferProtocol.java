/*
 * Stand-in for the socket library the project is built on: written from the project's calls, not
 * the library itself.
 */
package cn.lanroren.isocket.protocol;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Frames of any size, each prefixed with its length as a 4-byte int. A read may hold part of a
 * frame or several frames.
 */
public class FixLengthBigBufferProtocol implements Protocol {

    @Override
    public Object encode(Object msg) {
        ByteBuffer body = (ByteBuffer) msg;
        ByteBuffer frame = ByteBuffer.allocate(4 + body.remaining());
        frame.putInt(body.remaining()).put(body).flip();
        return frame;
    }

    @Override
    public List<Object> decode(Object data) {
        ByteBuffer buffer = (ByteBuffer) data;
        List<Object> frames = new ArrayList<>();
        while (buffer.remaining() >= 4 && buffer.remaining() - 4 >= buffer.getInt(buffer.position())) {
            byte[] frame = new byte[buffer.getInt()];
            buffer.get(frame);
            frames.add(ByteBuffer.wrap(frame));
        }
        return frames;
    }
}
