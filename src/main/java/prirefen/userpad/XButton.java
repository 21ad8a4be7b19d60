package prirefen.userpad;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

/**
 * The chair's buttons. By xButtonType: 7 calls its XButtonOnClickListener, 6 sends messageId, 5
 * sends firstMessageId when pressed and again while held and secondMessageId when released, 2
 * opens its pop-over. A type 6 button with a pop-over opens it on a long press. The background
 * shows the image of the current value.
 */
public class XButton extends Button {
	/**
	 * How often a held type 5 button sends firstMessageId again, in ms.
	 */
	private static final int REPEAT_INTERVAL = 300;
	public static XButtonDelegate delegate;
	public int xButtonType = 0;
	public int messageId = 0;
	public int firstMessageId = 0;
	public int secondMessageId = 0;
	public int value = 0;
	public PopOverController popOverController;
	/**
	 * The pop-over's rows, built when it first shows.
	 */
	public List<XButton> buttonGroup = new ArrayList<XButton>();
	int[] buttonGroupImages = new int[0];
	int[] messageGroup = new int[0];
	private int[] imageGroup;
	private XButtonOnClickListener xButtonOnClickListener;
	private final Runnable repeatMessage = new Runnable(){
		public void run(){
			send(firstMessageId);
			postDelayed(this, REPEAT_INTERVAL);
		}
	};

	public XButton(Context context) {
		super(context);
		init();
	}
	public XButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	private void init() {
		setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				delegate.playSound();
				switch(xButtonType){
				case 7:
					if(xButtonOnClickListener != null)
						xButtonOnClickListener.onClick(XButton.this);
					break;
				case 6:
					delegate.sendMessage(XButton.this);
					if(xButtonOnClickListener != null)
						xButtonOnClickListener.onClick(XButton.this);
					break;
				case 2:
					showPopOver();
					break;
				}
			}
		});
		setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View v) {
				if((xButtonType != 6) || (popOverController == null))
					return false;
				delegate.playSound();
				showPopOver();
				return true;
			}
		});
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(xButtonType != 5)
			return super.onTouchEvent(event);
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:
			setPressed(true);
			delegate.playSound();
			send(firstMessageId);
			postDelayed(repeatMessage, REPEAT_INTERVAL);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			setPressed(false);
			removeCallbacks(repeatMessage);
			send(secondMessageId);
			break;
		}
		return true;
	}
	private void send(int id) {
		messageId = id;
		delegate.sendMessage(this);
	}
	private void showPopOver() {
		if((popOverController != null) && (delegate.popOverClick(this) == 0))
			popOverController.showPopOverView();
	}
	public void setXButtonOnClickListener(XButtonOnClickListener listener) {
		xButtonOnClickListener = listener;
	}
	/**
	 * One image per value; a value outside the group shows the first.
	 */
	public void setImageGroup(int... images) {
		imageGroup = images;
		showImage();
	}
	public void removeImageGroup() {
		imageGroup = null;
	}
	public void setValueForState(int value) {
		this.value = value;
		showImage();
	}
	private void showImage() {
		if((imageGroup != null) && (imageGroup.length > 0))
			setBackgroundResource(imageGroup[((value >= 0) && (value < imageGroup.length)) ? value : 0]);
	}
	/**
	 * The pop-over rows' images: an off and an on image for each row.
	 */
	public void setButtonGroupImages(int... images) {
		buttonGroupImages = images;
	}
	/**
	 * The id each pop-over row sends, row by row.
	 */
	public void setMessageGroup(int... ids) {
		messageGroup = ids;
	}
	/**
	 * Lights the row whose index is the value.
	 */
	public void updateSmallButton() {
		for(int i = 0; i < buttonGroup.size(); i++)
			buttonGroup.get(i).setValueForState((i == value) ? 1 : 0);
	}
}
