// Stand-in for the vendor's Bluetooth door-device SDK (com.synotor.sdk).
package com.synotor.sdk;

import android.os.Bundle;

public interface LibInterface {

	interface ManagerCallback {
		void setResult(int result, Bundle data);
	}
}
