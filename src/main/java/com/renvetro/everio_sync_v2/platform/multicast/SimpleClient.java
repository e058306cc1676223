/*
 * Sends one UDP datagram to an address and hands every reply datagram to a Callback as a trimmed
 * string. request builds the packet and starts a RequestImpl thread. That thread runs retry
 * rounds, each a send followed by listening until a receive times out, then closes its socket and
 * calls onFinished. Only one request thread may be alive per client, and abort ends it early by
 * closing its socket.
 */
package com.renvetro.everio_sync_v2.platform.multicast;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;

public class SimpleClient {

	private static final boolean DEBUG = false;
	private static final String TAG = "EVERIO SimpleClient";

	public static final int REQUEST_SUCCESS = 0;
	public static final int REQUEST_ERROR_STATE = 1;
	public static final int REQUEST_ERROR_SOCKET = 2;
	public static final int REQUEST_UNKNOWN = -1;

	public interface Callback {
		void onResponse(String response);
		void onFinished();
	}

	private class RequestImpl extends Thread {

		byte[] rxBuffer = new byte[rxBufferSize];
		DatagramPacket rxPacket = new DatagramPacket(rxBuffer, rxBuffer.length);
		DatagramPacket txPacket = null;
		MulticastSocket socket = null;
		int retryCount = 0;

		public RequestImpl(DatagramPacket tx, int retry) throws SocketException, IOException {
			txPacket = tx;
			retryCount = retry;
			// The socket is bound locally to the destination port, which is also the source port
			// of each datagram it sends.
			socket = new MulticastSocket(txPacket.getPort());
			socket.setSoTimeout(timeoutMillis);
			socket.setTimeToLive(timeToLive);
		}

		public void run() {
			// With retry 3, a 1000 ms timeout and no replies, the thread takes about three
			// seconds: each round sends, then receive blocks until the timeout ends it. A retry of
			// zero or less sends nothing and goes straight to onFinished.
			for (int i = 0; i < retryCount; ++i) {
				if (send()) {
					receive();
				}
			}

			abort();

			if (callback != null) {
				callback.onFinished();
			}
		}

		public void abort() {
			retryCount = 0;
			// Closing the socket makes a blocked receive throw, and zeroing retryCount stops any
			// further rounds.
			socket.close();
		}

		private boolean send() {
			boolean ret = false;

			try {
				socket.send(txPacket);
				ret = true;

			} catch (SocketException e) {
			} catch (IOException e) {
			}

			return ret;
		}

		private void receive() {
			try {
				String response = null;
				// Collect responses until the socket times out or is closed
				while (!socket.isClosed()) {

					// Zeroing first means the unused tail of the buffer is all zero bytes, which
					// trim strips, so no bytes of a longer earlier reply remain in a shorter one.
					Arrays.fill(rxPacket.getData(), (byte) 0);
					socket.receive(rxPacket);

					response = new String(rxPacket.getData()).trim();

					if (callback != null) {
						callback.onResponse(response);
					}
				}

			} catch (IOException e) {
			}
		}
	}

	private final Callback callback;
	private RequestImpl thread;

	private final InetAddress address;
	private final int port;
	private final int timeoutMillis;
	private final int rxBufferSize;
	private final int timeToLive;

	public SimpleClient(String addr, int pt, int to, int size, int ttl, Callback cb) throws UnknownHostException {

		if (addr != null) {
			address = InetAddress.getByName(addr);
		} else {
			address = null;
		}
		port = pt;
		timeoutMillis = to;
		rxBufferSize = size;

		// Clamped to 0..255; for example 300 becomes 255 and -4 becomes 0.
		if ( ttl < 0 ){
			ttl = 0;
		}else if ( ttl > 255 ){
			ttl = 255;
		}
		timeToLive = ttl;

		callback = cb;
		thread = null;

	}

	public int request(String req, int retry) {
		int ret = REQUEST_UNKNOWN;

		if (req != null && req.length() > 0 && address != null) {

			byte[] request = req.getBytes();
			DatagramPacket txPacket = new DatagramPacket(request, request.length, address, port);

			if (thread != null && thread.isAlive()) {
				ret = REQUEST_ERROR_STATE;
			} else {
				ret = REQUEST_ERROR_STATE;
				try {
					thread = new RequestImpl(txPacket, retry);
					thread.start();
					ret = REQUEST_SUCCESS;
				} catch (IllegalThreadStateException e) {
				} catch (IOException e) {
					ret = REQUEST_ERROR_SOCKET;
				}
			}
		}

		return ret;
	}

	public void abort() {
		if (thread != null) {
			if (thread.isAlive()) {
				thread.abort();
			}
			thread = null;
		}
	}
}
