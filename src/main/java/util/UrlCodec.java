package util;

public abstract class UrlCodec {
    
    private static String unreservedChars = "-_.!~*'()";
    
    protected UrlCodec() {}

    /**
     * Only method 6 exists. It gives "6", then the substituted text, then a two-character
     * checksum. Null content returns null before the method is checked.
     */
    public static String encrypt(int method, String content)
            throws IllegalArgumentException {
        
        String eData = content;
        if (content==null) return null;
        
        switch (method) {
        case 6:
            eData = "6" + encodeWithChecksum(content);
            break;
        default:
            throw new IllegalArgumentException(
                    "Unsupported encrypt() method: '" + method + "'");
        }
        
        return eData;
    }
    
    /* substitutes characters in the input string based on the input alphabet
       used, modulo the alphabet length, plus the offset in the alphabet string */
    private static String substitute(String alphabet, String s) {
        
        StringBuffer sb = new StringBuffer();
        // Each alphabet character moves half the alphabet length ahead, wrapping around. For
        // example, with 10 characters, position 7 maps to (7+5)%10 = 2. With an even length,
        // applying it twice restores the input. Characters not in the alphabet pass through.
        int pos, alphabetLength = alphabet.length(), alphabetOffset = (alphabet.length()/2);
        
        for (int i=0; i<s.length(); i++)
            if ((pos = alphabet.indexOf(s.charAt(i))) > -1)
                sb.append(alphabet.charAt((pos+alphabetOffset)%alphabetLength));
            else
                sb.append(s.charAt(i));
        
        return sb.toString();
    }

    /* substitutes characters by rotating them half way through a fixed alphabet */
    private static String shuffleChars(String s) {
        return substitute("TheQvickBruwnFoxJmpsLazyDg01234\"!@#$%^&*() _-+=56789tHEqVICKbRUWNfOXjMPSlAZYdG\\`'{}|[]:;,./<>?", s);
    }
    
    /* substituted text followed by its two-character checksum */
    private static String encodeWithChecksum(String s) {
        // The checksum covers the plain input, not the substituted text.
        return shuffleChars(s) + checksum(s);
    }
    
    /* this method should never return anything other than two arbitrary characters */
    private static String checksum(String s) {
        
        final String array = "The0Qvick2Bruwn4Fox6Jmps8Lazy_DgtHE1qVICK3bRUWN5fOX7jMPS9lAZY-dG";
        final int shiftAmt = 6; // bits per index into the 64-character array
        int sum = 892; // base for the checksum
        
        if (s!=null)
            for (int i=0; i<s.length(); i++) {
                // algorithm for summing ASCII value of the characters
                // XOR it with a shift that's derived from the same char's value
                int c = s.charAt(i);
                // + binds tighter than ^, so this is (sum + c) ^ (c << 4). For example, "A" gives
                // (892+65) ^ 1040 = 1965.
                sum = sum + c ^ (c << 4);
            }
        
        StringBuffer sb = new StringBuffer(2);
        for (int i=1; i<=2; i++) {
            // get last 6 bits as index in array, then shift away last 6
            sb.append(array.charAt((sum & 63)));
            sum >>= shiftAmt;
        }

        return sb.toString();
    }

    /* used by urlEncode() to return a hexadecimal character */
    private static char toHexDigit(int n) {
        // n must be 0..15. Letters come out uppercase.
        if (n < 10)
            return (char)(48 + n);    // 0-9
        else
            return (char)(65 + (n-10)); // A-F
    }
    
    /**
     * Digits, ASCII letters and the unreserved marks pass unchanged. Everything else is
     * percent-encoded from its UTF-8 bytes, so a space becomes %20 and 'é' becomes %C3%A9. Null
     * input throws.
     */
    public static String urlEncode(String s) {
        
        char c;
        int k;
        StringBuffer result = new StringBuffer();
        final int len = s.length();

        for (int i = 0; i < len; i++) {
            c = s.charAt(i);
            if ( (c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || 
                 (c >= 'A' && c <= 'Z') )
                result.append(c);
            else if ((k = unreservedChars.indexOf(c)) >= 0)
                result.append(c);
            else {
                byte[] bytes; // UTF-8, as URLs carry text
                try {
                    bytes = String.valueOf(c).getBytes("UTF-8");
                } catch (java.io.UnsupportedEncodingException e) {
                    // Without UTF-8 support, only the low byte of the character is encoded.
                    bytes = new byte[] {(byte) c};
                }
                for (k = 0; k < bytes.length; k++) {
                    result.append('%');
                    // Masking drops the sign extension of negative bytes, so each nibble is 0..15.
                    result.append(toHexDigit((bytes[k] & 0xF0) >> 4));
                    result.append(toHexDigit(bytes[k] & 0xF));
                }
            }
        }
        return result.toString();
    }
}
