// Stand-in for the video SDK's interface through which the app hands over a user's SID key.
package com.bokecc.sdk.mobile.play;

public interface SdkSidProvider {
    String getVerificationKey(String userId);
}
