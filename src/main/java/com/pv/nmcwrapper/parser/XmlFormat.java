package com.pv.nmcwrapper.parser;

import com.pv.utils.Log;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class for handling XML entities. Namely, it provides a mechanism for finding
 * and replacing the XML "special characters", and similarly finding and
 * replacing their XML escape sequences.
 */
public class XmlFormat {

	public static final String TAG = "XmlFormat";
	
	// map for easy lookup of the XML escape sequences.
	private static Map<String, String> map = new LinkedHashMap<String, String>();
	
	// add the escape sequences and their corresponding values to the map.
	static {
		// basic special characters
		map.put( "&quot;", Character.toString((char)34) );
		// Keys are whole entity names including '&' and ';'. Every value is exactly one character
		// and no value appears twice, which findValue relies on.
		map.put( "&amp;", Character.toString((char)38) );
		map.put( "&apos;", Character.toString((char)39) );
		map.put( "&lt;", Character.toString((char)60) );
		map.put( "&gt;", Character.toString((char)62) );
		
		// Latin 1 symbols
		map.put( "&nbsp;", Character.toString((char)160) ); // no-break space = non-breaking space, U+00A0 ISOnum
		map.put( "&iexcl;", Character.toString((char)161) ); // inverted exclamation mark, U+00A1 ISOnum
		map.put( "&cent;", Character.toString((char)162) ); // cent sign, U+00A2 ISOnum
		map.put( "&pound;", Character.toString((char)163) ); // pound sign, U+00A3 ISOnum
		map.put( "&curren;", Character.toString((char)164) ); // currency sign, U+00A4 ISOnum
		map.put( "&yen;", Character.toString((char)165) ); // yen sign = yuan sign, U+00A5 ISOnum
		map.put( "&brvbar;", Character.toString((char)166) ); // broken bar = broken vertical bar, U+00A6 ISOnum
		map.put( "&sect;", Character.toString((char)167) ); // section sign, U+00A7 ISOnum
		map.put( "&uml;", Character.toString((char)168) ); // diaeresis = spacing diaeresis, U+00A8 ISOdia
		map.put( "&copy;", Character.toString((char)169) ); // copyright sign, U+00A9 ISOnum
		map.put( "&ordf;", Character.toString((char)170) ); // feminine ordinal indicator, U+00AA ISOnum
		map.put( "&laquo;", Character.toString((char)171) ); // left-pointing double angle quotation mark = left pointing guillemet, U+00AB ISOnum
		map.put( "&not;", Character.toString((char)172) ); // not sign, U+00AC ISOnum
		map.put( "&shy;", Character.toString((char)173) ); // soft hyphen = discretionary hyphen, U+00AD ISOnum
		map.put( "&reg;", Character.toString((char)174) ); // registered sign = registered trade mark sign, U+00AE ISOnum
		map.put( "&macr;", Character.toString((char)175) ); // macron = spacing macron = overline = APL overbar, U+00AF ISOdia
		map.put( "&deg;", Character.toString((char)176) ); // degree sign, U+00B0 ISOnum
		map.put( "&plusmn;", Character.toString((char)177) ); // plus-minus sign = plus-or-minus sign, U+00B1 ISOnum
		map.put( "&sup2;", Character.toString((char)178) ); // superscript two = superscript digit two = squared, U+00B2 ISOnum
		map.put( "&sup3;", Character.toString((char)179) ); // superscript three = superscript digit three = cubed, U+00B3 ISOnum
		map.put( "&acute;", Character.toString((char)180) ); // acute accent = spacing acute, U+00B4 ISOdia
		map.put( "&micro;", Character.toString((char)181) ); // micro sign, U+00B5 ISOnum
		map.put( "&para;", Character.toString((char)182) ); // pilcrow sign = paragraph sign, U+00B6 ISOnum
		map.put( "&middot;", Character.toString((char)183) ); // middle dot = Georgian comma = Greek middle dot, U+00B7 ISOnum
		map.put( "&cedil;", Character.toString((char)184) ); // cedilla = spacing cedilla, U+00B8 ISOdia
		map.put( "&sup1;", Character.toString((char)185) ); // superscript one = superscript digit one, U+00B9 ISOnum
		map.put( "&ordm;", Character.toString((char)186) ); // masculine ordinal indicator, U+00BA ISOnum
		map.put( "&raquo;", Character.toString((char)187) ); // right-pointing double angle quotation mark = right pointing guillemet, U+00BB ISOnum
		map.put( "&frac14;", Character.toString((char)188) ); // vulgar fraction one quarter = fraction one quarter, U+00BC ISOnum
		map.put( "&frac12;", Character.toString((char)189) ); // vulgar fraction one half = fraction one half, U+00BD ISOnum
		map.put( "&frac34;", Character.toString((char)190) ); // vulgar fraction three quarters = fraction three quarters, U+00BE ISOnum
		map.put( "&iquest;", Character.toString((char)191) ); // inverted question mark = turned question mark, U+00BF ISOnum
		// Together with the letter block below, every character from 160 to 255 has exactly one
		// entry. Encode therefore escapes all of them, as well as the five characters above.
		map.put( "&times;", Character.toString((char)215) ); // multiplication sign, U+00D7 ISOnum
		map.put( "&divide;", Character.toString((char)247) ); // division sign, U+00F7 ISOnum

		// Latin 1 letters
		map.put( "&Agrave;", Character.toString((char)192) ); // latin capital letter A with grave = latin capital letter A grave, U+00C0 ISOlat1
		map.put( "&Aacute;", Character.toString((char)193) ); // latin capital letter A with acute, U+00C1 ISOlat1
		map.put( "&Acirc;", Character.toString((char)194) ); // latin capital letter A with circumflex, U+00C2 ISOlat1
		map.put( "&Atilde;", Character.toString((char)195) ); // latin capital letter A with tilde, U+00C3 ISOlat1
		map.put( "&Auml;", Character.toString((char)196) ); // latin capital letter A with diaeresis, U+00C4 ISOlat1
		map.put( "&Aring;", Character.toString((char)197) ); // latin capital letter A with ring above = latin capital letter A ring, U+00C5 ISOlat1
		map.put( "&AElig;", Character.toString((char)198) ); // latin capital letter AE = latin capital ligature AE, U+00C6 ISOlat1
		map.put( "&Ccedil;", Character.toString((char)199) ); // latin capital letter C with cedilla, U+00C7 ISOlat1
		map.put( "&Egrave;", Character.toString((char)200) ); // latin capital letter E with grave, U+00C8 ISOlat1
		map.put( "&Eacute;", Character.toString((char)201) ); // latin capital letter E with acute, U+00C9 ISOlat1
		map.put( "&Ecirc;", Character.toString((char)202) ); // latin capital letter E with circumflex, U+00CA ISOlat1
		map.put( "&Euml;", Character.toString((char)203) ); // latin capital letter E with diaeresis, U+00CB ISOlat1
		map.put( "&Igrave;", Character.toString((char)204) ); // latin capital letter I with grave, U+00CC ISOlat1
		map.put( "&Iacute;", Character.toString((char)205) ); // latin capital letter I with acute, U+00CD ISOlat1
		map.put( "&Icirc;", Character.toString((char)206) ); // latin capital letter I with circumflex, U+00CE ISOlat1
		map.put( "&Iuml;", Character.toString((char)207) ); // latin capital letter I with diaeresis, U+00CF ISOlat1
		map.put( "&ETH;", Character.toString((char)208) ); // latin capital letter ETH, U+00D0 ISOlat1
		map.put( "&Ntilde;", Character.toString((char)209) ); // latin capital letter N with tilde, U+00D1 ISOlat1
		map.put( "&Ograve;", Character.toString((char)210) ); // latin capital letter O with grave, U+00D2 ISOlat1
		map.put( "&Oacute;", Character.toString((char)211) ); // latin capital letter O with acute, U+00D3 ISOlat1
		map.put( "&Ocirc;", Character.toString((char)212) ); // latin capital letter O with circumflex, U+00D4 ISOlat1
		map.put( "&Otilde;", Character.toString((char)213) ); // latin capital letter O with tilde, U+00D5 ISOlat1
		map.put( "&Ouml;", Character.toString((char)214) ); // latin capital letter O with diaeresis, U+00D6 ISOlat1
		map.put( "&Oslash;", Character.toString((char)216) ); // latin capital letter O with stroke = latin capital letter O slash, U+00D8 ISOlat1
		map.put( "&Ugrave;", Character.toString((char)217) ); // latin capital letter U with grave, U+00D9 ISOlat1
		map.put( "&Uacute;", Character.toString((char)218) ); // latin capital letter U with acute, U+00DA ISOlat1
		map.put( "&Ucirc;", Character.toString((char)219) ); // latin capital letter U with circumflex, U+00DB ISOlat1
		map.put( "&Uuml;", Character.toString((char)220) ); // latin capital letter U with diaeresis, U+00DC ISOlat1
		map.put( "&Yacute;", Character.toString((char)221) ); // latin capital letter Y with acute, U+00DD ISOlat1
		map.put( "&THORN;", Character.toString((char)222) ); // latin capital letter THORN, U+00DE ISOlat1
		map.put( "&szlig;", Character.toString((char)223) ); // latin small letter sharp s = ess-zed, U+00DF ISOlat1
		map.put( "&agrave;", Character.toString((char)224) ); // latin small letter a with grave = latin small letter a grave, U+00E0 ISOlat1
		map.put( "&aacute;", Character.toString((char)225) ); // latin small letter a with acute, U+00E1 ISOlat1
		map.put( "&acirc;", Character.toString((char)226) ); // latin small letter a with circumflex, U+00E2 ISOlat1
		map.put( "&atilde;", Character.toString((char)227) ); // latin small letter a with tilde, U+00E3 ISOlat1
		map.put( "&auml;", Character.toString((char)228) ); // latin small letter a with diaeresis, U+00E4 ISOlat1
		map.put( "&aring;", Character.toString((char)229) ); // latin small letter a with ring above = latin small letter a ring, U+00E5 ISOlat1
		map.put( "&aelig;", Character.toString((char)230) ); // latin small letter ae = latin small ligature ae, U+00E6 ISOlat1
		map.put( "&ccedil;", Character.toString((char)231) ); // latin small letter c with cedilla, U+00E7 ISOlat1
		map.put( "&egrave;", Character.toString((char)232) ); // latin small letter e with grave, U+00E8 ISOlat1
		map.put( "&eacute;", Character.toString((char)233) ); // latin small letter e with acute, U+00E9 ISOlat1
		map.put( "&ecirc;", Character.toString((char)234) ); // latin small letter e with circumflex, U+00EA ISOlat1
		map.put( "&euml;", Character.toString((char)235) ); // latin small letter e with diaeresis, U+00EB ISOlat1
		map.put( "&igrave;", Character.toString((char)236) ); // latin small letter i with grave, U+00EC ISOlat1
		map.put( "&iacute;", Character.toString((char)237) ); // latin small letter i with acute, U+00ED ISOlat1
		map.put( "&icirc;", Character.toString((char)238) ); // latin small letter i with circumflex, U+00EE ISOlat1
		map.put( "&iuml;", Character.toString((char)239) ); // latin small letter i with diaeresis, U+00EF ISOlat1
		map.put( "&eth;", Character.toString((char)240) ); // latin small letter eth, U+00F0 ISOlat1
		map.put( "&ntilde;", Character.toString((char)241) ); // latin small letter n with tilde, U+00F1 ISOlat1
		map.put( "&ograve;", Character.toString((char)242) ); // latin small letter o with grave, U+00F2 ISOlat1
		map.put( "&oacute;", Character.toString((char)243) ); // latin small letter o with acute, U+00F3 ISOlat1
		map.put( "&ocirc;", Character.toString((char)244) ); // latin small letter o with circumflex, U+00F4 ISOlat1
		map.put( "&otilde;", Character.toString((char)245) ); // latin small letter o with tilde, U+00F5 ISOlat1
		map.put( "&ouml;", Character.toString((char)246) ); // latin small letter o with diaeresis, U+00F6 ISOlat1
		map.put( "&oslash;", Character.toString((char)248) ); // latin small letter o with stroke, = latin small letter o slash, U+00F8 ISOlat1
		map.put( "&ugrave;", Character.toString((char)249) ); // latin small letter u with grave, U+00F9 ISOlat1
		map.put( "&uacute;", Character.toString((char)250) ); // latin small letter u with acute, U+00FA ISOlat1
		map.put( "&ucirc;", Character.toString((char)251) ); // latin small letter u with circumflex, U+00FB ISOlat1
		map.put( "&uuml;", Character.toString((char)252) ); // latin small letter u with diaeresis, U+00FC ISOlat1
		map.put( "&yacute;", Character.toString((char)253) ); // latin small letter y with acute, U+00FD ISOlat1
		map.put( "&thorn;", Character.toString((char)254) ); // latin small letter thorn, U+00FE ISOlat1
		map.put( "&yuml;", Character.toString((char)255) ); // latin small letter y with diaeresis, U+00FF ISOlat1	
	}
		
