/*
 * Streams an HTTP response body into a temporary file named download_temp and returns that file.
 * After each chunk it reports the running byte count through the progress callback. A short write
 * closes the file and returns null, and a read failure deletes the file and also returns null.
 * deinit removes the same file after the base teardown.
 */
package com.renvetro.everio_sync_v2.platform.http;

import com.renvetro.everio_sync_v2.platform.storage.TempFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class HttpClientDownloader extends HttpClientTemplate<File>{
	
	private static final String TAG = "EVERIO "+HttpClientDownloader.class.getSimpleName();
	private static final boolean D = false;
	
	/**
	 * Temp file name.
	 */
	private static final String FILE_NAME = "download_temp";
	
	private static final int BUFFER_SIZE_MAX = 1024;

	@Override
	protected File readBodyToTemplate(InputStream in_is, String type, long bodySize) {
		File ret = null;
		TempFile tempFile = new TempFile(FILE_NAME);
		int readSize;
		int compSize = 0;
		byte[] rxBufferTemp;
		
		tempFile.open();
		
		int bufSize = BUFFER_SIZE_MAX;
		// Sizes the buffer to the body when the length is known and smaller: a bodySize of 300
		// gives 300 bytes, while 0, a negative value, or 1024 and above gives 1024.
		if((0 < bodySize) && (BUFFER_SIZE_MAX > bodySize)){
			bufSize = (int)bodySize;
		}
		
		rxBufferTemp = new byte[bufSize];
		
		if(rxBufferTemp != null){
			try{
				// Read the response data until end of stream.
				do{
					// A read of 0 bytes writes nothing and keeps looping, and only -1 (end of
					// stream) ends the loop.
					readSize = in_is.read(rxBufferTemp, 0, bufSize);
					if (readSize > 0){
						int writeSize = tempFile.write(rxBufferTemp, readSize);
						if(writeSize != readSize){
							tempFile.close();
							return null;
						}
						compSize += readSize;
						
						// compSize is the total written so far, not the size of this chunk. For
						// example, chunks of 1024 and 500 report 1024, then 1524.
						callOnResponseProgress(compSize, null);
					}
				}while(readSize != -1);
				
				// Obtain the response file.
				ret = tempFile.close();
			}catch(NegativeArraySizeException e){
				tempFile.delete();
			}catch(IOException e){
				// Delete the temporary file.
				tempFile.delete();
			} catch(IllegalStateException e){
				tempFile.delete();
			}
		}
		
		return ret;
	}

	@Override
	public void deinit() {
		super.deinit();
		TempFile tempfile = new TempFile(FILE_NAME);
		if (tempfile != null){
			tempfile.delete();
		}
	}
}
