/*
 * Lazily loads localized UI text into a map on the first lookup and returns the text for a key, or
 * the key itself when it is absent.
 */
package unnamed;

import java.util.HashMap;
import java.util.Locale;

public final class Strings {

	private static HashMap<String, String> strings = new HashMap<>();
	
	public static String getString(String tag) {
		if (strings.size() == 0) {
			// Read text from file with current locale or fallback to default
			String localeName = Locale.getDefault().getLanguage();
			String fileName = "strings-" + localeName;
			
			String contents;
			if (Resources.resourceExists(fileName))
				contents = Resources.readResourceText(fileName);
			else
				contents = Resources.readResourceText("strings");
			
			String[] parts = contents.split(";");
			
			for (String line : parts) {
				if (!line.contains(": ")) {
					throw new IllegalStateException("String resource has invalid format");
				}
				
				int colon = line.indexOf(": ");
				
				String key = line.substring(0, colon).trim();
				// Entries are separated by semicolons, e.g. QUIT_KEY: "Quit"; the key is trimmed,
				// and the value skips the colon, the space and one more character and drops the
				// last one, giving Quit.
				String value = line.substring(colon + 2 + 1, line.length() - 1);
				
				strings.put(key, value);
			}
		}
		
		if (strings.containsKey(tag)) {
			return strings.get(tag);
		}
		else {
			System.out.println("Could not find string for key: " + tag);
			return tag;
		}
	}
}
