/*
 * Builds the group edit screen: a header row with a round avatar, a camera badge and a name field,
 * then a list of permission checkboxes, all inside the RecyclerView that RecyclerFragment
 * provides. The fragment is the view side of GroupEditPresenter. onCreate builds the presenter
 * from the arguments, and onViewCreated builds the header and asks the presenter to load the
 * group. The presenter then calls back through the GroupEditView methods to fill fields, set
 * checkbox states and switch the loading state. Name edits, avatar taps, checkbox toggles, the
 * done item and picker results all go back to the presenter, and PermissionsAdapter shows the
 * header built here through getPhotoContainer.
 */
package app.groupedit;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.bumptech.glide.RequestBuilder;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.NullSafePair;
import com.cyvevo.ondjoss.components.TextWatcherAdapter;
import com.cyvevo.ondjoss.components.emoji.SmileyEditText;
import com.cyvevo.ondjoss.widget.BadgeView;

import java.io.File;
import java.util.List;

import app.base.BackHandler;
import app.base.Navigator;
import app.base2.RecyclerFragment;
import app.people.GroupNameFragment;
import app.util.ColorUtils;
import app.util.Fonts;
import app.util.LayoutParamsFactory;
import app.util.ThemeColors;
import app.util.Utils;

import photopicker.PhotoPickerFragment;

import com.bumptech.glide.request.target.CustomTarget;

import com.bumptech.glide.request.transition.Transition;

