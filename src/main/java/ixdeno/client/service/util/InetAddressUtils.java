package ixdeno.client.service.util;

import java.util.regex.Pattern;

/**
 * Address format checks.
 */
public class InetAddressUtils {

    // Four dot-separated decimal parts, each 0-255 without leading zeros.
    private static final Pattern IPV4_PATTERN = Pattern.compile(
            "^(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)(\\.(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)){3}$");

    private InetAddressUtils() {}

    /** True when input is a dotted-decimal IPv4 address such as "192.168.1.5". */
    public static boolean isIPv4Address(String input) {
        return input != null && IPV4_PATTERN.matcher(input).matches();
    }
}
