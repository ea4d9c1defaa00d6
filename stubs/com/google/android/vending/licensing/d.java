// Stand-in for the licensing library's checker, under its shrunk name. A licence server can't be
// had here, so every check is refused.
package com.google.android.vending.licensing;

import android.content.Context;

public class d
{
    private static final int NOT_LICENSED = 1;

    public d( Context context, b policy, String publicKey )
    {
    }

    /** Checks the licence; the answer is always a refusal. */
    public void a( e callback )
    {
        callback.b( NOT_LICENSED );
    }
}