public class GroupEditFragment
	extends RecyclerFragment
	implements GroupEditView, BackHandler
{
	private ProgressBar progressBar;
	private EditText nameField;
	private BadgeView avatarView;
	private FrameLayout photoContainer;
	private GroupEditPresenter<GroupEditView> presenter;
	private MenuItem doneItem;
	/**
	 * Sends the full text to the presenter after every edit, including the programmatic setText in
	 * showGroupInfo; presenter is null when onCreate returned early for missing arguments, and
	 * then edits are ignored.
	 */
	private final TextWatcherAdapter nameWatcher = new TextWatcherAdapter(){

			@Override
			public void afterTextChanged(Editable p1)
			{
				super.afterTextChanged(p1);
				if (presenter != null && p1 != null)
				{
					presenter.onNameChanged(p1.toString());
				}

			}

		};

	@Override
	public void onCreate(Bundle b)
	{
		super.onCreate(b);
		Bundle args = getArguments();
		// The presenter needs the arguments bundle, so without one the fragment navigates back and
		// leaves presenter unset.
		if (args == null)
		{
			Navigator.goBack(this);
			return;
		}
		presenter = new GroupEditPresenter<GroupEditView>(this, args);
		setHasOptionsMenu(true);
		setTitleRes2(R.string.edit_group);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		 // The done item is created hidden and appears only when the presenter calls
		 // setSaveEnabled(true).
		 doneItem = menu.add(R.string.done);
		doneItem.setIcon(R.drawable.ic_done_white_24dp);
		// mutate gives this icon its own drawable state, so the tint does not reach other users of
		// the same resource; the tint is black on a dark theme, otherwise the action bar icon
		// color.
		doneItem.getIcon().mutate().setColorFilter(presenter.isDarkTheme() ?Color.BLACK: ThemeColors.getColor(ThemeColors.ACTION_BAR_ICON), PorterDuff.Mode.SRC_IN);
		doneItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		doneItem.setVisible(false);
		doneItem.setOnMenuItemClickListener(this::onDoneClicked);
	}

	/**
	 * Returning true marks the click as handled.
	 */
	private boolean onDoneClicked(MenuItem p1)
	{
		presenter.onSubmitClicked();
		return true;
	}
	
	@Override
	public void showName(String p1,int flags2){
		// The avatar exists only after onViewCreated, so a name that arrives earlier is dropped.
		if (avatarView == null)return;
		avatarView.setText(p1,flags2);	
	}

	@Override
	public void resetPhoto(){
		avatarView.setImage(null, null);
	}

	/**
	 * Decodes a locally picked photo to 40dp square with a center crop, skipping both the memory
	 * and disk caches so each call reads the file afresh instead of reusing an earlier bitmap for
	 * the same path.
	 */
	@Override
	public void showPhoto(final File photoFile){
		RequestBuilder<Bitmap> builder = Glide.with(this)
			.asBitmap()
			.load(photoFile)
			.skipMemoryCache(true);
        RequestBuilder<Bitmap> b = builder.diskCacheStrategy(DiskCacheStrategy.NONE);
		RequestBuilder<Bitmap> c = b.centerCrop();
		c.into(new CustomTarget<Bitmap>(Utils.dpToPxRounded(40), Utils.dpToPxRounded(40)) {
				@Override
				public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
					postPhoto(bitmap, photoFile.getAbsolutePath());
				}

				@Override
				public void onLoadCleared(Drawable placeholder) {}

			});
	}

	/**
	 * Hands the decoded bitmap to Utils.globalQueue, which later runs the private showPhoto
	 * overload; the path travels with it so the avatar keeps the image's source.
	 */
	private void postPhoto(final Bitmap bitmap, final String path)
	{
		Utils.globalQueue.postRunnable(() -> showPhoto(bitmap, path));
	}
	
	/**
	 * Wraps the bitmap in a circular drawable so a square crop shows as a round avatar.
	 */
	private void showPhoto(Bitmap result, String localPhotoPath)
	{
		RoundedBitmapDrawable d = RoundedBitmapDrawableFactory.create(getResources(), result);
		d.setCircular(true);
		avatarView.setImage(d, localPhotoPath);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		Context context = view.getContext();
		photoContainer = new FrameLayout(context);
		// The header is full width (-1) and 72dp tall, which leaves 16dp above and below the 40dp
		// avatar.
		photoContainer.setLayoutParams(new RecyclerView.LayoutParams(-1, Utils.dpToPxRounded(72)));
		progressBar = new ProgressBar(context,null,android.R.attr.progressBarStyleHorizontal);
		FrameLayout.LayoutParams progressBarParams=LayoutParamsFactory.createFrameParamsWithMargins(-1, -2, 0, 0, -Utils.dpToPxRounded(7), 0, 0);
		photoContainer.addView(progressBar,progressBarParams);
		progressBar.setIndeterminate(true);
		progressBar.setVisibility(View.INVISIBLE);
		avatarView = new BadgeView(context,Utils.dpToPxRounded(40));
		int start=Utils.dpToPxRounded(16);
		int top=0;
		int end=start;
		int bottom=0;
		int width=Utils.dpToPxRounded(40);
		// The avatar runs from 16dp to 56dp horizontally, with 16dp of end margin.
		photoContainer.addView(avatarView,LayoutParamsFactory.createFrameParamsWithMargins(width, width, 16, start, top, end, bottom));
		ImageView cameraView=new ImageView(context);
		int size=Utils.dpToPxRounded(20);
		int absoluteMargin=Utils.dpToPxRounded(38);
		// With 38dp start and top margins the 20dp badge runs from 38dp to 58dp, so it overlaps
		// the avatar's lower right edge; it is added after the avatar, so it draws on top.
		photoContainer.addView(cameraView,LayoutParamsFactory.createFrameParamsWithMargins(size,size,0,absoluteMargin,absoluteMargin,0,bottom));
		// The badge neither clicks nor takes focus, so taps on it fall through to the avatar below
		// and open the icon options.
		cameraView.setClickable(false);
		cameraView.setFocusable(false);
		cameraView.setFocusableInTouchMode(false);
		cameraView.setScaleType( ImageView.ScaleType.CENTER);
		RequestBuilder<Drawable> tintedIconRequest=Glide.with(context)
				.load(R.drawable.ic_camera_alt_white_18dp)
				.fitCenter()
				.dontAnimate()
				.override(Utils.dpToPxRounded(14),Utils.dpToPxRounded(14));
		tintedIconRequest.into(cameraView);
		cameraView.setBackgroundResource(R.drawable.circle_tintable_background);
		nameField = new SmileyEditText(context);
		int endMargin=Utils.dpToPxRounded(16);
		// The 72dp start margin is 16dp padding plus the 40dp avatar plus a 16dp gap, which puts
		// the field just right of the avatar.
		photoContainer.addView(nameField,LayoutParamsFactory.createFrameParamsWithMargins(-1, Utils.dpToPxRounded(40), 16, Utils.dpToPxRounded(72), bottom, endMargin, bottom));
		nameField.setHint(R.string.group_name);
		nameField.setTypeface(Fonts.getRegular());
		nameField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		nameField.setMaxLines(1);
		nameField.setSingleLine();
		nameField.setEllipsize(TextUtils.TruncateAt.END);
		nameField.setPadding(0, 0, 0, 0);
		nameField.setBackground(null);
		nameField.setTextColor(ThemeColors.getColor(ThemeColors.PRIMARY_TEXT));
		nameField.setHintTextColor(ColorUtils.getColor(R.color.grey_500));
		nameField.addTextChangedListener(this.nameWatcher);
		avatarView.setOnClickListener(this::onPhotoClicked);
		// Presenter callbacks such as showGroupInfo use these views without null checks, so
		// loading starts only after all of them exist.
		this.presenter.loadGroupInfo();
	}

	/**
	 * The presenter answers a tap through showIconOption, which opens the photo picker.
	 */
	private void onPhotoClicked(View view2){
		this.presenter.refreshIconOption();
	}

	@Override
	public void resetState(){
		if (progressBar == null)return;
		progressBar.setVisibility(View.VISIBLE);
		nameField.setEnabled(false);
		recyclerView.setEnabled(false);
		doneItem.setEnabled(false);
		avatarView.setEnabled(false);
	}

	@Override
	public void onDataReceived(int p1, boolean p2, Bundle p3)
	{
		super.onDataReceived(p1, p2, p3);
		presenter.onActivityResult(p1, p2, p3);
	}

	@Override
	public void showFlags(int flags)
	{
		for (MemberEntry entry : (List<MemberEntry>) recyclerView.getTag())
		{
			entry.checked = (entry.id & flags) != 0;
		}
		recyclerView.getAdapter().notifyDataSetChanged();
	}

	@Override
	public void showIconOption(int id, boolean hasIcon)
	{
		int request=13103;
		PhotoPickerFragment.launchSquareCrop(id, hasIcon, this, request);
	}

	/**
	 * Sends a (checked, entry) pair from the MemberAdapter callback to the presenter.
	 */
	private void onMemberChanged(NullSafePair idx)
	{
		presenter.onMemberFlagChanged(idx);
	}

	@Override
	public void showGroupInfo(String newName, final String newAvatarUrl, int flags)
	{
		avatarView.setPlaceHolder(new GroupNameFragment.CameraBadgeDrawable(flags));
		final String remoteUrl=newAvatarUrl;
		if(!Utils.isBlank(newAvatarUrl)){
			RequestBuilder<Bitmap> builder = Glide.with(this)
				.asBitmap()
				.load(remoteUrl)
				.diskCacheStrategy(DiskCacheStrategy.ALL);
			RequestBuilder<Bitmap> b = builder.centerCrop();
			b.into(new CustomTarget<Bitmap>(Utils.dpToPxRounded(40), Utils.dpToPxRounded(40)) {
					@Override
					public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
						postPhoto(bitmap, newAvatarUrl);
						presenter.onPhotoPicked();
					}

					@Override
					public void onLoadCleared(Drawable placeholder) {}

				});
		}
		// setText also fires nameWatcher, so the presenter receives the loaded name. Selecting
		// everything lets the first keystroke replace it.
		nameField.setText(newName);
		nameField.requestFocus();
		nameField.selectAll();
	}

	@Override
	public void hideLoading(){
		if (progressBar == null)return;
		progressBar.setVisibility(View.INVISIBLE);
		nameField.setEnabled(true);
		recyclerView.setEnabled(true);
		doneItem.setEnabled(true);
		avatarView.setEnabled(true);
	}

	@Override
	public boolean onBackPressed()
	{
		if(toolbar2 != null && toolbar2.hasExpandedActionView()){
			toolbar2.collapseActionView();
			return true;
		}
		Navigator.goBack(this);
		return true;
	}

	@Override
	public void setSaveEnabled(boolean enabled)
	{
		if (doneItem == null)return;
		doneItem.setVisible(enabled);
	}

	@Override
	public void showPermissions(List<MemberEntry> data, boolean hasText)
	{
		// The same list object becomes the tag for showFlags and the adapter's data, so flag
		// updates show up after notifyDataSetChanged.
		recyclerView.setTag(data);
		recyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));
		recyclerView.setAdapter(new MemberAdapter (data
			,ep-> onMemberChanged(ep)));
		// PermissionsAdapter adds the header and description rows when hasText is true.
		recyclerView.setAdapter(new PermissionsAdapter(this,data, hasText));
	}

	/**
	 * Lets PermissionRowHolder reach the presenter from a checkbox toggle.
	 */
	GroupEditPresenter<GroupEditView> getPresenter(){
		return this.presenter;
	}

	/**
	 * PermissionsAdapter uses this container as its header row.
	 */
	FrameLayout getPhotoContainer(){
		return this.photoContainer;
	}
}
