/*
 * Screen for picking a chat background, acting as the view that BackgroundPresenter drives. The
 * mode comes from the fragment arguments, and the presenter then fills the 3-column grid, shows an
 * empty prompt with a pick-image menu, or opens a preview at once. Picking an image goes through a
 * runtime permission request and then a media picker. Picker and preview results come back through
 * onDataReceived to the presenter. A confirmed preview makes returnResult pass type and value back
 * to the caller and close this screen.
 */
package app.chat.background;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvevo.ondjoss.R;

import java.util.List;

import app.base.Navigator;

import app.base2.ContainerBaseFragment;

import app.permission.RuntimePermissions;

import app.dorbenix.MediaPickerFragment;

import app.util.ColorUtils;
import app.util.LayoutParamsFactory;
import app.util.Utils;

import app.widget.InviteView;
import app.widget.LoadingView;

import ui.preview.BackgroundPreviewFragment;

public class BackgroundFragment
        extends ContainerBaseFragment
        implements
        BackgroundView {
    private BackgroundPresenter presenter;
    private BackgroundAdapter adapter;
    private RecyclerView recyclerView;
    private LoadingView loadingView;
    private InviteView emptyView;
  /**
   * Stays false until the presenter calls enableMenu; while false, onCreateOptionsMenu adds no
   * items.
   */
  private  boolean menuEnabled2=false;
  /**
   * These request codes must match the cases in BackgroundPresenter.onPickerResult: 0 is a preview
   * result and 1 is a picked image.
   */
  private static final int REQUEST_PREVIEW = 0;
  private static final int REQUEST_PICK_IMAGE = 1;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing argument bundle or key gives -1, which the presenter treats as asking the view
        // to refresh.
        final int type = getArguments() != null ? getArguments().getInt("chat_background.extra_bg_type", -1) : -1;
        presenter = new BackgroundPresenter(this, type);
        setTitle(R.string.chat_background);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
         // The pick-image item is only added after enableMenu, which the presenter calls in mode
         // 2.
         if (!menuEnabled2)return;
        inflater.inflate(R.menu.chat_bg_picker, menu);
        menu.findItem(R.id.action_pick_image)
                .setOnMenuItemClickListener(this::onPickImageClicked);
    }

    private boolean onPickImageClicked(MenuItem item) {
        presenter.onPickImage();
        return true;
    }

    private void onOptionSelected(BackgroundAdapter.Option option) {
        presenter.notifySelection(option);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new BackgroundAdapter(this::onOptionSelected);
        // Relies on recyclerView having been created in populateLayout before this runs.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutAnimation(null);
        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(adapter);
        final int spacing = Utils.dpToPxRounded(2f);
        // Every cell gets 2 dp on each side, so neighbouring thumbnails sit 4 dp apart and the
        // outer edges keep 2 dp.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.right = outRect.left = spacing;
                outRect.top = outRect.bottom = spacing;
            }
        });
        // Called last, because start may call showItems, which needs the adapter set up above.
        presenter.start();
    }

    @Override
    protected void populateLayout(FrameLayout layout, Bundle savedInstanceState, LayoutInflater inflater) {
        final Context ctx = layout.getContext();
        recyclerView = new RecyclerView(ctx);
        layout.addView(recyclerView, LayoutParamsFactory.createFrameParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        emptyView = new InviteView(ctx);
        layout.addView(emptyView, LayoutParamsFactory.createFrameParamsWithGravity(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // The empty state shows only the subtitle telling the user to use the camera icon; title,
        // image and button are hidden.
        emptyView.getTitle().setVisibility(View.GONE);
        emptyView.getSubtitle().setText(R.string.click_on_camera_icon_to_choose_image);
        emptyView.getImage().setVisibility(View.GONE);
        emptyView.getImage().setColorFilter(ColorUtils.getResolvedColor(R.color.blue_grey_400), PorterDuff.Mode.SRC_IN);
        emptyView.getButton().setText(R.string.refresh);
        emptyView.getButton().setVisibility(View.GONE);
        // Both overlays start hidden; showEmptyState later reveals the empty view.
        emptyView.hide();
        loadingView = new LoadingView(ctx);
        layout.addView(loadingView, LayoutParamsFactory.createFrameParamsWithGravity(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        loadingView.hide();
    }

    @Override
    public void showItems(List<BackgroundAdapter.Option> options) {
        adapter.setItems(options);
    }

    @Override
    public void showEmptyState() {
        // Hides the grid and the loading indicator so only the empty prompt stays on screen.
        recyclerView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
    }

    @Override
    public void requestPermission() {
        // From API 33 image access needs READ_MEDIA_IMAGES; older versions ask for
        // READ_EXTERNAL_STORAGE. In both branches the picker opens only once the permission is
        // granted.
        if (Build.VERSION.SDK_INT >=33) {
          RuntimePermissions.withFragment(this)
            .setPermissions(Manifest.permission.READ_MEDIA_IMAGES)
            .setSettingsMessage(getString(R.string.requires_the_external_storage_permission_in_order_to_attach_photos_videos_or_audio))
            .setOnGranted(this::openImagePicker).start();
        } else {
          RuntimePermissions.withFragment(this)
            .setPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
            .setSettingsMessage(getString(R.string.requires_the_external_storage_permission_in_order_to_attach_photos_videos_or_audio))
            .setOnGranted(this::openImagePickerFallback).start();}
    }

    @Override
    public void returnResult(int type, String value) {
        // The Intent serves only to build the extras bundle that dispatchResult hands back to the
        // caller.
        final Intent data = new Intent();
        data.putExtra("type", type);
        data.putExtra("value", value);
        dispatchResult(true, data.getExtras());
        Navigator.finish(this);
    }

    @Override
    public void onDataReceived(int requestCode, boolean success, Bundle data) {
        super.onDataReceived(requestCode, success, data);
        // Results from both the preview and the picker are routed here and sorted by request code
        // in the presenter.
        presenter.onPickerResult(requestCode, success, data);
    }

    @Override
    public void openPreview(int type, String value) {
        final Bundle args = new Bundle();
        args.putInt("background_preview.extra_type", type);
        args.putString("background_preview.extra_value", value);
        // A confirmed preview comes back with REQUEST_PREVIEW, which leads the presenter to call
        // returnResult.
        Navigator.startForResult(getContext(), BackgroundPreviewFragment.class, args, REQUEST_PREVIEW, this);
    }

    private void openImagePicker() {
        final Bundle args = new Bundle();
        // Limits the picker to still pictures without editing; its result carries the chosen item
        // under "uri".
        args.putBoolean("extra_only_picture", true);
        args.putBoolean("extra_allow_edit", false);
        args.putString(Intent.EXTRA_TITLE, getString(R.string.background));
        Navigator.startForResult(getContext(), MediaPickerFragment.class, args, REQUEST_PICK_IMAGE, this);
    }
  private void openImagePickerFallback() {
    final Bundle args = new Bundle();
    args.putBoolean("extra_only_picture", true);
    args.putBoolean("extra_allow_edit", false);
    args.putString(Intent.EXTRA_TITLE, getString(R.string.background));
    Navigator.startForResult(getContext(), MediaPickerFragment.class, args, REQUEST_PICK_IMAGE, this);
  }


  @Override
  public void enableMenu() {
    menuEnabled2 = true;
  }
}
