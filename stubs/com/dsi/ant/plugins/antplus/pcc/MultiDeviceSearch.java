// Stand-in for the ANT+ plugin library: the device search under the name the app imports; the
// simulated search and its nested types are in pccbase.MultiDeviceSearch.
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;

import java.util.EnumSet;

public class MultiDeviceSearch extends com.dsi.ant.plugins.antplus.pccbase.MultiDeviceSearch {
	public MultiDeviceSearch(Context context, EnumSet<DeviceType> deviceTypes, SearchCallbacks callbacks, RssiCallback rssiCallback) {
		super(context, deviceTypes, callbacks, rssiCallback);
	}
}
