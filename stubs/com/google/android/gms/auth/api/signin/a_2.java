// Stand-in for the sign-in helpers, under their shrunk name. Sign-in is not rebuilt here: the last
// signed-in account is the device's Google account, and the scopes asked for are granted to it.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.google.android.gms.common.api.Scope;

public final class a_2
{
    /** The last signed-in account, or null when the device has no Google account. */
    public static GoogleSignInAccount a( Context context )
    {
        Account[] accounts = AccountManager.get( context ).getAccountsByType( "com.google" );
        return accounts.length == 0 ? null : new GoogleSignInAccount( accounts[0] );
    }

    /** Whether the account holds the scopes. */
    public static boolean a( GoogleSignInAccount account, Scope... scopes )
    {
        return account != null;
    }
}
