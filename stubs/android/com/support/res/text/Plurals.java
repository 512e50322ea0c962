// Stand-in for the plurals helper com.support.res.text.Plurals (no served artifact; also met under the
// names com.plurals.compat.res.PluralsCompat and the obfuscated com.b.a.a.a): the quantity string
// for a plurals resource, formatted with the given arguments, from Resources.getQuantityString.
package com.support.res.text;

import android.content.res.Resources;

public final class Plurals {

    private Plurals() {
    }

    public static String getQuantityString(Resources res, int id, int quantity, Object... formatArgs) {
        return res.getQuantityString(id, quantity, formatArgs);
    }
}
