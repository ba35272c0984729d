package app.base;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cyvevo.ondjoss.R;

import app.base2.ToolbarFragment;
import app.util.AppLog;
import base.BaseActivity3;

/**
 * Moves between screens (fragments) of the host activity's container: opens one on top of the
 * current one, opens one for a result, and closes one.
 */
public final class Navigator {

    private Navigator() {
    }

    // Open a screen on top of the current one.

    /**
     * animated plays the slide transition; args, when not null, become the screen's arguments.
     * The screen under it is hidden, unless the new one is a viewer drawn over it. host is the
     * activity or a context of it (a fragment's getHost() is the activity).
     */
    public static void presentFragment(Object host, Fragment fragment, Bundle args, boolean animated) {
        FragmentActivity activity = findActivity(host);
        if (activity == null) {
            return;
        }
        if (args != null) {
            fragment.setArguments(args);
        }
        FragmentManager fm = activity.getSupportFragmentManager();
        int containerId = containerId(activity);
        Fragment current = fm.findFragmentById(containerId);
        FragmentTransaction tx = fm.beginTransaction();
        if (animated) {
            tx.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left);
        }
        tx.add(containerId, fragment);
        if (current != null && !(fragment instanceof ViewerCallbacks)) {
            tx.hide(current);
        }
        commit(fm, tx);
        if (fragment instanceof ToolbarFragment) {
            // Once in place, the screen shows what waits for it (a sheet, the keyboard).
            activity.getWindow().getDecorView().post(() -> {
                if (fragment.getView() != null) {
                    ((ToolbarFragment) fragment).onActionReady();
                }
            });
        }
    }

    public static void presentFragment(Context host, Fragment fragment) {
        presentFragment(host, fragment, null, true);
    }

    public static void open(Context host, Fragment fragment, Bundle args, boolean animated) {
        presentFragment(host, fragment, args, animated);
    }

    public static void open(Context host, Fragment fragment, Bundle args) {
        presentFragment(host, fragment, args, true);
    }

    public static void openWithBundle(Context host, Fragment fragment, Bundle args) {
        presentFragment(host, fragment, args, true);
    }

    public static void openFragment(Context host, Fragment fragment, Bundle args) {
        presentFragment(host, fragment, args, true);
    }

    public static void openFragment(Context host, Fragment fragment) {
        presentFragment(host, fragment, null, true);
    }

    public static void openScreen(Context host, Fragment fragment, Bundle args) {
        presentFragment(host, fragment, args, true);
    }

    public static void showFragment(Object host, Fragment fragment, Bundle args) {
        presentFragment(host, fragment, args, true);
    }

    public static void navigate(Context host, Fragment fragment, Bundle args) {
        presentFragment(host, fragment, args, true);
    }

    public static void navigate(Context host, Fragment fragment) {
        presentFragment(host, fragment, null, true);
    }

    public static void navigateWithArgs(Context host, Fragment fragment, Bundle args) {
        presentFragment(host, fragment, args, true);
    }

    public static void navigateTo(Context host, Fragment fragment, Bundle args) {
        presentFragment(host, fragment, args, true);
    }

    public static void navigateTo(Context host, Fragment fragment) {
        presentFragment(host, fragment, null, true);
    }

    /**
     * Starts a flow anew: the screen replaces every screen of a BaseActivity3 host, so back does
     * not return to the previous flow. Other hosts get it on top.
     */
    public static void open(Context host, Class<? extends Fragment> screenClass, Bundle args) {
        Fragment fragment = create(screenClass, args);
        if (fragment == null) {
            return;
        }
        FragmentActivity activity = findActivity(host);
        if (activity instanceof BaseActivity3) {
            ((BaseActivity3) activity).showFragment(fragment);
        } else {
            presentFragment(host, fragment, null, true);
        }
    }

    /**
     * A fragment class opens as a screen; any other class is started as an activity with the
     * extras.
     */
    public static void startActivity(Context host, Class<?> screenClass, Bundle extras) {
        if (Fragment.class.isAssignableFrom(screenClass)) {
            Fragment fragment = create(screenClass.asSubclass(Fragment.class), extras);
            if (fragment != null) {
                presentFragment(host, fragment, null, true);
            }
            return;
        }
        Intent intent = new Intent(host, screenClass);
        if (extras != null) {
            intent.putExtras(extras);
        }
        if (findActivity(host) == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        host.startActivity(intent);
    }

    // Open a screen for a result.

    /**
     * The opened screen reports through ToolbarFragment.dispatchResult; the callback then gets
     * requestCode with the success flag and the result bundle.
     */
    public static void openForResult(Context host, Class<? extends Fragment> screenClass, Bundle args,
                                     final int requestCode, final DataCallback callback, boolean animated) {
        Fragment fragment = create(screenClass, args);
        if (fragment == null) {
            return;
        }
        if (fragment instanceof ToolbarFragment && callback != null) {
            ((ToolbarFragment) fragment).setResultListener((success, data) -> callback.onDataReceived(requestCode, success, data));
        }
        presentFragment(host, fragment, null, animated);
    }

    public static void openForResult(Context host, Class<? extends Fragment> screenClass, Bundle args,
                                     int requestCode, DataCallback callback) {
        openForResult(host, screenClass, args, requestCode, callback, true);
    }

    public static void startForResult(Context host, Class<? extends Fragment> screenClass, Bundle args,
                                      int requestCode, DataCallback callback) {
        openForResult(host, screenClass, args, requestCode, callback, true);
    }

    public static void navigateForResult(Context host, Class<? extends Fragment> screenClass, Bundle args,
                                         int requestCode, DataCallback callback) {
        openForResult(host, screenClass, args, requestCode, callback, true);
    }

    public static void navigateTo(Context host, Class<? extends Fragment> screenClass, Bundle args,
                                  int requestCode, DataCallback callback) {
        openForResult(host, screenClass, args, requestCode, callback, true);
    }

    public static void showFragmentForResult(Context host, Class<? extends Fragment> screenClass, Bundle args,
                                             int requestCode, DataCallback callback) {
        openForResult(host, screenClass, args, requestCode, callback, true);
    }

    public static void openFragmentForResult(Context host, Class<? extends Fragment> screenClass, Bundle args,
                                             int requestCode, DataCallback callback) {
        openForResult(host, screenClass, args, requestCode, callback, true);
    }

    public static void startActivityForResult(Context host, Class<? extends Fragment> screenClass, Bundle args,
                                              int requestCode, DataCallback callback) {
        openForResult(host, screenClass, args, requestCode, callback, true);
    }

    // Close a screen.

    /**
     * Removes the screen; when it was the top one, the screen under it shows again. Closing the
     * host's only screen finishes the host.
     */
    private static void remove(Fragment fragment, boolean animated) {
        if (fragment == null || !fragment.isAdded() || fragment.isRemoving()) {
            return;
        }
        FragmentManager fm = fragment.getParentFragmentManager();
        List<Fragment> screens = screens(fm, fragment.getId());
        int index = screens.indexOf(fragment);
        if (screens.size() <= 1 && fragment.getParentFragment() == null) {
            fragment.requireActivity().finish();
            return;
        }
        FragmentTransaction tx = fm.beginTransaction();
        if (animated) {
            tx.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right);
        }
        tx.remove(fragment);
        if (index == screens.size() - 1 && index > 0 && screens.get(index - 1).isHidden()) {
            tx.show(screens.get(index - 1));
        }
        commit(fm, tx);
    }

    public static void close(Fragment fragment) {
        remove(fragment, true);
    }

    public static void finish(Fragment fragment) {
        remove(fragment, true);
    }

    public static void goBack(Fragment fragment) {
        remove(fragment, true);
    }

    public static void back(Fragment fragment) {
        remove(fragment, true);
    }

    public static void prepareLeave(Fragment fragment) {
        remove(fragment, true);
    }

    /**
     * Ends the screen's stay: it is closed, with the transition when animated (refresh passes
     * true, a screen whose own exit animation already ran passes false).
     */
    public static void setLoadingState(Fragment fragment, boolean animated) {
        remove(fragment, animated);
    }

    /**
     * The screens added to one container, bottom first.
     */
    public static List<Fragment> screens(FragmentManager fm, int containerId) {
        List<Fragment> screens = new ArrayList<>();
        for (Fragment f : fm.getFragments()) {
            if (f != null && f.getId() == containerId && !f.isRemoving()) {
                screens.add(f);
            }
        }
        return screens;
    }

    /**
     * Runs the transaction at once, so the next call sees the screens it leaves; inside another
     * transaction it is queued instead.
     */
    public static void commit(FragmentManager fm, FragmentTransaction tx) {
        try {
            tx.commitNowAllowingStateLoss();
        } catch (IllegalStateException e) {
            tx.commitAllowingStateLoss();
        }
    }

    private static Fragment create(Class<? extends Fragment> screenClass, Bundle args) {
        try {
            Fragment fragment = screenClass.getDeclaredConstructor().newInstance();
            if (args != null) {
                fragment.setArguments(args);
            }
            return fragment;
        } catch (Exception e) {
            AppLog.logException(e);
            return null;
        }
    }

    private static int containerId(FragmentActivity activity) {
        View container = activity.findViewById(R.id.fragment_container);
        return container != null ? R.id.fragment_container : android.R.id.content;
    }

    private static FragmentActivity findActivity(Object context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof FragmentActivity) {
                return (FragmentActivity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
