package prirefen.userpad;

/**
 * Lets every XButton reach the activity: sending its message, asking whether its pop-over may
 * open, and playing the click.
 */
public interface XButtonDelegate {
	void sendMessage(XButton sender);
	/**
	 * @return 0 when the pop-over may open, 1 when it is blocked
	 */
	int popOverClick(XButton sender);
	void playSound();
}
