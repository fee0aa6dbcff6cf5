/*
 * Holds one shared TrustAllManager, created when this class is initialized.
 */
package app.common;

public abstract class TrustAllHolder {
    public static final TrustAllManager trustAll = new TrustAllManager();
}
