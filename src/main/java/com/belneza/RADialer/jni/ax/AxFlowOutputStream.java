package com.belneza.RADialer.jni.ax;

import com.belneza.RADialer.jni.rastunnel.RASTunnel;

import java.io.IOException;
import java.io.OutputStream;

public class AxFlowOutputStream extends OutputStream 
{
	private RASTunnel 			m_tunnel = null;
	private int 				m_flowID = -1;
	byte[]						mData = null;
	public boolean 				send = false;
	
	/**
	* Constructs an output stream on the flow {@code flow}. Writing to the
	* output stream causes the data to be sent through the flow.
	* 
	* @param tunnel
	*            Tunnel instance used to read the given flow.
	* @param flow
	*            Id of the flow which will be written.
	*/
	public AxFlowOutputStream(final RASTunnel tunnel, final int flow) {
		m_tunnel = tunnel;
		m_flowID = flow;
		return;
	}

	/**
	* Closes this stream.
	* 
	* @throws IOException
	*             If an error occurs attempting to close this stream.
	*/
	public void close() throws IOException {
		m_flowID = -1;
		super.close();
		return;
	}
	
	/**
	* Writes buffer.length bytes from the specified buffer array to this
	* stream. The result of the send is not checked.
	* 
	* @param buffer
	*            The buffer to write to the stream.
	* @throws IOException
	*             If the flow is not open.
	* @throws NullPointerException
	*             If {@code buffer} is {@code null}.
	* @see #write(byte[],int,int)
	*/
	public void write(byte[] buffer) throws IOException 
	{
		if (m_flowID == -1) {
			throw new IOException("The flow is not open. m_flowID=-1");
		}
		m_tunnel.sendFlow(m_flowID, buffer, buffer.length);
		
		return;
	}

	/**
	* Writes count bytes from the byte array {@code buffer} starting at
	* position {@code offset} to this stream.
	* 
	* @param buffer
	*            The buffer to write to the stream.
	* @param offset
	*            The index of the first byte in {@code buffer} to write.
	* @param count
	*            The number of bytes from {@code buffer} to write to this
	*            stream.
	* @throws IOException
	*             If an error occurs attempting to write to this stream.
	* @throws IndexOutOfBoundsException
	*             If {@code count < 0 || offset + count > 
	*             buffer.length}.
	*/
	public void write(byte[] buffer, int offset, int count) throws IOException 
	{
		if (buffer == null) {
			throw new NullPointerException("buffer == null");
		}
		
		if (m_flowID == -1) {
			throw new IOException("Flow is not open. m_flowID=-1");
		}

		if ((offset < 0 || offset > buffer.length)
				|| (count < 0 || count > (buffer.length - offset))) {
			throw new ArrayIndexOutOfBoundsException();
		}
		
		if (offset != 0) {
			byte[] tosend = new byte[count];
			System.arraycopy(buffer, offset, tosend, 0, count);
			if (!m_tunnel.sendFlow(m_flowID, tosend, count)) {
				throw new IOException("Error: failed to send data.");
			}
		}
		else {
			if (!m_tunnel.sendFlow(m_flowID, buffer, count)) {
				throw new IOException("Error: failed to send data.");
			}
		}
	}

	/**
	* Single bytes are not sent; this method does nothing.
	*
	* @param oneByte
	*            The byte to be written.
	* @throws IOException
	*             Never thrown.
	*/
	public void write(int oneByte) throws IOException {
		return;
	}
}
