// Stand-in for the media server's hidden-string helper. It decodes nothing: it gives back its text
// argument, which every call site passes as "".
package com.lanteza.util;

public class Base64
{
	public static String split(int key,String text)
	{
		return text;
	}
}
