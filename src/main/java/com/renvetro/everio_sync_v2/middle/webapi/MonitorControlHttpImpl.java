/*
 * Starts and stops the camera monitor with HTTP POSTs, keeping one request in flight at a time
 * through a small synchronized state. startRequest and stopRequest each move the state from IDLE
 * to START or STOP before posting, and back to IDLE if the post cannot be sent. Every response
 * override reads the state, resets it to IDLE and then acts on the old value. A start reply is
 * parsed for the video and audio paths, and a stop reply for success. Errors are reported as start
 * or stop failures according to which request was pending.
 */
package com.renvetro.everio_sync_v2.middle.webapi;

import com.renvetro.everio_sync_v2.platform.http.HttpBaseFunction;
import com.renvetro.everio_sync_v2.platform.http.HttpClientString;

/**
 * モニター開始/停止コマンドHttp通信実装クラス
 *
 */
public class MonitorControlHttpImpl extends HttpBaseFunction{

	private static final String TAG = "EVERIO MonitorControlHttpImpl";
	private static final boolean D = false;

	private final MonitorControlHttpImpl.Callback callback;
	/**
	 * Records which command is pending; it is the only thing that tells the shared response
	 * handlers whether a reply belongs to a start or a stop.
	 */
	private final State state = new State();

	public MonitorControlHttpImpl(HttpClientString client, Callback cb) {
		super(client);
		callback = cb;
	}

	public boolean startRequest(){
		boolean ret = false;
		// Either request is accepted only from IDLE, so a stop issued while a start is pending
		// returns false.
		if(state.get() == State.IDLE){
			// The state is set before posting so that the handlers see START once the reply comes
			// in.
			state.set(State.START);
			String[] cmdset = CommandBuilder.toStringStartMonitor();
			if(cmdset!=null){
				ret = requestPost(cmdset, 0L);
			}
			// Restoring IDLE when nothing was sent lets the caller try again.
			if(!ret){
				state.set(State.IDLE);
			}
		}
		return ret;
	}

	public boolean stopRequest(){
		boolean ret = false;
		if(state.get() == State.IDLE){
			state.set(State.STOP);
			String[] cmdset = CommandBuilder.toStringStopMonitor();
			if(cmdset!=null){
				ret = requestPost(cmdset, 0L);
			}
			if(!ret){
				state.set(State.IDLE);
			}
		}
		return ret;
	}

	@Override
	public void onRequestError(){
		super.onRequestError();
		// コールバック
		int stateTemp = state.get();
		state.set(State.IDLE);
		switch(stateTemp){
		case State.START:
			if(callback!=null) callback.onErrorResponsed(Callback.ERROR_START_FAILED, 0);
			break;
		case State.STOP:
			if(callback!=null) callback.onErrorResponsed(Callback.ERROR_STOP_FAILED, 0);
			break;
		default:
			if(callback!=null) callback.onErrorResponsed(Callback.ERROR_REQUEST, 0);
			break;
		}
	}

	@Override
	public void onResponseError(int code){
		super.onResponseError(code);
		// コールバック
		int stateTemp = state.get();
		state.set(State.IDLE);
		switch(stateTemp){
		case State.START:
			if(callback!=null) callback.onErrorResponsed(Callback.ERROR_START_FAILED, code);
			break;
		case State.STOP:
			if(callback!=null) callback.onErrorResponsed(Callback.ERROR_STOP_FAILED, code);
			break;
		default:
			if(callback!=null) callback.onErrorResponsed(0, code);
			break;
		}
	}

	@Override
	public void onResponseCompleted(Object data){
		super.onResponseCompleted(data);
		// コールバック
		int stateTemp = state.get();
		state.set(State.IDLE);
		switch(stateTemp){
		case State.START:
			onResponseStartControl(data);
			break;
		case State.STOP:
			onResponseStopControl(data);
			break;
		default:
			if(callback!=null) callback.onErrorResponsed(Callback.ERROR_RESPONSE, 200);
			break;
		}
	}

	/**
	 * The callback always fires, even for an unparseable reply, which then gives null paths and
	 * isImpossible false; success is not checked here, unlike the stop handler.
	 */
	private void onResponseStartControl(Object data){
		CommandParser parser = null;
		boolean isImpossible = false;
		String mjpegPath = null;
		String audioPath = null;
		if(data instanceof String){
			try{
				parser = new CommandParser((String)data);
			}catch(IllegalArgumentException e){
			}
		}
		if(parser!=null){
			isImpossible = parser.isImpossible();
			mjpegPath = parser.getMonitorVideoPath();
			audioPath = parser.getMonitorAudioPath();
		}
		if(callback!=null) callback.onStartRequested(mjpegPath, audioPath, isImpossible);
	}

	/**
	 * Reports true only for a parsed monitor-stop reply that succeeded; anything else reports
	 * false rather than an error.
	 */
	private void onResponseStopControl(Object data){
		CommandParser parser = null;
		boolean isSuccees = false;
		if(data instanceof String){
			try{
				parser = new CommandParser((String)data);
			}catch(IllegalArgumentException e){
			}
		}
		if(parser!=null){
			if(parser.isMonitorStop()){
				if(parser.isSuccess()){
					isSuccees = true;
				}
			}
		}
		if(callback!=null) callback.onStopRequested(isSuccees);
	}

	public interface Callback extends HttpBaseFunction.Callback{
		public static final int ERROR_START_FAILED = 10;
		public static final int ERROR_STOP_FAILED = 11;

		void onStartRequested(String mjpegPath, String audioPath, boolean isImpossible);
		void onStopRequested(boolean isSuccess);
	}

	/**
	 * get and set are synchronized, so each single read or write of the value happens under the
	 * object's lock and is visible across threads.
	 */
	private class State{
		public static final int IDLE = 0;
		public static final int START = 1;
		public static final int STOP = 2;
		private int state = IDLE;
		public State(){
			state = IDLE;
		}
		public synchronized void set(int s){
			state = s;
		}
		public synchronized int get(){
			return state;
		}
	}
}
