/*
 * An empty Fragment subclass that serves as the base ScrollFragment extends.
 */
package app.fragment;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {
}
