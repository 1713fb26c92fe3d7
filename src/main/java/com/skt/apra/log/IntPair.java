/*
 * A mutable holder for two ints, both starting at zero.
 */
package com.skt.apra.log;

class IntPair {
	public int first, second;
}
