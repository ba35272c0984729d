/*
 * Declares the UI operations the compose presenter calls: dialogs, sheet rendering, location
 * requests, caption editing, result delivery and status messages. Consumer and Runnable parameters
 * let the view hand results back, such as a location or an edited caption.
 */
package app.compose;

import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;

import app.chat.message.Chat;
import app.chat.message.User;

import app.base.BaseView;

import java.util.ArrayList;
import java.util.function.Consumer;

public interface MessageComposeView extends BaseView {
    DialogInterface showProgressDialog(Runnable r);

    void finishWithResult(String accessHash);

    void showSheetContent(int mode, Chat chat, ArrayList<User> users);

    void requestLocation(Consumer<Location> consumer);

    void showLocationState(boolean hasLocation);

    void showCaption(CharSequence cs);

    void showNotConnected();

    void showEmptyTextError();

    void showCaptionEditor(CharSequence cs, Consumer<CharSequence> consumer);

    /**
     * themes may be null; requestCode is 4 from returnThemes, or 5 when send needs themes first.
     */
    void returnResult(byte[] themes, int requestCode);

    void showLanguageName(String name);

    void showLanguageCode(String code);

    void showThemeNamesText(String text);

    Context getContext();

    @Override
    void refresh();
}
