/*
 * Decides whether an incoming board event still needs a read report and, if so, sends it through
 * the connection state, either on the calling thread or through a shared pool. handleReadReport
 * filters the event and wraps it in a SendReadReport runnable. That runnable looks up the friend
 * id and sends the report; when the send succeeds, it sets the event to status 4 and stores it.
 */
package com.belmevia.sdk.lib.messaging.read;

import com.belmevia.lib.androidlog.Ln;
import com.belmevia.sdk.lib.common.BoardEventType;
import com.belmevia.sdk.lib.messaging.transfer.ConnectionState;
import com.belmevia.sdk.lib.tools.util.StringUtils;
import com.belmevia.sdk.pub.db.data.SCBoardEventData;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ReadReportHandler {
	private static ReadReportHandler instance = new ReadReportHandler();
	/**
	 * Static, so every handler instance shares it and at most eight asynchronous read reports run
	 * at once.
	 */
	private static ExecutorService executor = Executors.newFixedThreadPool(8);
	
	public static ReadReportHandler getInstance(){
		return new ReadReportHandler();
	}

	/**
	 * Returns false for null data, outgoing messages or calls, events without an id, and statuses
	 * other than 2, 0 or -1. For an eligible event with async set, it returns true at once, before
	 * any send is tried; otherwise it returns whether the send succeeded.
	 */
	public final boolean handleReadReport(SCBoardEventData data, boolean async) {
		boolean result = false; 
		if(data == null) {
			Ln.w("fc_tmp", "* * * Warning: ReadReportHandler.onHandleReadReport() - data is null!");
			return result;
		}
		
		Ln.d("fc_tmp", "ReadReportHandler.onHandleReadReport()");
		if (data != null && 
			data.getManager().getEventType() != BoardEventType.MessageOut && 
			data.getManager().getEventType() != BoardEventType.CallOut &&
			!StringUtils.isEmpty(data.getId())) {
			int status = data.getManager().getStatus();
			Ln.d("fc_tmp", "ReadReportHandler.onHandleReadReport() - status: %d", status);
			// only these states still need a read report
			switch (status) {
			case 2:
			case 0:
			case -1:
				result = true;
				final SendReadReport report = new SendReadReport(data);
				Ln.d("fc_tmp","ReadReportHandler.onHandleReadReport() - sendReadReport: %d / %s / %s", 
						status,
						data.getDescription(),
						data.getId());
				if(async) {
					// The report is handed to the pool from a new thread, so the caller does not
					// wait even for the submission.
					new Thread() {
						@Override
						public void run() {
							executor.execute(report);
						} 
					}.start();
					
				} else {
					report.run();
					result = report.isSent();
				}
				
				break;
			default:
				// ignore
				break;
			}
		} else {
			Ln.d("fc_tmp", "ReadReportHandler.onHandleReadReport() - not for this message: %s", data == null ? "null" : data.getDescription());
		}
		
		return result;
		
	}
	
	private final class SendReadReport implements Runnable {
		private final SCBoardEventData data;
		boolean sent;
		
		public SendReadReport(SCBoardEventData data){
			this.sent = false;
			this.data = data;
		}
		
		@Override
		public final void run() {
			if(data == null){
				Ln.w("fc_tmp", "* * * Warning: ReadReportHandler.SendReadReport() - data is null!");
			} else {
				String userid = data.getManager().getFriendId();
				if (StringUtils.isEmpty(userid)){
					Ln.w("fc_tmp", "* * * Warning: ReadReportHandler.SendReadReport() - userid is null!");
				} else {
					boolean sent = ConnectionState.getInstance().sendReadReport(userid, data.getId());
					
					if(sent){
						data.setStatus(4);
						data.getManager().storeSelf(false);
						Ln.d("fc_tmp", "ReadReportHandler.SendReadReport: %d -----> %d; %s", data.getStatus(), 4, data.getDescription());
					} else {
						Ln.d("fc_tmp", "* * * ReadReportHandler.SendReadReport: sending read report faild for message: %s", data.getId());
					}
					
					// Recorded only after a send attempt; with null data or an empty friend id it
					// stays false, which a synchronous caller reads through isSent.
					this.sent = sent;
					
				}
			}
		}
		
		public final boolean isSent() {
			return this.sent;
		}
		
		
	}

}
