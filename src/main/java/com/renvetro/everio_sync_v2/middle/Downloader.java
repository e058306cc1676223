package com.renvetro.everio_sync_v2.middle;

import com.renvetro.everio_sync_v2.middle.webapi.CommandBuilder;
import com.renvetro.everio_sync_v2.middle.webapi.MediaDownloadHttpImpl;
import com.renvetro.everio_sync_v2.middle.webapi.RemoconHttpImpl;
import com.renvetro.everio_sync_v2.middle.webapi.StartTransferHttpImpl;
import com.renvetro.everio_sync_v2.middle.webapi.TransferStatusHttpImpl;
import com.renvetro.everio_sync_v2.platform.http.HttpClientDownloader;
import com.renvetro.everio_sync_v2.platform.http.HttpClientString;
import com.renvetro.everio_sync_v2.platform.media.MediaFileBuilder;
import com.renvetro.everio_sync_v2.platform.media.MediaScanner;
import com.renvetro.everio_sync_v2.platform.storage.ExternalStorage;

import java.io.File;

/**
 * Fetches one media file from the camera: StartAvTransfer, then GetAvTransferStatus polls while
 * the camera prepares the file (transcode progress), then the GET of the path it names (download
 * progress), then the file is moved into the picture or movie folder and scanned into the media
 * store. A job ends in exactly one of onFinished (with the media store uri), onErrorFinished or
 * onStopFinished. Callbacks come on the HTTP clients' threads, the scanner's thread, or (for
 * onStopFinished with no job) the thread that calls stop.
 */
public class Downloader {

	public interface Callback {

		/** The camera prepares the file. */
		void onProgressTranscode(int progress, int max);

		/** The file is being received. */
		void onProgressDownload(int progress, int max);

		/**
		 * The file is saved and in the media store.
		 *
		 * @param uri media store uri of the file, never null
		 */
		void onFinished(String uri);

		/**
		 * The job failed.
		 *
		 * @param code ERROR_SIZE (0) when the phone has too little space, another value otherwise
		 */
		void onErrorFinished(int code);

		/** The job was stopped, or stop was called with no job. */
		void onStopFinished();
	}

	/** onErrorFinished code: the camera reported too little free space. */
	private static final int ERROR_SIZE = 0;
	/** onErrorFinished code: any other failure. */
	private static final int ERROR_FAILED = -1;

	private final HttpClientString http;
	private final HttpClientDownloader downloader;
	private final MediaScanner scanner;
	private final Callback callback;

	/** The job that may report, or null when idle. */
	private Job current;

	public Downloader(HttpClientString http, HttpClientDownloader dl, MediaScanner scanner, Callback cb) {
		this.http = http;
		this.downloader = dl;
		this.scanner = scanner;
		this.callback = cb;
	}

	/**
	 * Starts fetching one file.
	 *
	 * @param index the camera's IndexNum of the media
	 * @param startPoint first second to transfer (videos)
	 * @param duration seconds to transfer (videos)
	 * @param mime requested type in the command's quoted form, e.g. WebApi.MIME_TYPE_IMAGE
	 * @param reso resolution for cameras other than C2R, e.g. "640x360"
	 * @return false if a job is running or the request could not be sent; no callback follows
	 */
	public boolean start(int index, int startPoint, int duration, String mime, String reso) {
		Job job;
		synchronized (this) {
			if (current != null) {
				return false;
			}
			job = new Job();
			current = job;
		}
		// Free space goes in KB, the unit ExternalStorage.getSizeKB keeps within int range.
		boolean ret = job.startFunc.start(index, startPoint, duration, ExternalStorage.getSizeKB(), mime, reso);
		if (!ret) {
			job.end();
		}
		return ret;
	}

