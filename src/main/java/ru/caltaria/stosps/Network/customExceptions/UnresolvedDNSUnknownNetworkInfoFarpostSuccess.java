/*
 * Checked exception that stores nothing beyond its message string.
 */
package ru.caltaria.stosps.Network.customExceptions;

public class UnresolvedDNSUnknownNetworkInfoFarpostSuccess extends Exception
{
	public UnresolvedDNSUnknownNetworkInfoFarpostSuccess(String message) {
		super(message);

	}
}
