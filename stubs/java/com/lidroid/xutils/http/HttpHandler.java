// Stand-in for xUtils 2's HttpHandler: the app only uses it as a return type.
package com.lidroid.xutils.http;

public class HttpHandler<T> {
}
