/*
 * Mutable field-only holder pairing an id with an error code and message.
 */
package com.alvifen.source.net;

public class LicenseResult {
    public String id;
    public int errCode;
    public String errMsg;
}
