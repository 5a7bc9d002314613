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

    private AssignedCrew availableCrew;
    private CrewInfoView crewInfoView;
    private CrewInfoCallback listener;

    /**
     * The crew and listener are kept only in fields, not in the fragment arguments bundle.
     */
    public static AvailableCrewFragment newInstance(AssignedCrew availableCrew, CrewInfoCallback listener) {
        AvailableCrewFragment fragment = new AvailableCrewFragment();
        fragment.availableCrew = availableCrew;
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_available_crew_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bindViews(view);
        showAvailableCrew();
    }

    /**
     * The listener is given to the view before the crew is set, so the view has it once shown.
     */
    private void bindViews(View view) {
        crewInfoView = view.findViewById(R.id.available_crew_info);
        crewInfoView.initCrewBinder(listener);
    }

    /**
     * Requires a non-null listener from newInstance.
     */
    public void onCloseClicked() {
        listener.onClose();
    }

    /**
     * The crew must be set before onReadyToShow; also needs bindViews to have run, so it is only
     * valid after onViewCreated.
     */
    public void showAvailableCrew() {
        crewInfoView.setAvailableCrew(availableCrew);
        crewInfoView.onReadyToShow();
    }
}
