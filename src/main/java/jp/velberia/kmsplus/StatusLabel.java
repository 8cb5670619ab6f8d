package jp.velberia.kmsplus;

/**
 * A text with its colour, bound into a TextView by ListViewBinder.
 */
public class StatusLabel {
	public String text;
	public int color;

	public StatusLabel(String text, int color) {
		this.text = text;
		this.color = color;
	}
}
