// Stand-in for the AppCoins attention (proof of attention) SDK: starting it does nothing.
package com.appcoins;

import android.content.Context;

public class util {

	public static void startPOA(Context application, Context context) {
	}
}
