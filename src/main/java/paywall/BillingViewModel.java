/*
 * Builds the paywall's product list from the shared subscription manager. Once its billing client
 * is ready, the view model asks for each configured product id and merges the answers into one
 * LiveData list in the array's order. The subscribed flag is the manager's own subscription state,
 * cast to LiveData of Boolean. Retries while waiting for the client are posted on the main looper,
 * and onCleared drops any that are pending.
 */
package paywall;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.ViewModel;

import com.android.billingclient.api.ProductDetails;
import com.galtalin.R;

import java.util.ArrayList;
import java.util.List;

import app.billing.SubscriptionManager;
import app.ringtone.AppContext;

/**
 * The paywall's state: the products named in R.array.subscription_product_ids as the store
 * describes them, and whether the person is subscribed. Connects the subscription manager when
 * nothing has yet.
 */
public class BillingViewModel extends ViewModel {
    private static final String TAG = "BillingViewModel";

    private final MediatorLiveData<List<ProductInfo>> products = new MediatorLiveData<>();
    /**
     * This is the main-looper handler, so retried loadProducts calls run on the main thread, where
     * MediatorLiveData.addSource and setValue must be called.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String[] productIds = AppContext.get().getResources().getStringArray(R.array.subscription_product_ids);
    /**
     * There is one slot per product id, in fetch order, and each slot stays null until that id's
     * answer arrives.
     */
    private final List<List<ProductInfo>> answers = new ArrayList<>();

    public BillingViewModel() {
        SubscriptionManager manager = SubscriptionManager.getInstance();
        if (manager.billingClient == null) {
            manager.connect();
        }
        loadProducts();
    }

    public void logEvent(String source, String event) {
        Log.i(TAG, "logEvent: " + event + " (source " + source + ")");
    }

    public LiveData<List<ProductInfo>> getProducts() {
        return products;
    }

    @SuppressWarnings("unchecked")
    public LiveData<Boolean> getSubscribed() {
        return (LiveData<Boolean>) SubscriptionManager.getInstance().getSubscriptionState();
    }

    @SuppressWarnings("unchecked")
    private void loadProducts() {
        SubscriptionManager manager = SubscriptionManager.getInstance();
        // fetchProducts answers nothing until the billing client is ready
        if (!manager.billingClient.isReady()) {
            // The check repeats every 50 ms until the client is ready or onCleared removes the
            // pending callback.
            handler.postDelayed(this::loadProducts, 50L);
            return;
        }
        for (String productId : productIds) {
            answers.add(null);
            // The captured index lets each answer fill its own id's slot, whatever order the
            // answers arrive in.
            final int index = answers.size() - 1;
            products.addSource((LiveData<List<ProductDetails>>) manager.fetchProducts(productId),
                    (details) -> onProductsAnswered(index, details));
        }
    }

    /** The list is shown once the store has answered for every product id, in the array's order. */
    private void onProductsAnswered(int index, List<ProductDetails> details) {
        List<ProductInfo> infos = new ArrayList<>();
        for (ProductDetails product : details) {
            infos.add(new ProductInfo(product.getProductId(), product.getProductType()));
        }
        // A repeated answer for the same id replaces its slot rather than adding more entries.
        answers.set(index, infos);
        List<ProductInfo> all = new ArrayList<>();
        for (List<ProductInfo> answer : answers) {
            // An id that is still unanswered holds back the whole list. For example, with two ids,
            // the first answer alone publishes nothing.
            if (answer == null) {
                return;
            }
            all.addAll(answer);
        }
        products.setValue(all);
    }

    @Override
    protected void onCleared() {
        handler.removeCallbacksAndMessages(null);
    }
}
