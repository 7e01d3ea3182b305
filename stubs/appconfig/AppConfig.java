// Stand-in for the maker's SDK app-configuration interface: the settings an app hands the SDK.
package appconfig;

import java.util.List;

import appinfo.AppInfo;

public interface AppConfig {
    boolean isDebugMode();

    String getAppTag();

    String getPrivacyPolicyUrl();

    boolean isCloudEnabled();

    AppInfo getAppInfo();

    int getDefaultIndex();

    int getMaxRetries();

    List getExtraModules();
}
