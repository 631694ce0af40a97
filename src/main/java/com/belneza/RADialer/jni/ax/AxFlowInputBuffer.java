/*
 * Session input buffer that reads HTTP data from one tunnel flow through an AxFlowInputStream and
 * closes that stream on close.
 */
package com.belneza.RADialer.jni.ax;

import com.belneza.RADialer.jni.rastunnel.RASTunnel;

import java.io.IOException;

import org.apache.http.impl.io.AbstractSessionInputBuffer;
import org.apache.http.params.HttpParams;

public class AxFlowInputBuffer
extends AbstractSessionInputBuffer
{
    private AxFlowInputStream stream = null;

    public AxFlowInputBuffer(RASTunnel mTunnel, int flow, int buffersize, HttpParams params)
            throws IOException
    {

        if (flow == -1) {
            throw new IllegalArgumentException("Socket may not be null");
        }
        // Sizes below 2048, including the 0 passed by AxFlowHttpClientConnection, are raised to
        // 2048.
        if (buffersize < 2048)
        {
            buffersize = 2048;
        }

        stream = new AxFlowInputStream(mTunnel, flow);

        init(stream, buffersize, params);
    }

    public boolean isDataAvailable(int timeout) throws IOException {
        // Always reports data as available, without checking the flow or waiting for the timeout.
        return true;
    }

    public void close() throws IOException
    {
        stream.close();
    }
}
