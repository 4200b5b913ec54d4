// Stand-in for the ANT+ plugin library: base of the simulated devices. Access is answered SUCCESS
// on the main looper; then the device reports once a second (Handler.postDelayed, so Robolectric's
// looper clock drives it) until its handle is closed.
package com.dsi.ant.plugins.antplus.pccbase;

import android.os.Handler;
import android.os.Looper;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

public abstract class AntPluginPcc {
	public interface IPluginAccessResultReceiver<T extends AntPluginPcc> {
		void onResultReceived(T result, RequestAccessResult resultCode, DeviceState initialDeviceState);
	}

	public interface IDeviceStateChangeReceiver {
		void onDeviceStateChange(DeviceState newDeviceState);
	}

	protected final Handler handler = new Handler(Looper.getMainLooper());

	final Runnable reportRunnable = new Runnable() {
		@Override
		public void run() {
			report(System.currentTimeMillis());
			handler.postDelayed(this, 1000);
		}
	};

	// sends one second of data to the subscribed receivers
	protected abstract void report(long timestamp);

	protected static <T extends AntPluginPcc> PccReleaseHandle<T> grantAccess(final T pcc, final IPluginAccessResultReceiver<T> resultReceiver) {
		pcc.handler.post(new Runnable() {
			@Override
			public void run() {
				// Always SUCCESS and TRACKING, and no state receiver is ever called; the real
				// plugin can refuse access and reports state changes.
				resultReceiver.onResultReceived(pcc, RequestAccessResult.SUCCESS, DeviceState.TRACKING);
				pcc.handler.postDelayed(pcc.reportRunnable, 1000);
			}
		});
		return new PccReleaseHandle<>(pcc);
	}

	void release() {
		handler.removeCallbacksAndMessages(null);
	}
}
