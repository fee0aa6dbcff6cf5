/*
 * Reports a device license to a remote service and then to the owning SyncMessageHandler. If the
 * device is online, it builds a nested JSON body: the name tcActive, wrapping an action that holds
 * serial, board, patch, version, the license type and the license bytes. It posts this body and
 * treats a negative errCode the same as no response. An errCode of 2, or any positive code in
 * product mode, opens a dialog that names the license type and serial.
 */
package app.display;

import android.content.Context;
import android.content.SharedPreferences;

import app.common.ConfigStore;
import app.common.NetUtil;

import com.alvifen.source.SourceActivity;
import com.alvifen.source.net.LicenseResult;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runnable that posts a license to the backend and reports the result.
 */
public final class LicenseUploadTask implements Runnable {

    /**
     * Supplies the Context for the network check and dialog, and receives the final result code.
     */
    public final SyncMessageHandler owner;
    public final String serial;
    public final String board;
    public final String patch;
    public final String version;
    public final ByteString licenseData;
    public final String licenseType;

    public LicenseUploadTask(SyncMessageHandler owner, String serial, String board,
                      String patch, String version, ByteString licenseData,
                      String licenseType) {
        this.owner = owner;
        this.serial = serial;
        this.board = board;
        this.patch = patch;
        this.version = version;
        this.licenseData = licenseData;
        this.licenseType = licenseType;
    }

    @Override
    public final void run() {
        SyncMessageHandler handler = owner;
        Context ctx = handler.context;
        String board = this.board;
        String patch = this.patch;
        String version = this.version;
        // okio encodes the raw license bytes as URL-safe Base64 so they can travel as a JSON
        // string.
        String licenseB64 = licenseData.base64Url();

        LicenseResult result = null;
        if (NetUtil.isOnline(ctx)) {
            JSONObject params = new JSONObject();
            // A JSONException is only printed, so a failed put leaves that key out and the request
            // is still sent.
            try {
                params.put("serial", serial);
                params.put("board", board);
                params.put("patch", patch);
                params.put("version", version);
                params.put("license", licenseB64);
                params.put("licType", licenseType);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JSONObject action = new JSONObject();
            try {
                action.put("action", "activeLy/addLicense");
                action.put("data", params);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JSONObject body = new JSONObject();
            try {
                body.put("name", "tcActive");
                body.put("data", action);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The license.upload.url system property overrides the endpoint; if postForObject
            // returns null, result stays null and the handler later gets -1.
            result = (LicenseResult) NetUtil.postForObject(LicenseResult.class,
                    System.getProperty("license.upload.url", "https://api.license-service.example/tcActive/activeLy/addLicense"),
                    body.toString());
            if (result != null && result.errCode < 0) {
                result = null;
            }
        }

        if (result != null) {
            int errCode = result.errCode;
            // Worked cases: code 2 always shows the new-backup title; code 1 shows the
            // already-backed-up title only when productMode is true; code 0 shows nothing.
            if (errCode == 2 || (errCode > 0
                    && ((SharedPreferences) ConfigStore.getInstance().prefs).getBoolean("productMode", false))) {
                String title = (result.errCode == 2) ? "新建备份成功" : "已经备份成功";
                String msg = licenseType + " " + serial;
                SourceActivity.showDialogActivity(ctx, title, msg);
            }
        }

        // The handler is always called back, with -1 when offline, on no response, or on a
        // negative code; version holds the request's time, sent back as doneTime.
        handler.sendLicenseResult(version, serial,
                (result == null) ? -1 : result.errCode);
    }
}
