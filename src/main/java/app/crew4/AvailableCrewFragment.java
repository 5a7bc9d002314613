/*
 * Shows one crew in a CrewInfoView inflated from a layout, and routes the view's actions to a
 * CrewInfoCallback. newInstance puts the crew both in a field and in the fragment arguments;
 * onViewCreated falls back to the arguments only when the field is empty, then binds the view and
 * shows the crew. The listener lives only in the field, so a fragment the system re-creates has a
 * crew but no listener.
 */
package app.crew4;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.crew5.AssignedCrew;

import callbacks.CrewInfoCallback;

import app.fragment.OverScrollFragment;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.select_crew.CrewInfoView;

public class AvailableCrewFragment extends OverScrollFragment {

    private static final String ARG_AVAILABLE_CREW = "available_crew";

    private AssignedCrew availableCrew;
    private CrewInfoView crewInfoView;
    private CrewInfoCallback listener;

    /**
     * The crew is kept in the fragment arguments too, so a fragment the system re-creates shows it
     * again; the listener is kept only in a field.
     */
    public static AvailableCrewFragment newInstance(AssignedCrew availableCrew, CrewInfoCallback listener) {
        AvailableCrewFragment fragment = new AvailableCrewFragment();
        fragment.availableCrew = availableCrew;
        fragment.listener = listener;
        Bundle args = new Bundle();
        args.putSerializable(ARG_AVAILABLE_CREW, availableCrew);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_available_crew_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The field set by newInstance wins; after re-creation the field starts null and the
        // serialized copy is read instead.
        if (availableCrew == null && getArguments() != null) {
            availableCrew = (AssignedCrew) getArguments().getSerializable(ARG_AVAILABLE_CREW);
        }
        // bindViews has to run first because showAvailableCrew writes to crewInfoView, which
        // bindViews assigns.
        bindViews(view);
        showAvailableCrew();
    }

    private void bindViews(View view) {
        crewInfoView = view.findViewById(R.id.available_crew_info);
        // In a re-created fragment this passes a null listener to the view.
        crewInfoView.initCrewBinder(listener);
    }

    /**
     * Does nothing in a fragment the system re-created, which has no listener.
     */
    public void onCloseClicked() {
        if (listener != null) listener.onClose();
    }

    /**
     * Needs onViewCreated to have run first, since crewInfoView is only assigned there.
     */
    public void showAvailableCrew() {
        crewInfoView.setAvailableCrew(availableCrew);
        crewInfoView.onReadyToShow();
    }
}
