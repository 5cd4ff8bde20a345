package mst.android.finger2mail;

/**
 * Picks the pen colour; its listener is told the chosen colour.
 */
public class ColorPickerDialog {

	public interface OnColorChangedListener {
		/**
		 * Called with the new pen colour as packed ARGB, e.g. 0xFFFF0000 for opaque red.
		 */
		void colorChanged(int color);
	}
}
