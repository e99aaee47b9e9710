package cn.lanroren.soe.router.protocol;

import cn.lanroren.soe.router.Consts;

import com.alibaba.fastjson.JSON;

import java.nio.charset.StandardCharsets;

/**
 * One message: the addresses of both ends (app id and sn), the function id, the message id that a
 * reply carries back, the body type and the body.
 */
public class SoeObject {

    private short toId;
    private byte toSn;
    private short fromId;
    private byte fromSn;
    private short funcId;
    private int msgId;
    private byte type;
    private byte[] body = new byte[0];

    public SoeObject() {
    }

    /**
     * A String body is sent as UTF-8, anything else as JSON.
     */
    public SoeObject(short funcId, Object body) {
        this.funcId = funcId;
        if (body instanceof String) {
            this.type = Consts.MESSAGE_TYPE_STRING;
            this.body = ((String) body).getBytes(StandardCharsets.UTF_8);
        } else {
            this.type = Consts.MESSAGE_TYPE_JSON;
            this.body = JSON.toJSONBytes(body);
        }
    }

    /**
     * An empty reply addressed back to the sender of this message.
     */
    public SoeObject makeResponse(short funcId, byte type, int msgId) {
        SoeObject response = new SoeObject();
        response.toId = this.fromId;
        response.toSn = this.fromSn;
        response.fromId = this.toId;
        response.fromSn = this.toSn;
        response.funcId = funcId;
        response.type = type;
        response.msgId = msgId;
        return response;
    }

    public String getBodyAsString() {
        return new String(body, StandardCharsets.UTF_8);
    }

    public short getToId() {
        return toId;
    }

    public void setToId(short toId) {
        this.toId = toId;
    }

    public byte getToSn() {
        return toSn;
    }

    public void setToSn(byte toSn) {
        this.toSn = toSn;
    }

    public short getFromId() {
        return fromId;
    }

    public void setFromId(short fromId) {
        this.fromId = fromId;
    }

    public byte getFromSn() {
        return fromSn;
    }

    public void setFromSn(byte fromSn) {
        this.fromSn = fromSn;
    }

    public short getFuncId() {
        return funcId;
    }

    public void setFuncId(short funcId) {
        this.funcId = funcId;
    }

    public int getMsgId() {
        return msgId;
    }

    public void setMsgId(int msgId) {
        this.msgId = msgId;
    }

    public byte getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }
}
