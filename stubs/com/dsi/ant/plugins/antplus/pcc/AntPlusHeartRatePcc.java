// Stand-in for the ANT+ plugin library: a simulated heart-rate sensor that reports a steady
// 120 bpm each second.
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;

public class AntPlusHeartRatePcc extends AntPluginPcc {
	public enum DataState {
		LIVE_DATA, INITIAL_VALUE
	}

	public interface IHeartRateDataReceiver {
		void onNewHeartRateData(long estTimestamp, EnumSet<EventFlag> eventFlags, int computedHeartRate, long heartBeatCount, BigDecimal heartBeatEventTime, DataState dataState);
	}

	private static final int HEART_RATE = 120;

	private IHeartRateDataReceiver heartRateDataReceiver;
	private long heartBeatCount;

	/**
	 * Device number, proximity threshold and state receiver are ignored in this stub, unlike the
	 * ANT+ plugin, which uses them to find and connect to one device.
	 */
	public static PccReleaseHandle<AntPlusHeartRatePcc> requestAccess(Context context, int antDeviceNumber, int searchProximityThreshold, IPluginAccessResultReceiver<AntPlusHeartRatePcc> resultReceiver, IDeviceStateChangeReceiver stateReceiver) {
		return grantAccess(new AntPlusHeartRatePcc(), resultReceiver);
	}

	public void subscribeHeartRateDataEvent(IHeartRateDataReceiver receiver) {
		heartRateDataReceiver = receiver;
	}

	@Override
	protected void report(long timestamp) {
		heartBeatCount += HEART_RATE / 60;
		if (heartRateDataReceiver != null) {
			// the last beat fell at the end of this second
			BigDecimal heartBeatEventTime = new BigDecimal(heartBeatCount * 60 / HEART_RATE);
			heartRateDataReceiver.onNewHeartRateData(timestamp, EnumSet.noneOf(EventFlag.class), HEART_RATE, heartBeatCount, heartBeatEventTime, DataState.LIVE_DATA);
		}
	}
}
