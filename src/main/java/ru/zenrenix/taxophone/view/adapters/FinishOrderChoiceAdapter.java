/*
 * Shows the options of the order finish screen as a row of items, each with an icon and a title,
 * and draws a selected option in the accent color. setChoiceItems sets the list and works out the
 * right margin between items from the screen width. Each view holder then gives that margin to
 * every item but the last when margins are on. The context used for resources and colors is filled
 * in by dependency injection in the constructor.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import base.BaseRecyclerAdapter;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.utils.BitmapUtils;

import app.util.DisplayUtils;

/**
 * Адаптер для списка элементов выбора на экране завершения заказа
 */

public class FinishOrderChoiceAdapter extends BaseRecyclerAdapter<FinishOrderChoiceAdapter.ChoiceViewHolder> {

    /**
     * Filled in by injection in the constructor; updateMargins and bind read it for dimensions and
     * colors.
     */
    Context context;
    private List<ChoiceItem> choiceItems;
    private boolean showMargins;
    /**
     * Right margin in pixels between items, set by updateMargins. It stays 0 until a list of 4 or
     * 8 items is set, and keeps its old value for any other size.
     */
    private int itemMargin;

    public FinishOrderChoiceAdapter() {
        injectDependencies();
    }

    /**
     * Рассчитать рекомендованные отступы между элементами
     */
    private void updateMargins() {
        // Four items share the screen width minus the two outer margins, and the leftover space is
        // split over the 3 gaps. For example, 1048 px usable and 200 px items give (1048 - 800) /
        // 3 = 82. Eight items use the normal margin instead. Items wider than the space give a
        // negative margin, which setRightMargin ignores.
        int screenMargin = (int) context.getResources().getDimension(R.dimen.small_margin);
        int screenWidth = DisplayUtils.getScreenWidth() - (2 * screenMargin);
        int itemWidth = (int) context.getResources().getDimension(R.dimen.answer_item_width);
        int normalMargin = (int) context.getResources().getDimension(R.dimen.normal_margin);
        if (choiceItems != null && choiceItems.size() == 4) {
            itemMargin = (screenWidth - 4 * itemWidth) / 3;
        } else if (choiceItems != null && choiceItems.size() == 8) {
            itemMargin = normalMargin;
        }
    }

    private void injectDependencies() {
        // Fills the context field from the application's injection component.
        TaxophoneApplication.getApplication().getInjector().getComponent().inject(this);
    }

    public List<ChoiceItem> getChoiceItems() {
        return choiceItems;
    }

    @Override
    public void onBindViewHolder(FinishOrderChoiceAdapter.ChoiceViewHolder holder, int position) {
        // Nothing is bound while the item list is null.
        if (choiceItems != null) {
            ChoiceItem choiceItem = choiceItems.get(position);
            holder.bind(choiceItem, position);
        }
    }

    @Override
    public FinishOrderChoiceAdapter.ChoiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_choice, parent, false);
        return new FinishOrderChoiceAdapter.ChoiceViewHolder(view);
    }

    public void setChoiceItems(List<ChoiceItem> choiceItems) {
        // Replacing the list recalculates the margin right away, because the margin depends on the
        // item count.
        this.choiceItems = choiceItems;
        updateMargins();
    }

    public void setShowMargins(boolean showMargins) {
        // Only read in bind, so it affects rows bound after it is set.
        this.showMargins = showMargins;
    }

    @Override
    public int getItemCount() {
        return choiceItems != null ? choiceItems.size() : 0;
    }

    /**
     * Опция для выбора
     */
    @Keep
    public static class ChoiceItem {
        /**
         * Title id that marks an item whose title is a plain string.
         */
        public static final int NO_RES = -1;

        private final int icon;
        private final int title;
        private final String titleStr;
        /**
         * Chooses the accent color for the title and the icon tint in bind.
         */
        private boolean selected;

        /**
         * Title given as a string resource id, with no string title.
         */
        public ChoiceItem(int icon, int title) {
            this.icon = icon;
            this.title = title;
            titleStr = null;
        }

        /**
         * Title given as text; the resource title is set to NO_RES so that bind uses the text.
         */
        public ChoiceItem(int icon, String title) {
            this.icon = icon;
            this.title = NO_RES;
            this.titleStr = title;
        }

        public int getTitle() {
            return title;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }

    /**
     * Вью-холдер для опции выбора
     */
    public class ChoiceViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout root;
        private final ImageView iconView;
        private final TextView titleView;

        public ChoiceViewHolder(View view) {
            super(view);
            root = view.findViewById(R.id.root);
            iconView = view.findViewById(R.id.icon);
            titleView = view.findViewById(R.id.choice);
        }

        /**
         * Returns a color resource id, which bind uses for both the title color and the icon tint.
         */
        private int getIconColor(ChoiceItem item) {
            return item.selected ? R.color.accent : R.color.finish_order_choice_icon_color;
        }

        /**
         * Casts the layout params to margin params, so the row must sit in a parent that supplies
         * them. Clearing is needed because a recycled row may still carry a margin from an earlier
         * position.
         */
        private void clearRightMargin(View view) {
            if (view != null) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                params.rightMargin = 0;
                view.setLayoutParams(params);
            }
        }

        /**
         * Leaves the params untouched when the margin is 0 or negative.
         */
        private void setRightMargin(View view) {
            if (view != null && itemMargin > 0) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                params.rightMargin = itemMargin;
                view.setLayoutParams(params);
            }
        }

        void bind(ChoiceItem item, int position) {
            // A resource title takes precedence over a string title. In a string title, each
            // literal backslash-n pair becomes the system line separator, so a title written as
            // Fast\nride shows on two lines.
            if (item.title != ChoiceItem.NO_RES) {
                titleView.setText(item.title);
            } else if (item.titleStr != null) {
                if (item.titleStr.contains("\\n")) {
                    String lineSeparator = System.getProperty("line.separator");
                    if (lineSeparator != null) {
                        titleView.setText(item.titleStr.replace("\\n", lineSeparator));
                    }
                } else {
                    titleView.setText(item.titleStr);
                }
            }
            titleView.setTextColor(ContextCompat.getColor(context, getIconColor(item)));
            Drawable icon = BitmapUtils.getTintedDrawable(item.icon, getIconColor(item));
            iconView.setImageDrawable(icon);
            applyItemMargins(root, position);
            // With margins on, every item but the last gets the right margin. The last item, and
            // every item when margins are off, has it cleared.
            if (choiceItems != null) {
                if (position < choiceItems.size() - 1 && showMargins) {
                    setRightMargin(root);
                } else {
                    clearRightMargin(root);
                }
            }
        }
    }
}
