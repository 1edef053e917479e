/*
 * Hands the launching intent's data string to the Android DRM framework, waits for the
 * asynchronous result and shows the user a matching message. onResume shows a non-cancelable
 * progress dialog, registers two listeners and calls processDrmInfo once per activity instance.
 * Either listener copies the reported status into mResponse and posts an empty message to
 * mHandler, which dismisses the progress dialog. The handler then turns the initiator type and
 * status code into an action code for createErrorDialog. That dialog's OK button finishes the
 * activity, enqueues a download for .pya/.pyv URLs, or opens any other URL with a view intent.
 */
package com.samsung.app.playreadyui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.drm.DrmEvent;
import android.drm.DrmInfo;
import android.drm.DrmInfoStatus;
import android.drm.DrmManagerClient;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;

public class PRUIActivity extends Activity {

    /**
     * Shown from onResume until mHandler dismisses it, or replaced at once by an error dialog when
     * processDrmInfo is rejected.
     */
    private ProgressDialog mProgress = null;
    private Thread mInitiatorThread = null;
    /**
     * Being non-null marks that the initiator was already sent, so a later onResume does nothing;
     * released in onDestroy.
     */
    private DrmManagerClient mDrmManagerClient = null;

    /**
     * Replaced by whichever listener fires, then read by mHandler; the handler needs it set before
     * the message arrives.
     */
    private PlayReadyInitiatorResponse mResponse = null;

    /* Error Codes */
    private final int STATUS_OK_LICENSE_ACQUISITION = -1;
    /**
     * All action codes are negative and are case labels in createErrorDialog's switch, so they
     * must stay distinct from the 3503–3515 labels there.
     */
    private final int STATUS_ERROR_LICENSE_ACQUISITION = -2;
    private final int STATUS_OK_JOIN_DOMAIN = -3;
    private final int STATUS_ERROR_JOIN_DOMAIN = -4;
    private final int STATUS_OK_LEAVE_DOMAIN = -5;
    private final int STATUS_ERROR_LEAVE_DOMAIN = -6;
    private final int STATUS_OK_METERING = -7;
    private final int STATUS_ERROR_METERING = -8;
    private final int STATUS_NOT_SUPPORTED = -9;

    /**
    * Called when the activity is first created.
    */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("PRUIActivity", "Creating PRUIActivity");

