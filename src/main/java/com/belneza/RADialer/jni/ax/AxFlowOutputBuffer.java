package com.belneza.RADialer.jni.ax;

import com.belneza.RADialer.jni.rastunnel.RASTunnel;

import java.io.IOException;

import org.apache.http.impl.io.AbstractSessionOutputBuffer;
import org.apache.http.params.HttpParams;

public class AxFlowOutputBuffer extends AbstractSessionOutputBuffer 
{
	private AxFlowOutputStream stream				= null;
	
	/**
	 * Session output buffer that writes its data through a tunnel flow.
	 * @param tunnel instances.
	 * @param flowId is use to send data through this flow.
	 * @param buffersize is size of buffer though which the data will be sent.
	 * @param params are for buffered communication.
	 * @throws IOException if an input/output error occurs on I/O.
	 */
    public AxFlowOutputBuffer(final RASTunnel tunnel, final int flowId, final int buffersize, final HttpParams params) throws IOException {
        super();
        
        if (flowId == -1 || tunnel == null) {
        	throw new IllegalArgumentException("Flow may not be null");
        }
        int size = buffersize;
        if (buffersize < 1024) {
        	// set it to buffersize to approxomately 5k
        	size = 5000;
        }
        
    	this.stream = new AxFlowOutputStream(tunnel, flowId);

    	// Initialize this to generic output stream.
        init(this.stream, size, params);
	}
    
    public void close() throws IOException {
        stream.close();
    }
    
}
