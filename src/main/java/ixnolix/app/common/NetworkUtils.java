/*
 * Looks up a network interface by name through java.net and formats its hardware address as
 * colon-separated uppercase hex.
 */
package ixnolix.app.common;

import java.net.NetworkInterface;
import java.net.SocketException;

public class NetworkUtils {

    /**
     * The interface's hardware address as "AA:BB:CC:DD:EE:FF", or "" when the interface is
     * missing or has none.
     */
    public static String getMacAddress(String interfaceName) {
        try {
            NetworkInterface networkInterface = NetworkInterface.getByName(interfaceName);
            byte[] address = networkInterface == null ? null : networkInterface.getHardwareAddress();
            if (address == null) {
                return "";
            }
            StringBuilder mac = new StringBuilder();
            for (byte b : address) {
                // The separator goes before every byte but the first; %02X prints a negative byte
                // unsigned, so -1 becomes "FF".
                mac.append(mac.length() > 0 ? ":" : "").append(String.format("%02X", b));
            }
            return mac.toString();
        } catch (SocketException e) {
            Logger.logError(e);
        }
        return "";
    }
}
