/*
 * Hosts the invite-link list for one chat. onCreate builds an InviteLinkPresenter from the chat_id
 * and hash arguments, and onViewCreated prepares the RecyclerView and asks the presenter to load
 * the link. The presenter answers through setupAdapter, notifyItemsChanged or shareLink.
 */
package invitelink;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.cyvevo.ondjoss.R;

import app.base2.RecyclerFragment;
import app.util.ThemeColors;

public class InviteLinkFragment extends RecyclerFragment implements InviteLinkView
{
    private InviteLinkAdapter adapter;
    private InviteLinkPresenter presenter;

    private void notifyAdapterChanged()
    {
        adapter.notifyDataSetChanged();
    }

    private void notifyItemChanged(int arg)
    {
        adapter.notifyItemChanged(arg);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A missing chat_id becomes -1; getArguments() must not be null here.
        long chatId = getArguments().getLong("chat_id", -1);
        presenter = new InviteLinkPresenter(this, chatId, getArguments().getString("hash"));
        setTitleRes2(R.string.invite_link);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The adapter exists only after setupAdapter has run; later resumes post a full rebind so
        // the link text is read again.
        if(adapter == null)
        {
            return;
        }
        recyclerView.post(()-> notifyAdapterChanged());
    }

    @Override
    public void shareLink(String url)
    {
        Intent sender = new Intent(Intent.ACTION_SEND);
        sender.setType("text/plain");
        sender.putExtra(Intent.EXTRA_TEXT, url);
        try
        {
            // Any failure to start the chooser is reported as no_app_found_for_that.
            startActivity(Intent.createChooser(sender, getString(R.string.share_link)));
        }catch(Throwable ignore)
        {
            showErrorCode(R.string.no_app_found_for_that);
        }
    }

    @Override
    public void setupAdapter()
    {
        // The presenter serves as both the link source and the click listener.
        adapter = new InviteLinkAdapter(presenter, presenter);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void notifyItemsChanged(int... indices)
    {
        // Calls made before setupAdapter are dropped; otherwise each index is posted separately to
        // the RecyclerView.
        if(adapter == null)
        {
            return;
        }
        for(int index : indices)
        {
            recyclerView.post(()-> notifyItemChanged(index));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setBackgroundColor(ThemeColors.getColor(ThemeColors.BACKGROUND));
        recyclerView.setItemAnimator(null);
        // Comes after the layout manager is set, because with a cached hash the load calls
        // setupAdapter right away.
        presenter.loadLink();
    }
}
