/*
 * Checked exception with no extra state, holding just the supplied message.
 */
package ru.caltaria.stosps.Network.customExceptions;

public class UnresolvedDNSNotWifiFarpostSuccess extends Exception
{
	public UnresolvedDNSNotWifiFarpostSuccess(String message) {
		super(message);

	}
}
