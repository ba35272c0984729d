package app.chat;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * A row or cell that shows an avatar, which the picture viewer opens from: it reads the avatar's
 * picture, on-screen bounds and corner radius, and hides the row's avatar while the full picture
 * is shown.
 */
public interface AvatarHost {
    void hideAvatar();

    void showAvatar();

    void getAvatarBounds(Rect bounds);

    Bitmap getAvatarBitmap();

    int getAvatarRadius();
}
