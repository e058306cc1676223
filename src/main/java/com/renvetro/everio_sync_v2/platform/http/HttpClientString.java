/*
 * Reads an HTTP response body into a String for the template base class, which passes in the
 * response stream and the expected body length. The body is read in chunks into a growing byte
 * stream, and the running byte total is reported after each chunk. The bytes are decoded once the
 * stream ends, and a failed read yields null.
 */
package com.renvetro.everio_sync_v2.platform.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * HTTP通信String用クラス
 */
public class HttpClientString extends HttpClientTemplate<String>
{
	/**
	 * Upper bound on the chunk buffer. A known length below it shrinks the buffer to that length:
	 * 300 gives a 300-byte buffer, while 0, a negative length or 5000 gives 1024 bytes.
	 */
	private static final int BUFFER_SIZE_MAX = 1024;

	/**
	 * コンストラクタ
	 */
	public HttpClientString()
	{
		super();
	}

    /**
     * HTTP受信Body → バッファ 変換メソッド<br>
     * Listnerにコールバックを発行しながら受信ボディを読み出す。
     * @param in HTTPレスポンスの入力ストリーム
     * @param type バッファ型判定用
     * @param length 受信ボディ長
     * @return 正常:変換後のバッファ 異常:null
     */
    @Override
	protected String readBodyToTemplate(InputStream in, String type, long length)
    {
    	/** 戻り値(正常:変換後のバッファ 異常:null) */
		String ret = null;
    	/** 受信バッファ */
    	byte[] rxBufferTemp = new byte[((0 < length) && (BUFFER_SIZE_MAX > length)) ? (int)length : BUFFER_SIZE_MAX];
    	/** 受信データ量 */
		int compSize = 0;
        /** 受信データ一時格納用本体 */
		ByteArrayOutputStream out = null;

        if (rxBufferTemp != null)
        {
    		try
    		{
    			out = new ByteArrayOutputStream();
		        while (true)
		        {
		        	// 読み出し
		        	int readSize = in.read(rxBufferTemp, 0, rxBufferTemp.length);
		        	if (readSize > 0)
		        	{
		        		// 読み出しデータを結合
		        		out.write(rxBufferTemp, 0, readSize);
		        		// Running total since the first chunk, so the progress callback gets
		        		// cumulative bytes, not the size of this chunk.
		        		compSize += readSize;
		                // コールバック発行
		                callOnResponseProgress(compSize, null);
		        	}
		        	else if (readSize == -1)
		        	{	// 読み出し完了
	    				break;
		        	}
		        }
    		}
    		catch(NegativeArraySizeException e)
    		{
    			// Dropping the stream makes any partly read body come back as null.
    			out = null;
    		}
    		catch(IOException e)
    		{
    			out = null;
    		}
    		catch(IllegalStateException e)
    		{
    			out = null;
    		}
        }

        if (out != null)
        {
        	// ByteArrayOutputStream.toString decodes the bytes with the platform default charset.
        	ret = out.toString();
        }

        return ret;
    }
}
