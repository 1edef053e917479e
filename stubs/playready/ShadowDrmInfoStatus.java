/*
 * Stand-in for the device's DRM framework with its PlayReady agent, which is not rebuilt here:
 * a Robolectric shadow that lets DrmInfoStatus also carry a PlayReady server's answer, 3503-3515.
 */
package playready;

import android.drm.DrmInfoStatus;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DrmInfoStatus.class)
public class ShadowDrmInfoStatus {

    @Implementation
    protected boolean isValidStatusCode(int statusCode) {
        return statusCode == DrmInfoStatus.STATUS_OK || statusCode == DrmInfoStatus.STATUS_ERROR
                || (statusCode >= 3503 && statusCode <= 3515);
    }
}
