/*
 * Stand-in for the socket library the project is built on: written from the project's calls, not
 * the library itself.
 */
package cn.lanroren.isocket.processor;

import cn.lanroren.isocket.session.Session;

/**
 * Handles each decoded message on one of the worker threads.
 */
public interface Processor<T> {

    boolean process(Session<T> session, T msg);

}
