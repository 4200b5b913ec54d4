// Stand-in for the ANT+ plugin library: the handle of a granted access; close() releases the
// device, which stops its reports.
package com.dsi.ant.plugins.antplus.pccbase;

public class PccReleaseHandle<T extends AntPluginPcc> {
	private final T pcc;

	PccReleaseHandle(T pcc) {
		this.pcc = pcc;
	}

	public void close() {
		pcc.release();
	}
}
