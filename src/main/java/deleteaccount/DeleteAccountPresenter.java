/*
 * Checks and performs account deletion for DeleteAccountFragment. It keeps the chosen Country and
 * the last phone number, and enables the delete button once both are present. It checks the
 * entered number against the user's stored E.164 number, asks for a reason, then sends the
 * deletion RPC with it, logging out on success. Background results come back through Utils.post.
 */
package deleteaccount;

import android.os.Bundle;

import app.countrypicker.Country;
import app.util.Utils;
import app.wire.Tag;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.ui.base.BasePresenter;

import rpc.RpcError;
import sessionmanager.NetworkManager;
import wire2.Envelope;

public class DeleteAccountPresenter<V extends DeleteAccountView> extends BasePresenter<V> {
    private Country country;
    private String phoneNumber;

    public DeleteAccountPresenter(V view) {
        super(view);
    }

    private void verifyAndDelete(String message) {
        // Any connection state other than 3 stops here with a not-connected error, and nothing is
        // sent.
        if (NetworkManager.getInstance().getConnectionState() != 3) {
            getView().showErrorCode(R.string.not_connected);
            return;
        }
        sendDeleteRequest(message);
    }

    private void onDeleteResult(RpcError err) {
        getView().hideLoading();
        if (err == null) {
            getDataManager().performLogout(1);
        } else {
            getView().showSnackbar(err.errorMessage);
        }
    }

    private void handleDeleteResponse(Envelope envelope, RpcError err) {
        Utils.post(() -> onDeleteResult(err));
    }

    private void onCountryLoaded(Country country) {
        this.country = country;
        getView().showCountry(this.country);
        updatePhoneState(this.phoneNumber);
    }

    private void loadCountry(String code) {
        // The second argument is false only when the app language is "fr", ignoring case.
        Country country = Country.findByIsoCode(code, !getDataManager().getCurrentSelectedLang().equalsIgnoreCase("fr"));
        Utils.post(() -> onCountryLoaded(country));
    }

    private void sendDeleteRequest(String message) {
        getView().resetState();
        Tag tag = new Tag();
        tag.text = message;
        getDataManager().performRPCRequest(tag, this::handleDeleteResponse);
    }

    public void onPhoneConfirmed(String phoneInput) {
        // A country must already be set. Prefix 44 with input "20 7946 0000" gives
        // "+442079460000"; only spaces are removed.
        String fullPhone = "+" + country.getPhonePrefix() + phoneInput;
        String normalized = fullPhone.replace(" ", "");
        String profilePhone = getDataManager().getCurrentUser().e164Phone.replace(" ", "");
        if (!normalized.equalsIgnoreCase(profilePhone)) {
            getView().showInvalidPhone();
            return;
        }
        getView().showReasonDialog(this::verifyAndDelete);
    }

    public void onCountryPickRequested() {
        getView().openCountryPicker();
    }

    public void onCountryPicked(int requestCode, boolean success, Bundle bundle) {
        // Accepts only successful results for request code 1, the code the fragment opens the
        // picker with.
        if (success && requestCode == 1) {
            Country picked = (Country) bundle.getParcelable("country.picker");
            if (picked == null) {
                return;
            }
            this.country = picked;
            getView().showCountry(this.country);
            updatePhoneState(this.phoneNumber);
        }
    }

    public void updatePhoneState(String number) {
        this.phoneNumber = number;
        // The number is kept even without a country, so onCountryLoaded and onCountryPicked can
        // apply it later.
        if (this.country == null) {
            return;
        }
        getView().setDeleteEnabled(!Utils.isBlank(number));
    }

    public void loadDefaultCountry() {
        // Read on the calling thread; only the Country lookup runs on the global queue.
        String code = Utils.getCountryCode();
        Utils.globalQueue.execute(() -> loadCountry(code));
    }

    public void onPhoneChanged(String phone) {
        updatePhoneState(phone);
    }
}
