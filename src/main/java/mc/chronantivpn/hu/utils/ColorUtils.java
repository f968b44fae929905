package mc.chronantivpn.hu.utils;

public class ColorUtils {

    private static final String CODES = "0123456789AaBbCcDdEeFfKkLlMmNnOoRr";

    /**
     * Translates '&' colour codes to '§' codes.
     *
     * @param text the text with '&' codes
     * @return the translated text, or null if the text is null
     */
    public static String getTranslateAlternateColorCodes(String text) {
        if (text == null) {
            return null;
        }
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == '&' && CODES.indexOf(chars[i + 1]) > -1) {
                chars[i] = '\u00a7';
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }
}
