/*
 * Keeps the SIP connection alive while Wi-Fi is enabled, driven by a repeating wake-up alarm.
 * initInstance or init builds a broadcast PendingIntent that targets this receiver and registers
 * for online-status changes. The first Online status after init schedules the alarm. Each alarm
 * reaches onReceive, which starts a WorkerThread; when Wi-Fi is enabled, that thread takes the
 * call-timer lock, runs handleHeartbeat on the static singleton and releases the lock in its
 * finally block. stop cancels the alarm and releases the lock.
 */
package com.belmevia.sdk.pub.broadcast;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.SystemClock;

import com.actai.sip.SipHandler;
import com.belmevia.lib.androidlog.Ln;
import com.belmevia.sdk.lib.messaging.transfer.ConnectionState;
import com.belmevia.sdk.lib.messaging.transfer.ManagerLocator;
import com.belmevia.sdk.lib.sip.SipMediator;
import com.belmevia.sdk.lib.util.network.CallTimerHooks;
import com.belmevia.sdk.lib.util.OnlineStatus;
import com.belmevia.sdk.pub.data.IDataChangedListener;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class WifiConnectionGuard extends BroadcastReceiver implements IDataChangedListener<OnlineStatus> {
	/**
	 * Measured in seconds, the unit init expects; onDataChanged multiplies the interval by 1000 to
	 * get the alarm period.
	 */
	public final static int DEFAULT_HEARTBEAT_INTERVAL = 30;

	/**
	 * Shared by onDataChanged, which schedules its PendingIntent, and by each WorkerThread;
	 * initInstance replaces it on every call.
	 */
	private static WifiConnectionGuard __instance;

	private AlarmManager _alarmMgr;
	private PendingIntent _pendingIntent;
	/**
	 * Heartbeat period in seconds, used both as the alarm period and as the argument to
	 * sendOptions.
	 */
	private int _alarmInterval;
	private final byte[] _pingBbuffer= new byte[16];
	private DatagramSocket _socket;	
	private DatagramPacket _packet;
	private InetAddress _pingAddress;	
	private int _pingPort;

	/**
	 * Together with _hasStarted, this gates onDataChanged so the alarm is scheduled only after
	 * init and only once per init.
	 */
	private boolean _isInitialized = false;
	private boolean _hasStarted = false;
	
	/**
	 * Lazily creates an instance without calling init, so a WorkerThread can still reach
	 * handleHeartbeat when no singleton exists yet.
	 */
	public static WifiConnectionGuard instance() {
		if (__instance == null) {
			__instance = new WifiConnectionGuard();
		}
		return __instance;
	}

	/**
	 * Always builds a new instance and makes it the singleton, even when one already exists.
	 */
	public static WifiConnectionGuard initInstance(Context context, int intervall) {
		__instance = new WifiConnectionGuard();
		__instance.init(context, intervall);
		return __instance;
	}

	/**
	 * Acts only on a non-mobile connection: it sets a 120000 ms (two-minute) timeout and starts
	 * the hooks. Exceptions are only logged, so a failed lock does not stop the heartbeat that
	 * follows.
	 */
	public static void lock() {
		try{
			if(ConnectionState.getInstance() != null && !ConnectionState.getInstance().isMobile()){
				CallTimerHooks.getInstance().setTimeout(120000L);
				CallTimerHooks.getInstance().start();
			}
		}catch(Exception e){
			Ln.e("fc_wifi", "Error getting Lock: %s", e.getMessage());
		}

	}
	/**
	 * Mirrors lock under the same non-mobile condition, cancelling and then releasing the hooks;
	 * it has no try/catch, so exceptions reach the caller.
	 */
	public static void unlock() {
		if(ConnectionState.getInstance() != null && !ConnectionState.getInstance().isMobile()){
			CallTimerHooks.getInstance().cancel();
			CallTimerHooks.getInstance().release();
		}
	}

	
	public WifiConnectionGuard init(final Context context, int intervall) {
		Ln.d("fc_wifi", "WifiConnectionGuard.init() - interval: %d", intervall);
		// Clearing the flag first makes onDataChanged ignore status updates while the fields are
		// being replaced.
		_isInitialized = false;		
		// Runs while _pendingIntent still belongs to any previous setup, so that earlier alarm is
		// cancelled before the intent is rebuilt.
		stop();
		// Resetting this lets the next Online status schedule the alarm again with the new
		// interval.
		_hasStarted = false;

		_alarmInterval = intervall;
		_alarmMgr  = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);


		final Intent intent = new Intent(context, WifiConnectionGuard.class);
		// Request code 0 and the same explicit intent yield the same PendingIntent each time;
		// FLAG_UPDATE_CURRENT updates it in place rather than creating a second one.
		_pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);		
		_isInitialized = true;


		// From here on, status changes arrive in onDataChanged, which starts the alarm.
		ManagerLocator.getRichMessageManager().addDataChangedListener(this, true);
		return this;
	}

	public boolean isInitialized() { return _isInitialized; }
	
	public void stop() {
		Ln.d("fc_wifi", "WifiConnectionGuard.stop()");
		try {			
			unlock();

			// Before any init, _alarmMgr is null and only the lock is released.
			if (_alarmMgr != null) {
				_alarmMgr.cancel(_pendingIntent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// onReceive runs on the main thread, so the DNS lookup and network send in handleHeartbeat
		// are moved to a new thread.
		final WorkerThread t = new WorkerThread(context);
		t.start();
	}

	/**
	 * Resolves the SIP proxy host and calls sendOptions only when resolution succeeds and the port
	 * is non-zero. A failed lookup throws, is caught below and skips the send.
	 */
	private void handleHeartbeat() {
		final SipHandler sipHandler = SipMediator.getSipHandler();
		if(sipHandler == null) {
			Ln.w("fc_wifi", "* * * Warning: WifiConnectionGuard.handleHeartbeat() - sipHandler is null");
			return;
		}

		
		try {


			InetAddress address = InetAddress.getByName(sipHandler.getSipProxy());
			int port = sipHandler.getSipPort();
			Ln.d("fc_wifi", "WifiConnectionGuard.handleHeartbeat() - address: %s, port: %d", address, port);

			if(address != null && port != 0) {
				final boolean success = sipHandler.sendOptions(_alarmInterval);
				Ln.d("fc_wifi", "WifiConnectionGuard.handleHeartbeat() - success: %b", success);
			}

			Ln.d("fc_wifi", "WifiConnectionGuard.handleHeartbeat() - done");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private class WorkerThread extends Thread {
		private final Context _context;

		public WorkerThread(Context context) {
			_context = context;
		}

		@Override
		public void run() {
			try {
				Ln.d("fc_wifi", "WifiConnectionGuard: %s", "Alarm received");


				WifiManager wmgr = (WifiManager)_context.getSystemService(Context.WIFI_SERVICE); 

				if(wmgr.isWifiEnabled()) {

					WifiConnectionGuard.lock();

					WifiConnectionGuard.instance().handleHeartbeat();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs even when Wi-Fi was off or the heartbeat threw, so the lock never outlives
				// one alarm.
				WifiConnectionGuard.unlock();
			}
		}
	}


	@Override
	public void onDataChanged(OnlineStatus data) {
		// Starts the alarm at most once per init(), and only after init().
		if(data != null && !_hasStarted && _isInitialized) {	
			if(data == OnlineStatus.Online) {
				Ln.d("fc_wifi", "Starting repeating alarm....");

				// The first alarm fires immediately, because the trigger time is the current
				// elapsed time; for example, an interval of 30 gives a 30000 ms period.
				// ELAPSED_REALTIME_WAKEUP wakes the device for each alarm.
				_alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 
						SystemClock.elapsedRealtime(), 
						_alarmInterval * 1000,				
						__instance._pendingIntent);
				// Later Online updates leave the scheduled alarm untouched until init resets this
				// flag.
				_hasStarted = true;
			}

		}		
	}
}
