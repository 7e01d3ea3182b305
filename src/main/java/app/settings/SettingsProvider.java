/*
 * Gives static access to the two provider sources' providers and to a restriction flag.
 */
package app.settings;

import primary.PrimaryProviderSource;
import provider.Provider;
import secondary.SecondaryProviderSource;

public abstract class SettingsProvider {

    public static Provider getPrimaryProvider() {
        return PrimaryProviderSource.getInstance().getProvider();
    }

    public static Provider getSecondaryProvider() {
        return SecondaryProviderSource.getInstance().getProvider();
    }

    /**
     * Always returns false, so BackupManager's fallback path takes its second branch.
     */
    public static boolean isRestricted() {
        return false;
    }
}
