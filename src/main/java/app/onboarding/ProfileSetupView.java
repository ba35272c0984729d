/*
 * Callbacks the presenter uses to drive the profile screen, in addition to those inherited from
 * BaseView.
 */
package app.onboarding;

import java.io.File;

import app.base.BaseView;

interface ProfileSetupView extends BaseView {
    void showNameError();

    void setName(String name);

    void showAvatarFile(File file);

    void showPhotoOptions(int title, boolean canDelete);

    void resetAvatar();

    void setUploadProgress(float progress);

    void navigateToHome();
}
