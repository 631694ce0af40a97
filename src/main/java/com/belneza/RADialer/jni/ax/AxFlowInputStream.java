package com.belneza.RADialer.jni.ax;

import com.belneza.RADialer.jni.rastunnel.RASTunnel;

import java.io.IOException;
import java.io.InputStream;

public class AxFlowInputStream extends InputStream 
{
    private int 		m_flowID = -1;
    private RASTunnel 	m_tunnel = null;
    
    /**
     * Constructs an input stream on the flow {@code flow}.
     * 
     * @param tunnel Tunnel instance used to read the given flow.
     * @param flow Id of the flow which will be read.
     */
    public AxFlowInputStream(RASTunnel tunnel, int flow) {
         m_tunnel = tunnel;
         m_flowID = flow;
         return;
    }

    /**
     * In general, this method should not be called. Calling this method always
     * return 0.
     */
    public int available() throws IOException {
        return 0;
    }

    /**
     * Closes this flow input stream.
     * 
     * @throws IOException
     *             If an error occurs while closing this stream.
     */
    public void close() throws IOException {
        m_flowID = -1;
        super.close();
    }

    public int read() throws IOException {
        return 0;
    }

    /**
     * Reads bytes from a flow.
     * 
     * @param buffer
     *            The byte array into which to write data.
     * @return a number indicate how many bytes read from flow.
     * @throws IOException
     *             If an error occurs while reading buffer.
     */
    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }


    /**
     * Reads {@code count} bytes from this stream and stores them in the byte
     * array {@code buffer} starting at {@code offset}. Returns the
     * number of bytes actually read.
     * 
     * @throws IndexOutOfBoundsException
     *             If {@code offset < 0 || offset >= buffer.length || count < 0 ||
     *             offset + count > buffer.length}.
     * @throws IOException
     *             If the buffer is null or the server dropped the connection.
     */
    public int read(byte[] buffer, int offset, int count) throws IOException {
		if (buffer == null) {
			throw new IOException("buffer == null");
		}

		if (count == 0) {
			return 0;
		}

		if (offset < 0 || offset >= buffer.length) {
			throw new ArrayIndexOutOfBoundsException("Offset out of bounds: " + offset);
		}

		if (count < 0 || (offset + count) > buffer.length) {
			throw new ArrayIndexOutOfBoundsException("Offset + count out of bounds: offset=" + offset + " count=" + count);
		}

	    int result = 0;
	    byte[] data = m_tunnel.readFlow(m_flowID, count);

	    if (data == null) {
	    	throw new IOException("Error: server dropped connection on reset.");
	    }
	    
	    result = data.length;	    
	    if (result > 0) {
	    	System.arraycopy(data, 0, buffer, offset, data.length);
	    }
	    
	    return result;
    }


    public long skip(long byteCount) throws IOException {
        return 0;
    }

}
