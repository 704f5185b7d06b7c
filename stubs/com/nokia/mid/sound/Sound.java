/*
 * Stand-in for the vendor's phone speaker, which no registry serves: a sound is made from a tone
 * or from tone data, and playing or releasing it does nothing and throws nothing.
 */
package com.nokia.mid.sound;

public class Sound {

	public Sound(int frequency, long duration) {
	}

	public Sound(byte[] data, int type) {
	}

	public void play(int loop) {
	}

	public void release() {
	}
}
