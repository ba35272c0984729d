package base;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.EventBus;

import java.util.ArrayList;
import java.util.List;

import app.base.BackHandler;
import app.base.BaseActivity;
import app.base.FragmentHost;
import app.base.FragmentHostActivity;
import app.base.Navigator;
import app.base.ScreenCallbacks;
import app.launcher.ScreenLauncher;

/**
 * The activity that hosts every screen as a fragment in contentView. The first screen is the
 * root; viewStack holds the views of the screens opened above it, bottom first.
 */
public abstract class BaseActivity3 extends BaseActivity implements FragmentHostActivity, FragmentHost {

    protected FrameLayout contentView;
    protected final List<View> viewStack = new ArrayList<>();

    private final FragmentManager.FragmentLifecycleCallbacks screenWatcher = new FragmentManager.FragmentLifecycleCallbacks() {
        @Override
        public void onFragmentAttached(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull Context context) {
            onScreensChanged();
        }

        @Override
        public void onFragmentViewCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull View v, Bundle savedInstanceState) {
            onScreensChanged();
        }

        @Override
        public void onFragmentViewDestroyed(@NonNull FragmentManager fm, @NonNull Fragment f) {
            onScreensChanged();
        }

        @Override
        public void onFragmentResumed(@NonNull FragmentManager fm, @NonNull Fragment f) {
            onScreensChanged();
        }
    };

    /**
     * Must run before super.onCreate, like Window.requestFeature.
     */
    protected void requestFeature(int featureId) {
        supportRequestWindowFeature(featureId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contentView = new FrameLayout(this);
        contentView.setId(R.id.fragment_container);
        setContentView(contentView);
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(screenWatcher, false);
        // The screens that super.onCreate restored in a rebuilt activity count before any is shown.
        onScreensChanged();
        EventBus.getInstance().addListener(loggedOut, EventBus.LOGGED_OUT);
    }

    /** Signed out (disconnect, account deleted): the program starts again from its launcher. */
    private final EventBus.EventListener loggedOut = (id, args) -> ScreenLauncher.launch(this);

    @Override
    protected void onDestroy() {
        EventBus.getInstance().removeListener(loggedOut, EventBus.LOGGED_OUT);
        super.onDestroy();
    }

    /**
     * Makes the fragment the only screen: every screen shown so far is removed.
     */
    public void showFragment(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction tx = fm.beginTransaction();
        for (Fragment screen : Navigator.screens(fm, R.id.fragment_container)) {
            tx.remove(screen);
        }
        tx.add(R.id.fragment_container, fragment);
        Navigator.commit(fm, tx);
    }

    /**
     * Opens the fragment on top of the current screen.
     */
    public void openActivity(Fragment fragment, boolean animated) {
        Navigator.presentFragment(this, fragment, null, animated);
    }

    /**
     * The top screen handles back first when it is a BackHandler; otherwise it is closed, and the
     * root screen leaves the activity.
     */
    @Override
    public void onBackPressed() {
        List<Fragment> screens = Navigator.screens(getSupportFragmentManager(), R.id.fragment_container);
        Fragment top = screens.isEmpty() ? null : screens.get(screens.size() - 1);
        if (top instanceof BackHandler && ((BackHandler) top).onBackPressed()) {
            return;
        }
        if (screens.size() > 1) {
            Navigator.close(top);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onFragmentRestored(Fragment fragment) {
        onScreensChanged();
    }

    @Override
    public void onActionModeFinished(Fragment fragment) {
        onScreensChanged();
    }

    /**
     * Rebuilds viewStack and lets the top screen choose light or dark system bar icons. A screen
     * opened before its view exists (while the activity is still being created) counts with
     * contentView, so the root screen does not replace it.
     */
    private void onScreensChanged() {
        List<Fragment> screens = Navigator.screens(getSupportFragmentManager(), R.id.fragment_container);
        viewStack.clear();
        for (int i = 1; i < screens.size(); i++) {
            View view = screens.get(i).getView();
            viewStack.add(view != null ? view : contentView);
        }
        Fragment top = screens.isEmpty() ? null : screens.get(screens.size() - 1);
        if (top instanceof ScreenCallbacks) {
            WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
            controller.setAppearanceLightStatusBars(((ScreenCallbacks) top).isStatusBarLight());
            controller.setAppearanceLightNavigationBars(((ScreenCallbacks) top).isNavigationBarLight());
        }
    }
}
