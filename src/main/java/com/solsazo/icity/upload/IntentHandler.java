/*
 * Contract for components that act on an incoming Android Intent.
 */
package com.solsazo.icity.upload;

import android.content.Intent;

public interface IntentHandler {
	void handleIntent(Intent intent);
}
