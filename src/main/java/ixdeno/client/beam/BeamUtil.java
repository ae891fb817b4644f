/*
 * Turns a dotted IPv4 address into a short code of four letters, a dash and four digits, and turns
 * such a code back into an address; it also makes random device codes. Each octet is split into
 * its leading part, which is looked up in digitToAlphabetHM, and its last digit, which is kept as
 * is. Decoding reverses this with alphabetToDigitToHM, so the two maps must stay exact inverses.
 * The shared instance fills both maps once, in its constructor.
 */
package ixdeno.client.beam;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Random;

public class BeamUtil {
    
    /**
     * Built eagerly when the class loads, so the maps are filled before any call; the private
     * constructor prevents other instances.
     */
    public static BeamUtil SINGLETON = new BeamUtil();
    
    /**
     * Maps the decimal text 0 to 25 onto the letters A to Z. For octets 0 to 255 written without
     * leading zeros, the leading part is at most 25, so it is always found.
     */
    private HashMap<String, String> digitToAlphabetHM = null;
    /**
     * Reverse of digitToAlphabetHM, used when decoding; its keys are upper-case only, so callers
     * upper-case each letter first.
     */
    private HashMap<String, String> alphabetToDigitToHM = null;
    
    private BeamUtil() {
        init();
    }
    
    private void init() {
        digitToAlphabetHM = new HashMap<String, String>();
        alphabetToDigitToHM = new HashMap<String, String>();
        
        digitToAlphabetHM.put("0", "A");
        digitToAlphabetHM.put("1", "B");
        digitToAlphabetHM.put("2", "C");
        digitToAlphabetHM.put("3", "D");
        digitToAlphabetHM.put("4", "E");
        digitToAlphabetHM.put("5", "F");
        digitToAlphabetHM.put("6", "G");
        digitToAlphabetHM.put("7", "H");
        digitToAlphabetHM.put("8", "I");
        digitToAlphabetHM.put("9", "J");
        digitToAlphabetHM.put("10", "K");
        digitToAlphabetHM.put("11", "L");
        digitToAlphabetHM.put("12", "M");
        digitToAlphabetHM.put("13", "N");
        digitToAlphabetHM.put("14", "O");
        digitToAlphabetHM.put("15", "P");
        digitToAlphabetHM.put("16", "Q");
        digitToAlphabetHM.put("17", "R");
        digitToAlphabetHM.put("18", "S");
        digitToAlphabetHM.put("19", "T");
        digitToAlphabetHM.put("20", "U");
        digitToAlphabetHM.put("21", "V");
        digitToAlphabetHM.put("22", "W");
        digitToAlphabetHM.put("23", "X");
        digitToAlphabetHM.put("24", "Y");
        digitToAlphabetHM.put("25", "Z");
        
        alphabetToDigitToHM.put("A", "0");
        alphabetToDigitToHM.put("B", "1");
        alphabetToDigitToHM.put("C", "2");
        alphabetToDigitToHM.put("D", "3");
        alphabetToDigitToHM.put("E", "4");
        alphabetToDigitToHM.put("F", "5");
        alphabetToDigitToHM.put("G", "6");
        alphabetToDigitToHM.put("H", "7");
        alphabetToDigitToHM.put("I", "8");
        alphabetToDigitToHM.put("J", "9");
        alphabetToDigitToHM.put("K", "10");
        alphabetToDigitToHM.put("L", "11");
        alphabetToDigitToHM.put("M", "12");
        alphabetToDigitToHM.put("N", "13");
        alphabetToDigitToHM.put("O", "14");
        alphabetToDigitToHM.put("P", "15");
        alphabetToDigitToHM.put("Q", "16");
        alphabetToDigitToHM.put("R", "17");
        alphabetToDigitToHM.put("S", "18");
        alphabetToDigitToHM.put("T", "19");
        alphabetToDigitToHM.put("U", "20");
        alphabetToDigitToHM.put("V", "21");
        alphabetToDigitToHM.put("W", "22");
        alphabetToDigitToHM.put("X", "23");
        alphabetToDigitToHM.put("Y", "24");
        alphabetToDigitToHM.put("Z", "25");
    }
    
    private String generateBeamCodeFromIPAddress(final String ipAddress) {
        if (ipAddress == null) return "N/A";
        
        String[] ipPart = ipAddress.split("\\.");
        if (ipPart.length != 4) return "N/A";
        
        String generatedIPAddressCodeAlphabet = "";
        String generatedIPAddressCodeDigit = "";
        
        for (String ip : ipPart) {
            // All but the last digit are encoded as a letter, the last digit is kept as is
            String ipCodeAlphabet = ip.substring(0, ip.length() - 1);
            String ipCodeDigit = ip.substring(ip.length() - 1, ip.length());
            
            // A one-digit octet has an empty leading part, which has no key in the map. It is
            // stored as 0, that is the letter A, and decoding drops it again.
            if (ipCodeAlphabet.trim().length() <= 0) {
                ipCodeAlphabet = "0";//If empty string is put the it would create error
            }
            
            ipCodeAlphabet = digitToAlphabetHM.get(ipCodeAlphabet);
            generatedIPAddressCodeAlphabet += ipCodeAlphabet;
            
            generatedIPAddressCodeDigit += ipCodeDigit;
            
        }
        
        return generatedIPAddressCodeAlphabet + "-" + generatedIPAddressCodeDigit;
    }
    
