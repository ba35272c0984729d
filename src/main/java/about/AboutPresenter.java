/*
 * Answers the about list's requests for header text and handles its row taps, acting through the
 * AboutView it was built with. onItemClick compares the tapped position with the adapter's
 * POSITION_ constants. A position that matches none of them, such as the header or NO_POSITION,
 * does nothing.
 */
package about;

import android.content.res.Resources;
import android.text.Html;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.ui.base.BasePresenter;

import app.session.ChatManager;
import app.util.FileIntents;

class AboutPresenter extends BasePresenter<AboutView> implements AboutAdapter.InfoProvider, AboutAdapter.ItemClickListener {
    AboutPresenter(AboutView view) {
        super(view);
    }

    @Override
    public void onItemClick(int position) {
        if (position == AboutAdapter.POSITION_TERMS) {
            getView().showError("https://www.app.example/terms");
        } else if (position == AboutAdapter.POSITION_PRIVACY) {
            getView().showError("https://www.app.example/privacy");
        } else if (position == AboutAdapter.POSITION_CONTACT) {
            FileIntents.sendMail(getView());
        } else if (position == AboutAdapter.POSITION_RATE) {
            getView().openRateLink();
        } else if (position == AboutAdapter.POSITION_WEBSITE) {
            getView().showError("https://www.app.example");
        }
    }

    @Override
    public CharSequence getAboutHtml(Resources resources) {
        // Reads the text from the ChatManager singleton and parses it as HTML on every call.
        // resources is not used.
        return Html.fromHtml(ChatManager.getInstance().aboutText);
    }

    @Override
    public String getVersionText(Resources resources) {
        // Fills the placeholder in the version_s string resource; unlike getAboutHtml, this method
        // does use the Resources passed to it.
        return resources.getString(R.string.version_s, "4.3.1");
    }
}
