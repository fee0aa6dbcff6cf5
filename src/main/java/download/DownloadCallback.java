package download;

import app.common.UpgradeDownloadHub;
import app.common.UpgradeDownloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Writes the upgrade apk to dir/fileName and reports progress, completion or failure to the hub.
 * A non-2xx answer is a failure.
 */
public final class DownloadCallback implements Callback {
    public final UpgradeDownloader downloader;
    public final UpgradeDownloadHub hub;
    public final String dir;
    public final String fileName;

    public DownloadCallback(UpgradeDownloader downloader, UpgradeDownloadHub hub, String dir, String fileName) {
        this.downloader = downloader;
        this.hub = hub;
        this.dir = dir;
        this.fileName = fileName;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        hub.onDownloadError(e);
    }

    @Override
    public void onResponse(Call call, Response response) {
        try (ResponseBody body = response.body()) {
            if (!response.isSuccessful() || body == null) {
                throw new IOException("download failed: HTTP " + response.code());
            }
            File folder = new File(dir);
            folder.mkdirs();
            File file = new File(folder, fileName);
            long total = body.contentLength();
            long current = 0;
            byte[] buf = new byte[8192];
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    current += n;
                    hub.onDownloadProgress(current, total);
                }
            }
            hub.onDownloadComplete(file.getPath());
        } catch (IOException e) {
            hub.onDownloadError(e);
        }
    }
}
