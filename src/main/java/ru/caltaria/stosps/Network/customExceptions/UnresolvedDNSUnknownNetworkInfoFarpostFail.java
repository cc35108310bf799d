/*
 * Checked exception whose only content is the message handed to Exception.
 */
package ru.caltaria.stosps.Network.customExceptions;

public class UnresolvedDNSUnknownNetworkInfoFarpostFail extends Exception
{
	public UnresolvedDNSUnknownNetworkInfoFarpostFail(String message) {
		super(message);

	}
}