	/**
	 * Find and return the character value corresponding to the XML escape sequence argument.
	 * 
	 * @param str - escape sequence.
	 * @return value corresponding to argument.
	 */
	private static String fromHtmlEntity(String str) {
		// Lookup is exact and case-sensitive: "&Eacute;" and "&eacute;" give different characters,
		// and an unknown name gives null.
		return map.get(str);
	}
	
	/**
	 * Find and return the XML escape sequence corresponding to the character argument.
	 * 
	 * @param value - value to return escape sequence for.
	 * @return escape sequence corresponding to argument.
	 */
	private static String findValue( char value ) {
		
		// Linear search over all 101 entries for every character encoded. Returns null for
		// characters without an entry, such as plain ASCII letters and digits.
		String result = null;
		boolean found = false;
		Set<String> keySet = map.keySet();
		
		Iterator<String> i = keySet.iterator();
		// The static block fills the map and nothing empties it, so this first next() cannot fail.
		String key = i.next();
		
		while (key != null && !found) {
			// charAt(0) is enough because every value is a single character.
			if ( map.get(key).charAt(0) == value ) {
				found = true;
				result = key;
			}
			// Becomes null after the last key, which ends the loop when no entry matches.
			key = i.hasNext() ? i.next() : null;
		}
		
		return result;
	}
	
