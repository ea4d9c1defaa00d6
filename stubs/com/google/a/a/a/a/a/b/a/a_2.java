// Stand-in for the Google account credential, under its shrunk name: the scopes asked for and the
// account they are asked for. Sign-in is not rebuilt here.
package com.google.a.a.a.a.a.b.a;

import android.accounts.Account;
import android.content.Context;

import java.util.Collection;

public class a_2
{
    private final Collection<String> scopes;
    private Account account;

    private a_2( Collection<String> scopes )
    {
        this.scopes = scopes;
    }

    public static a_2 a( Context context, Collection<String> scopes )
    {
        return new a_2( scopes );
    }

    public a_2 a( Account account )
    {
        this.account = account;
        return this;
    }
}
