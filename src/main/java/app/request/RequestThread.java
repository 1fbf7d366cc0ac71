/*
 * Runs one fetch off the caller's thread and delivers the outcome to a handler as a message with
 * code 0. On success the Bundle is placed in the message's obj; on any exception the message
 * carries no obj.
 */
package app.request;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import logging.Logger;

class RequestThread implements Runnable{
	
	private BaseRequest request;
	private String url;
	private Handler handler;
	private Context context;
	
	public RequestThread(Context context,BaseRequest request, Handler handler, String url){
		this.request = request;
		this.url = url;
		this.context = context;
		this.handler = handler;
	}
	
	@Override
	public void run() {
		try {
			// Without a handler the fetch is skipped, since there is nowhere to deliver the
			// result.
			if(handler==null){
				return ;
			}
			Bundle responseBundle = Fetcher.fetch(context, request, url);
			Message msg = handler.obtainMessage(0);
			// 判断context是否是已结束的activity
			if (context instanceof Activity) {
				if(((Activity)context).isFinishing()){
					Logger.log("RequestThread", "context is finished !!", true);
					// The result is dropped and no message is sent.
					return;
				}
			}
			Logger.log("RequestThread", "RequestThread responseBundle ", true);
			msg.obj = responseBundle;
			handler.sendMessage(msg);
		}catch (RuntimeException e) {
			Logger.log("RequestThread", "RuntimeException", true);
			// Same code 0 as success, but obj stays unset.
			handler.sendMessage(handler.obtainMessage(0));
		}
		catch (Exception e) {
			Logger.log("RequestThread", "Exception", true);
			handler.sendMessage(handler.obtainMessage(0));
		}
	}
}
