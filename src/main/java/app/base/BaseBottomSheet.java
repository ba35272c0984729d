package app.base;

/**
 * Bottom sheet screen that forwards UI calls to its host BaseActivity.
 */
public abstract class BaseBottomSheet extends BaseActivity2 {
}
