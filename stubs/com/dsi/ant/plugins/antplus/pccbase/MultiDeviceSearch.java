// Stand-in for the ANT+ plugin library: a device search that finds, on the main looper, one
// simulated device of each type asked for. Device numbers (ordinal() + 1 of DeviceType):
// HEARTRATE 1, FITNESS_EQUIPMENT 2, BIKE_CADENCE 3, BIKE_SPDCAD 4. Access requests accept any
// number.
package com.dsi.ant.plugins.antplus.pccbase;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

import java.util.EnumSet;

public class MultiDeviceSearch {
	public enum RssiSupport {
		UNAVAILABLE
	}

	public interface SearchCallbacks {
		void onSearchStarted(RssiSupport supportsRssi);
		void onDeviceFound(MultiDeviceSearchResult deviceFound);
		void onSearchStopped(RequestAccessResult reason);
	}

	public interface RssiCallback {
	}

	public static class MultiDeviceSearchResult {
		private final DeviceType deviceType;

		MultiDeviceSearchResult(DeviceType deviceType) {
			this.deviceType = deviceType;
		}

		public int getAntDeviceNumber() {
			return deviceType.ordinal() + 1;
		}

		public DeviceType getAntDeviceType() {
			return deviceType;
		}

		public String getDeviceDisplayName() {
			return "Simulated device " + getAntDeviceNumber();
		}
	}

	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Finds every type asked for at once with no radio search, reports no RSSI, and never calls
	 * onSearchStopped, which the real search calls when it ends.
	 */
	public MultiDeviceSearch(Context context, EnumSet<DeviceType> deviceTypes, final SearchCallbacks callbacks, RssiCallback rssiCallback) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				callbacks.onSearchStarted(RssiSupport.UNAVAILABLE);
			}
		});
		for (final DeviceType deviceType : deviceTypes) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					callbacks.onDeviceFound(new MultiDeviceSearchResult(deviceType));
				}
			});
		}
	}

	public void close() {
		handler.removeCallbacksAndMessages(null);
	}
}
