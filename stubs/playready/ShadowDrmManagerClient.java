/*
 * Stand-in for the device's DRM framework, its PlayReady agent and the PlayReady servers behind it,
 * which are not rebuilt here: a Robolectric shadow of DrmManagerClient.processDrmInfo. It reads the
 * initiator document, takes its operation and the URL of its Content, and answers on the main looper.
 * As a licence server's stand-in it always refuses a licence acquisition; the other operations succeed.
 */
package playready;

import android.drm.DrmErrorEvent;
import android.drm.DrmEvent;
import android.drm.DrmInfo;
import android.drm.DrmInfoEvent;
import android.drm.DrmInfoStatus;
import android.drm.DrmManagerClient;
import android.drm.ProcessedData;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Implements(DrmManagerClient.class)
public class ShadowDrmManagerClient {

    static final String INITIATOR_TYPE = "application/vnd.ms-playready.initiator+xml";
    /* Operations of an initiator, by info type from 24 on */
    static final List<String> OPERATIONS = Arrays.asList("JoinDomain", "LeaveDomain", "LicenseAcquisition", "Metering");

    @RealObject
    private DrmManagerClient mClient;

    @Implementation
    protected int processDrmInfo(DrmInfo drmInfo) {
        if (!INITIATOR_TYPE.equals(drmInfo.getMimeType())) {
            return DrmManagerClient.ERROR_UNKNOWN;
        }
        final HashMap<String, Object> attributes = new HashMap<String, Object>();
        final DrmInfoStatus status = answer((String) drmInfo.get("Initiator_Url"));
        attributes.put(DrmEvent.DRM_INFO_STATUS_OBJECT, status);

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (status != null && status.statusCode == DrmInfoStatus.STATUS_OK) {
                    DrmManagerClient.OnEventListener listener = ReflectionHelpers.getField(mClient, "mOnEventListener");
                    listener.onEvent(mClient, new DrmInfoEvent(0, DrmEvent.TYPE_DRM_INFO_PROCESSED, null, attributes));
                } else {
                    DrmManagerClient.OnErrorListener listener = ReflectionHelpers.getField(mClient, "mOnErrorListener");
                    listener.onError(mClient, new DrmErrorEvent(0, DrmErrorEvent.TYPE_PROCESS_DRM_INFO_FAILED, null, attributes));
                }
            }
        });
        return DrmManagerClient.ERROR_NONE;
    }

    /* The status for the initiator at url, or null where it can't be read or its operation is unknown */
    private static DrmInfoStatus answer(String url) {
        Element root;
        try (InputStream in = new URL(url).openStream()) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            root = factory.newDocumentBuilder().parse(in).getDocumentElement();
        } catch (Exception e) {
            return null;
        }
        Node operation = root.getFirstChild();
        while (operation != null && operation.getNodeType() != Node.ELEMENT_NODE) {
            operation = operation.getNextSibling();
        }
        int index = operation == null ? -1 : OPERATIONS.indexOf(operation.getLocalName());
        if (index < 0) {
            return null;
        }
        int infoType = 24 + index;
        ProcessedData data = null;
        NodeList content = ((Element) operation).getElementsByTagNameNS("*", "Content");
        if (content.getLength() > 0) {
            data = ReflectionHelpers.callConstructor(ProcessedData.class,
                    ClassParameter.from(byte[].class, content.item(0).getTextContent().trim().getBytes()),
                    ClassParameter.from(String.class, null));
        }
        int statusCode = infoType == 26 ? DrmInfoStatus.STATUS_ERROR : DrmInfoStatus.STATUS_OK;
        return new DrmInfoStatus(statusCode, infoType, data, INITIATOR_TYPE);
    }
}
