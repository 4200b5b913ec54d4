/*
 * Shows an ANT+ multi-device search for the given device types as a dialog list; tapping an entry
 * reports its device number and type to the listener and then dismisses the dialog. The search
 * starts in the constructor. Its callbacks are posted through mHandler, so the adapter and views
 * are only changed on the thread that built the dialog. The search is closed either in onStop or
 * when it stops by itself, and mSearch is nulled afterwards so that close runs only once.
 */
package net.aldaro.indoorcyclingworkout.ant;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dsi.ant.plugins.antplus.pcc.MultiDeviceSearch;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.MultiDeviceSearch.MultiDeviceSearchResult;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.aldaro.indoorcyclingworkout.R;

public class DeviceSearchDialog extends AlertDialog implements DialogInterface.OnClickListener, AdapterView.OnItemClickListener, MultiDeviceSearch.SearchCallbacks {
	private MultiDeviceSearch mSearch;

	private ListView mDeviceList;
	private View mProgressView;
	private DeviceListAdapter mAdapter;
	private OnDeviceSelectedListener mOnDeviceSelectedListener;

	/**
	 * A no-argument Handler binds to the Looper of the constructing thread, so the dialog must be
	 * built on a thread with a Looper, normally the UI thread.
	 */
	private Handler mHandler =new Handler();


	public DeviceSearchDialog(Context context, EnumSet<DeviceType> deviceTypes, OnDeviceSelectedListener onDeviceSelectedListener) {
		super(context);

		mOnDeviceSelectedListener = onDeviceSelectedListener;
		LayoutInflater inflater = LayoutInflater.from(context);
		View deviceSearchDialogView = inflater.inflate(R.layout.dialog_device_search, null);
		mDeviceList = (ListView) deviceSearchDialogView.findViewById(R.id.list);
		mProgressView = deviceSearchDialogView.findViewById(R.id.progress);
		setView(deviceSearchDialogView);

		setTitle(R.string.dlg_device_search_title);

		setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), this);

		// The adapter starts empty; rows are added only in onDeviceFound.
		mAdapter = new DeviceListAdapter(context, new ArrayList<MultiDeviceSearchResult>());
		mDeviceList.setAdapter(mAdapter);
		mDeviceList.setOnItemClickListener(this);

		// Creating the MultiDeviceSearch starts scanning immediately, even before the dialog is
		// shown.
		mSearch=new MultiDeviceSearch(context, deviceTypes, this, null);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// onSearchStopped may already have closed and nulled the search.
		if(mSearch!=null) {
			mSearch.close();
			mSearch =null;
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dismiss();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		MultiDeviceSearchResult result = mAdapter.getItem(position);
		// dismiss leads to onStop, which closes the search after the listener has been told about
		// the device.
		mOnDeviceSelectedListener.onDeviceSelected(result.getAntDeviceNumber(), result.getAntDeviceType());
		dismiss();
	}


	@Override
	public void onSearchStarted(MultiDeviceSearch.RssiSupport rssiSupport) {

	}

	@Override
	public void onDeviceFound(final MultiDeviceSearchResult multiDeviceSearchResult) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mAdapter.add(multiDeviceSearchResult);
				mAdapter.notifyDataSetChanged();
				// The first device found swaps the progress view for the list; later finds just
				// add rows.
				mProgressView.setVisibility(View.GONE);
				mDeviceList.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public void onSearchStopped(final RequestAccessResult requestAccessResult) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// The dialog is dismissed here and the search is closed, with the null check
				// preventing a second close if onStop already ran.
				AntAccessHelper.handleSearchStopped(getContext(), requestAccessResult);
				dismiss();
				if(mSearch!=null) {
					mSearch.close();
					mSearch =null;
				}
			}
		});
	}

	public static interface OnDeviceSelectedListener {
		public void onDeviceSelected(int deviceNumber, DeviceType deviceType);
	}

	private static class DeviceListAdapter extends ArrayAdapter<MultiDeviceSearchResult> {
		private LayoutInflater mInflater;
		private String[] mDeviceTypeNames;

		public DeviceListAdapter(Context context, List<MultiDeviceSearchResult> objects) {
			// Resource id 0 is enough because getView inflates its own row layout.
			super(context, 0, objects);

			mInflater = LayoutInflater.from(context);

			// These names are indexed by DeviceType ordinal, so the array order must follow the
			// enum's declaration order and cover every value.
			mDeviceTypeNames = context.getResources().getStringArray(R.array.device_types);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused; only a new one is inflated.
			if (convertView == null) {
				convertView = mInflater.inflate(android.R.layout.two_line_list_item, parent, false);
			}

			MultiDeviceSearchResult result = getItem(position);

			((TextView) convertView.findViewById(android.R.id.text1)).setText(result.getDeviceDisplayName());
			((TextView) convertView.findViewById(android.R.id.text2)).setText(mDeviceTypeNames[result.getAntDeviceType().ordinal()]);

			return convertView;
		}
	}
}
