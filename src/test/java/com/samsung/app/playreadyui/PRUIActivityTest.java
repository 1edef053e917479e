/*
 * Drives PRUIActivity end to end under Robolectric: each test writes an initiator document to a
 * temporary file, opens it with a view intent, lets the main looper run, then checks the outcome
 * dialog and what pressing OK does: finishing, queuing one download or starting a view. The DRM
 * answer reaches the activity through its listeners as posted work, so every check follows a
 * looper idle. One test calls those listeners directly with hand-built statuses to reach outcomes
 * an initiator file alone does not give.
 */
package com.samsung.app.playreadyui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.drm.DrmErrorEvent;
import android.drm.DrmEvent;
import android.drm.DrmInfoEvent;
import android.drm.DrmInfoStatus;
import android.drm.ProcessedData;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class PRUIActivityTest {

    private static final String INITIATOR = "application/vnd.ms-playready.initiator+xml";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Kept from the latest open so a test can drive the lifecycle afterwards; a second open in one
     * test replaces it.
     */
    private ActivityController<PRUIActivity> controller;

    /**
     * Wraps the given body in the root element and idles the main looper before returning, so a
     * DRM answer posted during setup has already been shown when the activity is handed back.
     */
    private PRUIActivity open(String initiator, String type) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), ("<PlayReadyInitiator>" + initiator + "</PlayReadyInitiator>").getBytes());
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), type);
        controller = Robolectric.buildActivity(PRUIActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /**
     * Reads the alert dialog shown last, which is the outcome of the latest open.
     */
    private String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Idling after the click lets anything the button's handler posts run before the next
     * assertion.
     */
    private void pressOk() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fails unless exactly one download was queued, so a second request from the same OK press is
     * caught.
     */
    private ShadowDownloadManager.ShadowRequest onlyDownload() {
        ShadowDownloadManager downloads = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        return shadowOf(downloads.getRequest(0));
    }

    /**
     * Builds the attribute map a DRM event carries: a DrmInfoStatus under DRM_INFO_STATUS_OBJECT
     * whose processed data is the URL's bytes; ProcessedData is built by reflection because its
     * constructor is not public.
     */
    private static HashMap<String, Object> status(int statusCode, int infoType, String url) {
        ProcessedData data = ReflectionHelpers.callConstructor(ProcessedData.class,
                ClassParameter.from(byte[].class, url.getBytes()), ClassParameter.from(String.class, null));
        HashMap<String, Object> attributes = new HashMap<String, Object>();
        attributes.put(DrmEvent.DRM_INFO_STATUS_OBJECT, new DrmInfoStatus(statusCode, infoType, data, INITIATOR));
        return attributes;
    }

    @Test
    public void joinDomainInitiatorOpensTheActivityAndSucceeds() throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file:///sdcard/Download/join.xml"), INITIATOR);
        // Checks that the manifest routes an initiator view intent to PRUIActivity before the
        // activity is built directly.
        assertEquals(PRUIActivity.class.getName(), context.getPackageManager().resolveActivity(view, 0).activityInfo.name);

        PRUIActivity activity = open("<JoinDomain><DomainController>http://localhost/</DomainController></JoinDomain>", INITIATOR);
        // The first dialog shown is the progress dialog; it must already be dismissed once the
        // outcome is shown.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals(context.getString(R.string.processing), shadowOf(progress).getMessage().toString());
        assertFalse(progress.isShowing());
        assertEquals(context.getString(R.string.join_domain_success), message());
        pressOk();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resumingAgainKeepsTheOutcomeAndProcessesOnce() throws Exception {
        open("<JoinDomain/>", INITIATOR);
        // Pausing and resuming must not send the initiator again: two shown dialogs means one
        // progress dialog and one outcome, and the outcome message stays the same.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertEquals(context.getString(R.string.join_domain_success), message());
    }

    @Test
    public void refusedLicenceDownloadsPyvContentIntoDownloads() throws Exception {
        // The licence acquisition is expected to be refused; OK then downloads the Content URL
        // into the public Downloads folder under its own file name, with the media type expected
        // for a .pyv file.
        PRUIActivity activity = open("<LicenseAcquisition><Content>http://localhost/media/movie.pyv</Content></LicenseAcquisition>", INITIATOR);
        assertEquals(context.getString(R.string.license_acquisition_fail), message());
        pressOk();
        ShadowDownloadManager.ShadowRequest request = onlyDownload();
        assertEquals("http://localhost/media/movie.pyv", request.getUri().toString());
        assertEquals("video/vnd.ms-playready.media.pyv", request.getMimeType());
        assertTrue(request.getDestination().toString().endsWith("/" + Environment.DIRECTORY_DOWNLOADS + "/movie.pyv"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void contentThatIsAPageIsOpenedWithView() throws Exception {
        // Content that is an HTML page is opened with a view intent rather than downloaded.
        PRUIActivity activity = open("<LicenseAcquisition><Content>http://localhost/buy.html</Content></LicenseAcquisition>", INITIATOR);
        pressOk();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://localhost/buy.html", started.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leaveDomainAndMeteringShowTheirOwnSuccess() throws Exception {
        open("<LeaveDomain/>", INITIATOR);
        assertEquals(context.getString(R.string.leave_domain_success), message());
        // The second open builds a new activity, and message() then reads that activity's dialog
        // as the latest.
        open("<Metering><MeteringCertificate/></Metering>", INITIATOR);
        assertEquals(context.getString(R.string.metering_success), message());
    }

    @Test
    public void fileThatIsNoInitiatorIsNotSupported() throws Exception {
        open("<Unknown/>", INITIATOR);
        assertEquals(context.getString(R.string.not_supported), message());
    }

    @Test
    public void typeWithNoAgentShowsUnknownErrorAndOkCloses() throws Exception {
        // A type other than the initiator type is expected to fail at processing, giving the
        // unknown error, and OK still closes.
        PRUIActivity activity = open("<JoinDomain/>", "text/xml");
        assertEquals(context.getString(R.string.unknown_error), message());
        pressOk();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void outcomesHandedToTheListenersShowTheirMessagesAndOkFollowsTheUrl() throws Exception {
        PRUIActivity activity = open("<JoinDomain/>", INITIATOR);
        // Calls the error listener directly: status 3513 with info type 24, JoinDomain in the
        // shadow's operation list, is expected to show the device-limit message, and OK opens the
        // URL carried in the processed data.
        activity.mOnErrorListener.onError(null,
                new DrmErrorEvent(0, DrmErrorEvent.TYPE_PROCESS_DRM_INFO_FAILED, null, status(3513, 24, "http://localhost/devices.html")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.server_device_limit_reached), message());
        pressOk();
        assertEquals("http://localhost/devices.html", shadowOf(activity).getNextStartedActivity().getDataString());

        activity = open("<JoinDomain/>", INITIATOR);
        // STATUS_ERROR (2) with info type 27, Metering, gives the metering failure.
        activity.mOnErrorListener.onError(null,
                new DrmErrorEvent(0, DrmErrorEvent.TYPE_PROCESS_DRM_INFO_FAILED, null, status(2, 27, "http://localhost/song.pya")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.metering_fail), message());

        HashMap<String, Object> unlisted = status(1, 24, "http://localhost/");
        // DrmInfoStatus only takes status codes its check accepts, so the status is built with 1
        // and set to 0 afterwards; the test expects not supported for that code.
        ReflectionHelpers.setField(unlisted.get(DrmEvent.DRM_INFO_STATUS_OBJECT), "statusCode", 0);
        activity.mOnEventListener.onEvent(null, new DrmInfoEvent(0, DrmEvent.TYPE_DRM_INFO_PROCESSED, null, unlisted));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.not_supported), message());

        // STATUS_OK with info type 26, licence acquisition, shows success, and OK downloads the
        // content URL with the .pya audio media type.
        activity.mOnEventListener.onEvent(null,
                new DrmInfoEvent(0, DrmEvent.TYPE_DRM_INFO_PROCESSED, null, status(1, 26, "http://localhost/song.pya")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.license_acquisition_success), message());
        pressOk();
        assertEquals("audio/vnd.ms-playready.media.pya", onlyDownload().getMimeType());
    }

    @Test
    public void backOnTheOutcomeFinishes() throws Exception {
        PRUIActivity activity = open("<LeaveDomain/>", INITIATOR);
        // Backing out of the outcome dialog must finish the activity just as OK does.
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
