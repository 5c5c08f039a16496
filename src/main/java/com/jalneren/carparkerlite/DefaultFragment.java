package com.jalneren.carparkerlite;

import android.support.v4.app.Fragment;

/**
 * What the detail pane shows before anything is chosen and after a screen there closes: nothing.
 */
public class DefaultFragment extends Fragment {
}
