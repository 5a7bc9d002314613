// Stand-in for Google Pay's com.google.android.gms.wallet.AutoResolvableResult
// (play-services-wallet is not served by the registries here).
package com.google.android.gms.wallet;

import android.content.Intent;

/** A result that AutoResolveHelper can hand back to an activity in an Intent. */
public interface AutoResolvableResult {
    void putIntoIntent(Intent data);
}
