/*
 * Stand-in for the socket library the project is built on: written from the project's calls, not
 * the library itself.
 */
package cn.lanroren.isocket.protocol;

import java.util.List;

/**
 * One layer of the wire format. A write runs the layers in the order they were added and ends in
 * a ByteBuffer; a read runs them in reverse, starting from the bytes read.
 */
public interface Protocol {

    Object encode(Object msg);

    /**
     * Returns the whole messages held in data. The first layer of a read gets the connection's
     * buffer of bytes read and leaves what is not yet a whole message in it.
     */
    List<Object> decode(Object data);

}
