// Stand-in for the ads SDK's consent callback: told whether the consent information was updated.
package consent;

public interface ConsentCallback {
    void onConsentInfoUpdateSuccess();

    void onConsentInfoUpdateFailed(String errorMessage);
}
