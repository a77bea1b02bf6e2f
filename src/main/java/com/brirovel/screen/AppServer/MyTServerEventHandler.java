/*
 * Hooks into a Thrift server's event callbacks only to write debug lines through MyLog, and keeps
 * no state of its own.
 */
package com.brirovel.screen.AppServer;

import com.brirovel.screen.Tools.MyLog;

import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.server.ServerContext;
import org.apache.thrift.server.TServerEventHandler;
import org.apache.thrift.transport.TTransport;

/**
 * Logs the Thrift server's life: start, and each PC client that connects and leaves.
 */
public class MyTServerEventHandler implements TServerEventHandler {

    @Override
    public void preServe() {
        MyLog.debug("Thrift server is serving");
    }

    @Override
    public ServerContext createContext(TProtocol input, TProtocol output) {
        MyLog.debug("Thrift client connected");
        // No per-connection context is kept, so the ServerContext later passed to deleteContext
        // and processContext is the null returned here.
        return null;
    }

    @Override
    public void deleteContext(ServerContext serverContext, TProtocol input, TProtocol output) {
        MyLog.debug("Thrift client left");
    }

    /**
     * Does nothing per call, since nothing is tracked between calls.
     */
    @Override
    public void processContext(ServerContext serverContext, TTransport inputTransport,
                               TTransport outputTransport) {
    }
}
