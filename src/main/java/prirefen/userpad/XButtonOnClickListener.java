package prirefen.userpad;

import android.view.View;

/**
 * Called when a type 7 XButton is clicked, and after a type 6 one has sent its message.
 */
public interface XButtonOnClickListener {
	void onClick(View v);
}
