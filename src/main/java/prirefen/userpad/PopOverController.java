/*
 * Builds a button's pop-over rows once, then lays them out as a column beside it in the shared pop
 * layout. The static currentPop stays set after dismissal, so isShowing tells whether it is open.
 * Each row is a type 6 XButton, so a click sends its id before its listener fades the pop-over
 * out.
 */
package prirefen.userpad;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;

/**
 * Shows a button's choices as a column of rows beside it, inside the shared pop layout. Picking
 * a row sends its id and closes the pop-over.
 */
public class PopOverController {
	public static PopOverController currentPop;
	public boolean isShowing = false;
	public XButton senderButton;
	private final Context context;
	private final RelativeLayout screenView;
	private final Rect bounds;
	private final RelativeLayout popOutView;
	private final ViewGroup popLayout;

	public PopOverController(Context context, RelativeLayout screenView, XButton sender, Rect bounds,
			RelativeLayout popOutView, ViewGroup popLayout, ViewGroup mainView) {
		this.context = context;
		this.screenView = screenView;
		this.senderButton = sender;
		this.bounds = bounds;
		this.popOutView = popOutView;
		this.popLayout = popLayout;
	}
	private void buildRows() {
		int[] images = senderButton.buttonGroupImages;
		// Images come in off/on pairs, one row per pair, and an odd last image is left out: 8
		// images give 4 rows, labelled 1 to 4. messageGroup needs at least one id per pair.
		for(int i = 0; i + 1 < images.length; i += 2){
			XButton row = new XButton(context);
			row.xButtonType = 6;
			row.messageId = senderButton.messageGroup[i / 2];
			row.setImageGroup(images[i], images[i + 1]);
			row.setText(String.valueOf(i / 2 + 1));
			row.setXButtonOnClickListener(new XButtonOnClickListener(){
				@Override
				public void onClick(View v) {
					dismissPopOverView(true);
				}
			});
			senderButton.buttonGroup.add(row);
		}
		senderButton.updateSmallButton();
	}
	/**
	 * Places the rows beside the sender, on its right where they fit, kept inside bounds, each
	 * at most as high as the sender.
	 */
	public void showPopOverView() {
		if((currentPop != null) && (currentPop != this))
			currentPop.dismissPopOverView(false);
		if(senderButton.buttonGroup.isEmpty())
			buildRows();
		int count = senderButton.buttonGroup.size();
		int width = senderButton.getWidth();
		// Rows shrink to fit bounds: with bounds 400 high, 4 rows and a sender 120 high, each row
		// is 100. Math.max(1, count) keeps an empty group from dividing by zero.
		int height = Math.min(senderButton.getHeight(), bounds.height() / Math.max(1, count));
		int[] sender = new int[2];
		int[] screen = new int[2];
		senderButton.getLocationInWindow(sender);
		screenView.getLocationInWindow(screen);
		// Positions are made relative to screenView. With the sender at 300, width 100 and
		// bounds.right 450, the right side would end at 500, so the column goes to 200.
		int left = sender[0] - screen[0] + width;
		if(left + width > bounds.right)
			left = sender[0] - screen[0] - width;
		left = Math.max(bounds.left, left);
		// The column starts level with the sender but is lifted so that it ends by bounds.bottom;
		// the clamp to bounds.top comes last, so it wins when the column is taller than bounds.
		int top = Math.min(sender[1] - screen[1], bounds.bottom - height * count);
		top = Math.max(bounds.top, top);
		// Clearing the shared layout detaches rows added by an earlier show, since a view can have
		// only one parent.
		popLayout.removeAllViews();
		for(int i = 0; i < count; i++){
			RelativeLayout.LayoutParams rowParams = new RelativeLayout.LayoutParams(width, height);
			rowParams.topMargin = i * height;
			popLayout.addView(senderButton.buttonGroup.get(i), rowParams);
		}
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height * count);
		params.leftMargin = left;
		params.topMargin = top;
		popLayout.setLayoutParams(params);
		popOutView.setVisibility(View.VISIBLE);
		currentPop = this;
		isShowing = true;
	}
	public void dismissPopOverView(boolean animated) {
		if(animated && isShowing){
			AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
			fadeOut.setDuration(300);
			popOutView.startAnimation(fadeOut);
		}
		popOutView.setVisibility(View.INVISIBLE);
		isShowing = false;
	}
}
