// Stand-in for the maker's SDK source of the primary extra module (see provider.Provider).
package primary;

import provider.Provider;

public final class PrimaryProviderSource {
    private static final PrimaryProviderSource INSTANCE = new PrimaryProviderSource();

    private final Provider provider = new Provider("primary");

    public static PrimaryProviderSource getInstance() {
        return INSTANCE;
    }

    public Provider getProvider() {
        return provider;
    }
}
