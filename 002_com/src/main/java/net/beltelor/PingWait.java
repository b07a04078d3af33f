/*
 * Empty class whose only member is a package-private no-argument constructor.
 */
package net.beltelor;

public class PingWait{
	PingWait(){}
}
