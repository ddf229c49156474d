/*
 * An Observer that calls QueryHelper.notifyChanges with the stored context for each emitted Long.
 * The emitted value itself is unused, and completion and errors do nothing.
 */
package com.ixderia.secureemail.database.sync;

import android.content.Context;

import rx.Observer;

final class RefreshObserver implements Observer {
	RefreshObserver(Context context) {
		this.context = context;
	}

	final Context context;

	@Override
	public void onCompleted() {
	}

	@Override
	public void onError(Throwable e) {
	}

	@Override
	public void onNext(Object number) {
		refresh((Long) number);
	}

	public void refresh(Long number) {
		QueryHelper.notifyChanges(context);
	}
}
