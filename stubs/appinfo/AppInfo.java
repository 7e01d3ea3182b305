// Stand-in for the maker's SDK app-identity value (app key and support e-mail).
package appinfo;

public class AppInfo {
    private final String appKey;
    private final String supportEmail;

    public AppInfo(String appKey, String supportEmail) {
        this.appKey = appKey;
        this.supportEmail = supportEmail;
    }
}
