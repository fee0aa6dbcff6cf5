/*
 * Queries a remote license service with a device's serial, board and license type. On a valid
 * answer, it sends the license to the peer over the message channel and shows a confirmation
 * dialog. run nests the values as name plus data holding action plus data holding serial, board
 * and licType, then posts it through NetUtil. It validates the LicenseInfo reply and packs it as
 * three length-prefixed fields. Nothing is sent when the device is offline or the reply fails any
 * check.
 */
package app.display;

import android.text.TextUtils;

import com.alvifen.source.SourceActivity;
import com.alvifen.source.net.LicenseInfo;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import app.common.NetUtil;
import app.common.AppUtil;
import app.channel.Message;
import okio.ByteString;
import org.json.JSONException;
import org.json.JSONObject;

public final class LicenseQueryTask implements Runnable {
    public final SyncMessageHandler owner;
    public final String serial;
    public final String board;
    public final String licType;

    @Override
    public final void run() {
        LicenseInfo licenseInfo;
        // Offline leaves licenseInfo null, so run ends without sending anything.
        if (!NetUtil.isOnline(owner.context)) {
            licenseInfo = null;
        } else {
            JSONObject licenseData = new JSONObject();
            try {
                licenseData.put("serial", serial);
                licenseData.put("board", board);
                licenseData.put("licType", licType);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JSONObject request = new JSONObject();
            try {
                request.put("action", "activeLy/queryLicense");
                request.put("data", licenseData);
            } catch (JSONException e2) {
                e2.printStackTrace();
            }

            JSONObject payload = new JSONObject();
            try {
                payload.put("name", "tcActive");
                payload.put("data", request);
            } catch (JSONException e3) {
                e3.printStackTrace();
            }

            // The endpoint comes from the license.query.url system property, falling back to the
            // built-in default.
            String licenseUrl = System.getProperty("license.query.url", "https://api.license.example/tcActive/activeLy/queryLicense");

            String requestBody = payload.toString();

            // postForObject parses the reply into a LicenseInfo; null means there is no usable
            // reply.
            Object queryLicense = NetUtil.postForObject(LicenseInfo.class, licenseUrl, requestBody);

            if (queryLicense != null) {
                licenseInfo = (LicenseInfo) queryLicense;
                // A reply with an empty serial counts as no license.
                if (TextUtils.isEmpty(licenseInfo.serial)) {
                    licenseInfo = null;
                } else {
                    // the license is delivered base64 encoded
                    String decodedLicense = licenseInfo.license;
                    // The license is decoded here only to check it. A missing license, one that is
                    // not base64 or one empty after decoding rejects the reply, as do an empty
                    // licType or a negative errCode.
                    if (!TextUtils.isEmpty(decodedLicense)) {
                        ByteString decoded = ByteString.decodeBase64(decodedLicense);
                        if (decoded == null) {
                            decodedLicense = null;
                        } else {
                            decodedLicense = decoded.utf8();
                        }
                    } else {
                        decodedLicense = null;
                    }
                    if (TextUtils.isEmpty(decodedLicense) || TextUtils.isEmpty(licenseInfo.licType) || licenseInfo.errCode < 0) {
                        licenseInfo = null;
                    }
                }
            } else {
                licenseInfo = null;
            }
        }
        if (licenseInfo != null) {
            Charset charset = StandardCharsets.UTF_8;
            byte[] serialBytes = licenseInfo.serial.getBytes(charset);
            byte[] licTypeBytes = licenseInfo.licType.getBytes(charset);

            String licenseBase64 = licenseInfo.license;

            // Decoded again as raw bytes; the checks above ensure it is valid base64.
            byte[] licenseBytes = ByteString.decodeBase64(licenseBase64).toByteArray();

            // Each field is a 4-byte length followed by its bytes: serial "AB" (2), licType "X"
            // (1) and a 10-byte license need 2+4+1+4+10+4 = 25 bytes.
            Message licenseMessage = owner.obtainMessage(serialBytes.length + 4 + licTypeBytes.length + 4 + licenseBytes.length + 4);

            if (licenseMessage != null) {
                licenseMessage.begin();
                licenseMessage.putInt(serialBytes.length);
                licenseMessage.putBytes(serialBytes);
                licenseMessage.putInt(licTypeBytes.length);
                licenseMessage.putBytes(licTypeBytes);
                licenseMessage.putInt(licenseBytes.length);
                licenseMessage.putBytes(licenseBytes);
                // Goes to dest 3 as type 7; if obtainMessage returns null, nothing is sent or
                // shown.
                licenseMessage.dest = 3;
                licenseMessage.type = 7;
                owner.sendMessage(licenseMessage);

                AppUtil.logDebug("SyncSourceService", "send license " + licenseMessage.toString());
                // The dialog shows the task's own licType and serial, not the reply's.
                SourceActivity.showDialogActivity(owner.context, "还原成功！", licType + " " + serial);
            }
        }
    }

    public LicenseQueryTask(SyncMessageHandler owner, String serial, String board, String licType) {
        this.owner = owner;
        this.serial = serial;
        this.board = board;
        this.licType = licType;
    }
}
