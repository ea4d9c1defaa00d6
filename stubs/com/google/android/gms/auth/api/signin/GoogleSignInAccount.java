// Stand-in for a signed-in Google account. Sign-in is not rebuilt here: the account is the
// device's Google account, which does not expire.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

public class GoogleSignInAccount
{
    private final Account account;

    GoogleSignInAccount( Account account )
    {
        this.account = account;
    }

    /** The account. */
    public Account b()
    {
        return account;
    }

    /** Whether the sign-in has expired. */
    public boolean c()
    {
        return false;
    }
}
