/*
 * Map marker view that shows a rotated crew icon and, depending on the assigned crew, either a
 * shortened route number label or a highlighted route. The setters only store the angle, crew and
 * crew type. onReadyToShow reads all three and updates the icon and label, so values set later
 * appear only on its next run.
 */
package mapmarkers;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import ui.widgets.OverScrollView;

import app.crew5.AssignedCrew;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.utils.BitmapUtils;

import routes.RouteManager;

public class BusMarkerView extends OverScrollView {
    private float angle;
    private AssignedCrew crewInfo;
    private CrewType crewType;
    private ImageView iconView;
    private TextView numberView;

    public BusMarkerView(Context context) {
        super(context);
        initViews();
    }

    /**
     * Returns null for null or empty input and otherwise cuts values longer than 6 chars:
     * "ABCDEFGH" becomes "ABCDEF...", while "ABC" stays as is.
     */
    private String shortenNumber(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        return value.length() > 6 ? value.substring(0, 6) + "..." : value;
    }

    private void initViews() {
        // Inflating into this view must come before the lookups below, which search the inflated
        // children.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_bus_marker_view, this, true);
        this.iconView = findViewById(R.id.bus_marker_icon);
        this.numberView = findViewById(R.id.bus_marker_number);
    }

    @Override
    public void onReadyToShow() {
        CrewType crewType = this.crewType;
        // Without a crew type, icon id 12 is passed to CrewType.getIcon instead.
        int icon = crewType != null ? crewType.getCrewMapIcon() : 12;
        Bitmap bitmap = CrewType.getIcon(icon);
        this.iconView.setImageBitmap(BitmapUtils.rotateBitmapOrRandom(bitmap, this.angle));
        AssignedCrew assignedCrew = this.crewInfo;
        if (assignedCrew == null) {
            this.numberView.setVisibility(GONE);
        } else if (assignedCrew.getRouteId() == null) {
            // Without a number the label keeps its current visibility
            if (this.crewInfo.getRouteNumber() == null || this.crewInfo.getRouteNumber().isEmpty()) {
                return;
            }
            this.numberView.setText(shortenNumber(this.crewInfo.getRouteNumber()));
            this.numberView.setVisibility(VISIBLE);
        } else {
            // With a route id, the route is highlighted through the shared RouteManager and the
            // number label is hidden.
            RouteManager.getInstance().highlightRoute(this.crewInfo.getRouteId().intValue());
            this.numberView.setVisibility(GONE);
        }
    }

    public void setAngle(float value) {
        this.angle = value;
    }

    public void setCrewInfo(AssignedCrew crewInfo) {
        this.crewInfo = crewInfo;
    }

    public void setCrewType(CrewType crewType) {
        this.crewType = crewType;
    }
}
