/*
 * Plain holder for one DRM result: initiator type, status code, URL.
 */
package com.samsung.app.playreadyui;

class PlayReadyInitiatorResponse
{
    public int mInitiatorType;
    public int mErrorCode;
    public String mURL;

    public PlayReadyInitiatorResponse() {}
}
