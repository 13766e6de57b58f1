/*
 * Runs a commlog check on demand: an intent whose action is LogManager's simple class name makes
 * LogManager check the commlog, and the service stops when that reports success or failure; any
 * other action leaves it running.
 */
package com.evrovan.passportsdk.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.evrovan.passportsdk.IResponseUIListener;
import com.evrovan.passportsdk.log.LogManager;

import org.json.JSONObject;

public class PassportUploadService extends Service {
	public static final String ACTION_FLAG = "com.evrovan.passport.service.upload";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// A null intent, as on a sticky restart, carries no action, so stop and ask not to be
		// restarted.
		if (intent == null) {
			finishSelf();
			return START_NOT_STICKY;
		}

		if (LogManager.class.getSimpleName().equals(intent.getAction())) {
			LogManager.getInstance(this).checkLog(LogManager.Type.commlog, new IResponseUIListener() {

				@Override
				public void onSuccess(JSONObject json) {
					finishSelf();
				}

				@Override
				public void onFail(int code, String info) {
					finishSelf();
				}
			});
		}


		return super.onStartCommand(intent, flags, startId);
	}

	public void finishSelf(){
		this.stopSelf();
	}

}
