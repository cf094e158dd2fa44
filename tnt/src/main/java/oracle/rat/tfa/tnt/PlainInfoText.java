/*
 * Holds a fixed line given at construction and returns it unchanged from toString.
 */
package oracle.rat.tfa.tnt;

/**
 * A line of information, such as the heading of a file being analyzed.
 */
public class PlainInfoText implements Renderable {

	private final String text;

	public PlainInfoText(String text) {
		this.text=text;
	}

	public String toString() {
		return text;
	}
}
