/*
 * Hosts a stack of child fragments in its container and handles back presses for them. addFragment
 * commits each fragment at once, or queues it until onStart attaches the controller, which then
 * flushes the queue. handleBack first offers the press to the top child, then asks the controller
 * to pop, which works on this fragment's own child back stack through the callbacks.
 */
package com.lorvadex.spaces.navigation;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorvadex.spaces.R;

import java.util.ArrayList;

/**
 * Fragments added while isAdded() is false are queued, then committed when onStart() attaches the controller.
 */
public class WrapperFragment extends Fragment implements BackHandler, NavigationStack.StackCallbacks {

    private static final String tag = WrapperFragment.class.getSimpleName();

    /**
     * Filled by addFragment only while this fragment is not added, and emptied by flushPending.
     */
    private ArrayList<Fragment> pendingFragments = new ArrayList<Fragment>();
    private NavigationController controller = new NavigationController();

    public static WrapperFragment newInstance() {
        return new WrapperFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wrapper, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start; the controller flushes only when the queue is non-empty.
        this.controller.attach(this);
    }

    @Override
    public boolean handleBack() {
        FragmentManager fm = getChildFragmentManager();
        // This count is the value getBackStackCount returns; when it is zero, there is nothing to go back from.
        int topFragmentIndex = fm.getBackStackEntryCount() - 1;
        if (topFragmentIndex < 0) {
            return false;
        }
        // This lookup works because commitFragment names each back-stack entry with the same tag
        // as its fragment.
        Fragment topFragment = fm.findFragmentByTag(fm.getBackStackEntryAt(topFragmentIndex).getName());

        // If the top fragment of the back stack can handle back itself, let it do so.
        if(topFragment instanceof BackHandler &&
                ((BackHandler) topFragment).handleBack()) {
            return true;
        }

        return controller.goBack();
    }

    @Override
    public int getBackStackCount() {
        return getChildFragmentManager().getBackStackEntryCount();
    }

    public void addFragment(Fragment f) {
        if (!this.isAdded()) {
            this.pendingFragments.add(f);
        } else {
            commitFragment(f);
        }
    }

    @Override
    public int getPendingCount() {
        return pendingFragments.size();
    }

    @Override
    public void flushPending() {
        // Commits in queue order, then clears the queue, so a later start does not commit the same
        // fragments again.
        for(Fragment f : pendingFragments) {
            commitFragment(f);
        }
        pendingFragments.clear();
    }

    private void commitFragment(Fragment f) {
        // The tag is the fragment's class name, so a second fragment of a class already in the
        // child manager is skipped rather than added.
        String tag = f.getClass().getCanonicalName();
        if(getChildFragmentManager().findFragmentByTag(tag) == null) {
            FragmentManager fm = getChildFragmentManager();
            fm
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_in_from_right,
                        R.anim.slide_out_to_left,
                        R.anim.slide_in_from_left,
                        R.anim.slide_out_to_right
                )
                .add(R.id.container, f, tag)
                .addToBackStack(tag)
                .commit();
        }
    }

        @Override
    public void popBackStack() {
        getChildFragmentManager().popBackStack();
    }

    public void popToRoot() {
        if(isAdded()) {
            // popBackStack is asynchronous, so the count stays fixed during the loop: with 4
            // entries it queues 3 pops, leaving the first (root) entry.
            for(int i = 1; i < getBackStackCount(); i++) {
                getChildFragmentManager().popBackStack();
            }
        }
    }

    }
