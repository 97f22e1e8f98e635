/*
 * Unit-tests MainPresenter with dynamic-proxy fakes for its views, data source and features, so
 * that every call on them is logged and answered from a map. Tests fill in the answers and build a
 * presenter, which sets its view and updates it. They then check the navigator class it picks, the
 * view method each tab key calls, or that a removal reported by the data source reaches the
 * activity view.
 */
package com.lorvadex.spaces.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorvadex.android.ssm.SpaceAttributes;
import com.lorvadex.spaces.datasource.SpacesDataSource;
import com.lorvadex.spaces.datasource.SpacesListener;
import com.lorvadex.spaces.features.SpaceFeatures;
import com.lorvadex.spaces.features.impl.SequentialSpaceIndexes;
import com.lorvadex.spaces.features.impl.SpaceIndexesSkipB;
import com.lorvadex.spaces.features.impl.SpaceIndexesSkipBD;
import com.lorvadex.spaces.features.impl.SpaceIndexesSkipC;
import com.lorvadex.spaces.features.impl.ToggleStateImpl;

import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainPresenterTest {
    /**
     * Method names in call order, shared by every fake; tests clear it before the calls they
     * check.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * Answers keyed by method name only, so a name answers the same on every fake.
     */
    private final Map<String, Object> answers = new HashMap<>();
    /**
     * Captured from addListener on the data-source fake so that tests can fire its events.
     */
    private SpacesListener listener;

    /** An interface whose methods answer from {@link #answers} and are recorded in {@link #calls}. */
    @SuppressWarnings("unchecked")
    private <T> T fake(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (proxy, method, args) -> {
            calls.add(method.getName());
            if (method.getName().equals("addListener")) {
                listener = (SpacesListener) args[0];
            }
            Object answer = answers.get(method.getName());
            // A missing answer becomes false for boolean methods, because a proxy returning null
            // for a primitive return type throws; other return types get null.
            return answer == null && method.getReturnType() == boolean.class ? false : answer;
        });
    }

    private MainPresenter presenter() {
        MainPresenter presenter = new MainPresenter(fake(MainContract.MainActivityView.class),
                fake(SpacesDataSource.class), new ToggleStateImpl(), fake(SpaceFeatures.class));
        // After updateView the navigator is chosen and the listener captured, which the tests
        // below rely on.
        presenter.setView(fake(MainContract.MainView.class));
        presenter.updateView();
        return presenter;
    }

    private Class<?> navigator(boolean currentSpace, boolean sharing, boolean dualMode, boolean supported) {
        answers.put("getCurrentSpace", currentSpace ? fake(SpaceAttributes.class) : null);
        answers.put("hasSharingActivity", sharing);
        answers.put("hasDualSpaceMode", dualMode);
        answers.put("isSpacesSupported", supported);
        return presenter().getNavigator().getClass();
    }

    @Test
    public void choosesTheTabsByCurrentSpaceSharingAndDualMode() {
        // No current space gives SkipBD and no sharing gives SkipB, all four true gives SkipC, and
        // spaces unsupported or no dual mode gives the sequential indexes.
        assertEquals(SpaceIndexesSkipBD.class, navigator(false, true, true, true));
        assertEquals(SpaceIndexesSkipB.class, navigator(true, false, true, true));
        assertEquals(SpaceIndexesSkipC.class, navigator(true, true, true, true));
        assertEquals(SequentialSpaceIndexes.class, navigator(true, true, true, false));
        assertEquals(SequentialSpaceIndexes.class, navigator(true, true, false, true));
    }

    @Test
    public void routesEachTabKeyToItsPage() {
        MainPresenter presenter = presenter();
        String[][] routes = {{"spaces", "showSpaces"}, {"more_spaces", "showMoreSpaces"},
                {"settings", "showSettings"}, {"sharing", "showSharing"}, {"shared_files", "showSharedFiles"}};
        for (String[] route : routes) {
            calls.clear();
            presenter.onTabSelected(route[0]);
            // Each known key calls its page's show method and then onTabChanged, in that order and
            // nothing else.
            assertEquals(Arrays.asList(route[1], "onTabChanged"), calls);
        }
        calls.clear();
        presenter.onTabSelected("unknown");
        presenter.onTabSelected(null);
        // Unknown and null keys reach none of the fakes.
        assertTrue(calls.isEmpty());
    }

    @Test
    public void removedSpaceReachesTheActivity() {
        presenter();
        calls.clear();
        // A removal, here of id 3, goes straight to onSpaceRemoved with no other call.
        listener.onSpaceRemoved(3);
        assertEquals(Arrays.asList("onSpaceRemoved"), calls);
    }
}
