// Stand-in for the HTTP client's transport, under its shrunk name. The in-memory Drive service in
// com.google.a.b.a needs no network, so it holds nothing.
package com.google.a.a.b.a;

public class e
{
}
