/*
 * Converts between an X/Y cell pair and an att value.
 */
package com.elnevia.att.attdata;

import com.elnevia.att.XYPair;

public interface IAttData{
	public long getAtt(int x, int y);

	public XYPair getXYPair(long att);
}