	/**
	 * Stops the running job and always reports onStopFinished: the camera is told to cancel the
	 * transfer (CancelAvTransfer) and the report follows its answer; with no job, or if the
	 * cancel cannot be sent, it comes at once. A reply of the stopped job that is still on its
	 * way is ignored.
	 */
	public void stop() {
		Job job;
		synchronized (this) {
			job = current;
			current = null;
		}
		if (job != null) {
			// The poll of the camera's preparation ends; a stop reply it gives is ignored.
			job.statusFunc.stop();
			if (job.cancelFunc.request_direct(CommandBuilder.toStringCancelAvTransfer())) {
				return;
			}
		}
		callback.onStopFinished();
	}

	/**
	 * One transfer. It owns fresh request objects, because a status poll cannot be started again
	 * once it has ended. Each request object has its own callback, since their callbacks share
	 * method names.
	 */
	private class Job {

		final StartTransferHttpImpl startFunc = new StartTransferHttpImpl(http, new StartCallback());
		final TransferStatusHttpImpl statusFunc = new TransferStatusHttpImpl(http, new StatusCallback());
		final MediaDownloadHttpImpl downloadFunc = new MediaDownloadHttpImpl(downloader, new DownloadCallback());
		/** Sends the prepared command as it is; whatever the camera answers, the stop is reported. */
		final RemoconHttpImpl cancelFunc = new RemoconHttpImpl(http, new RemoconHttpImpl.Callback() {
			@Override
			public void onResponsed(boolean success) {
				callback.onStopFinished();
			}

			@Override
			public void onErrorResponsed(int type, int code) {
				callback.onStopFinished();
			}
		});

		boolean isCurrent() {
			synchronized (Downloader.this) {
				return current == this;
			}
		}

		/**
		 * Makes the job idle if it is still the current one.
		 *
		 * @return true if it was, so its end may be reported
		 */
		boolean end() {
			synchronized (Downloader.this) {
				boolean ret = (current == this);
				if (ret) {
					current = null;
				}
				return ret;
			}
		}

		void fail(int code) {
			if (end()) {
				callback.onErrorFinished(code);
			}
		}

		/** StartAvTransfer */
		private class StartCallback implements StartTransferHttpImpl.Callback {

			/* null means the camera refused */
			@Override
			public void onResponsed(String type) {
				if (isCurrent()) {
					if ((type == null) || !statusFunc.start()) {
						fail(ERROR_FAILED);
					}
				}
			}

			@Override
			public void onErrorResponsed(int type, int code) {
				fail(ERROR_FAILED);
			}
		}

		/** GetAvTransferStatus polls */
		private class StatusCallback implements TransferStatusHttpImpl.Callback {

			/* The file is ready at path, or the poll failed (null) */
			@Override
			public void onResponsed(String path) {
				if (isCurrent()) {
					if ((path == null) || !downloadFunc.get(path)) {
						fail(ERROR_FAILED);
					}
				}
			}

			@Override
			public void onResponsedErrorSize() {
				fail(ERROR_SIZE);
			}

			@Override
			public void onResponseProgress(int progress, int max) {
				if (isCurrent()) {
					callback.onProgressTranscode(progress, max);
				}
			}
		}

		/** GET of the prepared file, then saving and scanning it */
		private class DownloadCallback implements MediaDownloadHttpImpl.Callback, MediaScanner.Callback {

			@Override
			public void onResponseProgress(int progress, int max) {
				if (isCurrent()) {
					callback.onProgressDownload(progress, max);
				}
			}

			/* The temporary file and the reply's Content-Type, which MediaFileBuilder checks */
			@Override
			public void onResponsed(File data, String mimeType) {
				if (isCurrent()) {
					File file = MediaFileBuilder.update(data, mimeType);
					if ((file == null) || !scanner.scan(file.getPath(), mimeType, this)) {
						fail(ERROR_FAILED);
					}
				}
			}

			@Override
			public void onErrorResponsed(int type, int code) {
				fail(ERROR_FAILED);
			}

			/* null when the media store did not take the file; never handed on */
			@Override
			public void onCompleted(String uri) {
				if (uri == null) {
					fail(ERROR_FAILED);
				} else if (end()) {
					callback.onFinished(uri);
				}
			}
		}
	}
}
