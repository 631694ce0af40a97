/*
 * Gives the Apache HttpCore client a connection whose bytes travel over a RASTunnel flow instead
 * of a socket. bind opens the flow, wraps it in an AxFlowInputBuffer and an AxFlowOutputBuffer,
 * passes them to init and only then marks the connection open. close reverses this and resets the
 * flow id to -1 so bind can run again. Methods that need the connection check it through
 * assertOpen, which fails until bind succeeds.
 */
package com.belneza.RADialer.jni.ax;

import com.belneza.RADialer.jni.rastunnel.RASTunnel;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.http.HttpInetConnection;
import org.apache.http.impl.AbstractHttpClientConnection;
import org.apache.http.io.SessionInputBuffer;
import org.apache.http.io.SessionOutputBuffer;
import org.apache.http.params.HttpParams;

public class AxFlowHttpClientConnection
extends AbstractHttpClientConnection
implements HttpInetConnection
{
    private volatile boolean open = false;
    /**
     * -1 means no flow; bind refuses to run while any other value is held.
     */
    private int m_flowID = -1;
    private String m_scheme;
    private AxFlowInputBuffer in = null;
    private AxFlowOutputBuffer out = null;
    private int m_flowType = 0;
    private RASTunnel mTunnel = new RASTunnel();
    private String m_remoteAddressFQDN = null;
    private int m_remotePort = 0;

    public AxFlowHttpClientConnection(String scheme)
    {
        m_scheme = scheme;
    }

    public AxFlowHttpClientConnection(String scheme, int flowType)
    {
        m_scheme = scheme;
        m_flowType = flowType;
    }

    public void close()
            throws IOException
    {
        // The open flag makes a second close, or shutdown after close, do nothing.
        if(this.open) {
            this.open = false;
            in.close();
            out.close();
            in=null;
            out=null;
            mTunnel.closeFlow(m_flowID);
            m_flowID = -1;
        }
    }

    public int getSocketTimeout()
    {
        // There is no socket, so there is no timeout to report.
        return 0;
    }

    public boolean isOpen()
    {
        return open;
    }

    public void setSocketTimeout(int timeout)
    {
        /* only logged for now */
        AxUtils.axLog(4, 1, String.format("setSocketTimeout timeout=%d\n", timeout));
    }

    public void shutdown()
            throws IOException
    {
        close();
    }

    protected void assertOpen()
            throws IllegalStateException
    {
        if (!this.open)
        {
            throw new IllegalStateException("Connection is not open");
        }
    }

    protected SessionInputBuffer createSessionInputBuffer(int flow, int buffersize, HttpParams params)
            throws IOException
    {
        in = new AxFlowInputBuffer(mTunnel, flow, buffersize, params);
        return in;
    }

    protected SessionOutputBuffer createSessionOutputBuffer(int flow, int buffersize, HttpParams params)
            throws IOException
    {
        out = new AxFlowOutputBuffer(mTunnel, flow, buffersize, params);
        return out;
    }

    public void bind(String remoteAddressFQDN, int remotePort, HttpParams params)
            throws IOException, IllegalArgumentException
            {
        if (m_flowID != -1)
        {
            throw new IllegalArgumentException("Flow not closed");
        }
        if (params == null) {
            throw new IllegalArgumentException("HTTP parameters may not be null");
        }


        boolean isHttps = false;

        // Only these two spellings select HTTPS; a mixed-case scheme such as "Https" is treated as
        // plain HTTP.
        if((m_scheme.equals("https")) || (m_scheme.equals("HTTPS")))
            isHttps = true;

        // -1 means no port was given, so the scheme's default of 443 or 80 is used.
        if(remotePort == -1) {
            if(isHttps)
                remotePort = 443;
            else
                remotePort = 80;
        }

        m_remotePort = remotePort;
        m_remoteAddressFQDN = new String(remoteAddressFQDN);
        // openFlow returning -1 is reported as an IOException and leaves the connection closed.
        m_flowID = mTunnel.openFlow(isHttps?56:8, m_flowType, remoteAddressFQDN, m_remotePort);

        if (m_flowID != -1)
        {
            // A buffer size of 0 is raised to 2048 by AxFlowInputBuffer.
            init(
                    createSessionInputBuffer(m_flowID, 0, params),
                    createSessionOutputBuffer(m_flowID, 0, params),
                    params);
            // Marked open only after both buffers are installed, so assertOpen keeps failing if
            // buffer creation throws.
            this.open = true;
        } else {
            throw new IOException("Flow can't be opened");
        }
    }



    public InetAddress getLocalAddress()
    {
        // There is no local socket, so there is no local address or port.
        return null;
    }

    public int getLocalPort()
    {
        return 0;
    }

    /**
     * Must run after bind, which sets the stored host. A string of one to four dot-separated
     * groups of up to three digits is parsed directly; anything else is resolved by name, and null
     * is returned if that fails.
     */
    public InetAddress getRemoteAddress()
    {
        // a host name is resolved; a dotted address is parsed into its bytes
        if (!m_remoteAddressFQDN.matches("\\d{1,3}(\\.\\d{1,3}){0,3}")) {
            try {
                return InetAddress.getByName(m_remoteAddressFQDN);
            } catch (UnknownHostException e) {
                e.printStackTrace();
                return null;
            }
        }
        byte[] addr = new byte[4];

        String[] addrArray = m_remoteAddressFQDN.split("\\.");
        for (int i=0;i<addrArray.length;i++){
            addr[i] = (byte)(Integer.parseInt(addrArray[i]) % 256);
        }

        InetAddress ia = null;
        try {
            ia = InetAddress.getByAddress(addr);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        return ia;
    }

    public int getRemotePort()
    {
        return m_remotePort;
    }
}
