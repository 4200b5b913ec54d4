// Stand-in for the AppCoins wallet SDK: keeps the context it is given and does nothing else.
package com.appcoins.sdk.billing.helpers;

import android.content.Context;

public class WalletUtils {

	private static Context context;

	public static void setContext(Context c) {
		context = c;
	}
}
