/*
 * Builds rows of crew info views for a RecyclerView and, through the static CrewImageLoader
 * helper, fills the pictures and texts inside such views. setCrews replaces the list and redraws;
 * an empty list still yields one row, bound with null, which clears Glide's memory cache instead
 * of showing a crew. CrewImageLoader runs the OrderListManager photo, adaptive photo and small
 * avatar loads on the io scheduler, applies results on the main thread, logs errors through
 * DebugLogger and adds every subscription to the CompositeDisposable it was given. Decoded Base64
 * images go through Glide with signature keys built from the crew's photo or avatar keys, so a
 * changed key loads a new image rather than a cached one.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.view.TaxophoneImageView;
import ru.zenrenix.taxophone.view.view.select_crew.CrewInfoView;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.MultiTransformation;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import app.crew5.AssignedCrew;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import base.BaseRecyclerAdapter;
import app.crew.CrewManager;
import app.orders.OrderListManager;
import app.util.DisplayUtils;
import app.rx.schedulers.DebugLogger;

public class CrewListAdapter extends BaseRecyclerAdapter<CrewListAdapter.CrewViewHolder> {

    /**
     * Target size in pixels for every decoded photo, read once from dimension resources in the
     * static block below.
     */
    private static final int imageWidth;
    private static final int imageHeight;
    /**
     * Glide signature for avatars: primary key plus suffix, else secondary key plus suffix, else a
     * random UUID, so a crew with neither key gets a new signature on every load and never reuses
     * a cached avatar.
     */
    static class AvatarSignatureKey implements Key {
        private final int hash;
        AvatarSignatureKey(AssignedCrew crew) {
            String signature;
            if (!TextUtils.isEmpty(crew.getPrimaryAvatarKey())) {
                signature = crew.getPrimaryAvatarKey() + crew.getAvatarKeySuffix();
            } else if (!TextUtils.isEmpty(crew.getSecondaryAvatarKey())) {
                signature = crew.getSecondaryAvatarKey() + crew.getAvatarKeySuffix();
            } else {
                signature = UUID.randomUUID().toString();
            }
            hash = signature.hashCode();
        }

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) {
            // Feeds the signature hash into Glide's disk cache key, so cached entries differ by
            // crew key.
            messageDigest.update(ByteBuffer.allocate(32).putInt(hash).array());
        }

        @Override
        public boolean equals(Object o) {
            // Equality and hashCode both rest only on the stored hash, matching what goes into the
            // disk cache key.
            if (o instanceof AvatarSignatureKey) {
                return hash == ((AvatarSignatureKey) o).hash;
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            return hash;
        }
    }

    /**
     * Same scheme as AvatarSignatureKey but built from the photo key alone, with a random UUID
     * when that key is empty.
     */
    static class PhotoSignatureKey implements Key {
        private final int hash;
        PhotoSignatureKey(AssignedCrew crew) {
            hash = (!TextUtils.isEmpty(crew.getPhotoKey()) ? crew.getPhotoKey() : UUID.randomUUID().toString()).hashCode();
        }

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) {
            messageDigest.update(ByteBuffer.allocate(32).putInt(hash).array());
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof PhotoSignatureKey) {
                return hash == ((PhotoSignatureKey) o).hash;
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            return hash;
        }
    }

    /**
     * Receives the raw photo or avatar string each load produced, before the image itself is
     * applied.
     */
    public interface PhotoLoadListener {
        void onPhotoLoaded(String photo);
    }

    static {
        // Runs once when the class loads, so the application instance must already exist when this
        // adapter is first used.
        Context context = TaxophoneApplication.instance();
        final int IMAGE_WIDTH = (int) context.getResources().getDimension(R.dimen.crew_info_image_width);
        final int IMAGE_HEIGHT = (int) context.getResources().getDimension(R.dimen.crew_info_image_height);
        imageWidth = IMAGE_WIDTH;
        imageHeight = IMAGE_HEIGHT;
    }

    /**
     * Starts empty rather than null; setCrews must be given a non-null list because getItemCount
     * and onBindViewHolder call isEmpty on it.
     */
    private List<AssignedCrew> crews = new ArrayList<>();
    /**
     * Handed to every CrewInfoView through initCrewBinder; clearDisposables uses clear, which
     * disposes current subscriptions but leaves the composite usable for later binds.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private int itemHeight;

    public void clearDisposables() {
        disposables.clear();
    }

    public List<AssignedCrew> getCrews() {
        return crews;
    }

    public void setCrews(List<AssignedCrew> crews) {
        this.crews = crews;
        // notifyDataSetChanged redraws all rows, including the single placeholder row when the new
        // list is empty.
        notifyDataSetChanged();
    }

    public int getItemHeight() {
        return itemHeight;
    }

    public CrewListAdapter(Context context) {}

    @Override
    public CrewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CrewInfoView view = new CrewInfoView(parent.getContext());
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Measuring with UNSPECIFIED specs gives the view's natural height, which getItemHeight
        // reports; each new holder overwrites it.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        itemHeight = view.getMeasuredHeight();
        CrewViewHolder viewHolder = new CrewViewHolder(view);
        // Holders are not recycled, so each row keeps its own CrewInfoView and the binder set up
        // in its constructor.
        viewHolder.setIsRecyclable(false);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(CrewViewHolder holder, int position) {
        // With an empty list the single placeholder row is bound with null.
        holder.bind(crews.isEmpty() ? null : crews.get(position), position);
    }

    @Override
    public int getItemCount() {
        // Returns 1 for an empty list so one placeholder row appears; e.g. three crews give 3,
        // none gives 1.
        return crews.isEmpty() ? 1 : crews.size();
    }

    /**
     * Holds only the composite and context it is built with; every load adds its subscription to
     * that composite, so its owner clears or disposes it to stop pending loads.
     */
    public static class CrewImageLoader {
        private final CompositeDisposable disposables;
        private final Context context;

        public CrewImageLoader(CompositeDisposable disposables, Context context) {
            this.disposables = disposables;
            this.context = context;
        }

        /**
         * Falls back to the current crew type when the id is unknown and returns null if neither
         * exists, which leaves the ImageView without an image.
         */
        private Bitmap getCrewTypeBitmap(int type) {
            CrewManager crewManager = CrewManager.getInstance();
            CrewType crewType = crewManager.getCrewTypeById(type);
            if (crewType == null)
                crewType = crewManager.getCurrentCrewType();

            return crewType != null ? CrewType.get3dIcon(crewType.getCrewMapIcon()) : null;
        }

        private BitmapImageViewTarget createPhotoTarget(final ImageView imageView) {
            // Replaces Glide's plain bitmap display with a circular drawable built from the loaded
            // bitmap.
            return new BitmapImageViewTarget(imageView) {
                @Override
                protected void setResource(Bitmap resource) {
                    RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                    roundedBitmapDrawable.setCircular(true);
                    imageView.setImageDrawable(roundedBitmapDrawable);
                }
            };
        }

        /**
         * Takes the photo path only when the requested crew has a photo string and the loaded
         * crew's photo is neither null nor the "No photo" marker; otherwise it shows the crew type
         * icon with placeholder padding. pb_progress is used without a null check, so callers must
         * pass one.
         */
        private void applyPhotoOrFallback(CrewListAdapter.PhotoLoadListener loadListener, ProgressBar pb_progress, AssignedCrew crew, ImageView view, AssignedCrew availableCrew) throws Exception {
            if (loadListener != null) {
                loadListener.onPhotoLoaded(availableCrew.getPhoto());
            }

            pb_progress.setVisibility(View.GONE);

            if (!TextUtils.isEmpty(crew.getPhoto()) && availableCrew.getPhoto() != null && !availableCrew.getPhoto().equals("No photo")) {
                view.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // Decodes the photo string of the crew passed in, not of the loaded one.
                loadBase64Photo(crew.getPhoto(), view, crew);
                setPlaceholderPadding(view, false);
            } else {
                view.setScaleType(ImageView.ScaleType.FIT_CENTER);

                Bitmap bitmap = getCrewTypeBitmap(crew.getCrewGroupId());
                view.setImageBitmap(bitmap);

                setPlaceholderPadding(view, true);
            }
        }

        /**
         * Same choice as applyPhotoOrFallback, then completes the callback; if an earlier step
         * throws, the subscription's error handler logs it and the callback is never completed.
         */
        private void applyPhotoOrFallbackWithCallback(CrewListAdapter.PhotoLoadListener loadListener, ProgressBar pb_progress, AssignedCrew crew, ImageView view, BehaviorSubject<Void> callback, AssignedCrew availableCrew) throws Exception {
            if (loadListener != null) {
                loadListener.onPhotoLoaded(availableCrew.getPhoto());
            }

            pb_progress.setVisibility(View.GONE);

            if (!TextUtils.isEmpty(crew.getPhoto()) && availableCrew.getPhoto() != null && !availableCrew.getPhoto().equals("No photo")) {
                view.setScaleType(ImageView.ScaleType.FIT_CENTER);
                loadBase64Photo(crew.getPhoto(), view, crew);
                setPlaceholderPadding(view, false);
            } else {
                view.setScaleType(ImageView.ScaleType.FIT_CENTER);

                Bitmap bitmap = getCrewTypeBitmap(crew.getCrewGroupId());
                view.setImageBitmap(bitmap);
                setPlaceholderPadding(view, true);
            }

            if (callback != null) {
                callback.onComplete();
            }
        }

        private void applyAvatarOrPlaceholder(PhotoLoadListener loadListener, ImageView view, AssignedCrew crew, ProgressBar pb_progress, BehaviorSubject<Void> callback, AssignedCrew availableCrew) throws Exception {
            if (loadListener != null) {
                loadListener.onPhotoLoaded(availableCrew.getAvatar());
            }

            // Three outcomes: a real avatar string is decoded, while the "No photo" marker or an
            // empty string shows the tinted driver icon centred. The check reads the loaded crew's
            // avatar, but the decode uses the requested crew's.
            if (!TextUtils.isEmpty(availableCrew.getAvatar())) {
                // Check for placeholder string
                if (!availableCrew.getAvatar().equals("No photo")) {
                    // Real avatar
                    view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    // On this path the progress bar is hidden inside loadAvatarFromBase64.
                    loadAvatarFromBase64(view, crew.getAvatar(), pb_progress, crew);
                } else {
                    // Placeholder avatar
                    if (pb_progress != null) {
                        pb_progress.setVisibility(View.GONE);
                    }
                    view.setScaleType(ImageView.ScaleType.CENTER);
                    view.setImageDrawable(BitmapUtils.tintDrawable(AssignedCrew.getDriverIcon(), R.color.auth_view_user_profile_icon_color));
                }
            } else {
                // No avatar info, use placeholder
                if (pb_progress != null) {
                    pb_progress.setVisibility(View.GONE);
                }
                view.setScaleType(ImageView.ScaleType.CENTER); // Center the placeholder
                view.setImageDrawable(BitmapUtils.tintDrawable(AssignedCrew.getDriverIcon(), R.color.auth_view_user_profile_icon_color));
            }

            // Call callback for avatar loading methods
            if (callback != null) {
                // Completes on the placeholder paths too, so anything waiting on the callback is
                // released whichever image is shown.
                callback.onComplete();
            }
        }

        /**
         * Icons get 7 dp padding on every side so they sit inside the frame, photos get none;
         * requestLayout makes the change take effect.
         */
        private void setPlaceholderPadding(ImageView view, boolean isPlaceholder) {
            if (view != null) {
                int padding = isPlaceholder ? DisplayUtils.dpToPixelsInt(7) : 0;
                view.setPadding(padding, padding, padding, padding);
                view.requestLayout();
            }
        }

        public void showRating(AssignedCrew crew, ImageView ivRating) {
            if (crew == null || ivRating == null)
                return;

            // The rating icon appears only in demo mode and is hidden otherwise.
            boolean isDemoMode = OrderListManager.getInstance().isDemoMode();

            if (!isDemoMode) {
                ivRating.setVisibility(View.GONE);
                return;
            }

            ivRating.setVisibility(View.VISIBLE);

            // A rating of 4.0 or more shows the accent-tinted full icon; e.g. 3.9 shows the empty
            // one.
            Drawable ratingDrawable = crew.getRating() >= 4.0
                    ? BitmapUtils.getAccentTintedDrawable(R.drawable.icon_rating_full)
                    : androidx.core.content.ContextCompat.getDrawable(context, R.drawable.icon_rating_empty);
            ivRating.setImageDrawable(ratingDrawable);
        }

        public void showDescription(AssignedCrew crew, TextView tvDescription) {
            if (crew == null || tvDescription == null)
                return;

            int visibility;
            // INVISIBLE rather than GONE keeps the description's space, so the row layout does not
            // shift.
            if (crew.isDescriptionVisible()) {
                tvDescription.setText(crew.getDescription());
                visibility = View.VISIBLE;
            } else {
                tvDescription.setText(null);
                visibility = View.INVISIBLE;
            }
            tvDescription.setVisibility(visibility);

            // The colour follows the same 4.0 threshold as the rating icon and is set even when
            // the text is hidden.
            tvDescription.setTextColor((crew.getRating() >= 4.0)
                    ? androidx.core.content.ContextCompat.getColor(context, R.color.accent)
                    : androidx.core.content.ContextCompat.getColor(context, R.color.secondary_text_color));
        }

        public String formatDuration(AssignedCrew crew) {
            int hours = crew.getDurationHours();
            int minutes = crew.getDurationMinutes();
            // A trip under an hour never reads as zero minutes: 0 h 0 min becomes the minutes
            // format with 1, while 2 h 5 min uses the hours-and-minutes format unchanged.
            if (hours <= 0) {
                minutes = Math.max(minutes, 1);
            }

            if (hours == 0) {
                // Just minutes
                return "~" + context.getString(R.string.time_minutes_abbr, minutes);
            } else {
                // Hours and minutes
                return "~" + context.getString(R.string.time_hours_minutes_abbr, hours, minutes);
            }
        }

        /**
         * Subscribes on io and applies the result on the main thread because the apply step
         * touches views; the disposable joins the shared composite so clearing it cancels a
         * pending load.
         */
        public void loadPhoto(AssignedCrew crew, ImageView photo, ProgressBar pb_progress, PhotoLoadListener loadListener) {
            Disposable crewPhotoLoadDisposable = OrderListManager.getInstance().loadPhotos(crew)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((AssignedCrew availableCrew) -> applyPhotoOrFallback(loadListener, pb_progress, crew, photo, availableCrew),
                            DebugLogger.getInstance()::logException);
            disposables.add(crewPhotoLoadDisposable);
        }

        /**
         * Loads the photo and completes the callback afterwards
         */
        public void loadPhotoWithCallback(AssignedCrew crew, ImageView photo, ProgressBar pb_progress, BehaviorSubject<Void> callback, PhotoLoadListener loadListener) {
            // Uses OrderListManager's adaptive photo load instead of loadPhotos; the callback
            // completes only from a successful result.
            Disposable crewPhotoLoadDisposable = OrderListManager.getInstance().loadPhotoAdaptive(crew)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((AssignedCrew availableCrew) -> applyPhotoOrFallbackWithCallback(loadListener, pb_progress, crew, photo, callback, availableCrew),
                            DebugLogger.getInstance()::logException);
            disposables.add(crewPhotoLoadDisposable);
        }

        public void loadAvatar(ImageView avatar, AssignedCrew crew, ProgressBar pb_progress, BehaviorSubject<Void> callback, PhotoLoadListener loadListener) {
            // Like the photo loads, this one passes an error handler, so failures are logged
            // instead of reaching the default error handling.
            Disposable avatarLoadDisposable = OrderListManager.getInstance()
                    .loadPhotoSmall(crew)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            (AssignedCrew availableCrew) -> applyAvatarOrPlaceholder(loadListener, avatar, crew, pb_progress, callback, availableCrew),
                            DebugLogger.getInstance()::logException);
            disposables.add(avatarLoadDisposable);
        }

        /**
         * Shows the crew type icon directly, with no load, and the same padding as the photo
         * fallback.
         */
        public void showCrewTypeIcon(ImageView photo, int crewType) {
            if (photo != null) {
                photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
                Bitmap bitmap = getCrewTypeBitmap(crewType);
                photo.setImageBitmap(bitmap);
                setPlaceholderPadding(photo, true);
            }
        }

        /**
         * All three views must be non-null.
         */
        public void clearTexts(TextView description1, TextView description2, TextView description3) {
            description1.setText(null);
            description2.setText(null);
            description3.setText(null);

            description1.setVisibility(View.GONE);
            description2.setVisibility(View.GONE);
            description3.setVisibility(View.GONE);
        }

        public void showTexts(AssignedCrew crew, TextView description1, TextView description2, TextView description3) {
            if (crew == null) {
                clearTexts(description1, description2, description3);
                return;
            }

            // A null array leaves the three views as they were, while a null crew clears them.
            String[] description = crew.getDescriptionLines();
            if (description == null)
                return;

            // One to three lines fill the views in order and hide the rest; e.g. two lines show
            // views 1 and 2 and hide 3. Zero or more than three lines clear all three.
            switch (description.length) {
                case 1:
                    description1.setText(description[0]);
                    description2.setText(null);
                    description3.setText(null);

                    description1.setVisibility(View.VISIBLE);
                    description2.setVisibility(View.GONE);
                    description3.setVisibility(View.GONE);
                    break;

                case 2:
                    description1.setText(description[0]);
                    description2.setText(description[1]);
                    description3.setText(null);

                    description1.setVisibility(View.VISIBLE);
                    description2.setVisibility(View.VISIBLE);
                    description3.setVisibility(View.GONE);
                    break;

                case 3:
                    description1.setText(description[0]);
                    description2.setText(description[1]);
                    description3.setText(description[2]);

                    description1.setVisibility(View.VISIBLE);
                    description2.setVisibility(View.VISIBLE);
                    description3.setVisibility(View.VISIBLE);
                    break;
                default:
                    clearTexts(description1, description2, description3);
                    break;
            }
        }

        public void loadBase64Photo(String photoStr, ImageView view, AssignedCrew crew) {
            // Android's Base64.decode throws IllegalArgumentException on malformed input; when
            // called from the load subscribers, that reaches DebugLogger.
            byte[] decodedString = Base64.decode(photoStr, Base64.DEFAULT);
            // Decoded at the static target size, cropped to fill it and given 15 px rounded
            // corners; PhotoSignatureKey makes the cache entry follow the crew's photo key.
            Glide.with(TaxophoneApplication.instance())
                    .asBitmap()
                    .load(decodedString)
                    .override(imageWidth, imageHeight)
                    .signature(new PhotoSignatureKey(crew))
                    .apply(new RequestOptions().transform(new MultiTransformation<>(new CenterCrop(), new RoundedCorners(15))))
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onLoadCleared(Drawable placeholder) {}

                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            view.setImageBitmap(resource);

                            // A TaxophoneImageView also receives the raw Base64 string alongside
                            // the bitmap.
                            if (view instanceof TaxophoneImageView && photoStr != null && !photoStr.isEmpty())
                                ((TaxophoneImageView) view).setImage(photoStr);
                        }
                    });
        }

        public void loadAvatarFromBase64(ImageView view, String avatarStr, ProgressBar pb_progress, AssignedCrew crew) {
            Drawable placeholder = AssignedCrew.getDriverIcon();

            // The spinner is hidden before the Glide request starts, not when it finishes.
            if (pb_progress != null) {
                pb_progress.setVisibility(View.GONE);
            }

            // Null or the "No photo" marker shows the driver icon untinted, unlike the placeholder
            // in applyAvatarOrPlaceholder.
            if (avatarStr != null && !avatarStr.equals("No photo")) {
                view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                byte[] decodedString = Base64.decode(avatarStr, Base64.DEFAULT);
                // The driver icon serves as placeholder only when the view is empty, so an avatar
                // already shown stays while the new one loads; createPhotoTarget draws the result
                // circular.
                Glide.with(TaxophoneApplication.instance())
                        .asBitmap()
                        .load(decodedString)
                        .signature(new AvatarSignatureKey(crew))
                        .centerInside()
                        .placeholder(view.getDrawable() != null ? null : placeholder)
                        .into(createPhotoTarget(view));
            } else {
                view.setScaleType(ImageView.ScaleType.CENTER);
                view.setImageDrawable(placeholder);
            }
        }
    }

    // View Holder
    public class CrewViewHolder extends RecyclerView.ViewHolder {
        private final CrewInfoView crewInfoView;

        private CrewViewHolder(View v) {
            super(v);
            // The root view is the CrewInfoView created in onCreateViewHolder, hence the cast.
            crewInfoView = (CrewInfoView) v;
            // Registers the view's subscriptions in the adapter's composite once, when the holder
            // is created.
            crewInfoView.initCrewBinder(disposables);
        }

        void bind(AssignedCrew crew, int position) {
            if (crew != null) {
                crewInfoView.setAvailableCrew(crew);

                // onItemBound from the base adapter runs only for real crews, not for the
                // placeholder row.
                onItemBound(crewInfoView, position);
            } else {
                // The placeholder row clears Glide's in-memory cache; Glide requires this on the
                // main thread, where binding runs.
                Glide.get(TaxophoneApplication.instance()).clearMemory();
            }
        }
    }

}
