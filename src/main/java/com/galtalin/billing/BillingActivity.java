/*
 * Presents a paywall: a non-scrolling product list fed by BillingViewModel's LiveData, a continue
 * button that launches the Play billing flow for the chosen product through SubscriptionManager,
 * and a hand-off to SubscribedActivity once the view model reports a subscription. The source
 * string from the intent tags each analytics event and is kept across recreation through the saved
 * state. Selection lives in a selected flag on each ProductInfo, kept by the inner adapter; both
 * the continue and the subscribed paths read it to find the chosen product.
 */
package com.galtalin.billing;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingFlowParams;
import com.galtalin.R;
import com.galtalin.util.ViewUtils;

import paywall.BillingViewModel;
import paywall.ProductInfo;
import paywall.ProductItemView;
import app.billing.SubscriptionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import com.google.common.collect.ImmutableList;

public class BillingActivity extends androidx.appcompat.app.AppCompatActivity {

    private BillingViewModel viewModel;
    /**
     * Where the paywall was opened from; stays null when the intent has no such extra, and also
     * decides what back does.
     */
    private String source;

    public static Intent createIntent(final Context context, final String source) {
        Intent intent = new Intent(context, BillingActivity.class);
        intent.putExtra("source", source);
        return intent;
    }

    private void readSourceExtra() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("source")) {
                source = extras.getString("source");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_billing);

        readSourceExtra();
        // Runs after the intent read so a value saved before recreation overrides it; with no
        // saved state the intent value stands.
        restoreSource(savedInstanceState);

        viewModel = new ViewModelProvider(this).get(BillingViewModel.class);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(this::onToolbarNavigate);

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        Button continueButton = findViewById(R.id.continueBtn);

        final ProductAdapter adapter = new ProductAdapter();
        // Vertical scrolling is turned off so the list acts as a fixed block of rows.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        Drawable divider = ViewUtils.getDrawable(R.drawable.product_list_divider);
        // Draws the divider below every item except the last one
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL) {
            private final Rect tempRect = new Rect();

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Every item, the last included, reserves twice the divider's height below itself
                // as room for the divider.
                outRect.set(0, 0, 0, divider.getIntrinsicHeight() * 2);
            }

            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                c.save();
                final int width = parent.getWidth();

                final int count = parent.getChildCount();

                for (int i = 0; i < count; i++) {
                    // The last laid-out child gets no divider; the count is of children currently
                    // attached, not of adapter items.
                    if ((i + 1) < count) {
                        final View child = parent.getChildAt(i);
                        parent.getDecoratedBoundsWithMargins(child, this.tempRect);
                        // Adding the translation keeps the divider with its row while it animates;
                        // the divider fills the reserved band at the bottom of the decorated
                        // bounds, e.g. an 8 px divider with bottom 300 is drawn from 284 to 300.
                        final int bottom = this.tempRect.bottom + Math.round(child.getTranslationY());
                        final int top = bottom - divider.getIntrinsicHeight() * 2;
                        divider.setBounds(0, top, width, bottom);
                        divider.draw(c);
                    }
                }

                c.restore();
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        continueButton.setOnClickListener((v) -> this.onContinueClicked(adapter, v));

        viewModel.logEvent(source, "show");
        // Each new list goes through the adapter's overridden submitList, which also keeps it for
        // selection lookups.
        viewModel.getProducts().observe(this, adapter::submitList);
        viewModel.getSubscribed().observe(this, (subscribed) -> {
            onSubscribed(adapter, subscribed);
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("source", source);
    }

    private void restoreSource(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }

        source = savedInstanceState.getString("source");
    }

    private void onToolbarNavigate(View view) {
        SubscriptionManager.getInstance().onPaywallClosed();
        finish();
    }

    private void onContinueClicked(ProductAdapter adapter, View view) {
        // Nothing can be bought until the product list has arrived.
        if (adapter.isEmpty()) {
            return;
        }

        // Builds a one-product billing request from the chosen item's id and type, logs continue_
        // plus its id, and hands the request to SubscriptionManager with this activity as host.
        ProductInfo info = adapter.getProduct(adapter.getSelectedIndex());

        ImmutableList productParams = ImmutableList
                .of(BillingFlowParams.ProductDetailsParams
                        .newBuilder()
                        .setProductId(info.productId)
                        .setProductType(info.productType)
                        .build()
                );
        viewModel.logEvent(source, String.format("continue_%s", info.getId()));
        SubscriptionManager.getInstance().launchBillingFlow(this, BillingFlowParams
                .newBuilder()
                .setProductDetailsParamsList(productParams)
                .build()
        );
    }

    private void onSubscribed(ProductAdapter adapter, Boolean subscribed) {
        // Only true acts; false leaves the paywall open. The product logged is the current
        // selection, read the same way as on continue.
        if (subscribed) {
            SubscriptionManager.getInstance().onPaywallClosed();
            ProductInfo info = adapter.getProduct(adapter.getSelectedIndex());
            viewModel.logEvent(source, String.format("subscribed_%s", info.getId()));
            startActivity(new Intent(this, SubscribedActivity.class));
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // When opened on resume, back sends the user to the home screen instead of into the app,
        // and SubscriptionManager records that it did; other sources close normally.
        if (Objects.equals(source, "resume")) {
            SubscriptionManager.getInstance().setSentToHome(true);
            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(homeIntent);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The toolbar, subscription and default back paths all end here, so each of them logs a
        // close event.
        viewModel.logEvent(source, "close");
    }

    /**
     * Keeps its own reference to the latest submitted list beside ListAdapter's, because selection
     * is stored by changing the ProductInfo objects in that list and then redrawing every row.
     */
    private static class ProductAdapter extends ListAdapter<ProductInfo, RecyclerView.ViewHolder> {

        private List<ProductInfo> products = new ArrayList<>();
        private RecyclerView recyclerView;

        protected ProductAdapter() {
            super(new DiffUtil.ItemCallback<ProductInfo>() {
                @Override
                public boolean areContentsTheSame(ProductInfo oldItem, ProductInfo newItem) {
                    return Objects.equals(oldItem, newItem);
                }

                @Override
                public boolean areItemsTheSame(ProductInfo oldItem, ProductInfo newItem) {
                    // Rows count as the same item when their product type matches; content
                    // equality uses ProductInfo.equals.
                    return Objects.equals(oldItem.productType, newItem.productType);
                }
            });
        }

        private void onItemClicked(View v) {
            // The clicked view's adapter position becomes the only selected product; a position of
            // NO_POSITION (-1) matches no index and so clears every flag.
            selectProduct(recyclerView.getChildAdapterPosition(v));
        }

        @Override
        public void submitList(List<ProductInfo> list) {
            super.submitList(list);
            // Stored right after handing the list to ListAdapter, so selection reads and writes
            // see the new list at once.
            products = list;
        }

        public ProductInfo getProduct(int i) {
            return super.getItem(i);
        }

        // Index of the selected product, or 0 when none is selected
        public int getSelectedIndex() {
            for (int i = 0; i < products.size(); i++) {
                final ProductInfo info = products.get(i);

                if (info.selected) {
                    return i;
                }
            }

            return 0;
        }

        public boolean isEmpty() {
            return getItemCount() == 0;
        }

        public void selectProduct(int selectedIndex) {
            for (int i = 0; i < products.size(); i++) {
                ProductInfo info = products.get(i);
                info.selected = selectedIndex == i;
            }

            // A full rebind is used because the flags change in place on the same objects, which a
            // diff would not detect.
            notifyDataSetChanged();
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
            this.recyclerView = recyclerView;
        }

        @Override
        public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
            super.onDetachedFromRecyclerView(recyclerView);
            this.recyclerView = null;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ProductItemView productItemView = new ProductItemView(parent.getContext());
            productItemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The click handler is attached once per created row; the position is looked up at
            // click time, so recycled rows still select the right product.
            productItemView.setOnClickListener(this::onItemClicked);

            return new RecyclerView.ViewHolder(productItemView) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ProductItemView itemView = (ProductItemView) holder.itemView;
            itemView.bind(getProduct(position));
        }
    }
}
