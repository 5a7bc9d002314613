/*
 * Shows a list of companies, each row with its name, a background that depends on the company's
 * selected flag, and a logo loaded by Glide. The owner passes a list through setItems, which
 * redraws every row. Each bind sets the text and background, shows the progress bar over a hidden
 * logo, and starts a load. The load's listener hides the bar and reveals the logo whether it
 * succeeds or fails. Companies without a logo URL get the launcher icon through the same Glide
 * path, so both cases share the size, fit, listener and cross-fade.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;

import java.util.ArrayList;
import java.util.List;

import com.bumptech.glide.request.target.Target;

import company.Company;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.view.view.EllipsizedTextView;
import base.BaseRecyclerAdapter;

public class CompanyListAdapter extends BaseRecyclerAdapter<CompanyListAdapter.CompanyViewHolder> {

	/**
	 * Logo edge length in pixels, read once from a dimension resource; the cast truncates the
	 * float, and the value is used as both width and height for Glide's override.
	 */
	private final int iconSize;
	private List<Company> items;
	/**
	 * The application context is used for Glide and drawable lookups, so logo requests follow the
	 * application's lifecycle rather than a screen's.
	 */
	private final Context context;

	public CompanyListAdapter() {
		items = new ArrayList<>();
		iconSize = (int)TaxophoneApplication.instance().getResources().getDimension(R.dimen.company_icon_sie);
		context = TaxophoneApplication.instance();
	}

	@Override
	public void onBindViewHolder(CompanyListAdapter.CompanyViewHolder holder, int position) {
		holder.bind(items.get(position), position);
	}

	@Override
	public CompanyListAdapter.CompanyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_vtm, parent, false);
		return new CompanyListAdapter.CompanyViewHolder(view);
	}

	/**
	 * Keeps the caller's list reference and redraws all rows; a null list shows as empty because
	 * getItemCount returns zero for it.
	 */
	public void setItems(List<Company> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return items != null ? items.size() : 0;
	}

	class CompanyViewHolder extends RecyclerView.ViewHolder {

		private final ViewGroup rootView;
		private final EllipsizedTextView nameView;
		private final ImageView logoView;
		private final ProgressBar progressBar;

		CompanyViewHolder(View view) {
			super(view);

			rootView = view.findViewById(R.id.item_vtm_view);
			nameView = view.findViewById(R.id.item_vtm_name);
			nameView.setMaxLines(3);
			logoView = view.findViewById(R.id.item_vtm_logo);
			progressBar = view.findViewById(R.id.vtm_icon_load_wait_bar);
		}

		/**
		 * Both callbacks return false, so Glide still places the loaded image or the error
		 * drawable into the view; they only swap the spinner for the logo. On failure the launcher
		 * icon is also set directly.
		 */
		private RequestListener<Drawable> createGlideListener() {
			return new RequestListener<Drawable>() {

				@Override
				public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
					progressBar.setVisibility(View.GONE);
					logoView.setVisibility(View.VISIBLE);
			        logoView.setImageResource(R.drawable.ic_launcher);
			        return false;
				}

				@Override
				public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
					progressBar.setVisibility(View.GONE);
					logoView.setVisibility(View.VISIBLE);
			        return false;
				}
			};
		}

		private void loadLogo(Company company) {
			final com.bumptech.glide.RequestBuilder<Drawable> builder;

			// A null or an empty URL both count as having no logo.
			boolean isURL = company.getLogoUrl() != null && !company.getLogoUrl().isEmpty();
			if(isURL) {
				// Glide's disk cache is neither read nor written for these logos, and a failed URL
				// load falls back to the launcher icon.
				builder = com.bumptech.glide.Glide.with(context)
						.load(company.getLogoUrl())
						.override(iconSize, iconSize)
						.listener(createGlideListener())
						.diskCacheStrategy(DiskCacheStrategy.NONE)
						.fitCenter()
						.error(R.drawable.ic_launcher);
			}
			else {
				// The launcher drawable also goes through Glide, so the listener still hides the
				// spinner and the cross-fade matches the URL case.
				Drawable launcher = androidx.core.content.ContextCompat.getDrawable(context, R.drawable.ic_launcher);

				builder = com.bumptech.glide.Glide.with(context)
						.load(launcher)
						.override(iconSize, iconSize)
						.listener(createGlideListener())
						.diskCacheStrategy(DiskCacheStrategy.NONE)
						.fitCenter();
			}

			// The cross-fade lasts 250 ms. into also replaces any earlier request on this view, so
			// a recycled row does not receive the previous company's logo.
			builder.transition(DrawableTransitionOptions.withCrossFade(250))
				.into(logoView);
		}

		private void updateBackground(Company company) {
			if(company.isSelected()) {
				rootView.setBackgroundResource(R.drawable.large_rounded_border_background_selected);
			}
			else {
				rootView.setBackgroundResource(R.drawable.large_rounded_border_background_unselected);
			}
		}

		void bind(Company company, int position) {
			nameView.setText(company.getName());

			updateBackground(company);

			// The spinner shows and the logo stays hidden until the listener reports the load;
			// INVISIBLE keeps the logo's space in the layout.
			progressBar.setVisibility(View.VISIBLE);
			logoView.setVisibility(View.INVISIBLE);
			loadLogo(company);

			setupItemView(rootView, position);
		}

	}
}
