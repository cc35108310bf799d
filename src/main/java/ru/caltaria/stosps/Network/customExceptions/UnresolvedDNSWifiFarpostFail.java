/*
 * Checked exception that keeps only the given message for callers.
 */
package ru.caltaria.stosps.Network.customExceptions;

public class UnresolvedDNSWifiFarpostFail extends Exception
{
	public UnresolvedDNSWifiFarpostFail(String message) {
		super(message);

	}
}
