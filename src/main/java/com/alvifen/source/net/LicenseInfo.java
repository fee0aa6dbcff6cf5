/*
 * Mutable field-only holder for license details, together with an error code and message.
 */
package com.alvifen.source.net;

public class LicenseInfo {
    public String serial;
    public String license;
    public String licType;
    public int errCode;
    public String errMsg;
}