        // Window features have to be requested before setContentView, otherwise the framework
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.main);
    }

    @Override
    protected void onResume() {
        Log.i("PRUIActivity::", "onResume Starts");
        // The initiator is processed once; a later resume keeps the dialog that is showing.
        if (mDrmManagerClient != null) {
            super.onResume();
            return;
        }
        //Handling all PlayReady intents.
        if (mProgress != null && mProgress.isShowing()) {
            Log.i("PRUIActivity", "Dismiss already showing processing popup");
            mProgress.dismiss();
        }

        mProgress = new ProgressDialog(this);
        mProgress.setMessage(getResources().getString(R.string.processing));
        mProgress.setIndeterminate(true);
        // The back key can't close it; only mHandler or the rejection path below dismisses it.
        mProgress.setCancelable(false);
        mProgress.show();

        mDrmManagerClient = new DrmManagerClient(getApplicationContext());
        // Listeners are set before processDrmInfo so that the result it reports later reaches
        // them.
        mDrmManagerClient.setOnEventListener(mOnEventListener);
        mDrmManagerClient.setOnErrorListener(mOnErrorListener);

        //The DRM scheme is JUNK for PlayReady Activity
        byte byteArray[] = {'J','U','N','K'};

        // Info type 22 hands the initiator URL to the PlayReady plugin
        DrmInfo drmInfo = new DrmInfo(22, byteArray, getIntent().getType());
        // The intent's MIME type becomes the DrmInfo MIME type, and its data string travels under
        // the Initiator_Url key.
        drmInfo.put("Initiator_Url",getIntent().getDataString());

        // processDrmInfo only accepts or rejects the request; the outcome arrives later through
        // one of the listeners.
        int errorcode = mDrmManagerClient.processDrmInfo(drmInfo);

        // On rejection the progress dialog is swapped for an error dialog whose OK button finishes
        // the activity.
        if(errorcode != DrmManagerClient.ERROR_NONE) {
            mProgress.dismiss();
            DialogInterface.OnClickListener okButtonListener = new  DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which) {
                Log.d("PRUIActivity", "Error Popup - ok click");
                PRUIActivity.this.finish();
              }
            };

            new AlertDialog.Builder(PRUIActivity.this)
                            .setTitle(R.string.unknown_error)
                            .setMessage(getApplicationContext().getString(R.string.unknown_error))
                            .setPositiveButton(R.string.ok, okButtonListener)
                            .show();
        }

        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.i("PRUIActivity", "PRUIActivity, onPause");
        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.i("PRUIActivity", "PRUIActivity, onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Still null if onResume never ran.
        if (mDrmManagerClient != null) {
            mDrmManagerClient.release();
        }
        super.onDestroy();
    }

    DrmManagerClient.OnEventListener mOnEventListener = new DrmManagerClient.OnEventListener() {
        public void onEvent(DrmManagerClient client, android.drm.DrmEvent event) {

            Log.i("PRUIActivity", "DrmManagerClient.OnEventListener::onEvent() Starts");

            // The status object may be missing; then the initiator type is set to 23, which
            // matches no case in mHandler, so the "not supported" dialog is shown.
            DrmInfoStatus status = (DrmInfoStatus)event.getAttribute(DrmEvent.DRM_INFO_STATUS_OBJECT);
            mResponse = new PlayReadyInitiatorResponse();

            if (status != null) {
                mResponse.mInitiatorType = status.infoType;
                Log.i("PRUIActivity", "DrmManagerClient.OnEventListener::status.infoType is NOT NULL");

                if (status.data != null && status.data.getData() != null) {
                    // The payload bytes are decoded with the platform default charset and become
                    // the redirection URL.
                    mResponse.mURL = new String(status.data.getData());
                } else {
                    mResponse.mURL = null;
                }
            
                mResponse.mErrorCode = status.statusCode;

                Log.d("PRUIActivity", "DrmManagerClient.OnEventListener::onEvent():" + "InitiatorType[" + mResponse.mInitiatorType + "]URL[" + mResponse.mURL +"]" + "Error code[" + mResponse.mErrorCode + "]");
            } else {
                Log.e("PRUIActivity", "DrmManagerClient.OnEventListener::status.infoType is NULL");
                mResponse.mInitiatorType = 23;
            }

            // The message carries nothing; the handler reads mResponse instead.
            mHandler.sendEmptyMessage(0);
        }
    };

    DrmManagerClient.OnErrorListener mOnErrorListener = new DrmManagerClient.OnErrorListener() {
        // Fills mResponse the same way onEvent does, so the handler tells success from failure
        // only by the status code.
        public void onError(DrmManagerClient client, android.drm.DrmErrorEvent event) {
            Log.i("PRUIActivity", "DrmManagerClient.OnErrorListener::onError() Starts");

             DrmInfoStatus status = (DrmInfoStatus)event.getAttribute(DrmEvent.DRM_INFO_STATUS_OBJECT);
             mResponse = new PlayReadyInitiatorResponse();

            if (status != null) {
                mResponse.mInitiatorType = status.infoType;
                Log.i("PRUIActivity", "DrmManagerClient.OnErrorListener::status is NOT NULL");

                if (status.data != null && status.data.getData() != null) {
                    mResponse.mURL = new String(status.data.getData());
                } else {
                    mResponse.mURL = null;
                }

                mResponse.mErrorCode = status.statusCode;

                Log.d("PRUIActivity", "DrmManagerClient.OnErrorListener::onError():" + "InitiatorType[" + mResponse.mInitiatorType + "]URL[" + mResponse.mURL +"]" + "Error code[" + mResponse.mErrorCode + "]");
            } else {
                Log.e("PRUIActivity", "DrmManagerClient.OnErrorListener::status is NULL");
                mResponse.mInitiatorType = 23;
            }

            mHandler.sendEmptyMessage(0);
        }
    };

    /**
     * Created during activity construction, so it is bound to the main thread's looper and its
     * dialogs are built on the UI thread.
     */
    private final Handler mHandler = new Handler() {

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        if (mProgress != null && mProgress.isShowing()) {
            Log.i("PRUIActivity::Message handler:", "Dismissing progress dialog...");
            mProgress.dismiss();
        }

        Log.i("PRUIActivity::Message handler:", "Initiator[" + mResponse.mInitiatorType + "] Error[" + mResponse.mErrorCode + "]");

        // Initiator types: 24 join domain, 25 leave domain, 26 license acquisition, 27 metering
        switch (mResponse.mInitiatorType) {
        // In every case STATUS_OK maps to the success code and STATUS_ERROR to the failure code;
        // any other status is passed on raw so createErrorDialog can look it up among 3503–3515 or
        // fall back to "not supported".
        case 24:
            {
                if (mResponse.mErrorCode == DrmInfoStatus.STATUS_OK) {
                    createErrorDialog(STATUS_OK_JOIN_DOMAIN, null);
                } else if (mResponse.mErrorCode == DrmInfoStatus.STATUS_ERROR) {
                    createErrorDialog(STATUS_ERROR_JOIN_DOMAIN, mResponse.mURL);
                } else {
                    createErrorDialog(mResponse.mErrorCode, mResponse.mURL);
                }
            }
            break;

        case 25:
            {
                if (mResponse.mErrorCode == DrmInfoStatus.STATUS_OK) {
                    createErrorDialog(STATUS_OK_LEAVE_DOMAIN, null);
                } else if (mResponse.mErrorCode == DrmInfoStatus.STATUS_ERROR) {
                    createErrorDialog(STATUS_ERROR_LEAVE_DOMAIN, mResponse.mURL);
                } else {
                    createErrorDialog(mResponse.mErrorCode, mResponse.mURL);
                }
            }
            break;

        case 26:
            {
                if (mResponse.mErrorCode == DrmInfoStatus.STATUS_OK) {
                    // Only a successful license acquisition keeps the URL, so its OK button can
                    // redirect; the other successes pass null and OK just finishes.
                    createErrorDialog(STATUS_OK_LICENSE_ACQUISITION, mResponse.mURL);
                } else if (mResponse.mErrorCode == DrmInfoStatus.STATUS_ERROR) {
                    createErrorDialog(STATUS_ERROR_LICENSE_ACQUISITION, mResponse.mURL);
                } else {
                    createErrorDialog(mResponse.mErrorCode, mResponse.mURL);
                }
            }
            break;

        case 27:
            {
                if(mResponse.mErrorCode == DrmInfoStatus.STATUS_OK) {
                    createErrorDialog(STATUS_OK_METERING, null);
                } else if (mResponse.mErrorCode == DrmInfoStatus.STATUS_ERROR) {
                    createErrorDialog(STATUS_ERROR_METERING, mResponse.mURL);
                } else {
                    createErrorDialog(mResponse.mErrorCode, mResponse.mURL);
                }
            }
            break;

        // Reached for type 23 from a missing status, and for any type outside 24–27.
        default:
            {
                createErrorDialog(STATUS_NOT_SUPPORTED, null);
            }
            break;
        }
    }
    };

    /**
     * Enqueues a download into the public Downloads directory under the given filename, with a
     * notification that stays visible after completion; the returned id is only logged.
     */
    private void startRegularDownload(String url, String mimetype, Uri uri, String filename) {

        Log.i("PRUIActivity::startRegularDownload", " url[" + url + "] mimetype[" + mimetype + "] uri[" +uri.toString()+"] filename[" + filename + "]");

        DownloadManager.Request request;

        // The Request constructor throws IllegalArgumentException for URIs that are not http or
        // https; nothing is enqueued then, and the caller still finishes the activity.
        try {
            request = new DownloadManager.Request(uri);
        } catch (IllegalArgumentException e) {
            Log.e("PRUIActivity::startRegularDownload", "***ERROR*** Download precondition failed");
            return;
        }

        request.setMimeType(mimetype);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
        request.allowScanningByMediaScanner();
        // The URI host is shown as the download's description in the notification.
        request.setDescription(uri.getHost());
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        DownloadManager manager = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
        long downloadId = manager.enqueue(request);

        Log.d("PRUIActivity::startRegularDownload", " Download Id[" + downloadId + "]");
    }

    /**
     * Maps an action code or raw status code to a message string and shows it; the OK button
     * decides what happens with url.
     */
    private void createErrorDialog(int action, String url) {

        // Every branch of the switch below overwrites this value.
        int resId = 0;
        // A final copy so the anonymous click listener can read it.
        final String redirectionUrl = url;

        Log.d("PRUIActivity::Create Error Dialog:", "Action["  + action + "] Url[" + url + "]");

        switch (action) {
            case STATUS_OK_JOIN_DOMAIN:
                resId = R.string.join_domain_success;
                break;

            case STATUS_ERROR_JOIN_DOMAIN:
                resId = R.string.join_domain_fail;
                break;

            case STATUS_OK_LICENSE_ACQUISITION:
                resId = R.string.license_acquisition_success;
                break;

            case STATUS_ERROR_LICENSE_ACQUISITION:
                resId = R.string.license_acquisition_fail;
                break;

            case STATUS_OK_LEAVE_DOMAIN:
                resId = R.string.leave_domain_success;
                break;

            case STATUS_ERROR_LEAVE_DOMAIN:
                resId = R.string.leave_domain_fail;
                break;

            case STATUS_OK_METERING:
                resId = R.string.metering_success;
                break;

            case STATUS_ERROR_METERING:
                resId = R.string.metering_fail;
                break;

            case STATUS_NOT_SUPPORTED:
                resId = R.string.not_supported;
                break;

            case 3503:
                resId = R.string.license_not_found;
                break;

            case 3504:
                resId = R.string.license_expired;
                break;

            case 3505:
                resId = R.string.domain_not_found;
                break;

            case 3506:
                resId = R.string.dev_cert_revoked;
                break;

            case 3507:
                resId = R.string.server_invalid_message;
                break;

            case 3508:
                resId = R.string.server_internal_error;
                break;

            case 3509:
                resId = R.string.server_service_specific;
                break;

            case 3510:
                resId = R.string.server_domain_required;
                break;

            case 3511:
                resId = R.string.server_not_a_member;
                break;

            case 3512:
                resId = R.string.server_unknown_account_id;
                break;

            case 3513:
                resId = R.string.server_device_limit_reached;
                break;

            case 3514:
                resId = R.string.server_protocol_version_mismatch;
                break;

            case 3515:
                resId = R.string.server_protocol_redirect;
                break;

            // Any other status code, for example 0, shows the "not supported" message.
            default:
                resId = R.string.not_supported;
                break;
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(PRUIActivity.this);
        dialog.setMessage(resId);
        dialog.setIcon(getResources().getDrawable(R.drawable.icon));
        // Every OK path ends with finish, so this activity never outlives the dialog.
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                Log.d("PRUIActivity ", "Notification dialog clicked");

                // With no URL there is nothing to redirect to, so the activity just closes.
                if (redirectionUrl == null || redirectionUrl.length() == 0) {
                    PRUIActivity.this.finish();
                    return;
                }

                if (redirectionUrl.endsWith(".pya") || redirectionUrl.endsWith(".pyv")) {
                    String mimetype = null;
                    if (redirectionUrl.endsWith(".pya")) {
                        mimetype = "audio/vnd.ms-playready.media.pya";
                    } else if (redirectionUrl.endsWith(".pyv")) {
                        mimetype = "video/vnd.ms-playready.media.pyv";
                    }
                    // If the URL has no '/', lastIndexOf gives -1, so +1 is 0 and the whole URL
                    // becomes the filename.
                    String filename = redirectionUrl.substring(redirectionUrl.lastIndexOf('/') + 1);
                    startRegularDownload(redirectionUrl, mimetype, Uri.parse(redirectionUrl), filename);
                    PRUIActivity.this.finish();
                } else {
                     Intent intent = new Intent(Intent.ACTION_VIEW);
                     intent.setData(Uri.parse(redirectionUrl));
                     startActivity(intent);
                     PRUIActivity.this.finish();
                }
            }
        });

        // The dialog can still be cancelled with the back key, and that also closes the activity.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                Log.d("PRUIActivity", "Notification dialog cancelled");
                PRUIActivity.this.finish();
            }
        });

        dialog.show();
    }
}
