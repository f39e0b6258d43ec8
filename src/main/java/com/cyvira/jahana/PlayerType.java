/*
 * The ways tracks can be played; only streaming exists.
 */
package com.cyvira.jahana;

public enum PlayerType
{
	STREAM
}
