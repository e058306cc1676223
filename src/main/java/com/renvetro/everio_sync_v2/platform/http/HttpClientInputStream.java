/*
 * Reads the whole response body into memory and returns it as a ByteArrayInputStream, so the data
 * stays readable after the connection is released. Any read error yields null.
 */
package com.renvetro.everio_sync_v2.platform.http;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class HttpClientInputStream extends HttpClientTemplate<InputStream>{

	private static final int BUFFER_SIZE_MAX = 1024;

	@Override
	protected InputStream readBodyToTemplate(InputStream in_is, String type, long bodySize) {
		InputStream ret = null;
		ByteArrayOutputStream bos = null;
		int readSize;
		byte[] rxBufferTemp;
		
		int bufSize = BUFFER_SIZE_MAX;
		// Uses the same buffer rule as the downloader: a known length below 1024 sets the size,
		// and otherwise 1024 is used.
		if((0 < bodySize) && (BUFFER_SIZE_MAX > bodySize)){
			bufSize = (int)bodySize;
		}
		
		rxBufferTemp = new byte[bufSize];
		
		if(rxBufferTemp != null){
			
			try{
				// Read the response data until end of stream.
				bos = new ByteArrayOutputStream();
				do{
					readSize = in_is.read(rxBufferTemp, 0, bufSize);
					if (readSize > 0){
						bos.write(rxBufferTemp, 0, readSize);
					}
				}while(readSize != -1);
			}catch(NegativeArraySizeException e){
				bos = null;
			}catch(IOException e){
				bos = null;
			}catch(IllegalStateException e){
				bos = null;
			}
			
			if(bos != null){
				ret = new ByteArrayInputStream(bos.toByteArray());
			}
		}

		return ret;
	}
}
