// Stand-in for the maker's SDK source of the secondary extra module (see provider.Provider).
package secondary;

import provider.Provider;

public final class SecondaryProviderSource {
    private static final SecondaryProviderSource INSTANCE = new SecondaryProviderSource();

    private final Provider provider = new Provider("secondary");

    public static SecondaryProviderSource getInstance() {
        return INSTANCE;
    }

    public Provider getProvider() {
        return provider;
    }
}
