/*
 * Base for server fetch tasks that run as Callable<JSONObject>. Subclasses share the stored
 * Context and a sessionId that only some of them fill in. They report failures through
 * FetcherException, which carries the TransportResult and a flag saying whether a cached response
 * may be used instead.
 */
package com.belrarex.zula.model.fetcher_methods;

import android.content.Context;

import com.belrarex.zula.model.server_interface.transport.TransportResult;

import java.util.concurrent.Callable;

import org.json.JSONObject;

public abstract class FetcherMethod implements Callable<JSONObject>
{
	protected Context context;
	protected String sessionId;
	
	public FetcherMethod(Context contextHolder)
	{
		context = contextHolder;
	}
	
	/**
	 * This is an inner class, not a static one, so it can only be created from a FetcherMethod
	 * instance, as FetchSessionToken does.
	 */
	public class FetcherException extends RuntimeException
	{
		/**
		 * Defaults to false, so a FetcherException is treated as not recoverable from cache unless
		 * the setter says otherwise.
		 */
		private boolean recoverableByCacheRequest = false;
		TransportResult transportResult;

		public FetcherException(String s, TransportResult transportResult)
		{
			super(s);
			this.transportResult = transportResult;
		}
		
		public TransportResult getTransportResult()
		{
			return transportResult;
		}

		public FetcherException setRecoverableByCacheRequest(boolean flag)
		{
			recoverableByCacheRequest = flag;
			return this;
		}
		
		public boolean isRecoverableByCacheRequest()
		{
			return recoverableByCacheRequest;
		}
	}
}
