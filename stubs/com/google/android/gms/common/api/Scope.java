// Stand-in for a sign-in scope: its name.
package com.google.android.gms.common.api;

public class Scope
{
    private final String scope;

    public Scope( String scope )
    {
        this.scope = scope;
    }
}
