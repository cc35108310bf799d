/*
 * Checked exception that forwards its single message argument to Exception.
 */
package ru.caltaria.stosps.Network.customExceptions;

public class UnresolvedDNSWifiFarpostSuccess extends Exception
{
	public UnresolvedDNSWifiFarpostSuccess(String message) {
		super(message);

	}
}
