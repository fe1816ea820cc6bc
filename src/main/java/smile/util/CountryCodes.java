package smile.util;

import java.util.HashMap;

/**
 * Static lookup of dialling codes keyed by two-letter country code.
 */
public class CountryCodes {
    private static HashMap codes = new HashMap();
    /**
     * International exit prefixes; countries absent here use "00".
     */
    private static HashMap prefixes = new HashMap();

    static {
        prefixes.put("US", "011");
        prefixes.put("CA", "011");
        
        codes.put("US", "1");       // United States of America
        codes.put("CA", "1");       // Canada
        codes.put("GR", "30");      // Greece
        codes.put("NL", "31");      // Netherlands
        codes.put("BE", "32");      // Belgium
        codes.put("FR", "33");      // France
        codes.put("ES", "34");      // Spain
        codes.put("GI", "350");     // Gibraltar (UK)
        codes.put("PT", "351");     // Portugal
        codes.put("LU", "352");     // Luxembourg
        codes.put("IE", "353");     // Ireland
        codes.put("IS", "354");     // Iceland
        codes.put("AL", "355");     // Albania
        codes.put("MT", "356");     // Malta
        codes.put("CY", "357");     // Cyprus
        codes.put("FI", "358");     // Finland
        codes.put("AX", "358");     // Aland
        codes.put("BG", "359");     // Bulgaria
        codes.put("HU", "36");      // Hungary
        codes.put("LT", "370");     // Lithuania
        codes.put("LV", "371");     // Latvia
        codes.put("EE", "372");     // Estonia
        codes.put("MD", "373");     // Moldova
        codes.put("AM", "374");     // Armenia
        codes.put("ON", "374");     // Nagorno-Karabakh
        codes.put("BY", "375");     // Belarus
        codes.put("AD", "376");     // Andorra
        codes.put("MC", "377");     // Monaco
        codes.put("SM", "378");     // San Marino
        // VA is put again below with "39"; the later put wins, so getCode("VA") returns "39".
        codes.put("VA", "379");     // Vatican City
        codes.put("UA", "380");     // Ukraine
        codes.put("RS", "381");     // Serbia
        codes.put("ME", "382");     // Montenegro
        codes.put("XK", "383");     // Kosovo
        codes.put("HR", "385");     // Croatia
        codes.put("SI", "386");     // Slovenia
        codes.put("BA", "387");     // Bosnia and Herzegovina
        codes.put("EU", "388");     // ONP
        codes.put("MK", "389");     // Republic of Macedonia
        codes.put("IT", "39");      // Italy
        codes.put("VA", "39");      // Vatican City State (Holy See)
        codes.put("RO", "40");      // Romania
        codes.put("CH", "41");      // Switzerland
        codes.put("CZ", "420");     // Czech Republic
        codes.put("SK", "421");     // Slovak Republic
        codes.put("LI", "423");     // Liechtenstein
        codes.put("AT", "43");      // Austria
        codes.put("UK", "44");      // Great Britain
        codes.put("GB", "44");      // United Kingdom (Great Britain)
        codes.put("GG", "44");      // Guernsey/Jersey/Sark
        codes.put("IM", "44");      // Isle of Man
        codes.put("DK", "45");      // Denmark
        codes.put("SE", "46");      // Sweden
        codes.put("NO", "47");      // Norway
        codes.put("SJ", "47");      // Svalbard
        codes.put("PL", "48");      // Poland
        codes.put("DE", "49");      // Germany        
    
        codes.put("RU", "7");       // Russian Federation
        codes.put("KZ", "7");       // Kazakhstan
    
        codes.put("AI", "1264");    // Anguilla
        codes.put("AS", "1684");    // American Samoa
        codes.put("DZ", "213");     // Algeria
        codes.put("AO", "244");     // Angola
        codes.put("AQ", "672");     // Australian Antarctic Territory
        codes.put("AF", "93");      // Afghanistan
  
    }

    public static String getCode(String countryCode) {
        return (String) codes.get(countryCode);
    }

    public static String getIntPrefix(String countryCode) {
        String prefix = (String) prefixes.get(countryCode);
        if (prefix == null) {
            prefix = "00";
        }
        return prefix;
    }

    /**
     * Normalizes a dialled number toward E.164 digits without a leading plus. Numbers shorter than
     * 8 characters, or a null country, come back unchanged; a null number throws
     * NullPointerException.
     */
    public static String getE164(String number, String countryCode) {
        if (countryCode == null || number.length() < 8) {
            return number;
        }
        
        // Longer than 12 characters is taken as already international: only the exit prefix is
        // stripped, e.g. "00441234567890" with "DE" becomes "441234567890".
        if (number.length() > 12) {
            String prefix = getIntPrefix(countryCode);
            if (number.startsWith(prefix)) {
                number = number.substring(prefix.length());
            }
            return number;
        }
        
        String code = getCode(countryCode);
        if (code == null) {
            return number;
        }
        
        // A leading trunk zero is replaced by the country code, e.g. "030123456" with "DE" becomes
        // "4930123456".
        if (number.charAt(0) == '0') {
            return code+number.substring(1);
        }

        // Numbers of 11 or 12 characters are assumed to already carry the country code and are
        // left as they are; shorter ones get the code prepended, e.g. "5551234567" with "US"
        // becomes "15551234567".
        if (number.length() < 11) {
            number = code+number;
        }
        
        return number;
    }

}
