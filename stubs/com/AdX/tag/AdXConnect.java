// Stand-in for the AD-X install-attribution SDK (com.AdX.tag, a vendor jar not on Maven Central).
// This machine has no AD-X attribution service, so no referral is ever known for the install.
package com.AdX.tag;

import android.content.Context;

public class AdXConnect {
    /** The referral AD-X gathered for this install within timeout seconds, or null when there is none. */
    public static String getAdXReferral(Context context, int timeout) {
        return null;
    }
}
