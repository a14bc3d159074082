/*
 * Loads images and text bundled under /res on the class path, given a bare file name.
 */
package unnamed;

import java.awt.Image;
import java.net.URL;
import java.util.Scanner;

import javax.swing.ImageIcon;

public class Resources {

	public static Image loadImage(String fileName) {
		URL imgUrl = Resources.class.getResource(resourcePath(fileName));
		ImageIcon icon = new ImageIcon(imgUrl);
		return icon.getImage();
	}
	
	private static String resourcePath(String resourceName) {
		return "/res/" + resourceName;
	}

	public static String readResourceText(String resourceName) {
		Scanner scanner = new Scanner(Resources.class.getResourceAsStream(resourcePath(resourceName)), "UTF-8");
		// The \A delimiter matches only the start of input, so next() returns the whole resource
		// as one token.
		String contents = scanner.useDelimiter("\\A").next();
		scanner.close();
		return contents;
	}
	
	/**
	 * Lets callers test for a resource first, since readResourceText cannot read a missing one.
	 */
	public static boolean resourceExists(String resourceName) {
		return Resources.class.getResource(resourcePath(resourceName)) != null;
	}
}
