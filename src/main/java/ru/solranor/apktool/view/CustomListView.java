/*
 * A ListView that calls an optional listener each time it processes a change of its data, right
 * after the framework's own handling in handleDataChanged.
 */
package ru.solranor.apktool.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView that tells a listener when it has taken in a change of its adapter's data.
 */
public class CustomListView extends ListView {

	public interface HandleDataChangedListener {
		void onDataChanged();
	}

	private HandleDataChangedListener listener;

	public CustomListView(Context context) {
		super(context);
	}

	public CustomListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** null removes the listener. */
	public void setHandleDataChangedListener(HandleDataChangedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void handleDataChanged() {
		// super runs first, so the listener is called once the list has taken in the new data.
		super.handleDataChanged();
		if (listener != null) listener.onDataChanged();
	}
}
