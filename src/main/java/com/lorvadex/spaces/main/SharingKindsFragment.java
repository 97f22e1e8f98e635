package com.lorvadex.spaces.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorvadex.spaces.R;
import com.lorvadex.spaces.navigation.WrapperFragment;
import com.lorvadex.spaces.sharing.ContactsFragment;
import com.lorvadex.spaces.sharing.FileBrowserFragment;
import com.lorvadex.spaces.sharing.ImagePickerFragment;
import com.lorvadex.spaces.sharing.PackageListFragment;

/**
 * The first page of a sharing tab: a button per kind of item that the tab shares, each pushing
 * that kind's page onto the tab's WrapperFragment. The page id is the kind's button position.
 */
public class SharingKindsFragment extends Fragment {
    private static final int[] BUTTONS = {R.id.share_apps, R.id.share_contacts, R.id.share_images,
            R.id.share_files};

    /** The sharing tab offers apps, contacts and images; the shared-files tab, files. */
    public static SharingKindsFragment newInstance(boolean files) {
        SharingKindsFragment fragment = new SharingKindsFragment();
        Bundle args = new Bundle();
        args.putBoolean("files", files);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sharing_kinds, container, false);
        boolean files = getArguments().getBoolean("files");
        for (int page = 0; page < BUTTONS.length; page++) {
            final int id = page;
            View button = view.findViewById(BUTTONS[page]);
            button.setVisibility(files == (page == 3) ? View.VISIBLE : View.GONE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((WrapperFragment) getParentFragment()).addFragment(createPage(id));
                }
            });
        }
        return view;
    }

    private static Fragment createPage(int id) {
        switch (id) {
            case 0:
                return PackageListFragment.newInstance(id);
            case 1:
                return ContactsFragment.newInstance(id);
            case 2:
                return ImagePickerFragment.newInstance(id);
            default:
                return FileBrowserFragment.newInstance(id);
        }
    }
}
