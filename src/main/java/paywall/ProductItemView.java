package paywall;

import android.content.Context;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.galtalin.R;

import app.ringtone.UiUtils;

/**
 * One row of the paywall's product list: the product id, marked when it is the selected one.
 */
public class ProductItemView extends AppCompatTextView {

    public ProductItemView(Context context) {
        super(context);
        final int padding = (int) UiUtils.dpToPx(16);
        setPadding(padding, padding, padding, padding);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    public void bind(ProductInfo info) {
        setText(info.getId());
        setSelected(info.selected);
        setBackgroundColor(ContextCompat.getColor(getContext(),
                info.selected ? R.color.product_selected : R.color.product_unselected));
    }
}