	/**
     * The XML encoding function. Replaces every character that has a known
     * escape sequence with that sequence.
     *    
     * @param encode the String to be encoded
     * 
     * @return the XML encoded String
     */
	public static String encode( String encode ) {
		
		// A null argument fails here in the StringBuilder constructor.
		StringBuilder builder = new StringBuilder(encode);
		
		// builder.length() is re-read on each pass because replacements lengthen the text.
		for (int i = 0; i < builder.length(); ) {
			String key;
			if ( (key = findValue(builder.charAt(i))) != null ) {
				builder.replace(i, i + 1, key);
				// Skip past the inserted entity so its own '&' is not escaped again. For example,
				// "é" at index 0 becomes "&eacute;" and i moves to 8.
				i = i + key.length();
			} else {
				i++;
			}
		}
		return builder.toString();
	}
	
	/**
     * The XML decoding function. Replaces numeric character references and
     * known escape sequences with their characters.
     *    
     * @param str - the String to be xml decoded
     * 
     * @return decoded String
     */
	public static String decode( String str ) {
		
		// Entities are replaced in place, left to right, in a single builder.
		StringBuilder builder = new StringBuilder(str);
		
		// Matches '&', then one or more letters, digits or '#', then ';'. Text such as "& " or an
		// entity without ';' does not match and stays as it is.
		Pattern p = Pattern.compile("&[A-Za-z0-9#]+;");
		Matcher m = p.matcher(builder);
		
		int matchPointer = 0;
		
		// find(int) resets the matcher and searches the builder's current contents from
		// matchPointer.
		while ( m.find(matchPointer) ) {
			String esc = m.group();
			String replace;
			if (esc.startsWith("&#")) {
				// The digits after "&#" are read as a decimal code, or as a hexadecimal code after
				// 'x', and converted to a character, for example "&#233;" becomes "é".
				String num = esc.substring(2, esc.length() - 1);
				int ascii = -1;
				try {
					ascii = (num.startsWith("x") || num.startsWith("X"))
							? Integer.parseInt(num.substring(1), 16) : Integer.parseInt(num);
				} catch (NumberFormatException e) {}
				// A code that is not a number or no character stays in the text as it is.
				replace = Character.isValidCodePoint(ascii) ? new String(Character.toChars(ascii)) : esc;
				builder.replace(m.start(), m.end(), replace);
				Log.i( TAG, "Escape sequence " + esc + " replaced." );
				// The replacement is shorter than the entity, so every offset after it has
				// shifted. The search resumes just after the replacement.
				matchPointer = m.start() + replace.length();
			}	else if ( (replace = fromHtmlEntity(esc)) != null ) {				
				builder.replace(m.start(), m.end(), replace);
				Log.i( TAG, "Escape sequence " + esc + " replaced." );
				matchPointer = m.start() + replace.length();
			} else {
				Log.w( TAG, "Unknown escape sequence " + esc + " found." );
				// Unknown entities stay in the text and the search moves past them, which keeps
				// the loop finite.
				matchPointer = m.end();
			}
			m.reset(builder);
		}
		
		return builder.toString();
	}
}
