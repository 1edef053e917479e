/*
 * Stand-in for the device's DRM framework with its PlayReady agent, which is not rebuilt here:
 * a Robolectric shadow that lets DrmInfo also take the PlayReady info types 22-27.
 */
package playready;

import android.drm.DrmInfoRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DrmInfoRequest.class)
public class ShadowDrmInfoRequest {

    @Implementation
    protected static boolean isValidType(int infoType) {
        return (infoType >= DrmInfoRequest.TYPE_REGISTRATION_INFO
                && infoType <= DrmInfoRequest.TYPE_RIGHTS_ACQUISITION_PROGRESS_INFO)
                || (infoType >= 22 && infoType <= 27);
    }
}
