/*
 * Unchecked exception signalling that console input ended, with a fixed message.
 */
package com.bm.xchange.toolkit.cli;

public class SystemInputTerminatedException extends RuntimeException {
	public SystemInputTerminatedException() {
		super("System input terminated");
	}
}