    /**
     * Accepts only four letters, a dash and four characters; any other shape, null or N/A gives
     * null. For TQAB-2805 the letters give 19, 16, 0 and 1, the 0 becomes empty, and pairing each
     * part with its digit gives 192.168.0.15. Letters match regardless of case.
     */
    private String getIPAddressFromBeamCode(String ipCode) {
        String remoteIP = null;
        try {
            if (ipCode == null || ipCode.equalsIgnoreCase("N/A")) {
                return null;
            }
            
            if (!ipCode.contains("-")) return null;
            String[] codeArr = ipCode.split("-");
            if (codeArr.length != 2) return null;
            
            String ipCodeAlphabetPart = codeArr[0];
            String ipCodeDigitPart = codeArr[1];
            
            if (ipCodeAlphabetPart.length() == 4 && ipCodeDigitPart.length() == 4) {
                String ipDigit1 = alphabetToDigitToHM.get(("" + ipCodeAlphabetPart.charAt(0)).toUpperCase());
                String ipDigit2 = "" + ipCodeDigitPart.charAt(0);
                
                // A letter that maps to 0, or a character missing from the map, adds nothing, so
                // only the trailing digit remains for that octet.
                ipDigit1 = (ipDigit1 == null || ipDigit1.equalsIgnoreCase("0")) ? "" : ipDigit1;//If it is 0 then add nothing
                
                String ipDigit3 = alphabetToDigitToHM.get(("" + ipCodeAlphabetPart.charAt(1)).toUpperCase());
                String ipDigit4 = "" + ipCodeDigitPart.charAt(1);
                
                ipDigit3 = (ipDigit3 == null || ipDigit3.equalsIgnoreCase("0")) ? "" : ipDigit3;//If it is 0 then add nothing
                
                String ipDigit5 = alphabetToDigitToHM.get(("" + ipCodeAlphabetPart.charAt(2)).toUpperCase());
                String ipDigit6 = "" + ipCodeDigitPart.charAt(2);
                
                ipDigit5 = (ipDigit5 == null || ipDigit5.equalsIgnoreCase("0")) ? "" : ipDigit5;//If it is 0 then add nothing
                
                String ipDigit7 = alphabetToDigitToHM.get(("" + ipCodeAlphabetPart.charAt(3)).toUpperCase());
                String ipDigit8 = "" + ipCodeDigitPart.charAt(3);
                
                ipDigit7 = (ipDigit7 == null || ipDigit7.equalsIgnoreCase("0")) ? "" : ipDigit7;//If it is 0 then add nothing
                
                remoteIP = ipDigit1 + ipDigit2 + "." + ipDigit3 + ipDigit4
                                    + "." + ipDigit5 + ipDigit6 + "." + ipDigit7 + ipDigit8;
            }
        }
        catch (Exception e) {
            remoteIP = null;
        }
        
        return remoteIP;        
    }
    
    
    
    /**
     * Generates random string
     * @param length - should be > 0 obviously
     * @return the generated code
     */
    private static final String ALLOWED_CHARACTERS ="123456789QWERTYUIOPASDFGHJKLZXCVBNM";
    /**
     * Draws each of the length characters on its own from ALLOWED_CHARACTERS, using a new
     * SecureRandom per call. That set has 35 symbols: the digits 1 to 9 and the 26 upper-case
     * letters, with no zero. A length of 0 gives an empty string, and a negative length makes the
     * StringBuilder constructor throw.
     */
    public String generateDeviceSecureCode(int length) {
        Random random = new SecureRandom();
        StringBuilder sb = new StringBuilder( length );

        for( int i = 0; i < length; i++ ) {
            sb.append( ALLOWED_CHARACTERS.charAt( random.nextInt(ALLOWED_CHARACTERS.length()) ) );
        }
        return sb.toString();
    }

    
    public static void main(String[] str) {
        String ipCode = BeamUtil.SINGLETON.generateBeamCodeFromIPAddress("10.0.0.216");
        String ipAddress = BeamUtil.SINGLETON.getIPAddressFromBeamCode(ipCode);
        
        ipCode = BeamUtil.SINGLETON.generateBeamCodeFromIPAddress("192.168.0.15");
        ipAddress = BeamUtil.SINGLETON.getIPAddressFromBeamCode(ipCode);
        
        ipCode = BeamUtil.SINGLETON.generateBeamCodeFromIPAddress("172.31.1.255");
        ipAddress = BeamUtil.SINGLETON.getIPAddressFromBeamCode(ipCode);
        
    }
}
