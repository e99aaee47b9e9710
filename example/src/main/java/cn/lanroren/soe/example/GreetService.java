/*
 * A provider service that reads the request body as a string and sends "hello, " plus that body
 * back over the provider's own connection.
 */
package cn.lanroren.soe.example;

import cn.lanroren.soe.client.Consts;
import cn.lanroren.soe.client.protocol.SoeObject;
import cn.lanroren.soe.client.provider.BaseService;

import java.nio.charset.StandardCharsets;

/**
 * Named in services.xml: answers "hello, <body>" to the sender.
 */
public class GreetService extends BaseService {

    public void greet(SoeObject request) {
        // The reply copies the request's funcId and msgId, so the caller sees the same ids it
        // sent.
        SoeObject reply = request.makeResponse(request.getFuncId(), Consts.MESSAGE_TYPE_STRING, request.getMsgId());
        reply.setBody(("hello, " + request.getBodyAsString()).getBytes(StandardCharsets.UTF_8));
        getContext().send(reply);
    }
}
