package com.peldeRa;

/**
 * how the player takes podcast episodes
 */
public enum PlayerType {
	STREAM
}
