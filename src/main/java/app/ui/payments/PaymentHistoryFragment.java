/*
 * Shows payment history in the fragment's customView list, with a StickerListPresenter serving as
 * the adapter's AdapterHost. onCreate creates the presenter; onViewCreated builds the adapter and
 * wires the linear layout, clicks, scroll-triggered paging and sticky headers before asking for
 * the first refresh. The presenter calls back refreshView to redraw the whole list and
 * showPaymentDetail to open a detail sheet, and page results from onDataReceived are passed on to
 * it.
 */
package app.ui.payments;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvevo.ondjoss.R;

import app.base2.CustomViewFragment;
import paymentdetail.PaymentDetailSheet;

public class PaymentHistoryFragment extends CustomViewFragment implements StickerListView {

	private PaymentHistoryAdapter adapter;
	private StickerListPresenter presenter;

	/**
	 * The adapter position is passed straight to the presenter, which resolves the payment.
	 */
	private void onItemClicked(View view, int index) {

		presenter.openPayment(index);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		presenter = new StickerListPresenter(this);
		setTitleRes2(R.string.payment_history);
	}

	@Override
	public void showPaymentDetail(long paymentId) {

		PaymentDetailSheet.show(paymentId, getChildFragmentManager());
	}

	@Override
	public void refreshView() {

		// Depends on onViewCreated having created the adapter; it redraws every row, and
		// getItemCount then recomputes the row indexes.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);

		customView.setAdapter(adapter = new PaymentHistoryAdapter(presenter));
		final LinearLayoutManager layoutManager = new LinearLayoutManager(requireActivity());
		customView.setLayoutManager(layoutManager);
		customView.setAdapter(adapter);
		customView.setInstantClick(true);
		customView.setOnItemClickListener((v, index) -> onItemClicked(v, index));
		customView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
				// loadMore runs once the last visible position comes within 10 of the last counted
				// items; e.g. with 50 items, from 40 on. The count includes the footer row.
				if (!presenter.isAllLoaded() && layoutManager.findLastVisibleItemPosition() >= (adapter.getCachedItemCount() - 10)) {
					presenter.loadMore();
				}
			}
		});
		// The adapter is the decoration's ViewCallback, supplying header positions and header
		// text.
		customView.addItemDecoration(new StickyHeaderDecoration(customView, adapter));

		// Runs last, so any result arrives with the adapter and listeners already in place.
		presenter.refresh();
	}

	@Override
	public void onDataReceived(final int service, final boolean success, final Bundle args) {
		super.onDataReceived(service, success, args);
		presenter.onPageResult(service, success, args);
	}
}
