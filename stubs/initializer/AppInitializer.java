// Stand-in for the maker's SDK initializer (a Kotlin object, hence INSTANCE): keeps the
// application context the SDK services would run on; nothing else to start here.
package initializer;

import android.content.Context;

public final class AppInitializer {
    public static final AppInitializer INSTANCE = new AppInitializer();

    private Context context;

    private AppInitializer() {
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }
}
