/*
 * Checked exception that carries only a caller-supplied message passed to Exception.
 */
package ru.caltaria.stosps.Network.customExceptions;

public class UnresolvedDNSNotWifiFarpostFail extends Exception
{
	public UnresolvedDNSNotWifiFarpostFail(String message) {
		super(message);

	}
}
