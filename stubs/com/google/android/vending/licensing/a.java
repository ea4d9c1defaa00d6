// Stand-in for the licensing library's obfuscator, under its shrunk name: the salt, package and
// device id that key the licence cache. Nothing is cached here.
package com.google.android.vending.licensing;

public class a
{
    private final byte[] salt;
    private final String packageName;
    private final String deviceId;

    public a( byte[] salt, String packageName, String deviceId )
    {
        this.salt = salt;
        this.packageName = packageName;
        this.deviceId = deviceId;
    }
}
