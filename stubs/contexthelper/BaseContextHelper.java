// Stand-in for the maker's SDK base-context helper: remembers the base context the application
// was attached with (the SDK's locale wrapping is not needed here).
package contexthelper;

import android.content.Context;

public final class BaseContextHelper {
    private static Context baseContext;

    private BaseContextHelper() {
    }

    public static void attach(Context base) {
        baseContext = base;
    }
}
