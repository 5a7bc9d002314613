package velvadex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import app.repository.StateRepository;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import velvadex.models.RoadEventTypeDto;

/**
 * A kind of road event the user can report, with the icon that marks it.
 */
public class RoadEventType {

    private final long id;
    private final String title;
    private final String iconName;

    public RoadEventType(RoadEventTypeDto dto) {
        id = dto.getId();
        title = dto.getName();
        iconName = dto.getIcon();
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /** The drawable the server names for this type, or the generic road event icon. */
    public int getIconRes() {
        Context context = TaxophoneApplication.instance();
        int res = iconName == null || iconName.isEmpty() ? 0
                : context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
        return res != 0 ? res : R.drawable.dgis_ic_road_event_marker_other;
    }

    /** Icon of the known type with this id, or null when the type is unknown. */
    public static Bitmap getBitmap(long typeId) {
        RoadEventType type = StateRepository.getInstance().findItemById(typeId);
        if (type == null) {
            return null;
        }
        Drawable drawable = ContextCompat.getDrawable(TaxophoneApplication.instance(), type.getIconRes());
        return drawable != null ? BitmapUtils.toBitmap(drawable) : null;
    }
}
