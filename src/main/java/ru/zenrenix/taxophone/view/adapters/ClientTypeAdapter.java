/*
 * Lists client accounts as cards and adds special cards for adding an account, recognised by
 * client id -100 or -200. getItemViewType maps each entry to one of three view types.
 * onCreateViewHolder inflates the add-account layout for both special types and the client layout
 * otherwise, and keeps the type on the holder. The holder's bind either fills the account name, a
 * type description and selection colours compared against the repository's current client, or the
 * fixed title, description and icon of the add card. setClients does not notify the adapter, so
 * new data appears only after the caller notifies it.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import base.BaseRecyclerAdapter;

import clientinfo.ClientInfoRepository;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.utils.BitmapUtils;

public class ClientTypeAdapter extends BaseRecyclerAdapter<ClientTypeAdapter.ClientTypeViewHolder> {
    /**
     * View types returned by getItemViewType; ADD_CLIENT and ADD_CLIENT_EXIST share a layout and
     * differ only in icon and title text.
     */
    private static final int CLIENT = 0;
    private static final int ADD_CLIENT = 1;
    private static final int ADD_CLIENT_EXIST = 2;

    /**
     * Null until setClients is called, and getItemCount reports zero rows while it is.
     */
    private List<ClientInfo> clients;

    @Override
    public ClientTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Both special types use the add-account layout; every other type gets the regular client
        // card.
        if (viewType == ADD_CLIENT || viewType == ADD_CLIENT_EXIST) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_client_type_add_acc_view, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_client_type_view, parent, false);
        }

        return new ClientTypeViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(ClientTypeViewHolder holder, int position) {
        // The holder is marked not recyclable, so RecyclerView does not return it to the shared
        // pool of holders.
        holder.setIsRecyclable(false);
        holder.bind(position);
    }

    public void setClients(List<ClientInfo> clients) {
        // A null argument becomes an empty list, so later reads need no null check.
        this.clients = clients != null ? clients : new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return clients != null ? clients.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        ClientInfo client;
        // The assignment inside the condition reads the entry once; an entry with id -100 maps to
        // ADD_CLIENT, -200 to ADD_CLIENT_EXIST, and a null entry or any other id falls back to
        // CLIENT.
        if (clients != null && (client = clients.get(position)) != null) {
            switch (client.getClientId()) {
                case -100: {
                    return ADD_CLIENT;
                }
                case -200: {
                    return ADD_CLIENT_EXIST;
                }
            }
        }
        return CLIENT;
    }

    public class ClientTypeViewHolder extends RecyclerView.ViewHolder {
        private final ViewGroup rootView;
        private final TextView nameView;
        private final TextView descriptionView;

        //fake views
        private final TextView fakeAccountTitle;
        private final TextView fakeAccountDescription;
        private final ImageView fakeAccountImage;
        /**
         * Fixed when the holder is created; bind uses it to choose between the client path and the
         * add-card path.
         */
        private final int viewType;

        public ClientTypeViewHolder(View itemView, int viewType) {
            super(itemView);
            this.viewType = viewType;
            // Which of these lookups find a view depends on the inflated layout; bind touches the
            // name and description views only for CLIENT rows and the add-card views only for the
            // other two types.
            rootView = itemView.findViewById(R.id.root_view);
            nameView = itemView.findViewById(R.id.client_type_name);
            descriptionView = itemView.findViewById(R.id.client_type_desc);

            fakeAccountImage = itemView.findViewById(R.id.fake_account_img);
            fakeAccountTitle = itemView.findViewById(R.id.fake_account_title);
            fakeAccountDescription = itemView.findViewById(R.id.fake_account_desc);
        }


        private void bindClientInfo(ClientInfo clientInfo) {
            nameView.setText(clientInfo.getAccountName());

            // Entities get the entity text. Any other type gets the family text when the client
            // has employees or is an individual with an employee name, and the individual text
            // otherwise.
            switch (clientInfo.getClientType()) {
                case ENTITY: {
                    descriptionView.setText(R.string.activity_balance_item_client_type_entity);
                    break;
                }
                default: {
                    if (clientInfo.hasEmployees() || clientInfo.isIndividualWithEmployeeName()) {
                        descriptionView.setText(R.string.nav_item_favorites_family_msg);
                    } else {
                        descriptionView.setText(R.string.activity_balance_item_client_type_individual);
                    }
                }
            }
        }

        /**
         * The card matching the current client by equals gets the accent colour and the selected
         * background, and all others get the unselected pair. With no current client, the card
         * keeps the colours of its inflated layout.
         */
        private void applySelectionColors(ClientInfo clientInfo, ClientInfo currentClient) {
            // Colours are resolved through the application context, so this does not depend on the
            // parent view's context.
            Context context = TaxophoneApplication.instance();
            if (currentClient != null) {
                int color;
                if (currentClient.equals(clientInfo)) {
                    rootView.setBackgroundResource(R.drawable.rounded_corners_background_account);
                    color = R.color.accent;
                } else {
                    rootView.setBackgroundResource(R.drawable.rounded_corners_background_account_unselected);
                    color = R.color.auth_view_toolbar_action_color;
                }
                nameView.setTextColor(androidx.core.content.ContextCompat.getColor(context, color));
                descriptionView.setTextColor(androidx.core.content.ContextCompat.getColor(context, color));
            }
        }

        private void bindFakeAccountIcon() {
            if (viewType == ADD_CLIENT) {
                // The icon is set only when the layout provides the image view; without it the
                // method returns and the text is still set by bindFakeAccountView.
                if (fakeAccountImage == null) return;
                fakeAccountImage.setImageDrawable(BitmapUtils
                        .getTintedDrawable(R.drawable.ic_add_family, R.color.auth_view_toolbar_action_color));
            } else if (viewType == ADD_CLIENT_EXIST) {
                if (fakeAccountImage == null) return;
                fakeAccountImage.setImageDrawable(BitmapUtils
                        .getTintedDrawable(R.drawable.ic_pre_screen_position_pin_edit_default,
                                R.color.auth_view_toolbar_action_color));
            }
        }

        private void bindFakeAccountView() {
            if (viewType == ADD_CLIENT) {
                fakeAccountTitle.setText(R.string.favorite_addr_activity_new_addr_add);
            } else if (viewType == ADD_CLIENT_EXIST) {
                fakeAccountTitle.setText(R.string.sp_trans_incorrect_time_hint_btn_msg);
            }
            // Both add cards share this description line; only the title differs between the two
            // types.
            fakeAccountDescription.setText(R.string.nav_item_favorites_family_msg);
        }

        void bind(int position) {
            // The range check makes an out-of-range position or an unset list leave the row
            // unbound instead of throwing.
            if (clients != null && position >= 0 && position < clients.size()) {
                ClientInfo client = clients.get(position);
                // The current client is fetched on each bind, so rebinding picks up a selection
                // change made elsewhere.
                ClientInfo currentClient = ClientInfoRepository.getInstance().getCurrentClient();
                // A null entry leaves the row empty; getItemViewType has already given such an
                // entry the CLIENT layout.
                if (client != null) {
                    if (viewType == CLIENT) {
                        bindClientInfo(client);
                        applySelectionColors(client, currentClient);
                        onItemBound(rootView, position);
                    } else {
                        bindFakeAccountIcon();
                        bindFakeAccountView();
                        onItemBound(rootView, position);
                    }
                }
            }
        }
    }
}
