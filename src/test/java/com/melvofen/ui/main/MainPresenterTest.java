/*
 * MainPresenterTest checks, with a proxy DataModel, that the presenter ignores loadImages while a
 * request is still in flight.
 */
package com.melvofen.ui.main;

import static org.junit.Assert.assertEquals;

import com.melvofen.model.DataModel;

import io.reactivex.Single;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainPresenterTest {
    private final List<String> calls = new ArrayList<>();
    /**
     * getTags always gives "a" and "b". Every other call is recorded and returns Single.never, so
     * a request never completes and the null view is never called.
     */
    private final DataModel model = (DataModel) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{DataModel.class}, (proxy, method, args) -> {
                if (method.getName().equals("getTags")) {
                    return new String[]{"a", "b"};
                }
                calls.add(method.getName() + Arrays.toString(args));
                return Single.never();
            });
    private final MainPresenter presenter = new MainPresenter(model, null);

    @Test
    public void ignoresLoadsWhileARequestIsInFlight() {
        presenter.loadImages();
        presenter.loadImages();
        // Only one request is made, and it is for the first tag.
        assertEquals(Arrays.asList("getImages[a]"), calls);
    }
}
