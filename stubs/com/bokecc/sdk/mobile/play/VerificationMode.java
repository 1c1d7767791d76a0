// Stand-in for the video SDK's verification modes: ORDINARY uses an API key, SID asks the app's
// SdkSidProvider for a key per user.
package com.bokecc.sdk.mobile.play;

public enum VerificationMode {
    ORDINARY, SID
}
