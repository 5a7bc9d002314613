/*
 * Shows a RecyclerView list of auction crews, each row with crew info, reject and accept buttons,
 * a sweeping arc and a countdown. setCrews supplies the list without notifying the view, and
 * setListener receives the button presses and auction expiry, reported by row position. Arc angle,
 * animation length and timer value all come from the crew's auction start and end strings, shifted
 * by TimeManager.addServerMillis and compared with the rounded-down current time. Timer
 * subscriptions and crew info bindings go into one shared CompositeDisposable that
 * clearDisposables tears down.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Date;
import java.util.List;

import app.crew5.AssignedCrew;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import base.BaseRecyclerAdapter;
import app.time.TimeManager;
import app.util.DateUtils2;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.select_crew.ArcView;
import ru.zenrenix.taxophone.view.view.select_crew.CrewInfoView;
import ru.zenrenix.taxophone.view.view.select_crew.TimerTextView;

public class AuctionDriversAdapter extends BaseRecyclerAdapter<AuctionDriversAdapter.AuctionDriverViewHolder> {
    private List<AssignedCrew> crews;
    private AuctionDriversListener listener;
    /**
     * Shared by every row: the timers started in bindTimer and the crew info binders are added
     * here.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    public void clearDisposables() {
        // This uses dispose, not clear, so the composite stays disposed afterwards and disposes at
        // once anything added later; rows bound after this call get no running timer.
        disposables.dispose();
    }

    public List<AssignedCrew> getCrews() {
        return crews;
    }

    public void setCrews(List<AssignedCrew> crews) {
        // The list is only stored, so callers must call a notify method themselves for the
        // RecyclerView to redraw.
        this.crews = crews;
    }

    public void setListener(AuctionDriversListener listener) {
        this.listener = listener;
    }

    @Override
    public AuctionDriverViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_auction_drivers, parent, false);
        return new AuctionDriverViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(AuctionDriverViewHolder holder, int position) {
        // Rows are not recycled, so each bind gets a fresh holder and starts its own arc animation
        // and timer, with no earlier one still running in the same views.
        holder.setIsRecyclable(false);
        holder.bind(position);
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        return crews != null ? crews.size() : 0;
    }

    public interface AuctionDriversListener {
        void onRejectClicked(int position);

        void onAcceptClicked(int position);

        void onAuctionExpired(int position);
    }


    public class AuctionDriverViewHolder extends RecyclerView.ViewHolder {
        private final CrewInfoView crewInfoView;
        private final Button rejectButton;
        private final Button acceptButton;
        private final ArcView arcView;
        private final TimerTextView timerView;

        public AuctionDriverViewHolder(View view) {
            super(view);
            crewInfoView = view.findViewById(R.id.auction_crews_info_view);
            rejectButton = view.findViewById(R.id.auction_crew_rejected);
            acceptButton = view.findViewById(R.id.auction_crew_accepted);
            arcView = view.findViewById(R.id.auction_process);
            timerView = view.findViewById(R.id.auction_process_value);
        }

        /**
         * Returns the milliseconds left, never below zero; e.g. an adjusted end 30 s after the
         * rounded current time gives 30000, and an end already passed gives 0. This value becomes
         * the arc animation's duration.
         */
        private long computeRemainingTime(AssignedCrew crew) {
            Date auctionExpiration = DateUtils2.parseDate(crew.getAuctionEndTime());
            Date modifiedExpirationTime = TimeManager.getInstance().addServerMillis(auctionExpiration);
            Date currentTime = TimeManager.getInstance().roundDownDate(new Date());
            return Math.max(0, modifiedExpirationTime.getTime() - currentTime.getTime());
        }

        /**
         * Converts the elapsed share of the auction to degrees, clamped to 0..360; e.g. a 60 s
         * auction that started 15 s ago gives 360 * 15000 / 60000 = 90. Both deltas are absolute
         * values, so a start time still in the future also counts as elapsed.
         */
        private float computeArcAngle(AssignedCrew crew) {
            String startString = crew.getAuctionStartTime();
            String endString = crew.getAuctionEndTime();
            Date startDate = DateUtils2.parseDate(startString);
            Date endDate = DateUtils2.parseDate(endString);

            startDate = TimeManager.getInstance().addServerMillis(startDate);
            endDate = TimeManager.getInstance().addServerMillis(endDate);

            Date auctionStart = TimeManager.getInstance().roundDownDate(new Date());

            long startEndDelta = Math.abs(endDate.getTime() - startDate.getTime());
            long startRealDelta = Math.abs(auctionStart.getTime() - startDate.getTime());

            float part = 360f * startRealDelta / startEndDelta;
            return Math.max(0, Math.min(part, 360f));
        }

        private void onRejectClick(View view) {
            // getAdapterPosition reads the holder's position at click time, unlike the expiry
            // callback, which reports the position captured at bind.
            if (listener != null)
                listener.onRejectClicked(getAdapterPosition());
        }

        private void onAcceptClick(View view) {
            if (listener != null)
                listener.onAcceptClicked(getAdapterPosition());
        }

        private void startArcAnimation(final int position, AssignedCrew crew) {
            // The arc is drawn at the already-elapsed angle first, so a row bound mid-auction
            // shows its progress instead of starting empty.
            arcView.setStartAngle(270f);

            float realAngle = computeArcAngle(crew);
            arcView.setArcAngle(realAngle);

            // Animates the arc to a full 360 degrees over the remaining time, so the circle closes
            // when the auction ends; with no time left the duration is zero.
            Animation arcAnimation = new ArcView.ArcAngleAnimation(arcView, 360f);
            long remainingTime = computeRemainingTime(crew);
            arcAnimation.setDuration(remainingTime);
            arcAnimation.setAnimationListener(new ArcView.AnimationListenerAdapter() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    super.onAnimationEnd(animation);
                    // position is the value captured when the row was bound, not re-read from the
                    // holder.
                    if (listener != null)
                        listener.onAuctionExpired(position);
                }
            });

            arcView.startAnimation(arcAnimation);
        }

        private void bindButtons() {
            rejectButton.setText(R.string.auction_drivers_reject_btn);
            // The method references send both clicks through the null-checked listener calls
            // above.
            rejectButton.setOnClickListener(this::onRejectClick);
            acceptButton.setText(R.string.auction_drivers_accept_btn);
            acceptButton.setOnClickListener(this::onAcceptClick);
        }

        private void bindCrewInfo(AssignedCrew crew) {
            // The crew info view registers its subscriptions in the adapter's composite, so
            // clearDisposables stops them as well.
            crewInfoView.initCrewBinder(disposables);
            crewInfoView.setAvailableCrew(crew);
            crewInfoView.setAuctionMode(true);
        }

        private void bindTimer(AssignedCrew crew) {
            String startString = crew.getAuctionStartTime();
            String endString = crew.getAuctionEndTime();
            Date startDate = DateUtils2.parseDate(startString);
            Date endDate = DateUtils2.parseDate(endString);

            startDate = TimeManager.getInstance().addServerMillis(startDate);
            endDate = TimeManager.getInstance().addServerMillis(endDate);

            Date auctionStart = TimeManager.getInstance().roundDownDate(new Date());

            // Same inputs as computeArcAngle but in whole seconds; e.g. a 60 s auction started 15
            // s ago leaves 45. Unlike the arc angle, this difference is not clamped.
            long startEndDelta = Math.abs(endDate.getTime() - startDate.getTime()) / 1000;
            long startRealDelta = Math.abs(auctionStart.getTime() - startDate.getTime()) / 1000;

            long remaining = startEndDelta - startRealDelta;
            timerView.setActualDuration(remaining);
            // startTimer can return null, hence the check before the subscription joins the shared
            // composite.
            Disposable disposable = timerView.startTimer();
            timerView.setVisibility(View.VISIBLE);

            if (disposable != null)
                disposables.add(disposable);
        }

        void bind(int position) {
            // A null list or an out-of-range position leaves the row unbound.
            if (crews == null || position < 0 || position >= crews.size()) {
                return;
            }

            AssignedCrew crew = crews.get(position);

            if (crew == null) {
                return;
            }

            bindCrewInfo(crew);

            bindButtons();

            startArcAnimation(position, crew);

            bindTimer(crew);
        }
    }
}
