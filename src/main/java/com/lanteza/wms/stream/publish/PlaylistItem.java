/*
 * One playlist entry: its name, its start and length as given to play, and its place in the list.
 * Only the index changes, when the list is edited and renumbered.
 */
package com.lanteza.wms.stream.publish;

public class PlaylistItem
{
	private String name;
	private int start;
	private int length;
	private int index;

	public PlaylistItem(String name,int start,int length,int index)
	{
		this.name=name;
		this.start=start;
		this.length=length;
		this.index=index;
	}

	public String getName()
	{
		return name;
	}

	public int getStart()
	{
		return start;
	}

	public int getLength()
	{
		return length;
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index=index;
	}
}
