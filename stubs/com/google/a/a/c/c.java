// Stand-in for the JSON factory, under its shrunk name. The in-memory Drive service parses no
// JSON, so it holds nothing.
package com.google.a.a.c;

public class c
{
}
