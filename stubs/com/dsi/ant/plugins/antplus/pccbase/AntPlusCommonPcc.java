// Stand-in for the ANT+ plugin library: base of the devices that take requests; every request
// finishes with SUCCESS on the main looper.
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.RequestStatus;

public abstract class AntPlusCommonPcc extends AntPluginPcc {
	public interface IRequestFinishedReceiver {
		void onNewRequestFinished(RequestStatus requestStatus);
	}

	protected void finishRequest(final IRequestFinishedReceiver receiver) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Every request succeeds here; the real plugin can report failures.
				receiver.onNewRequestFinished(RequestStatus.SUCCESS);
			}
		});
	}
}
