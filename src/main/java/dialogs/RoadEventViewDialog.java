package dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ui.dialog.BaseDialogFragment;
import velvadex.RoadEvent;
import velvadex.RoadEventType;

/**
 * Shows a road event tapped on the map: its type, the comment left with it and when it is shown.
 * It reuses the layout of the creation dialog with the type list hidden and the comment read-only.
 */
public class RoadEventViewDialog extends BaseDialogFragment {

    private RoadEvent roadEvent;

    public void setRoadEvent(RoadEvent roadEvent) {
        this.roadEvent = roadEvent;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_road_create_event_view, container, false);
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        RoadEventType type = roadEvent != null ? roadEvent.getType() : null;
        TextView title = rootView.findViewById(R.id.event_dialog_header);
        title.setText(type != null ? type.getTitle() : null);
        rootView.findViewById(R.id.recycler).setVisibility(View.GONE);
        EditText comment = rootView.findViewById(R.id.comment);
        comment.setText(describe());
        comment.setEnabled(false);
        rootView.findViewById(R.id.close_dialog).setOnClickListener(view -> dismiss());
        Button okButton = rootView.findViewById(R.id.ok_button);
        okButton.setText(android.R.string.ok);
        okButton.setOnClickListener(view -> dismiss());
        return rootView;
    }

    /** The comment, then the time the event is shown from and until, one per line. */
    private String describe() {
        List<String> lines = new ArrayList<>();
        if (roadEvent != null) {
            if (!TextUtils.isEmpty(roadEvent.getComment())) {
                lines.add(roadEvent.getComment());
            }
            DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
            if (roadEvent.getStartTime() != null) {
                lines.add(getString(R.string.dgis_road_event_from, format.format(roadEvent.getStartTime())));
            }
            if (roadEvent.getEndTime() != null) {
                lines.add(getString(R.string.dgis_road_event_until, format.format(roadEvent.getEndTime())));
            }
        }
        return TextUtils.join("\n", lines);
    }
}
