/*
 * Field-only holder for upgrade version details, an MD5, a URL, and an error code and message.
 */
package com.alvifen.source.net;

public class UpgradeInfo {
    public String verName;
    public String verCode;
    public String size;
    public String md5;
    public String des;
    public int errCode;
    public String errMsg;
    public String base64Url;
}
