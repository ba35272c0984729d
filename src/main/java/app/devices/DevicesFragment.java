package app.devices;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.base2.ContainerBaseFragment;
import app.util.Fonts;
import app.util.LayoutParamsFactory;
import app.util.ThemeColors;
import app.util.Utils;
import com.cyvevo.ondjoss.R;

/**
 * Connected devices: the devices signed in to this account. The server offers no list of
 * sessions, so the screen shows the one this app runs on.
 */
public class DevicesFragment extends ContainerBaseFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleRes2(R.string.connected_devices);
    }

    @Override
    protected void populateLayout(FrameLayout container, Bundle savedInstanceState, LayoutInflater inflater) {
        Context context = container.getContext();
        container.setBackgroundColor(ThemeColors.getColor(ThemeColors.WINDOW_BACKGROUND));

        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        int pad = Utils.dpToPxRounded(16);
        list.setPadding(pad, pad, pad, pad);

        TextView header = new TextView(context);
        header.setText(R.string.this_device);
        header.setTypeface(Fonts.medium());
        header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        header.setTextColor(ThemeColors.getColor(ThemeColors.SECONDARY_TEXT));
        list.addView(header, LayoutParamsFactory.createLinear(-1, -2));

        TextView name = new TextView(context);
        name.setText(deviceName());
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        name.setTextColor(ThemeColors.getColor(ThemeColors.PRIMARY_TEXT));
        name.setPadding(0, pad, 0, 0);
        list.addView(name, LayoutParamsFactory.createLinear(-1, -2));

        TextView details = new TextView(context);
        details.setText(getString(R.string.device_details, Build.VERSION.RELEASE, appVersion(context)));
        details.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        details.setTextColor(ThemeColors.getColor(ThemeColors.SECONDARY_TEXT));
        list.addView(details, LayoutParamsFactory.createLinear(-1, -2));

        container.addView(list, new FrameLayout.LayoutParams(-1, -2));
    }

    static String deviceName() {
        String model = Build.MODEL == null ? "" : Build.MODEL;
        String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        if (maker.isEmpty() || model.toLowerCase().startsWith(maker.toLowerCase())) {
            return model;
        }
        return maker + " " + model;
    }

    private static String appVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
