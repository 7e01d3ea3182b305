// Stand-in for the maker's SDK extra-module type (an ad-network provider handed to the SDK
// through AppConfig.getExtraModules()); here it only carries its name.
package provider;

public final class Provider {
    private final String name;

    public Provider(String name) {
        this.name = name;
    }
}
