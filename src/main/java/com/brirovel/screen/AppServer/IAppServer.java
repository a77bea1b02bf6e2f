/*
 * Implemented by RpcService, whose serve() opens its socket on a new thread.
 */
package com.brirovel.screen.AppServer;

/**
 * A server of the app that runs on its own thread: serve() starts it and returns, stop() ends it.
 */
public interface IAppServer {
    void serve();

    void stop();
}
