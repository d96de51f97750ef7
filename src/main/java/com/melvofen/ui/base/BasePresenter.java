/*
 * BasePresenter collects a screen's Rx subscriptions in one CompositeDisposable so they can all be
 * cancelled together when the screen goes away.
 */
package com.melvofen.ui.base;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/** Keeps a screen's subscriptions until the screen is destroyed. */
public class BasePresenter {
    private final CompositeDisposable subscribers = new CompositeDisposable();

    public void addSubscriber(Disposable disposable) {
        subscribers.add(disposable);
    }

    /**
     * After this, CompositeDisposable disposes at once anything later passed to addSubscriber, so
     * late subscriptions cannot outlive the screen.
     */
    public void dispose() {
        subscribers.dispose();
    }
}
