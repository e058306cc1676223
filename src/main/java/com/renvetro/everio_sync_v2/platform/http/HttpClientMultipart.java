/*
 * Parses a multipart/x-mixed-replace response as a stream of parts. The boundary text comes from
 * the content type, and then the body is scanned line by line. readBoundaryFromBody skips ahead to
 * the next boundary line, and makeHttpEntityFromBody reads that part's headers and exactly
 * Content-length bytes. Each part is passed to the progress callback as its length and an
 * InputStream over its bytes. Scanning stops at the end marker, at end of stream, on an IO error,
 * or on a part with no content type or no positive length. readBodyToTemplate returns null, so
 * parts reach the caller only through the callback.
 */
package com.renvetro.everio_sync_v2.platform.http;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.entity.BasicHttpEntity;

public class HttpClientMultipart extends HttpClientTemplate<String> {

	private static final String TAG = "EVERIO "+HttpClientMultipart.class.getSimpleName();
	private static final boolean D = false;
	
	private static final String RESPONSE = "OK";
	
	/**
	 * The media type match is case-sensitive, and spaces are allowed around the '='.
	 */
	private static final Pattern PTN_MULTIPART = Pattern.compile("multipart/x-mixed-replace; *boundary *= *");
	private static final Pattern PTN_CONTENT_TYPE = Pattern.compile("Content-type *: *.*", Pattern.CASE_INSENSITIVE);
	private static final Pattern PTN_CONTENT_LENGTH = Pattern.compile("Content-length *: *.*", Pattern.CASE_INSENSITIVE);
	private static final Pattern PTN_NUMBERS = Pattern.compile("[0-9]+");
	
	private static final int READ_CHUNK_SIZE = 1024;
	
	@Override
	protected String readBodyToTemplate(InputStream in_is, String type, long bodySize) {
		String ret = null;
		DataInputStream dataIn;
		String boundary;
		Pattern ptnBoundary;
		Pattern ptnBoundaryEnd;
		
		boundary = getBoundaryFromType(type);
		if(boundary != null){
			// The boundary text is matched literally with find, so any line that contains it counts.
			ptnBoundary = Pattern.compile(Pattern.quote(boundary));
			// The closing marker is the boundary followed by "--"; seeing it ends the part loop.
			ptnBoundaryEnd = Pattern.compile(Pattern.quote(boundary+"--"));

			try {
				dataIn = new DataInputStream(in_is);
				// Each part is delivered through the progress callback.
				while(readBoundaryFromBody(ptnBoundary, ptnBoundaryEnd, dataIn)){
					HttpEntity multipartEntity;
					multipartEntity = makeHttpEntityFromBody(dataIn);

					if(multipartEntity == null){
						break;
					}
					callOnResponseProgress(multipartEntity.getContentLength(), multipartEntity.getContent());
				}
			} catch (IOException e) {
			}
		}

		return ret;
	}

	private String getBoundaryFromHeader(HttpEntity entity){
		String ret = null;

		String contentType;

		// To get multipart data, parse response header.
		if((entity != null) && (null != (contentType = entity.getContentType().getValue())) && (PTN_MULTIPART.matcher(contentType).find())){
			String[] contentSplit;
			if(null != (contentSplit = contentType.split("=", 2))){
				if(2 <= contentSplit.length){
					ret = new String(contentSplit[1]);
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Splits at the first '='. For example, "multipart/x-mixed-replace;boundary=frame" gives
	 * "frame". A null type or any other type gives null, and then no body is read.
	 */
	private String getBoundaryFromType(String type){
		String ret = null;

		if((null != (type)) && (PTN_MULTIPART.matcher(type).find())){
			String[] contentSplit;
			if(null != (contentSplit = type.split("=", 2))){
				if(2 <= contentSplit.length){
					ret = new String(contentSplit[1]);
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Returns true on a line holding the boundary, and false on the end marker, end of stream, or
	 * an IOException. Lines before the boundary are discarded.
	 */
	private boolean readBoundaryFromBody(Pattern boundary, Pattern boundaryEnd, DataInputStream dataIn){
		boolean ret = false;
		String bufLine;
		
		// Parse response data body.
		do{
			try {
				// Retrieve till the start of multipart.
				bufLine = dataIn.readLine();
			} catch (IOException e) {
				break;
			}
			
			if(null == bufLine){
				break;
			}
			
			// The end marker also holds the plain boundary, so it is checked first.
			if((boundaryEnd.matcher(bufLine).find())){
				break;
			}else if((boundary.matcher(bufLine).find())){
				ret = true;
				break;
			}else{
				// Not process the other boundaries.
			}
		}while(true);

		return ret;
	}
	
	/**
	 * Reads header lines up to the first empty line or end of stream. "Content-type: image/jpeg"
	 * gives "image/jpeg", the text between the first and second colon. "Content-length: 5120"
	 * gives 5120, the first digit run on the line. A digit run too large for an int leaves the
	 * length at 0.
	 */
	private HttpEntity makeHttpEntityFromBody(DataInputStream dataIn){
		BasicHttpEntity ret = null;
		String bufLine;
		String contentType = null;
		Matcher matcher = null;
		int contentLength = 0;

		try {
			// Read the part headers till the empty line.
			do{
				bufLine = dataIn.readLine();
				
				if((null == bufLine) || (0 == bufLine.length())){
					break;
				}
				
				// Extract content type from header.
				matcher = PTN_CONTENT_TYPE.matcher(bufLine);
				if(matcher.find()){
					contentType = (matcher.group().split(":"))[1].trim();
				}else{
					matcher = null;
				}
				
				// Extract content length from header.
				if((matcher == null) && (PTN_CONTENT_LENGTH.matcher(bufLine).find())){
					Matcher numberMatcher = PTN_NUMBERS.matcher(bufLine);
					if(numberMatcher.find()){
						try {
							contentLength = Integer.parseInt(numberMatcher.group());
						} catch (NumberFormatException e) {
							contentLength = 0;
						}
					}
				}
			}while(true);

			// Without a type or with a length of 0 or less, null is returned, and the caller's
			// loop stops.
			if(contentType != null){
				if(contentLength > 0){
					byte[] data = readPartData(dataIn, contentLength);

					InputStream temp = new ByteArrayInputStream(data);
					ret = new BasicHttpEntity();
					ret.setContentLength(contentLength);
					ret.setContentType(contentType);
					ret.setContent(temp);
				}
			}
		} catch (IOException e) {
			ret = null;
		}
		
		return ret;
	}
	
	/**
	 * Loops because one read may return fewer bytes than asked. For example, length 2500 reads at
	 * most 1024, 1024, then 452. An early end of stream throws EOFException, which
	 * makeHttpEntityFromBody turns into null.
	 */
	private static byte[] readPartData(DataInputStream dataIn, int length) throws IOException {
		int chunk = Math.min(length, READ_CHUNK_SIZE);
		ByteArrayOutputStream bos = new ByteArrayOutputStream(chunk);
		byte[] buf = new byte[chunk];
		int remaining = length;
		while(remaining > 0){
			int readSize = dataIn.read(buf, 0, Math.min(remaining, buf.length));
			if(readSize < 0){
				throw new EOFException();
			}
			bos.write(buf, 0, readSize);
			remaining -= readSize;
		}
		return bos.toByteArray();
	}
}
