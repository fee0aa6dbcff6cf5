/*
 * Checks the connected peer over a message channel and, on success, removes pending messages 6 and
 * 5 from UsbConnectionManager's handler. Starting the handler sends one command on the channel. In
 * onMessage, type 0 carries a challenge and an expected 8-byte answer that JniMedia must
 * reproduce, and type 1 carries a digest that must equal the MD5 of this app's signing
 * certificate. A mismatch or malformed reply returns without action and leaves the pending message
 * queued. One instance is shared through getInstance.
 */
package app.display;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.alvifen.libmedia.JniMedia;
import app.channel.Message;
import app.channel.MessageHandler;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.atomic.AtomicInteger;

public final class SecurityHandler extends MessageHandler {
    /**
     * Volatile so the double-checked creation in getInstance hands other threads a fully built
     * handler.
     */
    public static volatile SecurityHandler instance;
    public final AtomicInteger counter = new AtomicInteger(0);

    public SecurityHandler() {
        super(0xFFFE);
    }

    @Override
    public final void onMessage(Message msg) {
        switch (msg.type) {
            case 0:
                // The 8-byte response computed by JniMedia must match the one sent by the peer
                if (msg.length >= 24) {
                    msg.readHeader();
                    int code = msg.readInt();
                    // A non-zero status ends handling with no change.
                    if (code == 0) {
                        int value = msg.readInt();
                        byte[] challenge = new byte[8];
                        msg.readBytes(challenge, 8);
                        byte[] expected = new byte[8];
                        msg.readBytes(expected, 8);
                        byte[] computed = new byte[8];
                        // The native helper is created lazily with double-checked locking if no
                        // instance exists yet.
                        if (JniMedia.instance == null) {
                            synchronized (JniMedia.class) {
                                if (JniMedia.instance == null) {
                                    JniMedia.instance = new JniMedia();
                                }
                            }
                        }

                        JniMedia.instance.fillBuffer(code, value, challenge, computed);
                        // The first differing byte returns, so message 6 stays queued on the
                        // manager's handler.
                        for (int i = 0; i < 8; i++) {
                            if (computed[i] != expected[i]) {
                                return;
                            }
                        }

                        UsbConnectionManager.getInstance().handler.removeMessages(6);
                    }
                }

                return;
            case 1:
                // The peer must send the MD5 digest of this app's signing certificate
                if (msg.length >= 24) {
                    msg.readHeader();
                    if (msg.readInt() == 0) {
                        int len = msg.readInt();
                        // The length must be non-negative and at most msg.length minus 8; for
                        // example, with msg.length 24 at most 16 bytes are accepted, which is the
                        // size of an MD5 digest.
                        if (len < 0 || len > msg.length - 8) {
                            return;
                        }
                        byte[] sigDigest = new byte[len];
                        msg.readBytes(sigDigest, len);
                        byte[] signatureBytes = null;
                        Context context = this.context;
                        PackageManager packageManager = context.getPackageManager();

                        try {
                            // Flag 64 is PackageManager.GET_SIGNATURES, so signatures is filled;
                            // only the first signer is compared.
                            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 64);
                            byte[] rawSignature = packageInfo.signatures[0].toByteArray();
                            InputStream inputStream = new ByteArrayInputStream(rawSignature);

                            CertificateFactory certificateFactory = null;
                            try {
                                certificateFactory = CertificateFactory.getInstance("X509");
                            }  catch (Exception e) {
                                e.printStackTrace();
                            }

                            Certificate certificate;
                            try {
                                // A certificate that cannot be parsed ends handling with no
                                // change.
                                certificate = (X509Certificate) certificateFactory.generateCertificate(inputStream);
                            }  catch (Exception e) {
                                return;
                            }

                            try {
                                signatureBytes = MessageDigest.getInstance("MD5").digest(certificate.getEncoded());
                            } catch (NoSuchAlgorithmException e) {
                                e.printStackTrace();
                            } catch (CertificateEncodingException e) {
                                e.printStackTrace();
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                        // The lengths must match first, so a prefix of the digest never passes,
                        // and a null digest left by any caught failure also fails.
                        if (signatureBytes!=null && signatureBytes.length == len) {
                            for (int i = 0; i < len; i++) {
                                if (sigDigest[i] != signatureBytes[i]) {
                                    return;
                                }
                            }

                            UsbConnectionManager usbConnectionManager = UsbConnectionManager.getInstance();
                            // A matching digest removes pending message 5 from the manager's
                            // handler.
                            usbConnectionManager.handler.removeMessages(5);

                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
        }

    }

    /**
     * Double-checked lazy creation; all callers share the one handler.
     */
    public static SecurityHandler getInstance() {
        if (instance == null) {
            synchronized(SecurityHandler.class) {
                if (instance == null) {
                    instance = new SecurityHandler();
                }
            }
        }

        return instance;
    }

    @Override
    public final void start() {
        super.start();
        // Each start sends this command right after MessageHandler.start.
        this.sendCommand(65533, 1);
    }

    @Override
    public final void stop() {
        super.stop();
    }

}
