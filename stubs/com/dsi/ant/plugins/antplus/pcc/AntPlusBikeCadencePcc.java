// Stand-in for the ANT+ plugin library: a simulated cadence sensor (alone or combined with speed)
// that reports a steady 90 rpm each second.
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;

public class AntPlusBikeCadencePcc extends AntPluginPcc {
	public interface ICalculatedCadenceReceiver {
		void onNewCalculatedCadence(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal calculatedCadence);
	}

	private static final int CADENCE = 90;

	private ICalculatedCadenceReceiver calculatedCadenceReceiver;

	/**
	 * Ignores the device number, proximity threshold, combined-sensor flag and state receiver,
	 * which the real library uses to find and watch a sensor.
	 */
	public static PccReleaseHandle<AntPlusBikeCadencePcc> requestAccess(Context context, int antDeviceNumber, int searchProximityThreshold, boolean isSpdCadCombinedSensor, IPluginAccessResultReceiver<AntPlusBikeCadencePcc> resultReceiver, IDeviceStateChangeReceiver stateReceiver) {
		return grantAccess(new AntPlusBikeCadencePcc(), resultReceiver);
	}

	public void subscribeCalculatedCadenceEvent(ICalculatedCadenceReceiver receiver) {
		calculatedCadenceReceiver = receiver;
	}

	@Override
	protected void report(long timestamp) {
		if (calculatedCadenceReceiver != null) {
			calculatedCadenceReceiver.onNewCalculatedCadence(timestamp, EnumSet.noneOf(EventFlag.class), new BigDecimal(CADENCE));
		}
	}
}
