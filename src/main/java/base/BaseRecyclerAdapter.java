package base;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Adapter base of the app's lists: a row's click reports the row's position (or the index the row
 * was bound with) to the one listener set on the adapter.
 */
public abstract class BaseRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public interface IndexSelectListener {
        void onSelected(int index);
    }

    public interface PositionCallback extends IndexSelectListener {
    }

    private IndexSelectListener indexSelectListener;

    public void setIndexSelectListener(IndexSelectListener listener) {
        this.indexSelectListener = listener;
    }

    public void setOnItemClickListener(IndexSelectListener listener) {
        setIndexSelectListener(listener);
    }

    public void setItemClickListener(IndexSelectListener listener) {
        setIndexSelectListener(listener);
    }

    /**
     * Makes a click on the view report the index to the listener set at the time of the click.
     */
    protected void bindItemClick(View view, int index) {
        if (view == null) {
            return;
        }
        view.setOnClickListener(v -> {
            if (indexSelectListener != null) {
                indexSelectListener.onSelected(index);
            }
        });
    }

    protected void onItemBound(View view, int position) {
        bindItemClick(view, position);
    }

    protected void setupItemView(View view, int position) {
        bindItemClick(view, position);
    }

    protected void applyItemMargins(View view, int position) {
        bindItemClick(view, position);
    }

    protected void prepareItemView(View view, int position) {
        bindItemClick(view, position);
    }

    protected void assignViewId(View view, int id) {
        bindItemClick(view, id);
    }

    protected void onItemClick(View view, int position) {
        bindItemClick(view, position);
    }

    protected void dispatchItemClick(View view, int position) {
        bindItemClick(view, position);
    }
}
