/*
 * Runs the Thrift service on a background thread at AppPort.SERVER_PORT_THRIFT. It uses a
 * single-threaded TSimpleServer, so client calls are handled one at a time and in order. serve
 * returns at once, and stop can end the server only after that thread has created it.
 */
package com.brirovel.screen.AppServer;

import android.content.Context;
import android.os.Handler;

import com.brirovel.screen.AppPort;
import com.brirovel.screen.AppServer.Thrift.thriftService;
import com.brirovel.screen.Tools.MyLog;

import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TSimpleServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TServerTransport;

public class ThriftServer implements IAppServer
{
    public static boolean ThriftServerIsRunning = false;

    /**
     * Volatile because it is written on the server thread and read by stop on the caller's thread.
     */
    volatile TServer mServer;
    Context mContext;
    Handler mHandler;
    
    public ThriftServer()
    {

    }
    public ThriftServer(Context ctx,Handler handler)
    {
        mContext = ctx;
        mHandler = handler;
    }

    
    public void serve()
    {
        Thread t = new Thread()
        {
            public void run()
            {
                // A fresh ThriftHandler replaces the shared static delegates each time serve runs.
                ThriftHandler hander = new ThriftHandler();
                thriftService.Processor processor = new thriftService.Processor(hander);
                try
                {
                    TServerTransport serverTransport = new TServerSocket(AppPort.SERVER_PORT_THRIFT);

                    mServer = new TSimpleServer(new TServer.Args(serverTransport).processor(processor));
                    mServer.setServerEventHandler(new MyTServerEventHandler());

                    MyLog.debug("Starting ThriftTestServer...");
                    // Blocks this thread until stop is called; a failure to bind the port lands in
                    // the catch, and the thread then exits.
                    mServer.serve();
                }
                catch (Exception e) 
                {
                    e.printStackTrace();
                }
            }
        };
        t.start();
    }
    @Override
    public void stop()
    {
        MyLog.debug("stop ThriftTestServer...");
        // If stop runs before the server thread has assigned mServer, nothing is stopped.
        if(mServer!=null)
            mServer.stop();
    }

}
