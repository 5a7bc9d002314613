/*
 * Resolves an action button's icon and highlight enums to resource ids: Like and Dislike pick
 * their drawables, Positive picks the primary colour and Negative the error colour.
 */
package ru.alneria.sdk.road_events;

import kotlin.NoWhenBranchMatchedException;
import ru.alneria.sdk.R;

public final class RoadEventActionButtonKt {
    static final int toResourceId(RoadEventActionButtonModel.Icon $this$toResourceId) {
        switch($this$toResourceId) {
            case Like :
                return R.drawable.dgis_ic_like;
            case Dislike :
                return R.drawable.dgis_ic_dislike;
            // An unlisted constant throws NoWhenBranchMatchedException instead of returning an id.
            default :
                throw new NoWhenBranchMatchedException();
        }
    }

    static final int toColorId(RoadEventActionButtonModel.Highlight $this$toColorId) {
        switch($this$toColorId) {
            case Positive :
                return R.color.dgis_primary;
            case Negative :
                return R.color.dgis_error;
            default :
                throw new NoWhenBranchMatchedException();
        }
    }
}
