// Stand-in for the media server's hidden-string helper. It decodes nothing: it gives back its text
// argument, which every call site passes as "".
package com.lanteza.util;

public class JSON
{
	public static String indexOf(String text,int key)
	{
		return text;
	}
}
