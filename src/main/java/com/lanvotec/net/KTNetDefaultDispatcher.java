/*
 * Runs network requests on a shared thread pool and delivers their results. dispatchRequest
 * records a request in activeRequests and queues a DispatchTask. executeRequest then tries each
 * registered NetConnector, then NetCacheManager, then a lazily built HTTP connector. It parses the
 * response with the request's MIME and model parsers, passes the outcome to the cache and the
 * response handlers, and calls dispatchResponse on the request. cancelTasksByTag cancels matching
 * requests both in the executor queue and in activeRequests.
 */
package com.lanvotec.net;

import android.annotation.SuppressLint;
import android.os.Build;

import com.lanvotec.util.KTLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class KTNetDefaultDispatcher {

	private NetCacheManager cache = new NetCacheManager();

	/**
	 * Tried in insertion order in executeRequest; the first non-null response wins, and the cache
	 * and network are not consulted.
	 */
	private ArrayList<NetConnector> requestHandlers = new ArrayList<NetConnector>();

	private ArrayList<ResponseCallback> responseHandlers = new ArrayList<ResponseCallback>();
	private ConnectorProxy connector;

	/**
	 * Built on first use; the method is synchronized so concurrent pool threads share one
	 * ConnectorProxy.
	 */
	private synchronized ConnectorProxy getConnector() {
		if (connector == null) {
			connector = new ConnectorProxy(new HttpTransport());
		}
		return connector;
	}

	// request queue
	private CopyOnWriteArrayList<KTNetRequest> activeRequests = new CopyOnWriteArrayList<KTNetRequest>();

	/**
	 * Static, so every dispatcher instance shares one pool and one waiting queue.
	 */
	private static ThreadPoolExecutor executor;

	@SuppressLint("NewApi")
	private static synchronized ThreadPoolExecutor getExecutor() {
		if (executor == null) {
			// With 2 core threads, at most 3 threads and a 50-slot queue, tasks wait once two
			// threads are busy. A third thread starts only when the queue is full. A submission
			// while three threads run and 50 tasks wait is rejected with
			// RejectedExecutionException, which dispatchRequest catches.
			executor = new ThreadPoolExecutor(2, 3, 10, TimeUnit.SECONDS,
					new ArrayBlockingQueue<Runnable>(50));

			// allowCoreThreadTimeOut needs API level 9, so only from there do the two core threads
			// also end after 10 idle seconds.
			if (Build.VERSION.SDK_INT > 8) {
			    executor.allowCoreThreadTimeOut(true);
			}
			executor.setThreadFactory(new ThreadFactory() {

                @Override
                public Thread newThread(Runnable runnable) {
                    return new Thread(runnable,"ElmeTia Network Thread");
                }
            });
		}
		return executor;
	}

	class DispatchTask implements Runnable {

		KTNetRequest request;

		DispatchTask(KTNetRequest request) {
			this.request = request;
		}

		@Override
		public void run() {
			executeRequest(request, false);
		}

	}

	/**
	 * Returns false only for a null request, and true otherwise, even when the request ran on the
	 * caller's thread after a rejection.
	 */
	public boolean dispatchRequest(KTNetRequest request) {
		if (request == null) {
			return false;
		}

		ExecutorService executor = getExecutor();
		DispatchTask task = new DispatchTask(request);

		synchronized (activeRequests) {
			try {
				activeRequests.add(request);
				RequestTracer.trace(request, "addedTask");
				executor.execute(task);
			} catch (Exception e) {
				activeRequests.remove(request);
				RequestTracer.trace(request, "removedTask-QueueOverFlow");
				// On rejection the request runs here, on the caller's thread, with network access
				// skipped, so only request handlers and the cache can answer. If neither can, the
				// parsers receive a null response.
				executeRequest(request, true);
			}

			// Finished and cancelled requests are dropped only here and in cancelTasksByTag, so
			// completed requests stay listed until the next dispatch.
			pruneFinishedRequests();
		}

		return true;
	}

	private synchronized void pruneFinishedRequests() {
		ArrayList<KTNetRequest> tmp = null;
		for (KTNetRequest request : activeRequests) {
			if (request.isCancelled() || request.isFinished()) {
				if (tmp == null) {
					tmp = new ArrayList<KTNetRequest>();
				}
				tmp.add(request);
			}
		}

		if (tmp != null) {
			for (KTNetRequest request : tmp) {
				activeRequests.remove(request);
			}
		}

	}

	/**
	 * execute the task AND dispatch result
	 * 
	 * @param request
	 * @param skipNetworkConnecting
	 *            whether exclude connecting from server. When
	 *            skipNetworkConnecting is true, will skip attempt to get non
	 *            cached data from server.
	 */
	private boolean executeRequest(final KTNetRequest request, boolean skipNetworkConnecting) {
		// check parser
		if (request.getModelParser() == null) {
			// Without a model parser the request fails at once with null payloads, and nothing
			// reaches the cache or the handlers.
			request.dispatchResponse(false, null, null);
			return false;
		}
		KTNetResponse response = null;
		if (requestHandlers != null) {
			for (NetConnector handler : requestHandlers) {
				response = handler.loadResponse(request);
				if (response != null) {
					break;
				}
			}
		}

		if (response == null && cache != null) {
			response = cache.loadResponse(request);
		}

		boolean isGetResponseFromServer = false;
		// A null response from every earlier source leads to a network call, unless the request
		// came from the rejection path.
		if (response == null && !skipNetworkConnecting) {
			isGetResponseFromServer = true;
			RequestTracer.trace(request, "connect");

			long startTime = System.currentTimeMillis();
			response = getConnector().loadResponse(request);
			long endTime = System.currentTimeMillis();
			if (KTLog.isLogOn()) {
				RequestTracer.traceDetail(request, "duration", ((endTime - startTime) + "ms"));
			}
			RequestTracer.trace(request, "response");
		}

		Object mimeData = null;
		boolean success = false;
		Object successObj = null;
		Object failureObj = null;

		// parse data
		KTNetMIMEDataParser mimeParser = request.getMIMEDataParser();
		if (mimeParser != null) {
			mimeData = mimeParser.parseMIMEData(request, response);
		}

		// parse model
		KTNetModelParser parser = request.getModelParser();
		success = parser.checkSuccess(request, response, mimeData);
		if (success) {
			successObj = parser.parseSuccessModel(request, response, mimeData);
		} else {
			failureObj = parser.parseFailureModel(request, response, mimeData);
		}

		if (cache != null) {
			cache.saveResponse(request, response, mimeData, success, successObj, failureObj);
			// The flag is set at the end of this method after a cached result has been delivered.
			// On that second pass the fresh response only updates the cache; the response handlers
			// and the request's callbacks are skipped.
			if (request.getBooleanExtra("DefaultHandler.updateForCache", false)) {
				return true;
			}
		}

		if (responseHandlers != null) {
			for (ResponseCallback handler : responseHandlers) {
				handler.saveResponse(request, response, mimeData, success, successObj, failureObj);
			}
		}

		request.dispatchResponse(success, successObj, failureObj);

		// Example: a response served from a handler or the cache for a request with cache enabled
		// and background update is delivered first. The same request is then flagged, forced to
		// update and dispatched again, so the pool fetches fresh data for the cache.
		if (success && !isGetResponseFromServer && request instanceof CacheableRequest) {
			CacheableRequest r = (CacheableRequest) request;
			if (r.isCacheEnabled() && r.isUpdateInBackground()) {
				request.putExtra("DefaultHandler.updateForCache", true);
				r.setForceUpdate(true);
				dispatchRequest(request);
			}
		}
		return false;
	}

	/**
	 * use handler to override default request action
	 */
	public void addRequestHandler(NetConnector handler) {
		// Null and already-registered handlers are ignored, so each handler is tried once per
		// request.
		if (handler != null && !requestHandlers.contains(handler)) {
			requestHandlers.add(handler);
		}
	}

	/**
	 * Each handler sees every parsed outcome except the refresh-only second pass; duplicates and
	 * null are ignored.
	 */
	public void addResponseHandler(ResponseCallback handler) {
		if (handler != null && !responseHandlers.contains(handler)) {
			responseHandlers.add(handler);
		}
	}

	/**
	 * Always returns false.
	 */
	public boolean dispatchResponse(KTNetRequest request, KTNetResponse response) {
		return false;
	}

	/**
	 * Removes matching tasks that are still waiting in the executor queue, then cancels matching
	 * requests in activeRequests, which may already be running.
	 */
	public void cancelTasksByTag(int tag) {
		// cancel tasks in queue
		ThreadPoolExecutor excutor = getExecutor();
		BlockingQueue<Runnable> queue = excutor.getQueue();
		Iterator<Runnable> iter = queue.iterator();
		ArrayList<DispatchTask> tmp = null;
		while (iter.hasNext()) {
			// The cast holds because this class only ever submits DispatchTask objects to the
			// executor.
			DispatchTask task = (DispatchTask) iter.next();
			KTNetRequest request = task.request;
			if (request.getTag() == tag) {
				RequestTracer.trace(request, "cancelFromWaitingQueue");
				request.cancel();
				if (tmp == null) {
					tmp = new ArrayList<DispatchTask>();
				}
				tmp.add(task);
			}
		}

		if (tmp != null) {
			// Matches are collected during iteration and removed afterwards; a task that started
			// meanwhile is still cancelled but is no longer removed from the queue.
			for (DispatchTask task : tmp) {
				queue.remove(task);
			}
			tmp.clear();
		}

		synchronized (activeRequests) {
			// cancel tasks in active list
			KTLog.d("KTNetResponseDispatcher", "KTNet- debug cancel task");
			ArrayList<KTNetRequest> tmp2 = null;
			for (KTNetRequest request : activeRequests) {
				if (request.getTag() == tag) {
					request.cancel();
					RequestTracer.trace(request, "cancelFromTaskList");
					if (tmp2 == null) {
						tmp2 = new ArrayList<KTNetRequest>();
					}
					tmp2.add(request);
				}
			}
			if (tmp2 != null) {
				for (KTNetRequest request : tmp2) {
					activeRequests.remove(request);
				}
			}
		}
	}
}
