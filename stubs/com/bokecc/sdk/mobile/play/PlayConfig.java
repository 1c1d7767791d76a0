// Stand-in for the video SDK's play settings: the verification mode that downloads use.
package com.bokecc.sdk.mobile.play;

public class PlayConfig {
    public static VerificationMode mode = VerificationMode.ORDINARY;
}
